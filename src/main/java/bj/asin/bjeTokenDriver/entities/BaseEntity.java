/*
 * Mapped superclass that gives entities a soft-delete flag and creation and update timestamps,
 * which Hibernate fills on insert and update. JSON output hides the flag, writes the timestamps as
 * strings and drops null fields. Incoming timestamps and unknown properties are ignored, so
 * clients cannot set them.
 */
package bj.asin.bjeTokenDriver.entities;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.time.Instant;

import javax.persistence.EntityListeners;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

@MappedSuperclass
@JsonIgnoreProperties(value = {"createdAt", "updatedAt"}, allowGetters = true, ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@EntityListeners(AuditingEntityListener.class)
public abstract class BaseEntity implements Serializable {
    
    private static final long serialVersionUID = 6582417733966386540L;
    
    @JsonIgnore private boolean deleted;
    
    // Filled from the current time when the row is first inserted. As an Instant it carries no
    // time zone and is written to JSON in ISO-8601 form.
    @CreationTimestamp
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    private Instant createdAt;
    
    // Set by Hibernate on insert and refreshed each time an update is flushed, so it tracks the
    // last write.
    @UpdateTimestamp @JsonFormat(shape = JsonFormat.Shape.STRING) private Instant updatedAt;
    
    
    public boolean isDeleted() {
        return this.deleted;
    }
    
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
    
    public Instant getCreatedAt() {
        return this.createdAt;
    }
    
    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }
    
    public Instant getUpdatedAt() {
        return this.updatedAt;
    }
    
    public void setUpdatedAt(Instant updatedAt) {
        this.updatedAt = updatedAt;
    }
}
