/*
 * Lists the end-entity X.509 certificates on a PKCS#11 token without logging in, by calling
 * Cryptoki functions directly through JNA. readCertificates loads the library, accepts one that is
 * already initialized, sizes and then fills the slot list, and opens a session on the first slot.
 * It runs one search for certificate objects: C_FindObjectsInit, then C_FindObjects in batches
 * until a batch is empty, then C_FindObjectsFinal, with the session closed in a finally block. For
 * each handle, readCertificate fetches the label, ID and value in two passes and adds the
 * certificate to the map unless it is a CA.
 */
package bj.asin.bjeTokenDriver.sac;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.NativeLongByReference;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.ProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lit les certificats (objets publics) du token PKCS#11 dans une session sans login : le KeyStore
 * SunPKCS11 exige le PIN pour se charger, alors que la liste des clés ne doit ni demander le PIN
 * ni compter comme un essai de PIN manqué. Le slot lu est celui de SunPKCS11 par défaut (indice 0).
 */
final class TokenCertificateReader
{
    /**
     * Return codes, attribute types, object class and session flag from the Cryptoki standard,
     * compared here as native long values.
     */
    private static final long CKR_OK = 0x0;
    private static final long CKR_ATTRIBUTE_TYPE_INVALID = 0x12;
    private static final long CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191;
    private static final long CKA_CLASS = 0x0;
    private static final long CKA_LABEL = 0x3;
    private static final long CKA_VALUE = 0x11;
    private static final long CKA_ID = 0x102;
    private static final long CKO_CERTIFICATE = 0x1;
    private static final long CKF_SERIAL_SESSION = 0x4;

    /**
     * Fonctions Cryptoki exportées par la bibliothèque (CK_ULONG = long natif)
     */
    public interface Cryptoki extends Library
    {
        NativeLong C_Initialize(Pointer initArgs);

        /**
         * With a null list the call only writes the slot count; tokenPresent 0 lists every slot,
         * whether or not a token is inserted.
         */
        NativeLong C_GetSlotList(byte tokenPresent, Pointer slotList, NativeLongByReference count);

        NativeLong C_OpenSession(NativeLong slotId, NativeLong flags, Pointer application, Pointer notify,
                                 NativeLongByReference session);

        NativeLong C_CloseSession(NativeLong session);

        /**
         * The template must be a contiguous array of structures, which attributes builds with
         * toArray.
         */
        NativeLong C_FindObjectsInit(NativeLong session, CkAttribute[] template, NativeLong count);

        NativeLong C_FindObjects(NativeLong session, Pointer objects, NativeLong maxCount, NativeLongByReference count);

        NativeLong C_FindObjectsFinal(NativeLong session);

        NativeLong C_GetAttributeValue(NativeLong session, NativeLong object, CkAttribute[] template, NativeLong count);
    }

    /**
     * CK_ATTRIBUTE ; sous Windows les structures Cryptoki sont compactées (alignement 1)
     */
    @Structure.FieldOrder({"type", "pValue", "ulValueLen"})
    public static class CkAttribute extends Structure
    {
        // ulValueLen is both an input (buffer size) and an output (length written or needed) of
        // C_GetAttributeValue.
        public NativeLong type;
        public Pointer pValue;
        public NativeLong ulValueLen;

        public CkAttribute()
        {
            super(Platform.isWindows() ? ALIGN_NONE : ALIGN_DEFAULT);
        }
    }

    private TokenCertificateReader()
    {
    }

    /**
     * Certificats finaux du token, par alias (étiquette, ou CKA_ID en hexadécimal si elle manque).
     * La bibliothèque doit déjà être initialisée par SunPKCS11. ProviderException si aucun token.
     */
    static Map<String, X509Certificate> readCertificates(String library) throws CertificateException
    {
        Cryptoki cryptoki = Native.load(library, Cryptoki.class);
        // CKR_CRYPTOKI_ALREADY_INITIALIZED is accepted because the library is expected to be
        // initialized already; a library not yet initialized is initialized here.
        check(cryptoki.C_Initialize(null), "C_Initialize", CKR_CRYPTOKI_ALREADY_INITIALIZED);

        NativeLongByReference count = new NativeLongByReference();
        check(cryptoki.C_GetSlotList((byte) 0, null, count), "C_GetSlotList", CKR_OK);
        // count is zero when the library exposes no slot at all, which is reported as no token.
        if (count.getValue().intValue() == 0)
        {
            throw new ProviderException("Token non connecté : aucun lecteur PKCS#11");
        }
        // One CK_ULONG per slot, sized by the platform: two slots take 8 bytes where a native long
        // is 4 bytes, and 16 bytes where it is 8.
        Memory slots = new Memory((long) count.getValue().intValue() * Native.LONG_SIZE);
        check(cryptoki.C_GetSlotList((byte) 0, slots, count), "C_GetSlotList", CKR_OK);

        NativeLongByReference session = new NativeLongByReference();
        // Only the first slot is used. The flags lack the read-write bit, so the session is
        // read-only, and no login is done, so only public objects are visible.
        long rv = cryptoki.C_OpenSession(slots.getNativeLong(0), new NativeLong(CKF_SERIAL_SESSION),
                null, null, session).longValue();
        if (rv != CKR_OK)
        {
            throw new ProviderException("Token non connecté (C_OpenSession: 0x" + Long.toHexString(rv) + ")");
        }

        // Insertion order follows the token's search order; a later certificate with the same
        // alias replaces the earlier one.
        Map<String, X509Certificate> certificates = new LinkedHashMap<>();
        try
        {
            Memory certificateClass = new Memory(Native.LONG_SIZE);
            certificateClass.setNativeLong(0, new NativeLong(CKO_CERTIFICATE));
            CkAttribute[] template = attributes(CKA_CLASS);
            template[0].pValue = certificateClass;
            template[0].ulValueLen = new NativeLong(Native.LONG_SIZE);
            check(cryptoki.C_FindObjectsInit(session.getValue(), template, new NativeLong(1)),
                    "C_FindObjectsInit", CKR_OK);
            try
            {
                // At most 16 handles come back per call, and the loop repeats until a call returns
                // none, so 20 certificates take calls returning 16, 4 and 0.
                Memory objects = new Memory(16L * Native.LONG_SIZE);
                NativeLongByReference found = new NativeLongByReference();
                do
                {
                    check(cryptoki.C_FindObjects(session.getValue(), objects, new NativeLong(16), found),
                            "C_FindObjects", CKR_OK);
                    for (int i = 0; i < found.getValue().intValue(); i++)
                    {
                        // Handle i sits at offset i times the native long size, for example offset
                        // 24 for i = 3 with 8-byte longs.
                        readCertificate(cryptoki, session.getValue(), objects.getNativeLong((long) i * Native.LONG_SIZE),
                                certificates);
                    }
                }
                while (found.getValue().intValue() > 0);
            }
            finally
            {
                cryptoki.C_FindObjectsFinal(session.getValue());
            }
        }
        finally
        {
            // Runs on every path, after the search is finalized, so an exception from the search
            // still releases the session; both return codes are ignored.
            cryptoki.C_CloseSession(session.getValue());
        }
        return certificates;
    }

