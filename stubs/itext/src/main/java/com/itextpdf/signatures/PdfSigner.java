// Remplaçant (stand-in) d'iText, non utilisable ici (licence) : le travail est fait avec Apache PDFBox 3.0.8 et BouncyCastle 1.87.
package com.itextpdf.signatures;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.StampingProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

import lombok.Getter;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;

/**
 * Signe un PDF par une mise à jour incrémentale PDFBox : les octets d'origine restent en tête du
 * fichier. Le résultat n'est écrit dans le flux de sortie qu'une fois la signature complète.
 */
public class PdfSigner {

    public enum CryptoStandard {
        /** adbe.pkcs7.detached */
        CMS,
        /** ETSI.CAdES.detached, avec l'attribut signing-certificate-v2 */
        CADES
    }

    private static final COSName SUBFILTER_ETSI_RFC3161 = COSName.getPDFName("ETSI.RFC3161");

    @Getter
    private final PdfDocument document;
    @Getter
    private final PdfSignatureAppearance signatureAppearance = new PdfSignatureAppearance();
    private final OutputStream outputStream;
    private String fieldName;

    public PdfSigner(PdfReader reader, OutputStream outputStream, StampingProperties properties) throws IOException {
        this.document = new PdfDocument(reader, null, properties);
        this.outputStream = outputStream;
    }

    public void setFieldName(String fieldName) {
        // Any string, null included, is stored here without a check. iText rejects a name that
        // contains a dot, or that names a field which is not a signature field or is already
        // signed, and it signs into an existing empty field of that name. Here, sign() only
        // renames the field PDFBox creates for the signature.
        this.fieldName = fieldName;
    }

    /**
     * Signature CMS détachée sur les plages d'octets. Avec un client TSA, le jeton d'horodatage de la
     * valeur de signature est ajouté en attribut non signé (signature-time-stamp) ; les listes CRL et le
     * client OCSP ne sont pas interrogés. estimatedSize 0 : taille réservée par défaut, plus celle du jeton.
     */
    public void signDetached(IExternalDigest externalDigest, IExternalSignature externalSignature, Certificate[] chain,
                             Collection<ICrlClient> crlList, IOcspClient ocspClient, ITSAClient tsaClient,
                             int estimatedSize, CryptoStandard sigtype) throws IOException, GeneralSecurityException {
        X509Certificate certificate = (X509Certificate) chain[0];
        String signerName = commonName(certificate);
        PDSignature signature = new PDSignature();
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(sigtype == CryptoStandard.CADES
                ? PDSignature.SUBFILTER_ETSI_CADES_DETACHED : PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
        signature.setName(signerName);
        signature.setReason(signatureAppearance.reason);
        signature.setLocation(signatureAppearance.location);
        signature.setSignDate(Calendar.getInstance());

        // crlList and ocspClient are never read. iText fetches CRLs and an OCSP response for the
        // chain and embeds them in the CMS, so signatures made by this stub carry no revocation
        // data.
        sign(signature, estimatedSize > 0 ? estimatedSize
                        : SignatureOptions.DEFAULT_SIGNATURE_SIZE + (tsaClient != null ? tsaClient.getTokenSizeEstimate() : 0), signerName,
                content -> buildCms(content, externalDigest, externalSignature, chain, sigtype == CryptoStandard.CADES, tsaClient));
    }

    /**
     * Horodatage du document (ETSI.RFC3161) : le jeton de la TSA porte sur l'empreinte des plages d'octets.
     */
    public void timestamp(ITSAClient tsa, String signatureName) throws IOException, GeneralSecurityException {
        PDSignature signature = new PDSignature();
        signature.setType(COSName.DOC_TIME_STAMP);
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(SUBFILTER_ETSI_RFC3161);
        fieldName = signatureName;
        // Pas de rectangle : l'horodatage n'a pas d'apparence visible
        signatureAppearance.setPageRect(null);

        sign(signature, tsa.getTokenSizeEstimate() + 32, null, content -> timeStampToken(tsa, content.readAllBytes()));
    }

    /**
     * Jeton RFC 3161 de la TSA sur l'empreinte des données, calculée avec l'algorithme de la TSA.
     */
    private static byte[] timeStampToken(ITSAClient tsa, byte[] data) throws IOException, GeneralSecurityException {
        byte[] imprint = tsa.getMessageDigest().digest(data);
        try {
            return tsa.getTimeStampToken(imprint);
        } catch (IOException | GeneralSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Horodatage impossible : " + e.getMessage(), e);
        }
    }

    private void sign(PDSignature signature, int size, String signerName, ContentsBuilder builder)
            throws IOException, GeneralSecurityException {
        PDDocument pd = document.getPdDocument();
        document.flushContent();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try (OutputStream out = outputStream; SignatureOptions options = new SignatureOptions()) {
            options.setPreferredSignatureSize(size);
            options.setPage(signatureAppearance.pageNumber - 1);
            pd.addSignature(signature, options);

            PDSignatureField field = pd.getSignatureFields().stream()
                    .filter(f -> f.getCOSObject().getDictionaryObject(COSName.V) == signature.getCOSObject())
                    .findFirst().orElseThrow(() -> new IOException("Champ de signature introuvable"));
            if (fieldName != null) {
                field.setPartialName(fieldName);
            }
            if (signatureAppearance.pageRect != null) {
                signatureAppearance.apply(pd, field.getWidgets().get(0), signerName);
            }

            // Saving is always incremental here, whatever StampingProperties were given. iText
            // rewrites the whole file unless append mode is enabled.
            ExternalSigningSupport external = pd.saveIncrementalForExternalSigning(result);
            external.setSignature(builder.build(external.getContent()));
            // Rien n'est écrit tant que la signature n'est pas complète
            result.writeTo(out);
        } finally {
            document.close();
        }
    }

    private static byte[] buildCms(InputStream content, IExternalDigest externalDigest, IExternalSignature externalSignature,
                                   Certificate[] chain, boolean cades, ITSAClient tsaClient) throws IOException, GeneralSecurityException {
        X509Certificate certificate = (X509Certificate) chain[0];
        String hashAlgorithm = externalSignature.getHashAlgorithm();
        AlgorithmIdentifier digestId = new DefaultDigestAlgorithmIdentifierFinder().find(hashAlgorithm);
        AlgorithmIdentifier signatureId = new DefaultSignatureAlgorithmIdentifierFinder()
                .find(hashAlgorithm.replace("-", "") + "with" + externalSignature.getEncryptionAlgorithm());

        // La signature des attributs passe par IExternalSignature (clé éventuellement dans le token)
        ContentSigner contentSigner = new ContentSigner() {
            private final ByteArrayOutputStream toSign = new ByteArrayOutputStream();

            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return signatureId;
            }

            @Override
            public OutputStream getOutputStream() {
                return toSign;
            }

            @Override
            public byte[] getSignature() {
                try {
                    return externalSignature.sign(toSign.toByteArray());
                } catch (GeneralSecurityException e) {
                    throw new RuntimeOperatorException("Échec de la signature : " + e.getMessage(), e);
                }
            }
        };

        // Les empreintes passent par IExternalDigest
        DigestCalculatorProvider digestProvider = id -> {
            MessageDigest md;
            try {
                md = externalDigest.getMessageDigest(hashAlgorithm);
            } catch (GeneralSecurityException e) {
                throw new OperatorCreationException(e.getMessage(), e);
            }
            DigestOutputStream stream = new DigestOutputStream(OutputStream.nullOutputStream(), md);
            return new DigestCalculator() {
                @Override
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return digestId;
                }

                @Override
                public OutputStream getOutputStream() {
                    return stream;
                }

                @Override
                public byte[] getDigest() {
                    return md.digest();
                }
            };
        };

