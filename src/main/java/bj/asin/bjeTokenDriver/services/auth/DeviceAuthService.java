/*
 * Obtains and renews JWTs for this device from the authentication server at server.auth.url, using
 * a RestTemplate chosen by qualifier. register, login and refresh each POST a JSON body to their
 * /api/devices/auth path. On the expected status, each hands the access token, refresh token and
 * expiry from the response to the shared JwtTokenManager before returning the response.
 * getValidToken builds on these: it returns the manager's current access token, falls back to
 * refresh when there is none, and otherwise throws. Every failure leaves these methods as a
 * checked Exception that wraps the cause.
 */
package bj.asin.bjeTokenDriver.services.auth;

import bj.asin.bjeTokenDriver.dtos.request.LoginRequest;
import bj.asin.bjeTokenDriver.dtos.request.RefreshRequest;
import bj.asin.bjeTokenDriver.dtos.request.RegistrationRequest;
import bj.asin.bjeTokenDriver.dtos.response.LoginResponse;
import bj.asin.bjeTokenDriver.dtos.response.RefreshResponse;
import bj.asin.bjeTokenDriver.dtos.response.RegistrationResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Service
public class DeviceAuthService {

    private static final Logger logger = LoggerFactory.getLogger(DeviceAuthService.class);

    private final RestTemplate restTemplate;
    private final JwtTokenManager tokenManager;

    @Value("${server.auth.url:https://localhost:8443}")
    private String authServerUrl;

    /**
     * The constructor is explicit so that the qualifier on the RestTemplate parameter selects the
     * named bean.
     */
    public DeviceAuthService(@Qualifier("restTemplateWithUnsafeSSL") RestTemplate restTemplate, JwtTokenManager tokenManager) {
        this.restTemplate = restTemplate;
        this.tokenManager = tokenManager;
    }

    /**
     * Enregistre le device auprès du serveur d'authentification
     *
     * @param request Requête d'enregistrement
     * @return Réponse d'enregistrement avec tokens
     * @throws Exception Si l'enregistrement échoue
     */
    public RegistrationResponse register(RegistrationRequest request) throws Exception {
        String url = authServerUrl + "/api/devices/auth/register";

        try {
            logger.info("Enregistrement du device au serveur: {}", request.getMachineId());

            // Préparer les headers
            HttpHeaders headers = new HttpHeaders();
            // The content type is set explicitly so the request DTO is written as JSON by the
            // matching message converter.
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<RegistrationRequest> requestEntity = new HttpEntity<>(request, headers);

            // Effectuer la requête POST
            ResponseEntity<RegistrationResponse> response = restTemplate.exchange(
                    url,
                    HttpMethod.POST,
                    requestEntity,
                    RegistrationResponse.class
            );

            // Only 201 Created with a body counts as success. A 200, or a 201 with an empty body,
            // throws inside the try, where the last handler catches it and rewraps it as 'Erreur
            // d'enregistrement'.
            if (response.getStatusCode() == HttpStatus.CREATED && response.getBody() != null) {
                // The tokens go into the manager before returning, so they are already stored even
                // if the caller's next step, such as saving the secret, fails.
                RegistrationResponse registrationResponse = response.getBody();

                // Stocker les tokens
                tokenManager.setTokens(
                        registrationResponse.getAccessToken(),
                        registrationResponse.getRefreshToken(),
                        registrationResponse.getExpiresIn()
                );

                logger.info("✅ Device enregistré avec succès: {}", registrationResponse.getMachineId());
                return registrationResponse;
            } else {
                throw new Exception("Enregistrement échoué: " + response.getStatusCode());
            }

        } catch (HttpClientErrorException.Conflict e) {
            // Conflict (409) is a subclass and is matched before the general client-error handler;
            // it is reported as the device already being registered.
            logger.error("❌ Device déjà enregistré");
            throw new Exception("Device déjà enregistré", e);
        } catch (HttpClientErrorException e) {
            logger.error("❌ Erreur HTTP lors de l'enregistrement: {} - {}", e.getStatusCode(), e.getResponseBodyAsString());
            throw new Exception("Erreur d'enregistrement: " + e.getStatusCode(), e);
        } catch (Exception e) {
            logger.error("❌ Erreur lors de l'enregistrement: {}", e.getMessage(), e);
            // Catches everything else, including the exceptions thrown above for unexpected
            // statuses. Callers therefore see a generic message, with the detail kept in the
            // cause.
            throw new Exception("Erreur d'enregistrement", e);
        }
    }

