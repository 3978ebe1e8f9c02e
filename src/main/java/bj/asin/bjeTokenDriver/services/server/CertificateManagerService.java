package bj.asin.bjeTokenDriver.services.server;

import java.security.cert.X509Certificate;

/**
 * Service de gestion du cycle de vie des certificats client.
 */
public interface CertificateManagerService {

  /**
   * Vérifie l'état du certificat et déclenche un renouvellement si nécessaire.
   */
  void verifyCertificate();

  /**
   * Charge le certificat client depuis l'OS Keychain.
   *
   * @return le certificat client ou null s'il est absent
   */
  X509Certificate loadClientCertificate();

  /**
   * Calcule le nombre de jours avant expiration du certificat.
   *
   * @param certificate certificat à vérifier
   * @return nombre de jours avant expiration
   */
  long daysUntilExpiry(X509Certificate certificate);

  /**
   * Détermine si le certificat doit être renouvelé.
   *
   * @param certificate certificat à vérifier
   * @return true si renouvellement nécessaire
   */
  boolean needsRenewal(X509Certificate certificate);
}
