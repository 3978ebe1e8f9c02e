/*
 * Once the application is ready, reads the "client-cert" entry from the platform keychain supplied
 * by KeychainServiceFactory and decides whether it should be renewed. A certificate that fails
 * checkValidity, or whose whole days until notAfter fall below the configured threshold, triggers
 * ProvisioningClient.renewCertificate with a reason text. A missing certificate only logs a
 * warning. Every error during the check or the renewal is logged, not propagated, so startup is
 * never interrupted.
 */
package bj.asin.bjeTokenDriver.services.server;

import bj.asin.bjeTokenDriver.services.keychain.KeychainException;
import bj.asin.bjeTokenDriver.services.keychain.KeychainService;
import bj.asin.bjeTokenDriver.services.keychain.KeychainServiceFactory;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Implémentation du service de gestion des certificats.
 *
 * Renouvelle les certificats qui expirent dans moins du seuil configuré (30 jours par défaut).
 *
 * Utilise l'OS Keychain pour le stockage des certificats.
 */
@Service
public class CertificateManagerServiceImpl implements CertificateManagerService {

  private static final Logger logger = LoggerFactory.getLogger(CertificateManagerServiceImpl.class);

  private final ProvisioningClient provisioningClient;

  /**
   * The comparison in needsRenewal is strict: with the default 30, a certificate with 30 whole
   * days left is kept, and one with 29 is renewed.
   */
  @Value("${etoken.certificate.renewal-threshold-days:30}")
  private int renewalThresholdDays;

  /**
   * When false, verifyCertificate returns at once and neither the keychain nor the server is
   * contacted.
   */
  @Value("${etoken.certificate.check-enabled:true}")
  private boolean checkEnabled;

  // Alias for client certificate in OS Keychain
  private static final String CLIENT_CERT_ALIAS = "client-cert";

  // OS Keychain for secure certificate storage
  private final KeychainService keychainService;

  @Override
  @EventListener(ApplicationReadyEvent.class)
  public void verifyCertificate() {
    if (!checkEnabled) {
      logger.debug("Vérification des certificats désactivée");
      return;
    }

    try {
      logger.info("Vérification du certificat client");

      // Keychain errors rethrown by loadClientCertificate end in the catch below, so they cannot
      // stop application startup.
      X509Certificate cert = loadClientCertificate();
      if (cert == null) {
        logger.warn("Aucun certificat trouvé, provisioning requis");
        return;
      }

      long daysUntilExpiry = daysUntilExpiry(cert);
      logger.info(
          "Certificat expire dans {} jours (le {})", daysUntilExpiry, cert.getNotAfter());

      if (needsRenewal(cert)) {
        logger.warn(
            "Renouvellement du certificat nécessaire (seuil: {} jours)", renewalThresholdDays);
        renewCertificate();
      } else {
        logger.info("Certificat valide, pas de renouvellement nécessaire");
      }

    } catch (Exception e) {
      logger.error("Erreur lors de la vérification du certificat", e);
    }
  }

  /**
   * Checks hasAlias first, so an absent entry yields null with a warning instead of an exception.
   * A KeychainException is rethrown as a checked Exception through SneakyThrows.
   */
  @Override
  @SneakyThrows
  public X509Certificate loadClientCertificate() {
    try {
      // Load certificate from OS Keychain
      if (!keychainService.hasAlias(CLIENT_CERT_ALIAS)) {
        logger.warn("Alias '{}' non trouvé dans l'OS Keychain ({})", CLIENT_CERT_ALIAS, keychainService.getName());
        return null;
      }

      X509Certificate cert = keychainService.loadCertificate(CLIENT_CERT_ALIAS);

      if (cert != null) {
        logger.debug("Certificat chargé depuis l'OS Keychain: Subject={}, Expire le={}",
                cert.getSubjectDN(), cert.getNotAfter());
      } else {
        logger.warn("Certificat null dans l'OS Keychain pour l'alias '{}'", CLIENT_CERT_ALIAS);
      }

      return cert;

    } catch (KeychainException e) {
      logger.error("Erreur lors du chargement du certificat depuis l'OS Keychain", e);
      throw new Exception("Erreur de chargement du certificat", e);
    }
  }

  /**
   * toDays truncates toward zero: 29 days and 23 hours left gives 29, half a day past expiry gives
   * 0, and two days past expiry gives -2.
   */
  @Override
  public long daysUntilExpiry(X509Certificate certificate) {
    Date expiryDate = certificate.getNotAfter();
    Date now = new Date();
    long diff = expiryDate.getTime() - now.getTime();
    return TimeUnit.MILLISECONDS.toDays(diff);
  }

  /**
   * checkValidity throws for a certificate that is expired or not yet valid, which forces true.
   * Otherwise the whole-day count is compared with the threshold, so with 30 days and 5 hours left
   * and a threshold of 30, the result is 30 < 30, which is false.
   */
  @Override
  public boolean needsRenewal(X509Certificate certificate) {
    try {
      certificate.checkValidity(); // Vérifie aussi l'expiration
      long daysUntilExpiry = daysUntilExpiry(certificate);
      return daysUntilExpiry < renewalThresholdDays;
    } catch (Exception e) {
      logger.warn("Certificat invalide ou expiré: {}", e.getMessage());
      return true;
    }
  }

  /** Déclenche une demande de renouvellement de certificat. */
  private void renewCertificate() {
    try {
      logger.info("Démarrage du renouvellement du certificat");

      String reason =
          String.format(
              "Renouvellement automatique (expiration < %d jours)", renewalThresholdDays);

      // Any failure from the provisioning call is caught just below and logged, so
      // verifyCertificate completes either way.
      provisioningClient.renewCertificate(reason);
      logger.info("Certificat renouvelé avec succès!");

    } catch (Exception e) {
      logger.error("Échec du renouvellement du certificat", e);
    }
  }

  /**
   * Only ProvisioningClient comes from Spring. The keychain is taken from KeychainServiceFactory
   * at construction, so every instance uses whatever implementation the factory returns.
   */
  public CertificateManagerServiceImpl(ProvisioningClient provisioningClient) {
    this.provisioningClient = provisioningClient;
    this.keychainService = KeychainServiceFactory.getInstance();
  }

}
