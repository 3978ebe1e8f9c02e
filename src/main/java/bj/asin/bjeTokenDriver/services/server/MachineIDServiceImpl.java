/*
 * Provides a 64-character hexadecimal machine identifier, cached in memory and kept in a file
 * under the user's home directory. getMachineId tries the cache first, then the stored file, and
 * only generates a new id and writes it back when neither yields a valid value. A generated id is
 * the SHA-256 digest of a fingerprint built from a chosen MAC address, the OS name and the
 * architecture, so the same inputs always give the same id. The system-information report reads
 * the same sources and includes the current machine id.
 */
package bj.asin.bjeTokenDriver.services.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MachineIDServiceImpl implements MachineIDService {

    private static final Logger log = LoggerFactory.getLogger(MachineIDServiceImpl.class);

    /**
     * Filled on the first successful getMachineId call and reused for the lifetime of this bean.
     */
    private String machineId = null;

    /**
     * Built from the user.home system property when the class loads.
     */
    private static final String CONFIG_DIR = System.getProperty("user.home") + "/.bj-etoken";
    private static final String MACHINE_ID_FILE = CONFIG_DIR + File.separator + "machine-id.txt";

    /**
     * A failure to write the file does not stop the newly generated id from being cached and
     * returned. The next process then generates it again.
     */
    @Override
    public String getMachineId() {
        // Vérifier si déjà en cache
        if (machineId != null) {
            log.debug("MachineID récupéré depuis le cache");
            return machineId;
        }
        
        // Essayer de lire depuis le fichier
        String stored = readStoredMachineId();
        // Only values that readStoredMachineId has already checked against the 64-hex format reach
        // this point.
        if (stored != null && !stored.isEmpty()) {
            log.info("MachineID chargé depuis le stockage local");
            machineId = stored;
            return machineId;
        }
        
        // Générer un nouveau MachineID
        log.info("Génération d'un nouveau MachineID");
        machineId = generateMachineId();

        // Persister
        storeMachineId(machineId);
        return machineId;
    }

    /**
     * The fingerprint has the form MAC:<hex>|OS:<name>|ARCH:<arch>. SHA-256 yields 32 bytes, which
     * become 64 lowercase hex characters, the same format readStoredMachineId accepts.
     */
    @Override
    public String generateMachineId() {
        try {
            StringBuilder fingerprint = new StringBuilder();
            
            // 1) Adresse MAC
            String macAddress = findMacAddress();
            // With no usable interface, the fixed text MAC:none keeps the fingerprint well formed,
            // so the id then depends only on OS and architecture.
            if (macAddress != null && !macAddress.isEmpty()) {
                fingerprint.append("MAC:").append(macAddress).append("|");
            } else {
                fingerprint.append("MAC:none|");
            }

            // 2) Système d'exploitation
            String osName = System.getProperty("os.name", "unknown");
            fingerprint.append("OS:").append(osName).append("|");

            // 3) Architecture
            String osArch = System.getProperty("os.arch", "unknown");
            fingerprint.append("ARCH:").append(osArch);
            
            log.debug("Fingerprint généré: {}", fingerprint);
            
            // Hacher avec SHA-256 pour un identifiant uniforme et stable
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(fingerprint.toString().getBytes(StandardCharsets.UTF_8));
            
            // Convertir en hexadécimal
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff turns the signed byte into 0 to 255. A byte of -1 gives ff,
                // and a byte of 5 gives 5, which the next step pads to 05.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            
            String generated = hexString.toString();
            log.info("MachineID généré: {} (longueur: {})", generated, generated.length());
            return generated;
            
        } catch (Exception e) {
            log.error("Erreur lors de la génération du MachineID", e);
            throw new RuntimeException("Impossible de générer le MachineID", e);
        }
    }
    
    /**
     * Any exception stops the report at that point. It keeps the lines already written and adds
     * the error message. Because it calls getMachineId, it can also create and persist an id.
     */
    @Override
    public String getSystemInformation() {
        StringBuilder info = new StringBuilder();
        info.append("=== System Information ===\n");
        
        try {
            // Nom d'hôte
            String hostname = InetAddress.getLocalHost().getHostName();
            info.append("Hostname: ").append(hostname).append("\n");
            
            // Adresse IP
            String ipAddress = InetAddress.getLocalHost().getHostAddress();
            info.append("IP Address: ").append(ipAddress).append("\n");
            
            // Adresse MAC
            String macAddress = findMacAddress();
            info.append("MAC Address: ").append(macAddress).append("\n");
            
            // OS
            info.append("OS Name: ").append(System.getProperty("os.name")).append("\n");
            info.append("OS Architecture: ").append(System.getProperty("os.arch")).append("\n");
            info.append("Java Version: ").append(System.getProperty("java.version")).append("\n");
            info.append("Java Vendor: ").append(System.getProperty("java.vendor")).append("\n");
            
            // MachineID
            info.append("\n=== MachineID ===\n");
            info.append("MachineID: ").append(getMachineId()).append("\n");
            
        } catch (Exception e) {
            log.error("Erreur lors de la récupération des infos système", e);
            info.append("Erreur: ").append(e.getMessage()).append("\n");
        }
        
        return info.toString();
    }
    
    /**
     * Trouve l'adresse MAC de la première interface réseau non virtuelle et hors boucle locale
     */
    private String findMacAddress() throws SocketException {
        // Returns the hex MAC address of the first suitable interface, or null when none
        // qualifies.
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces == null) return null;

        List<NetworkInterface> ifaces = new ArrayList<>();
        while (interfaces.hasMoreElements()) ifaces.add(interfaces.nextElement());
        
        // Trier par index pour une sélection déterministe
        Collections.sort(ifaces, (a, b) -> {
            // Sorting by interface index and then by name, ignoring case, makes the choice
            // independent of the order the OS lists interfaces in.
            int ai = a.getIndex();
            int bi = b.getIndex();
            if (ai != bi) return Integer.compare(ai, bi);
            return a.getName().compareToIgnoreCase(b.getName());
        });

        // Première passe: non virtuelles, non LAA (bit U/L = 0), non boucle locale
        for (NetworkInterface ni : ifaces) {
            // Any error while reading one interface skips that interface instead of failing the
            // search.
            try {
                if (ni.isLoopback() || ni.isVirtual()) continue;
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) continue;
                // Tests the second-lowest bit of the first octet. A first byte of 0x02 sets it and
                // is skipped in this pass, while 0x00 passes.
                boolean laa = (mac[0] & 0x02) == 0x02; // Locally Administered
                if (laa) continue;
                return toHex(mac);
            } catch (Throwable ignored) { }
        }

        // Deuxième passe: accepte les adresses LAA, toujours sans virtuelles ni boucle locale
        for (NetworkInterface ni : ifaces) {
            // The fallback pass is reached only when no universally administered address was
            // found, and it takes the first non-loopback, non-virtual interface that has any
            // hardware address.
            try {
                if (ni.isLoopback() || ni.isVirtual()) continue;
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) continue;
                return toHex(mac);
            } catch (Throwable ignored) { }
        }

        return null;
    }

    private String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // The %02x format writes each signed byte as two unsigned hex digits, so 0xAB gives ab and
        // 0x0A gives 0a.
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    /**
     * Only the trimmed first line is read. A missing file, an empty file, a read error or a
     * malformed value all return null, which leads getMachineId to generate a new id.
     */
    private String readStoredMachineId() {
        try {
            File file = new File(MACHINE_ID_FILE);
            if (!file.exists()) return null;
            try (BufferedReader r = new BufferedReader(new FileReader(file))) {
                String line = r.readLine();
                if (line == null) return null;
                line = line.trim();
                // Accepter seulement des ids hex lower/upper 64
                if (line.matches("[0-9a-f]{64}")) return line;
                if (line.matches("[0-9A-F]{64}")) return line.toLowerCase(Locale.ROOT);
                log.warn("Format MachineID invalide dans {}: {}", file.getAbsolutePath(), line);
                return null;
            }
        } catch (Exception e) {
            log.warn("Impossible de lire le MachineID stocké: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Overwrites any existing file, because the writer opens with append set to false. Failures
     * are only logged, so the caller always gets its id back.
     */
    private void storeMachineId(String mid) {
        try {
            File dir = new File(CONFIG_DIR);
            if (!dir.exists()) {
                // If the directory cannot be created, the method returns without writing the file.
                boolean ok = dir.mkdirs();
                if (!ok) {
                    log.warn("Impossible de créer le répertoire de configuration: {}", dir.getAbsolutePath());
                    return;
                }
            }
            File file = new File(MACHINE_ID_FILE);
            try (BufferedWriter w = new BufferedWriter(new FileWriter(file, false))) {
                w.write(mid);
                w.flush();
            }
            log.info("MachineID persisté dans {}", file.getAbsolutePath());
        } catch (Exception e) {
            log.warn("Échec de la persistance du MachineID: {}", e.getMessage());
        }
    }
}
