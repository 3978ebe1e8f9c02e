package bj.asin.bjeTokenDriver;

import static bj.asin.bjeTokenDriver.SwingTestSupport.button;
import static bj.asin.bjeTokenDriver.SwingTestSupport.onEdt;
import static bj.asin.bjeTokenDriver.SwingTestSupport.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import bj.asin.bjeTokenDriver.metier.consent.ConsentService;
import bj.asin.bjeTokenDriver.payload.Version;
import bj.asin.bjeTokenDriver.utils.ConsentUtils;

import java.awt.Dialog;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Démarrage du contexte Spring complet de l'application : API d'information et consentement par site.
 * Base H2 en mémoire, dossier personnel et serveur eToken détournés : rien n'est écrit chez l'utilisateur.
 * La demande de consentement ouvre une fenêtre : lancer sous xvfb-run.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:h2:mem:demarrage;DB_CLOSE_DELAY=-1",
        "etoken.server.url=https://localhost:9",
        "etoken.sync.enabled=false"
})
class BjEtokenDriverApplicationTest {

    static {
        // Les services lisent user.home (base, trousseau, identifiant machine) : dossier de test
        System.setProperty("user.home", Paths.get("target", "test-home").toAbsolutePath().toString());
        // Comme BjEtokenDriverApplication.main (headless(false)) : le dialogue de consentement s'affiche
        System.setProperty("java.awt.headless", "false");
    }

    @Autowired
    TestRestTemplate rest;
    @Autowired
    ConsentUtils consentUtils;
    @Autowired
    ConsentService consentService;

    @Test
    void contexteDemarreEtRepondSurInfo() {
        for (String path : new String[]{"/info", "/"}) {
            Version version = rest.getForObject(path, Version.class);
            assertEquals("1.3.4", version.getVersion());
            assertEquals(1, version.getVersionCode());
        }
    }

    private static MockHttpServletRequest requestFrom(String referer) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/api/sign");
        request.addHeader("Referer", referer);
        return request;
    }

    @Test
    void consentementDuSiteAppelant() throws Exception {
        consentService.recordDecision("bloque.example", false, null);
        assertEquals(HttpStatus.FORBIDDEN,
                consentUtils.checkConsent(requestFrom("https://bloque.example/page"), "a.pdf").getStatusCode());

        MockHttpServletRequest request = requestFrom("https://www.nouveau.example/signer");
        CompletableFuture<ResponseEntity> answer =
                CompletableFuture.supplyAsync(() -> consentUtils.checkConsent(request, "contrat.pdf"));
        Dialog dialog = waitForDialog("Demande de consentement");
        onEdt(() -> button(dialog, "Autoriser").doClick());
        assertNull(answer.get(10, TimeUnit.SECONDS));
        // Site approuvé pour la durée par défaut : plus de question
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> consentUtils.checkConsent(request, "contrat2.pdf")));
    }
}
