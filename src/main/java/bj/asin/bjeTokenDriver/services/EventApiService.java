/*
 * Sends data to the remote eToken server and reads from it over HTTP, using the RestTemplate bean
 * qualified as restTemplateWithJwt and a base URL from etoken.server.url. sendEvents posts a list
 * to /api/events and checkHealth calls /api/health; both reduce every outcome to a boolean and
 * never throw. fetchProtectedData instead returns the body of a GET on any given path and rethrows
 * failures wrapped in a checked Exception. The three methods share no state beyond the injected
 * template and the base URL.
 */
package bj.asin.bjeTokenDriver.services;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Service
@RequiredArgsConstructor
public class EventApiService {

    private static final Logger logger = LoggerFactory.getLogger(EventApiService.class);
    @Qualifier("restTemplateWithJwt")
    private final RestTemplate restTemplate;

    @Value("${etoken.server.url:https://localhost:8443}")
    private String serverUrl;

    /**
     * Envoie une liste d'événements au serveur distant
     *
     * @param events Liste d'événements à synchroniser
     * @return true si succès, false sinon
     */
    public boolean sendEvents(List<?> events) {
        String url = serverUrl + "/api/events";

        try {
            // A null list throws NullPointerException here, and the last catch turns it into
            // false.
            logger.debug("Envoi de {} événements au serveur: {}", events.size(), url);

            // The template's message converters serialize the list as the request body. The
            // response body is read as a plain String and then ignored.
            ResponseEntity<String> response = restTemplate.postForEntity(
                    url,
                    events,
                    String.class
            );

            // With RestTemplate's default error handler, 4xx and 5xx responses arrive as
            // exceptions, so this else branch only sees other non-2xx statuses such as 3xx.
            if (response.getStatusCode().is2xxSuccessful()) {
                logger.info("✅ {} événements synchronisés avec succès", events.size());
                return true;
            } else {
                logger.warn("⚠️ Réponse inattendue du serveur: {}", response.getStatusCode());
                return false;
            }

        } catch (HttpClientErrorException.Unauthorized e) {
            // Unauthorized (401) is a subclass and must be caught before HttpClientErrorException.
            // Other 4xx statuses go to the next handler, and 5xx server errors fall through to the
            // generic Exception handler.
            logger.error("❌ Non autorisé - Le JWT est peut-être invalide: {}", e.getMessage());
            return false;
        } catch (HttpClientErrorException e) {
            logger.error("❌ Erreur HTTP lors de l'envoi des événements: {} - {}",
                    e.getStatusCode(), e.getResponseBodyAsString());
            return false;
        } catch (Exception e) {
            logger.error("❌ Erreur lors de l'envoi des événements: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Test de connexion au serveur distant
     *
     * @return true si la connexion réussie
     */
    public boolean checkHealth() {
        String url = serverUrl + "/api/health";

        try {
            logger.info("Test de connexion au serveur: {}", url);

            // A null request entity sends the GET with no body and no extra headers beyond those
            // the template or its interceptors add.
            ResponseEntity<String> response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    null,
                    String.class
            );

            if (response.getStatusCode().is2xxSuccessful()) {
                logger.info("✅ Connexion au serveur réussie");
                return true;
            } else {
                logger.warn("⚠️ Serveur répond avec: {}", response.getStatusCode());
                return false;
            }

        } catch (Exception e) {
            logger.error("❌ Échec du test de connexion: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Récupère des données protégées depuis le serveur
     *
     * @param endpoint Endpoint à appeler
     * @return Réponse du serveur
     * @throws Exception si erreur
     */
    public String fetchProtectedData(String endpoint) throws Exception {
        // The endpoint is concatenated as given, so callers pass a path that starts with '/':
        // '/api/x' gives serverUrl + '/api/x'.
        String url = serverUrl + endpoint;

        try {
            logger.debug("Récupération de données protégées: {}", url);

            ResponseEntity<String> response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    null,
                    String.class
            );

            logger.debug("✅ Données récupérées avec succès");
            // The body can be null when the server returns no content. There is no status check,
            // because under the default error handler error statuses reach the catch blocks as
            // exceptions.
            return response.getBody();

        } catch (HttpClientErrorException.Unauthorized e) {
            logger.error("❌ Non autorisé: {}", e.getMessage());
            // Every failure is rethrown as a checked Exception that keeps the original as its
            // cause. A 401 differs from other failures only in its message.
            throw new Exception("Authentification requise", e);
        } catch (Exception e) {
            logger.error("❌ Erreur lors de la récupération des données: {}", e.getMessage());
            throw new Exception("Échec de la récupération des données", e);
        }
    }

}
