/*
 * Builds a RequestInfo snapshot of an incoming servlet request and reduces referrer URLs to bare
 * domains. extract is the entry point: it fills the referrer through a fallback chain, resolves
 * the client IP from proxy headers, copies server and header fields, then has parseUserAgent
 * derive browser, OS and mobile flags from the user agent already stored on the object. getHeader
 * turns blank headers into null, so every later check only has to test for null. RequestInfo
 * carries the result, and its summary methods reuse extractDomain and truncate.
 */
package bj.asin.bjeTokenDriver.utils;

import java.net.URL;
import java.time.LocalDateTime;

import javax.servlet.http.HttpServletRequest;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilitaire pour extraire les informations de la requête HTTP
 */
public class RequestInfoExtractor {

    /**
     * Used for debug traces of the extracted values and for warnings on referrer URLs that cannot
     * be parsed.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RequestInfoExtractor.class);

    /**
     * Extrait toutes les informations pertinentes de la requête HTTP
     */
    public static RequestInfo extract(HttpServletRequest request) {
        // A null request skips every header lookup and yields only a timestamp, loopback IP,
        // "Inconnu" browser and OS, and mobile false.
        if (request == null) {
            return getDefaultInfo();
        }

        RequestInfo info = new RequestInfo();

        // Timestamp de la requête
        info.setTimestamp(LocalDateTime.now());

        // Informations de base
        String referer = getHeader(request, "Referer");
        if (referer == null || referer.trim().isEmpty()) {
            referer = getHeader(request, "Origin");
            // A null test is enough because getHeader already maps blank values to null.
            if (referer == null) {
                String scheme = request.isSecure() ? "https" : "http";
                String serverName = request.getServerName();
                int serverPort = request.getServerPort();
                if ((scheme.equals("http") && serverPort == 80) || (scheme.equals("https") && serverPort == 443)) {
                    referer = scheme + "://" + serverName;
                } else {
                    referer = scheme + "://" + serverName + ":" + serverPort;
                }
            }
        }
        info.setReferer(referer);

        // Must be set before parseUserAgent runs, since that method reads the user agent back from
        // info.
        info.setUserAgent(getHeader(request, "User-Agent"));

        // Informations réseau
        info.setClientIp(getClientIpAddress(request));

        // Informations serveur
        info.setServerName(request.getServerName());
        info.setServerPort(request.getServerPort());
        info.setMethod(request.getMethod());
        info.setRequestUri(request.getRequestURI());
        info.setQueryString(request.getQueryString());

        // Informations navigateur
        parseUserAgent(info);

        // Informations sur les headers spécifiques
        info.setAcceptLanguage(getHeader(request, "Accept-Language"));
        info.setAcceptEncoding(getHeader(request, "Accept-Encoding"));
        info.setConnection(getHeader(request, "Connection"));

        // Informations sur la sécurité
        info.setContentType(request.getContentType());
        info.setSecure(request.isSecure());
        info.setProtocol(request.getProtocol());
        info.setScheme(request.getScheme());

        // Headers personnalisés utiles
        info.setXForwardedFor(getHeader(request, "X-Forwarded-For"));
        info.setXForwardedProto(getHeader(request, "X-Forwarded-Proto"));
        info.setXRealIp(getHeader(request, "X-Real-IP"));

        // Session info si disponible
        if (request.getSession(false) != null) {
            // getSession(false) was checked first so no session is created; at this point
            // getSession() returns the existing one.
            info.setSessionId(request.getSession().getId());
        }

        // The user agent is cut to 50 characters so long strings stay readable in debug output.
        LOG.debug("Informations de requête extraites: IP={}, User-Agent={}, Referer={}",
                info.getClientIp(),
                truncate(info.getUserAgent(), 50),
                info.getReferer());

        return info;
    }

