/*
 * Two MockMvc test classes. The first reuses SignTestBase's context. It queries the key-listing
 * and first-PKI-certificate endpoints under both /api/keys and /api/sign/keys, expecting one HIGH
 * key, one SUBSTANTIAL key, and a 404 with a fixed message for level LOW. The second boots its own
 * context with an in-memory H2 database, sync disabled and a PKCS#11 library path that does not
 * exist, and expects the listing to answer 404.
 */
package bj.asin.bjeTokenDriver.web;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Liste des clés et premier certificat PKI, par les deux contrôleurs, sur le token et le magasin remplaçants.
 */
class KeysControllerTest extends SignTestBase {

    @Test
    void listsKeysByLevelAndFindsFirstPkiCertificate() throws Exception {
        // containsInAnyOrder needs exactly these two levels, so an extra key of any level fails
        // the test.
        mvc.perform(get("/api/keys")).andExpect(status().isOk())
                .andExpect(jsonPath("$[*].assuranceLevel", containsInAnyOrder("HIGH", "SUBSTANTIAL")));
        // Filtering by HIGH must leave only the HIGH owner.
        mvc.perform(get("/api/sign/keys").param("level", "HIGH")).andExpect(status().isOk())
                .andExpect(jsonPath("$[*].owner", containsInAnyOrder("Agent Test HIGH")));
        // SUBSTANTIAL, inherited from SignTestBase, is compared with the certificate's owner
        // field.
        mvc.perform(get("/api/sign/keys/first-pki-certificate").param("level", "SUBSTANTIAL")).andExpect(status().isOk())
                .andExpect(jsonPath("$.owner").value(SUBSTANTIAL));
        // The message is read from the resolved exception, not from the response body.
        mvc.perform(get("/api/keys/first-pki-certificate").param("level", "LOW")).andExpect(status().isNotFound())
                .andExpect(result -> assertEquals("Any Benin PKI Certificate not found", result.getResolvedException().getMessage()));
    }
}

/**
 * Sans bibliothèque PKCS#11 : 404 « PKCS11 non detecter ».
 */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:h2:mem:keys;DB_CLOSE_DELAY=-1", "etoken.server.url=https://localhost:9",
        "etoken.sync.enabled=false", "pkcs11.library=target/absente/libpkcs11.so"})
@AutoConfigureMockMvc
class KeysWithoutPkcs11LibraryTest {

    @Autowired
    MockMvc mvc;

    @Test
    void missingLibraryIsReportedAsNotDetected() throws Exception {
        // The message is read from the resolved exception because the check is on the exception
        // the handler resolved.
        mvc.perform(get("/api/keys")).andExpect(status().isNotFound())
                .andExpect(result -> assertEquals("PKCS11 non detecter", result.getResolvedException().getMessage()));
    }
}
