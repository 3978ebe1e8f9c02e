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
 * Permissions accordées par site web
 * Définit si un site peut utiliser le service et avec quelle durée de consentement
 */
@Entity
@Table(name = "site_permissions")
public class SitePermission {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * One row per domain. Inserting a second row with the same domain fails in the database.
     */
    @Column(name = "domain", nullable = false, unique = true)
    private String domain;

    @Enumerated(EnumType.STRING)
    @Column(name = "permission_type", nullable = false)
    private PermissionType permissionType;

    /**
     * Durée de consentement spécifique au site en minutes
     * null = utiliser la valeur par défaut de ConsentConfig
     * 0 = toujours demander
     * -1 = pour toujours
     * >0 = minutes
     */
    @Column(name = "consent_duration_minutes")
    private Integer consentDurationMinutes;

    /**
     * Date du dernier consentement accordé
     */
    @Column(name = "last_consent_given")
    private LocalDateTime lastConsentGiven;

    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;

    @Enumerated(EnumType.STRING)
    @Column(name = "synchronization_status", nullable = false)
    private SynchronizationStatus synchronizationStatus = SynchronizationStatus.NEW;

    /**
     * Both timestamps get the same instant, and a null status is replaced because the column is
     * not nullable.
     */
    @PrePersist
    protected void onCreate() {
        LocalDateTime now = LocalDateTime.now();
        createdAt = now;
        updatedAt = now;
        if (synchronizationStatus == null) {
            synchronizationStatus = SynchronizationStatus.NEW;
        }
    }

    @PreUpdate
    protected void onUpdate() {
        updatedAt = LocalDateTime.now();
    }

    /**
     * Vérifie si le consentement est actuellement valide
     * @param defaultDurationMinutes durée par défaut à utiliser si le site n'a pas de durée spécifique
     */
    public boolean isConsentActive(Integer defaultDurationMinutes) {
        // Si le site est bloqué, pas de consentement
        if (permissionType == PermissionType.BLOCKED) {
            // BLOCKED takes priority over any duration or earlier consent.
            return false;
        }

        // Site approuvé sans durée spécifique ou avec durée infinie
        if (permissionType == PermissionType.APPROVED &&
            (consentDurationMinutes == null || consentDurationMinutes == -1)) {
            // APPROVED with no duration or -1 counts as active even without a recorded consent.
            // APPROVED with 0 or a positive value, ASK_CONSENT and a null type all go through the
            // checks below.
            return true;
        }

        // Vérifier si un consentement a été accordé
        if (lastConsentGiven == null) {
            // Without a recorded consent the result is false, even when the resolved duration is
            // -1.
            return false;
        }

        // Déterminer la durée à utiliser
        int duration = (consentDurationMinutes != null)
            ? consentDurationMinutes
            : defaultDurationMinutes;

        // Durée infinie
        if (duration == -1) {
            // The duration is the site value, or else the default. If both are null, unboxing the
            // default throws NullPointerException before this check.
            return true;
        }

        // Toujours demander
        if (duration == 0) {
            // 0 means ask every time, even right after a consent.
            return false;
        }

        // Vérifier l'expiration
        LocalDateTime expiryTime = lastConsentGiven.plusMinutes(duration);
        // Both times come from the system default zone, so a clock or zone change moves the
        // expiry.
        LocalDateTime now = LocalDateTime.now();

        // Strict comparison: at exactly the expiry time consent is no longer active. Example:
        // consent at 10:00 with 30 minutes is active until just before 10:30. Values below -1 put
        // the expiry before the consent time, which gives false.
        return now.isBefore(expiryTime);
    }

    /**
     * Accorde le consentement maintenant
     */
    public void recordConsent() {
        // Only changes the object; saving is up to the caller. The two now() calls can differ
        // slightly.
        this.lastConsentGiven = LocalDateTime.now();
        this.updatedAt = LocalDateTime.now();
    }

    /**
     * Détermine quelle durée de consentement sera utilisée
     */
    public Integer resolveConsentDuration(Integer defaultDurationMinutes) {
        // Same rule as in isConsentActive, but it returns null when both values are null instead
        // of throwing.
        return (consentDurationMinutes != null)
            ? consentDurationMinutes
            : defaultDurationMinutes;
    }

    public Long getId() {
        return this.id;
    }
    
    public String getDomain() {
        return this.domain;
    }
    
    public PermissionType getPermissionType() {
        return this.permissionType;
    }
    
    public Integer getConsentDurationMinutes() {
        return this.consentDurationMinutes;
    }
    
    public LocalDateTime getLastConsentGiven() {
        return this.lastConsentGiven;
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
    
    public void setDomain(String domain) {
        this.domain = domain;
    }
    
    public void setPermissionType(PermissionType permissionType) {
        this.permissionType = permissionType;
    }
    
    public void setConsentDurationMinutes(Integer consentDurationMinutes) {
        this.consentDurationMinutes = consentDurationMinutes;
    }
    
    public void setLastConsentGiven(LocalDateTime lastConsentGiven) {
        this.lastConsentGiven = lastConsentGiven;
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

    public SitePermission(){}
    /**
     * Values are stored as given. On insert, onCreate overwrites createdAt and updatedAt.
     */
    public SitePermission(Long id, String domain, PermissionType permissionType, Integer consentDurationMinutes, LocalDateTime lastConsentGiven, LocalDateTime createdAt, LocalDateTime updatedAt, SynchronizationStatus synchronizationStatus) {
        this.id = id;
        this.domain = domain;
        this.permissionType = permissionType;
        this.consentDurationMinutes = consentDurationMinutes;
        this.lastConsentGiven = lastConsentGiven;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.synchronizationStatus = synchronizationStatus;
    }

    /**
     * Types de permissions pour les sites
     */
    public enum PermissionType {
        /**
         * Site autorisé
         */
        APPROVED,

        /**
         * Site bloqué - ne peut pas signer
         */
        BLOCKED,

        /**
         * Site nécessitant un consentement
         */
        ASK_CONSENT;

        public static PermissionType parse(final String value)
        {
            // Nom exact de la constante ; un nom inconnu lève IllegalArgumentException.
            return Enum.valueOf(PermissionType.class, value);
        }
    }
}
