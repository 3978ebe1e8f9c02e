package bj.asin.bjeTokenDriver.utils;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fonctions utilitaires partagées (fichiers, fenêtres, réseau).
 */
public final class Util {
    private static final Logger log = LoggerFactory.getLogger(Util.class);

    private Util() {
    }

    /**
     * Nom de fichier sans accents ni caractères spéciaux : "Contrat d'été" donne "Contrat_d_ete".
     */
    public static String normalizeFileName(String name) {
        String ascii = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return ascii.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Ouvre une adresse (page web ou mailto) avec l'application du système.
     */
    public static void openUri(URI uri) {
        try {
            if (!Desktop.isDesktopSupported()) {
                log.warn("Ouverture impossible, pas de bureau : {}", uri);
                return;
            }
            Desktop desktop = Desktop.getDesktop();
            if ("mailto".equalsIgnoreCase(uri.getScheme())) {
                desktop.mail(uri);
            } else {
                desktop.browse(uri);
            }
        } catch (Exception e) {
            log.error("Ouverture de {} impossible : {}", uri, e.getMessage());
        }
    }

    /**
     * Donne à une fenêtre l'icône du driver et la met au premier plan.
     */
    public static void configureWindow(Window window) {
        window.setIconImage(Toolkit.getDefaultToolkit().getImage(Util.class.getResource("/static/assets/images/logo.png")));
        window.toFront();
    }

    public static void prepareDialog(Window dialog) {
        configureWindow(dialog);
    }

    /**
     * Contenu d'un fichier de secret : au premier appel, 32 octets tirés au hasard y sont écrits en Base64,
     * dans un fichier lisible du seul utilisateur ; ensuite ils sont relus tels quels.
     */
    public static byte[] readOrCreateSecretFile(Path path) throws IOException {
        if (!Files.exists(path)) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            Files.createDirectories(path.getParent());
            Files.createFile(path);
            // Fichier réservé à l'utilisateur avant d'y écrire le secret
            path.toFile().setReadable(false, false);
            path.toFile().setReadable(true, true);
            Files.write(path, Base64.getEncoder().encode(random));
        }
        return Files.readAllBytes(path);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }

    /**
     * Origine d'une requête : l'en-tête Origin, sinon le Referer, sinon l'adresse du client.
     */
    public static String getOrigin(HttpServletRequest request) {
        String origin = request.getHeader("Origin");
        if (origin == null || origin.isEmpty()) {
            origin = request.getHeader("Referer");
        }
        return (origin == null || origin.isEmpty()) ? request.getRemoteAddr() : origin;
    }

    /**
     * La synchronisation demande une interface réseau active autre que la boucle locale.
     */
    public static boolean canSynchronize() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            log.warn("Interfaces réseau illisibles : {}", e.getMessage());
        }
        return false;
    }
}