    /**
     * Extrait la vraie adresse IP du client (gère les proxies)
     */
    private static String getClientIpAddress(HttpServletRequest request) {
        // If no header yields a valid value, this keeps the last header's result, which the
        // fallback below then replaces.
        String ipAddress = null;

        // Headers possibles pour les proxies/load balancers
        String[] headers = {
                "X-Forwarded-For",
                "X-Real-IP",
                "Proxy-Client-IP",
                "WL-Proxy-Client-IP",
                "HTTP_X_FORWARDED_FOR",
                "HTTP_X_FORWARDED",
                "HTTP_X_CLUSTER_CLIENT_IP",
                "HTTP_CLIENT_IP",
                "HTTP_FORWARDED_FOR",
                "HTTP_FORWARDED"
        };

        for (String header : headers) {
            ipAddress = getHeader(request, header);
            if (isValidIp(ipAddress)) {
                // Si c'est une liste (X-Forwarded-For peut contenir plusieurs IPs)
                if (ipAddress.contains(",")) {
                    ipAddress = ipAddress.split(",")[0].trim();
                }
                if (isValidIp(ipAddress)) {
                    LOG.debug("IP client trouvée via header '{}': {}", header, ipAddress);
                    break;
                }
            }
        }

        // Fallback sur remoteAddr
        if (!isValidIp(ipAddress)) {
            ipAddress = request.getRemoteAddr();
            if (!isValidIp(ipAddress)) {
                ipAddress = "127.0.0.1";
            }
        }

        return ipAddress;
    }

    /**
     * Parse le User-Agent pour extraire les informations navigateur/OS
     */
    private static void parseUserAgent(RequestInfo info) {
        // With a blank or missing user agent, browser, OS and mobile stay unset, unlike the
        // defaults set for a null request.
        String userAgent = info.getUserAgent();
        if (userAgent == null || userAgent.trim().isEmpty()) {
            return;
        }

        // Détection du navigateur (ordre important)
        String ua = userAgent.toLowerCase();

        // The first match wins. Chrome requires the absence of "chromium", and Safari requires the
        // absence of "chrome" because Chrome user agents also contain "safari".
        if (ua.contains("chrome") && !ua.contains("chromium")) {
            info.setBrowser("Chrome");
        } else if (ua.contains("firefox")) {
            info.setBrowser("Firefox");
        } else if (ua.contains("safari") && !ua.contains("chrome")) {
            info.setBrowser("Safari");
        } else if (ua.contains("edge")) {
            info.setBrowser("Edge");
        } else if (ua.contains("opera") || ua.contains("opr")) {
            info.setBrowser("Opera");
        } else if (ua.contains("msie") || ua.contains("trident")) {
            info.setBrowser("Internet Explorer");
        } else {
            info.setBrowser("Inconnu");
        }

        // Détection du système d'exploitation
        if (ua.contains("windows")) {
            // The NT version substring picks the label. Any other "windows" string falls through
            // to the plain "Windows".
            if (ua.contains("windows nt 10")) {
                info.setOperatingSystem("Windows 10/11");
            } else if (ua.contains("windows nt 6.3")) {
                info.setOperatingSystem("Windows 8.1");
            } else if (ua.contains("windows nt 6.2")) {
                info.setOperatingSystem("Windows 8");
            } else if (ua.contains("windows nt 6.1")) {
                info.setOperatingSystem("Windows 7");
            } else {
                info.setOperatingSystem("Windows");
            }
        } else if (ua.contains("mac os")) {
            info.setOperatingSystem("macOS");
        } else if (ua.contains("linux")) {
            info.setOperatingSystem("Linux");
        } else if (ua.contains("android")) {
            info.setOperatingSystem("Android");
        } else if (ua.contains("iphone") || ua.contains("ipad")) {
            info.setOperatingSystem("iOS");
        } else {
            info.setOperatingSystem("Inconnu");
        }

        // Détection mobile
        info.setMobile(ua.contains("mobile") || ua.contains("android") ||
                ua.contains("iphone") || ua.contains("ipad"));
    }

