package bj.asin.bjeTokenDriver.services.auth;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Intercepteur HTTP qui injecte automatiquement le token Bearer JWT
 * dans toutes les requêtes sortantes et gère le rafraîchissement
 */
public class BearerTokenInterceptor implements ClientHttpRequestInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(BearerTokenInterceptor.class);

    private final JwtTokenManager tokenManager;
    private final DeviceAuthService deviceAuthService;
    private final Lock lock = new ReentrantLock();

    public BearerTokenInterceptor(JwtTokenManager tokenManager, DeviceAuthService deviceAuthService) {
        this.tokenManager = tokenManager;
        this.deviceAuthService = deviceAuthService;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {

        // Skip authentication pour les endpoints d'authentification
        String url = request.getURI().toString();
        logger.info("interceptor call from : {}", url);

        if (isAuthEndpoint(url)) {
            logger.trace("Endpoint d'authentification détecté, pas d'injection de token: {}", url);
            return execution.execute(request, body);
        }

        try {
            // Obtenir le token valide
            String token = resolveToken();

            if (token != null && !token.isEmpty()) {
                // Injecter le token dans l'en-tête Authorization
                request.getHeaders().setBearerAuth(token);
                logger.trace("Token JWT injecté dans la requête: {}", url);
            } else {
                logger.warn("Aucun token disponible pour la requête: {}", url);
            }
        } catch (Exception e) {
            logger.error("Erreur lors de l'obtention du token pour {}: {}", url, e.getMessage());
        }

        // Exécuter la requête
        return execution.execute(request, body);
    }

    /**
     * Résout le token à utiliser (rafraîchit si nécessaire)
     *
     * @return Le token d'accès valide
     */
    private String resolveToken() throws Exception {
        // Vérifier si le token actuel est valide
        String accessToken = tokenManager.getValidAccessToken();
        if (accessToken != null) {
            return accessToken;
        }

        // Token expiré ou proche de l'expiration, tenter de rafraîchir
        if (tokenManager.isExpiringSoon() && tokenManager.hasTokens()) {
            lock.lock();
            try {
                // Double-check après acquisition du lock
                String currentToken = tokenManager.getValidAccessToken();
                if (currentToken != null) {
                    return currentToken;
                }

                // Rafraîchir le token
                String refreshToken = tokenManager.getRefreshToken();
                if (refreshToken == null) {
                    return null;
                }

                logger.debug("Token expiré, rafraîchissement en cours...");
                deviceAuthService.refresh(refreshToken);
                return tokenManager.getValidAccessToken();
            } catch (Exception e) {
                logger.error("Échec du rafraîchissement du token: {}", e.getMessage());
                throw e;
            } finally {
                lock.unlock();
            }
        }

        // Pas de token disponible
        return null;
    }

    /**
     * Vérifie si l'URL correspond à un endpoint d'authentification
     * (auquel on ne doit pas injecter de token)
     */
    private boolean isAuthEndpoint(String url) {
        return url.contains("/api/devices/auth/register")
                || url.contains("/api/devices/auth/login")
                || url.contains("/api/devices/auth/refresh");
    }
}
