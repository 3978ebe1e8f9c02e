package bj.asin.bjeTokenDriver.utils;

import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Contexte de signature construit par SigningAuthHelper et lu par LocalSignMetier
 */
@Getter
@AllArgsConstructor
public class SigningContext {

    /**
     * Clé de session d'AutonomousCallbackHandler, validée après une signature réussie
     */
    private final String sessionKey;

    /**
     * Alias de la clé utilisée, qui sert aussi de nom du signataire dans le PDF
     */
    private final String certAlias;

    /**
     * Nom extrait du certificat (CN), journalisé comme "cn" du journal de signature
     */
    private final String certificateName;

    private final AssuranceLevel assuranceLevel;

    private final KeyStore keyStore;

    private final PrivateKey privateKey;

    private final X509Certificate certificate;

    private final Certificate[] certificateChain;

    /**
     * Nom du fournisseur JCA du magasin utilisé (PKCS#11 ou Windows-MY), passé à SignDoc
     */
    private final String providerName;
}