        CMSAttributeTableGenerator signedAttributes;
        if (cades) {
            // CAdES : signing-certificate-v2, et pas de signing-time (la date est dans /M)
            byte[] certHash = externalDigest.getMessageDigest(hashAlgorithm).digest(certificate.getEncoded());
            IssuerSerial issuerSerial = new IssuerSerial(
                    new GeneralNames(new GeneralName(X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded()))),
                    certificate.getSerialNumber());
            Attribute signingCertificate = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(new SigningCertificateV2(new ESSCertIDv2(digestId, certHash, issuerSerial))));
            signedAttributes = new DefaultSignedAttributeTableGenerator(new AttributeTable(signingCertificate)) {
                @Override
                public AttributeTable getAttributes(Map parameters) {
                    return super.getAttributes(parameters).remove(CMSAttributes.signingTime);
                }
            };
        } else {
            signedAttributes = new DefaultSignedAttributeTableGenerator();
        }

        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(digestProvider)
                    .setSignedAttributeGenerator(signedAttributes)
                    .build(contentSigner, new JcaX509CertificateHolder(certificate)));
            generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
            CMSSignedData signed = generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false);
            if (tsaClient != null) {
                signed = CMSSignedData.replaceSigners(signed, new SignerInformationStore(
                        timeStamped(signed.getSignerInfos().getSigners().iterator().next(), tsaClient)));
            }
            return signed.getEncoded(ASN1Encoding.DER);
        } catch (CMSException | OperatorCreationException e) {
            throw new GeneralSecurityException("Échec de la création du CMS : " + e.getMessage(), e);
        } catch (RuntimeOperatorException e) {
            if (e.getCause() instanceof GeneralSecurityException) {
                throw (GeneralSecurityException) e.getCause();
            }
            throw e;
        }
    }

    /**
     * Ajoute au signataire le jeton de la TSA sur l'empreinte de sa valeur de signature (RFC 3161, annexe A).
     */
    private static SignerInformation timeStamped(SignerInformation signer, ITSAClient tsaClient)
            throws IOException, GeneralSecurityException {
        Attribute timeStamp = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                new DERSet(ASN1Primitive.fromByteArray(timeStampToken(tsaClient, signer.getSignature()))));
        return SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(timeStamp));
    }

    private static String commonName(X509Certificate certificate) {
        X500Name subject = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
        RDN[] cn = subject.getRDNs(BCStyle.CN);
        return cn.length > 0 ? IETFUtils.valueToString(cn[0].getFirst().getValue()) : subject.toString();
    }

    private interface ContentsBuilder {
        byte[] build(InputStream content) throws IOException, GeneralSecurityException;
    }
}
