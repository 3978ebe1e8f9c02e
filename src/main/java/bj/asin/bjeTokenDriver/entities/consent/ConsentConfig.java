/*
 * Settings entity holding the default consent duration in minutes, plus timestamps and a
 * synchronization status. JPA lifecycle callbacks stamp createdAt and updatedAt, and restore a NEW
 * status if it was nulled before the first insert. isConsentValid checks that the stored value is
 * a usable duration, and getConsentDurationMillis converts it, mapping -1 to Long.MAX_VALUE.
 */
package bj.asin.bjeTokenDriver.entities.consent;

import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

/**
 * Configuration globale du système de consentement
 * Stocke la durée de consentement par défaut
 */
@Entity
@Table(name = "consent_config")
public class ConsentConfig {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Durée de consentement par défaut en minutes
     * 0 = toujours demander
     * -1 = pour toujours (consentement permanent)
     */
    @Column(name = "default_consent_duration_minutes", nullable = false)
    private Integer defaultConsentDurationMinutes = 60; // 1 heure par défaut

    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    @Enumerated(EnumType.STRING)
    @Column(name = "synchronization_status", nullable = false)
    private SynchronizationStatus synchronizationStatus = SynchronizationStatus.NEW;

    @PrePersist
    protected void onCreate() {
        // A single now value is used for both fields, so a newly inserted row has createdAt equal
        // to updatedAt.
        LocalDateTime now = LocalDateTime.now();
        createdAt = now;
        updatedAt = now;
        // The full constructor or the setter may leave the status null. This restores NEW because
        // the column is non-nullable.
        if (synchronizationStatus == null) {
            synchronizationStatus = SynchronizationStatus.NEW;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        updatedAt = LocalDateTime.now();
    }

    /**
     * Vérifie si la durée de consentement configurée est valide
     */
    public boolean isConsentValid() {
        // Accepts -1 (permanent), 0 (always ask) and any positive count. For example, -5 or null
        // returns false.
        return defaultConsentDurationMinutes != null && defaultConsentDurationMinutes >= -1;
    }

    /**
     * Retourne la durée en millisecondes
     */
    public long getConsentDurationMillis() {
        // Unboxes the Integer, so a null duration throws NullPointerException here. Call
        // isConsentValid first to avoid it.
        if (defaultConsentDurationMinutes == -1) {
            return Long.MAX_VALUE; // Consentement permanent
        }
        // The 60L literal makes the arithmetic long, so large minute counts do not overflow int.
        // For example, 60 minutes gives 60 * 60 * 1000 = 3,600,000 ms, and 0 gives 0.
        return defaultConsentDurationMinutes * 60L * 1000L;
    }

    public ConsentConfig(){}
    public ConsentConfig(Long id  , Integer defaultConsentDurationMinutes,LocalDateTime createdAt ,LocalDateTime updatedAt, SynchronizationStatus synchronizationStatus) {
        this.id = id;
        this.defaultConsentDurationMinutes = defaultConsentDurationMinutes;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.synchronizationStatus = synchronizationStatus;
    }
    public Long getId() {
        return this.id;
    }
    
    public Integer getDefaultConsentDurationMinutes() {
        return this.defaultConsentDurationMinutes;
    }
    
    public LocalDateTime getCreatedAt() {
        return this.createdAt;
    }
    
    public LocalDateTime getUpdatedAt() {
        return this.updatedAt;
    }
    
    public SynchronizationStatus getSynchronizationStatus() {
        return this.synchronizationStatus;
    }
    
    public void setId(Long id) {
        this.id = id;
    }
    
    public void setDefaultConsentDurationMinutes(Integer defaultConsentDurationMinutes) {
        this.defaultConsentDurationMinutes = defaultConsentDurationMinutes;
    }
    
    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }
    
    public void setUpdatedAt(LocalDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }
    
    public void setSynchronizationStatus(SynchronizationStatus synchronizationStatus) {
        this.synchronizationStatus = synchronizationStatus;
    }
}
