/*
 * Hands machine-identifier requests to MachineIDService and reports the host name, OS name and OS
 * version, falling back to "unknown" when they cannot be read. Private helpers build a fingerprint
 * string from a hardware MAC address, the OS name and the architecture. Other helpers hash a
 * string with SHA-256 and read or write a 64-hex-digit identifier in config/machine-id.txt under
 * the working directory.
 */
package bj.asin.bjeTokenDriver.services.auth;

import bj.asin.bjeTokenDriver.services.server.MachineIDService;
import bj.asin.bjeTokenDriver.utils.Util;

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
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@Deprecated
public class MachineIdService {

    private static final Logger LOG = LoggerFactory.getLogger(MachineIdService.class);

    private String cachedMachineId = null;

    private static final String CONFIG_DIR = "config";
    private static final String MACHINE_ID_FILE = CONFIG_DIR + File.separator + "machine-id.txt";

    private final MachineIDService machineIdDelegate;

    // Délègue vers MachineIDService
    public synchronized String getMachineId() {
        return machineIdDelegate.getMachineId();
    }

    // Empreinte construite à partir de la MAC, de l'OS et de l'architecture (non utilisée ici)
    private String buildMachineFingerprint() throws SocketException {
        // Result shape, e.g. "MAC:001a2b3c4d5e;OS:Linux;ARCH:amd64;".
        StringBuilder sb = new StringBuilder();

        String mac = findMacAddress();
        if (mac != null && !mac.isEmpty()) {
            sb.append("MAC:").append(mac).append(";");
        } else {
            // fallback seulement si pas de MAC
            String rand = UUID.randomUUID().toString();
            // With the random UUID the string differs on every call, so it stays the same across
            // runs only when a MAC is found.
            LOG.warn("Aucune adresse MAC disponible, utilisation d'un UUID aléatoire comme composant");
            sb.append("RAND:").append(rand).append(";");
        }

        // Collecter des composants additionnels pour stabilité
        String osName = System.getProperty("os.name", "unknown");
        sb.append("OS:").append(osName).append(";");
        String arch = System.getProperty("os.arch", "unknown");
        sb.append("ARCH:").append(arch).append(";");

        LOG.debug("Composants machine (stables): {}", sb.toString());
        return sb.toString();
    }

    /**
     * Parcourt les interfaces réseau pour trouver une MAC valable (non virtuelle).
     */
    private String findMacAddress() throws SocketException {
        Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
        // A null enumeration is treated as having no MAC at all.
        if (nets == null) return null;
        List<NetworkInterface> ifaces = new ArrayList<>();
        while (nets.hasMoreElements()) {
            ifaces.add(nets.nextElement());
        }
        // Trier par index pour stabilité (ordre croissant)
        Collections.sort(ifaces, (a, b) -> {
            // Sorting makes the choice independent of enumeration order, so the same adapter wins
            // on each run while the set of interfaces stays the same.
            int ai = a.getIndex();
            int bi = b.getIndex();
            if (ai != bi) return Integer.compare(ai, bi);
            // tie-breaker stable par nom
            return a.getName().compareToIgnoreCase(b.getName());
        });
        // 1) préférer UAA (0x00) plutôt que LAA (bit local 0x02)
        for (NetworkInterface ni : ifaces) {
            try {
                if (ni.isLoopback() || ni.isVirtual()) continue;
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) continue;
                // Bit 1 of the first byte marks a locally administered address. First bytes 0x02
                // or 0x3a have it set and are skipped here; 0x00 or 0x1c do not and are taken.
                boolean laa = (mac[0] & 0x02) == 0x02; // bit L
                if (laa) continue; // ignorer les MAC locales/virtuelles
                return toHex(mac);
            } catch (Throwable t) {
                // A failure on one interface, such as a SocketException from isLoopback, skips
                // only that interface.
                LOG.debug("Interface ignorée pour MAC: {} -> {}", ni.getName(), t.getMessage());
            }
        }
        // 2) fallback: n'importe quelle MAC différente de loopback/virtual
        for (NetworkInterface ni : ifaces) {
            try {
                if (ni.isLoopback() || ni.isVirtual()) continue;
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) continue;
                return toHex(mac);
            } catch (Throwable t) {
                // ignore
            }
        }
        // Null only when no non-loopback, non-virtual interface reports a hardware address.
        return null;
    }

    private String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Formatter prints a negative byte as its unsigned value, so 0xAB gives "ab", not
            // "ffffffab"; a 6-byte MAC gives 12 characters.
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }

    private String sha256Hex(String input) throws NoSuchAlgorithmException {
        // Every Java platform must provide SHA-256, and it yields a 32-byte digest that
        // Util.bytesToHex turns into text.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] hash = md.digest(input.getBytes(StandardCharsets.UTF_8));
        return Util.bytesToHex(hash);
    }

    private String readPersistedMachineId() {
        try {
            File f = new File(MACHINE_ID_FILE);
            if (!f.exists()) return null;
            try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                // Only the first line is read; anything after it is ignored.
                String line = br.readLine();
                if (line == null) return null;
                String trimmed = line.trim();
                // Validation stricte: doit être un hash SHA-256 hex (64 caractères)
                if (trimmed.matches("[0-9a-fA-F]{64}")) {
                    LOG.info("MachineID chargé depuis {}", f.getAbsolutePath());
                    // Lowercased so the same identifier comes back whatever case the file holds.
                    return trimmed.toLowerCase(Locale.ROOT);
                } else {
                    LOG.warn("Format MachineID invalide dans {}: {}", f.getAbsolutePath(), trimmed);
                    return null; // ignorer le fichier corrompu
                }
            }
        } catch (Exception e) {
            // Unreadable files and I/O errors return null just like a missing or malformed file,
            // so callers cannot tell these cases apart.
            LOG.warn("Impossible de lire le MachineID stocké: {}", e.getMessage());
            return null;
        }
    }

    private void persistMachineId(String machineId) {
        try {
            // CONFIG_DIR is relative, so the directory is resolved against the process working
            // directory.
            File dir = new File(CONFIG_DIR);
            if (!dir.exists()) {
                boolean created = dir.mkdirs();
                if (!created) {
                    // If the directory cannot be made, the write is skipped and only a warning is
                    // left.
                    LOG.warn("Impossible de créer le répertoire de configuration: {}", dir.getAbsolutePath());
                    return;
                }
            }
            File f = new File(MACHINE_ID_FILE);
            // false opens the file in overwrite mode, so it holds only the new identifier, with no
            // line break. readPersistedMachineId still reads that as its single line.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(f, false))) {
                bw.write(machineId);
                bw.flush();
            }
            LOG.info("MachineID persisté dans {}", f.getAbsolutePath());
        } catch (Exception e) {
            // Write errors are logged and swallowed; the caller gets no signal of failure.
            LOG.warn("Échec de la persistance du MachineID: {}", e.getMessage());
        }
    }

    public String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            LOG.warn("Erreur lors de la récupération du hostname: {}", e.getMessage());
            // Returns "unknown" rather than null when the local host cannot be resolved.
            return "unknown";
        }
    }

    public String getOsName() {
        return System.getProperty("os.name", "unknown");
    }

    public String getOsVersion() {
        return System.getProperty("os.version", "unknown");
    }

    // Constructeur DI
    public MachineIdService(MachineIDService machineIdDelegate) {
        this.machineIdDelegate = machineIdDelegate;
    }
}
