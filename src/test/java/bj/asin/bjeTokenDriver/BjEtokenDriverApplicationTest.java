package bj.asin.bjeTokenDriver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bj.asin.bjeTokenDriver.payload.Version;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Démarrage du contexte Spring complet de l'application et API d'information.
 * Base H2 en mémoire, dossier personnel et serveur eToken détournés : rien n'est écrit chez l'utilisateur.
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
    }

    @Autowired
    TestRestTemplate rest;

    @Test
    void contexteDemarreEtRepondSurInfo() {
        Version version = rest.getForObject("/info", Version.class);
        assertEquals("1.3.4", version.getVersion());
        assertEquals(1, version.getVersionCode());
    }
}