    /**
     * Extrait le domaine d'une URL de référence
     */
    public static String extractDomain(String url) {
        // Null or blank input gives the literal "unknown", which summary shows when no referrer
        // exists.
        if (url == null || url.trim().isEmpty()) {
            return "unknown";
        }

        try {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://" + url;
            }

            URL urlObj = new URL(url);
            String host = urlObj.getHost();

            // Supprimer www. si présent
            if (host != null && host.startsWith("www.")) {
                host = host.substring(4);
            }

            return host != null ? host.toLowerCase() : "unknown";

        } catch (Exception e) {
            LOG.warn("URL malformée: {}", url);
            // Essayer d'extraire le domaine par regex si l'URL est malformée
            String cleanUrl = url.replaceAll("^https?://", "").replaceAll("^www\\.", "").replaceAll("/.*$", "");
            return cleanUrl.toLowerCase();
        }
    }

    // ==========================================
    // MÉTHODES UTILITAIRES
    // ==========================================

    private static String getHeader(HttpServletRequest request, String headerName) {
        // Blank values become null, so callers never need their own trim checks.
        String value = request.getHeader(headerName);
        return (value != null && !value.trim().isEmpty()) ? value : null;
    }

    /**
     * Rejects null, blank, "unknown" in any case and the textual IPv6 loopback. Any other
     * non-blank text passes without a format check.
     */
    private static boolean isValidIp(String ip) {
        return ip != null &&
                !ip.trim().isEmpty() &&
                !"unknown".equalsIgnoreCase(ip) &&
                !"0:0:0:0:0:0:0:1".equals(ip); // localhost IPv6
    }

    /**
     * Used only for a null request; network, server and header fields stay null or zero.
     */
    private static RequestInfo getDefaultInfo() {
        RequestInfo info = new RequestInfo();
        info.setTimestamp(LocalDateTime.now());
        info.setClientIp("127.0.0.1");
        info.setBrowser("Inconnu");
        info.setOperatingSystem("Inconnu");
        info.setMobile(false);
        return info;
    }

    /**
     * Null gives "". Longer strings are cut to length and "..." is appended, so a 60-character
     * value with length 50 becomes 53 characters. Package-private so RequestInfo can reuse it.
     */
    static String truncate(String str, int length) {
        if (str == null) return "";
        return str.length() <= length ? str : str.substring(0, length) + "...";
    }

    /**
     * Classe interne pour encapsuler les informations de requête
     * Utilisant Lombok pour simplifier le code
     */
    @Data
    public static class RequestInfo {
        /**
         * The time at which extract ran, not when the request arrived.
         */
        private LocalDateTime timestamp;

        // Informations de base
        private String referer;
        private String userAgent;
        /**
         * Holds the first address resolved by getClientIpAddress, unlike xForwardedFor, which
         * keeps the raw header list.
         */
        private String clientIp;

        // Informations serveur
        private String serverName;
        private int serverPort;
        private String method;
        private String requestUri;
        private String queryString;

        // Informations client
        private String browser;
        private String operatingSystem;
        /**
         * True when the user agent contains "mobile", "android", "iphone" or "ipad", independently
         * of the OS label chosen.
         */
        private boolean mobile;

        // Headers utiles
        private String acceptLanguage;
        private String acceptEncoding;
        private String connection;
        private String contentType;

        // Sécurité
        private boolean secure;
        private String protocol;
        private String scheme;

        // Proxies/Load balancers
        private String xForwardedFor;
        /**
         * Raw header values are stored as received, or null when blank.
         */
        private String xForwardedProto;
        private String xRealIp;

        // Session
        private String sessionId;

        /**
         * Génère un résumé lisible des informations
         */
        public String summary() {
            // The referrer goes through extractDomain, so a missing referrer appears as "unknown"
            // rather than "null".
            return String.format("%s depuis %s (%s sur %s) - IP: %s",
                    browser,
                    extractDomain(referer),
                    browser,
                    operatingSystem,
                    clientIp);
        }

        /**
         * Génère une chaîne courte pour les logs
         */
        public String logSummary() {
            // The user agent is cut to 100 characters, and only the first 8 characters of the
            // session id are shown, with "none" when there is no session.
            return String.format("IP: %s | User-Agent: %s | Referer: %s | Session: %s",
                    clientIp,
                    truncate(userAgent, 100),
                    referer,
                    sessionId != null ? sessionId.substring(0, 8) + "..." : "none");
        }

    }
}
