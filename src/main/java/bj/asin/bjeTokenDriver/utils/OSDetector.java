package bj.asin.bjeTokenDriver.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OSDetector {
    private static final Logger log = LoggerFactory.getLogger(OSDetector.class);

    // Énumération des types d'OS
    public enum OSType {
        WINDOWS,
        MACOS,
        LINUX,
        UNKNOWN
    }

    private static OSType detectedType = null;

    /**
     * Détecte automatiquement le système d'exploitation
     * @return Type d'OS détecté
     */
    public static OSType detectOsType() {
        if (detectedType == null) {
            String osName = System.getProperty("os.name").toLowerCase();

            if (osName.contains("win")) {
                detectedType = OSType.WINDOWS;
            } else if (osName.contains("mac") || osName.contains("darwin")) {
                detectedType = OSType.MACOS;
            } else if (osName.contains("nux") || osName.contains("nix") || osName.contains("aix")) {
                detectedType = OSType.LINUX;
            } else {
                detectedType = OSType.UNKNOWN;
            }

            log.info("Système d'exploitation détecté: {} ({})", detectedType, osName);
        }

        return detectedType;
    }

    /**
     * Vérifie si l'OS est Windows
     * @return true si Windows, false sinon
     */
    public static boolean isWindows() {
        return detectOsType() == OSType.WINDOWS;
    }

    /**
     * Vérifie si l'OS est macOS
     * @return true si macOS, false sinon
     */
    public static boolean isMacOs() {
        return detectOsType() == OSType.MACOS;
    }

    /**
     * Vérifie si l'OS est Linux
     * @return true si Linux, false sinon
     */
    public static boolean isLinux() {
        return detectOsType() == OSType.LINUX;
    }

    /**
     * Obtient le nom complet de l'OS
     * @return Nom de l'OS (ex: "Windows 10", "Mac OS X", etc.)
     */
    public static String getOsName() {
        return System.getProperty("os.name");
    }

    /**
     * Obtient la version de l'OS
     * @return Version de l'OS
     */
    public static String getOsVersion() {
        return System.getProperty("os.version");
    }

    /**
     * Obtient l'architecture de l'OS
     * @return Architecture (ex: "amd64", "x86", etc.)
     */
    public static String getOsArch() {
        return System.getProperty("os.arch");
    }

    /**
     * Retourne une description complète de l'environnement
     * @return Description complète de l'environnement OS
     */
    public static String getOsDescription() {
        return String.format("%s %s (%s)",
                getOsName(),
                getOsVersion(),
                getOsArch());
    }
}
