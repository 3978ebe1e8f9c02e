/*
 * Tests the REST signing process end to end through MockMvc in the full Spring context. The first
 * test starts a process for the SUBSTANTIAL alias with SITE as Referer, uploads a two-page PDF,
 * then reads the status, which carries the signed PDF, and checks its signer. It then deletes the
 * process and checks that the status, upload and delete endpoints all answer 404 for that id. The
 * parameterized test checks that each incomplete start request gets a 400 with its own message.
 */
package bj.asin.bjeTokenDriver.web;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

class NetSignControllerTest extends SignTestBase {

    /**
     * Wraps the caller's fragment after a fixed certificateAlias member, so the fragment must be
     * JSON members with no leading comma. The Referer is SITE, the site that
     * SignTestBase.approveSite approves before each test.
     */
    ResultActions start(String body) throws Exception {
        return mvc.perform(post("/api/sign/process").header("Referer", SITE).contentType(MediaType.APPLICATION_JSON)
                .content("{\"certificateAlias\":\"" + SUBSTANTIAL + "\"," + body + "}"));
    }

    @Test
    void processReseauSigneLeDocumentEnvoye() throws Exception {
        String body = start("\"signType\":\"ALIAS_NAME\",\"position\":{\"x\":50,\"y\":50,\"width\":150,\"height\":60,\"page\":1}")
                .andExpect(status().isOk()).andExpect(jsonPath("$.success").value(true))
                .andReturn().getResponse().getContentAsString();
        // The start response carries the new process id in its message field, not in data.
        String id = new ObjectMapper().readTree(body).get("message").asText();

        mvc.perform(post("/api/sign/process/{id}/upload", id).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"file\":\"" + Base64.getEncoder().encodeToString(twoPagePdf()) + "\"}"))
                .andExpect(status().isOk());
        // There is no polling here, so the status must already be SIGN_END once the upload call
        // has returned. The data field then holds the signed PDF in Base64.
        String status = mvc.perform(get("/api/sign/process/{id}/status", id))
                .andExpect(status().isOk()).andExpect(jsonPath("$.message").value("SIGN_END"))
                .andReturn().getResponse().getContentAsString();
        byte[] signed = Base64.getDecoder().decode(new ObjectMapper().readTree(status).get("data").asText());
        // verifiedSigner fails on any bad signature or missing timestamp. The signer's subject
        // must then contain the alias chosen at start.
        assertTrue(verifiedSigner(signed).getSubjectX500Principal().getName().contains(SUBSTANTIAL));

        // After one delete the id is gone for every endpoint, and a second delete gives 404 rather
        // than 200.
        mvc.perform(delete("/api/sign/process/{id}", id)).andExpect(status().isOk());
        mvc.perform(get("/api/sign/process/{id}/status", id)).andExpect(status().isNotFound());
        mvc.perform(post("/api/sign/process/{id}/upload", id).contentType(MediaType.APPLICATION_JSON).content("{\"file\":\"AA==\"}"))
                .andExpect(status().isNotFound());
        mvc.perform(delete("/api/sign/process/{id}", id)).andExpect(status().isNotFound());
    }

    /**
     * Each row is a body fragment and the expected message, split on '|' because the fragments
     * contain commas. Page 0 counts as no page, and signType IMAGE with no image is refused even
     * when a full position is given.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "\"signType\":\"ALIAS_NAME\"|position is required",
            "\"signType\":\"ALIAS_NAME\",\"position\":{\"x\":50,\"y\":50,\"width\":150,\"height\":60,\"page\":0}|page is required",
            "\"signType\":\"IMAGE\",\"position\":{\"x\":50,\"y\":50,\"width\":150,\"height\":60,\"page\":1}|image is required"})
    void demandeIncompleteRefusee(String body, String message) throws Exception {
        start(body).andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value(message));
    }
}
