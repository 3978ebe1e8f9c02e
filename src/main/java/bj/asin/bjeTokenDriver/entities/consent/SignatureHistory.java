/*
 * Audit entity with one row per signing attempt: the requesting site, document names, assurance
 * level, sign type, session, certificate alias, client details, and whether consent was given and
 * signing succeeded. The convenience constructor starts a row as successful, and fail() switches
 * it to failed with a message. Before insert, the pre-persist callback fills createdAt, plus
 * signatureDate and the status if they are missing. describe() formats a one-line summary.
 */
package bj.asin.bjeTokenDriver.entities.consent;

import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Historique des signatures effectuées par l'application
 */
@Entity
@Table(name = "signature_history")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SignatureHistory {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "signature_date", nullable = false)
    private LocalDateTime signatureDate;

    @Column(name = "source_site", nullable = false)
    private String sourceSite; // Site web demandeur

    @Column(name = "document_names", nullable = false, columnDefinition = "TEXT")
    private String documentNames; // Noms des documents signés

    @Enumerated(EnumType.STRING)
    @Column(name = "assurance_level")
    private AssuranceLevel assuranceLevel;

    @Enumerated(EnumType.STRING)
    @Column(name = "sign_type")
    private SignType signType;

    @Column(name = "session_id")
    private String sessionId;

    @Column(name = "document_hash")
    private String documentHash;

    @Column(name = "certificate_alias")
    private String certificateAlias; // Alias du certificat utilisé

    @Column(name = "user_ip", length = 45)
    private String userIp; // IP de l'utilisateur (si disponible)

    /**
     * These defaults apply only through the no-arg constructor. The all-args and convenience
     * constructors set the field from their arguments, so null can still reach this non-nullable
     * column.
     */
    @Column(name = "consent_given", nullable = false)
    private Boolean consentGiven = true; // Consentement donné pour cette signature

    @Column(name = "signature_success", nullable = false)
    private Boolean signatureSuccess = true; // Succès ou échec de la signature

    @Column(name = "error_message")
    private String errorMessage; // Message d'erreur si signatureSuccess = false

    @Column(name = "file_size_bytes")
    private Long fileSizeBytes; // Taille du fichier signé

    @Column(name = "page_url", length = 1000)
    private String pageUrl; // URL complète de la page web d'origine

    @Column(name = "document_type", length = 100)
    private String documentType; // Type/catégorie de document

    /**
     * None of the constructors set this field. onCreate stamps it at insert, so it is null on an
     * unsaved instance.
     */
    @Column(name = "created_at", nullable = false)
    private LocalDateTime createdAt;

    @Enumerated(EnumType.STRING)
    @Column(name = "synchronization_status", nullable = false)
    private SynchronizationStatus synchronizationStatus = SynchronizationStatus.NEW;

    @PrePersist
    protected void onCreate() {
        // createdAt is assigned first because a missing signatureDate is copied from it, which
        // makes the two equal for such rows.
        createdAt = LocalDateTime.now();
        if (signatureDate == null) {
            signatureDate = createdAt;
        }
        if (synchronizationStatus == null) {
            synchronizationStatus = SynchronizationStatus.NEW;
        }
    }

    /**
     * Constructeur pour créer une entrée d'historique
     */
    public SignatureHistory(String sourceSite, String documentNames, AssuranceLevel assuranceLevel,
                           SignType signType, String sessionId, String certificateAlias,
                           String userIp, Boolean consentGiven) {
        // Taken at construction rather than at insert, so any delay before saving makes
        // signatureDate earlier than createdAt.
        this.signatureDate = LocalDateTime.now();
        this.sourceSite = sourceSite;
        this.documentNames = documentNames;
        this.assuranceLevel = assuranceLevel;
        this.signType = signType;
        this.sessionId = sessionId;
        this.certificateAlias = certificateAlias;
        this.userIp = userIp;
        this.consentGiven = consentGiven;
        // Every row built here starts as a success. A failure is recorded only by a later call to
        // fail.
        this.signatureSuccess = true;
    }

    /**
     * Marque la signature comme échouée
     */
    public void fail(String errorMessage) {
        // The only method that sets success to false. The message is stored exactly as given,
        // including null.
        this.signatureSuccess = false;
        this.errorMessage = errorMessage;
    }

    /**
     * Retourne une description courte de la signature
     */
    public String describe() {
        // Unboxes signatureSuccess and calls signatureDate.toString(), so either one being null
        // throws NullPointerException. The convenience constructor sets both.
        return String.format("Signature du %s depuis %s - %s (%s)",
            signatureDate.toString(),
            sourceSite,
            documentNames,
            signatureSuccess ? "Succès" : "Échec");
    }
}
