package bj.asin.stubs.windowsmy;

import java.security.Provider;

/**
 * REMPLAÇANT (stand-in) du fournisseur SunMSCAPI de Windows : offre le type de KeyStore
 * "Windows-MY" sur Linux, adossé au fichier PKCS12 nommé par la propriété système
 * bj.windowsmy.file. Enregistré par stubs/windows-my/windows-my.security.
 */
public final class WindowsMyProvider extends Provider {

    public WindowsMyProvider() {
        super("WindowsMyStub", "1.0", "Remplaçant du magasin Windows-MY (fichier PKCS12)");
        put("KeyStore.Windows-MY", WindowsMyKeyStore.class.getName());
        put("Signature.SHA256withRSA", WindowsMySignature.class.getName());
    }
}