    /**
     * Lit étiquette, CKA_ID et valeur d'un objet certificat en deux appels (tailles puis valeurs)
     */
    private static void readCertificate(Cryptoki cryptoki, NativeLong session, NativeLong object,
                                        Map<String, X509Certificate> certificates) throws CertificateException
    {
        // First pass: every pValue is null, so the call only writes each attribute's length.
        // CKR_ATTRIBUTE_TYPE_INVALID is tolerated so that a missing attribute type does not abort.
        CkAttribute[] template = attributes(CKA_LABEL, CKA_ID, CKA_VALUE);
        check(cryptoki.C_GetAttributeValue(session, object, template, new NativeLong(template.length)),
                "C_GetAttributeValue", CKR_ATTRIBUTE_TYPE_INVALID);
        for (CkAttribute attribute : template)
        {
            // CK_UNAVAILABLE_INFORMATION (-1) ou 0 : attribut absent
            long length = attribute.ulValueLen.longValue();
            attribute.pValue = length > 0 ? new Memory(length) : null;
            if (length <= 0)
            {
                attribute.ulValueLen = new NativeLong(0);
            }
        }
        check(cryptoki.C_GetAttributeValue(session, object, template, new NativeLong(template.length)),
                "C_GetAttributeValue", CKR_ATTRIBUTE_TYPE_INVALID);

        byte[] value = bytes(template[2]);
        if (value.length == 0)
        {
            return;
        }
        // A value that does not parse throws CertificateException, which ends the whole read
        // rather than only skipping this object.
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(value));
        // getBasicConstraints returns -1 when the certificate is not a CA, so only end-entity
        // certificates are kept.
        if (certificate.getBasicConstraints() != -1)
        {
            // Certificat d'autorité : il sert à la chaîne, ce n'est pas une clé de l'utilisateur
            return;
        }
        // The label is decoded as UTF-8 and trimmed, so a label of only spaces falls back to the
        // ID.
        String alias = new String(bytes(template[0]), StandardCharsets.UTF_8).trim();
        if (alias.isEmpty())
        {
            // The ID is written as lowercase hex, two digits per byte: bytes 0x0A and 0xFF give
            // "0aff". With neither a label nor an ID, the alias is empty.
            StringBuilder id = new StringBuilder();
            for (byte b : bytes(template[1]))
            {
                id.append(String.format("%02x", b));
            }
            alias = id.toString();
        }
        certificates.put(alias, certificate);
    }

    private static CkAttribute[] attributes(long... types)
    {
        // toArray allocates all structures in one contiguous block, as a C CK_ATTRIBUTE array
        // requires; each entry starts with no buffer and length 0.
        CkAttribute[] template = (CkAttribute[]) new CkAttribute().toArray(types.length);
        for (int i = 0; i < types.length; i++)
        {
            template[i].type = new NativeLong(types[i]);
            template[i].pValue = null;
            template[i].ulValueLen = new NativeLong(0);
        }
        return template;
    }

    private static byte[] bytes(CkAttribute attribute)
    {
        long length = attribute.ulValueLen.longValue();
        return attribute.pValue == null || length <= 0 ? new byte[0] : attribute.pValue.getByteArray(0, (int) length);
    }

    private static void check(NativeLong rv, String function, long tolerated)
    {
        long code = rv.longValue();
        // Only CKR_OK and the one tolerated code pass, and passing CKR_OK as the tolerated code
        // accepts success alone. Any other code throws ProviderException with the code in hex.
        if (code != CKR_OK && code != tolerated)
        {
            throw new ProviderException(function + " a échoué : 0x" + Long.toHexString(code));
        }
    }
}