    /**
     * Authentifie le device auprès du serveur d'authentification
     *
     * @param request Requête de login
     * @return Réponse de login avec tokens
     * @throws Exception Si le login échoue
     */
    public LoginResponse login(LoginRequest request) throws Exception {
        String url = authServerUrl + "/api/devices/auth/login";

        try {
            logger.info("Login du device: {}", request.getMachineId());

            // Préparer les headers
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<LoginRequest> requestEntity = new HttpEntity<>(request, headers);

            // Effectuer la requête POST
            ResponseEntity<LoginResponse> response = restTemplate.exchange(
                    url,
                    HttpMethod.POST,
                    requestEntity,
                    LoginResponse.class
            );

            // Login accepts only 200 OK with a body. Any other non-error status is rethrown
            // through the generic handler as 'Erreur de login'.
            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                LoginResponse loginResponse = response.getBody();

                // Stocker les tokens
                tokenManager.setTokens(
                        loginResponse.getAccessToken(),
                        loginResponse.getRefreshToken(),
                        loginResponse.getExpiresIn()
                );

                logger.info("✅ Login réussi: {}", loginResponse.getMachineId());
                return loginResponse;
            } else {
                throw new Exception("Login échoué: " + response.getStatusCode());
            }

        } catch (HttpClientErrorException.Unauthorized e) {
            // A 401 here means the machine ID and secret were refused. Unlike in refresh, no
            // stored tokens are cleared.
            logger.error("❌ Credentials invalides");
            throw new Exception("Credentials invalides", e);
        } catch (HttpClientErrorException e) {
            logger.error("❌ Erreur HTTP lors du login: {} - {}", e.getStatusCode(), e.getResponseBodyAsString());
            throw new Exception("Erreur de login: " + e.getStatusCode(), e);
        } catch (Exception e) {
            logger.error("❌ Erreur lors du login: {}", e.getMessage(), e);
            throw new Exception("Erreur de login", e);
        }
    }

    /**
     * Rafraîchit le token d'accès JWT
     *
     * @param refreshToken Le refresh token
     * @return Nouvelle réponse de rafraîchissement avec tokens
     * @throws Exception Si le rafraîchissement échoue
     */
    public RefreshResponse refresh(String refreshToken) throws Exception {
        String url = authServerUrl + "/api/devices/auth/refresh";

        try {
            logger.debug("Rafraîchissement du token JWT");

            // Préparer les headers
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            // Créer le corps de la requête
            RefreshRequest refreshRequest = RefreshRequest.builder()
                    .refreshToken(refreshToken)
                    .build();

            // The refresh token travels inside a RefreshRequest JSON body, not in an Authorization
            // header.
            HttpEntity<RefreshRequest> requestEntity = new HttpEntity<>(refreshRequest, headers);

            // Effectuer la requête POST
            ResponseEntity<RefreshResponse> response = restTemplate.exchange(
                    url,
                    HttpMethod.POST,
                    requestEntity,
                    RefreshResponse.class
            );

            // setTokens stores the refresh token from the response along with the new access
            // token, so the next refresh uses whatever the server returned.
            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                RefreshResponse refreshResponse = response.getBody();

                // Stocker les nouveaux tokens
                tokenManager.setTokens(
                        refreshResponse.getAccessToken(),
                        refreshResponse.getRefreshToken(),
                        refreshResponse.getExpiresIn()
                );

                logger.debug("✅ Token rafraîchi avec succès");
                return refreshResponse;
            } else {
                throw new Exception("Rafraîchissement échoué: " + response.getStatusCode());
            }

        } catch (HttpClientErrorException.Unauthorized e) {
            // A rejected refresh token (401) clears the manager's tokens before the exception is
            // rethrown. Every other failure leaves the stored tokens untouched.
            logger.error("❌ Refresh token invalide ou expiré");
            // Effacer les tokens si le refresh token est rejeté
            tokenManager.clearTokens();
            throw new Exception("Refresh token invalide", e);
        } catch (HttpClientErrorException e) {
            logger.error("❌ Erreur HTTP lors du rafraîchissement: {} - {}", e.getStatusCode(), e.getResponseBodyAsString());
            throw new Exception("Erreur de rafraîchissement: " + e.getStatusCode(), e);
        } catch (Exception e) {
            logger.error("❌ Erreur lors du rafraîchissement: {}", e.getMessage(), e);
            throw new Exception("Erreur de rafraîchissement", e);
        }
    }

    /**
     * Obtient un token d'accès valide, le rafraîchit si nécessaire
     *
     * @return Token d'accès valide
     * @throws Exception Si impossible d'obtenir un token
     */
    public String getValidToken() throws Exception {
        // Step 1: reuse the manager's access token whenever it returns one.
        String accessToken = tokenManager.getValidAccessToken();

        if (accessToken != null) {
            return accessToken;
        }

        // Token expiré, tenter de rafraîchir
        if (tokenManager.hasTokens()) {
            // Step 2: a refresh is attempted only when the manager reports tokens and a refresh
            // token exists. After that, the token the manager then reports is returned.
            String refreshToken = tokenManager.getRefreshToken();
            if (refreshToken != null) {
                try {
                    refresh(refreshToken);
                    return tokenManager.getValidAccessToken();
                } catch (Exception e) {
                    logger.warn("Échec du rafraîchissement du token: {}", e.getMessage());
                    // Exceptions from refresh arrive already wrapped, so they are wrapped a second
                    // time here. After a 401, the tokens have also been cleared by then.
                    throw new Exception("Token expiré et rafraîchissement échoué", e);
                }
            }
        }

        // Step 3: reached when there are no tokens or no refresh token. The message asks the
        // caller to authenticate again.
        throw new Exception("Aucun token valide disponible, ré-authentification nécessaire");
    }
}
