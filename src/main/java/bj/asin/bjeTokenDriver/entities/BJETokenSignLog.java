/*
 * JPA entity recording one signing run for a certificate holder: assurance level, sign mode,
 * documents signed out of the total, process step reached, software version, origin and sync
 * state. It extends BaseEntity, so it inherits the deleted flag and timestamps, and the Lombok
 * equals/hashCode include those superclass fields.
 */
package bj.asin.bjeTokenDriver.entities;

import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;
import bj.asin.bjeTokenDriver.models.enums.ProcessStep;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode(callSuper = true)
public class BJETokenSignLog extends BaseEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long localId;
    @NotBlank private String cn;
    @Enumerated(EnumType.STRING) private AssuranceLevel assuranceLevel;
    @Enumerated(EnumType.STRING) private SignType signMode;
    private int nbDocSign;
    private int nbDocTotal;
    /**
     * The enum columns are stored by constant name, so renaming a constant makes rows that hold
     * the old name unreadable.
     */
    @Enumerated(EnumType.STRING) private ProcessStep status ;
    private int softVersion;
    private String origin ;
    @Enumerated(EnumType.STRING) private SynchronizationStatus synchronizationStatus; ;

}
