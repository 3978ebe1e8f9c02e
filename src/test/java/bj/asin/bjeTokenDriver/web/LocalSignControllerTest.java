/*
 * Drives the signing REST API through MockMvc on SignTestBase's context. It checks the served
 * files, the history and log counts, and answers the Swing dialogs that the server opens for PIN
 * entry and site consent. signRequest builds a multipart upload of a two-page PDF with a visible
 * position on page 2 and a Referer header. execute posts a batch of queued process ids, and
 * executeHigh queues one file and runs it with the HIGH key. Requests that open a dialog are
 * submitted to an executor before the test waits for that dialog, because they only return once
 * the dialog is answered.
 */
package bj.asin.bjeTokenDriver.web;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bj.asin.bjeTokenDriver.SwingTestSupport;
import bj.asin.bjeTokenDriver.entities.consent.SignatureHistory;
import bj.asin.bjeTokenDriver.payload.enums.PasswordMemorizationDuration;
import bj.asin.bjeTokenDriver.repositories.BJETokenSignLogRepository;
import bj.asin.bjeTokenDriver.repositories.SignatureHistoryRepository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;

import java.awt.Dialog;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

class LocalSignControllerTest extends SignTestBase {

    /**
     * The owner name of the HIGH-level key, used as the certificate alias when PIN-protected
     * signing is exercised.
     */
    static final String HIGH = "Agent Test HIGH";

    @Autowired
    SignatureHistoryRepository historyRepository;
    @Autowired
    BJETokenSignLogRepository signLogRepository;

    /**
     * Uses SITE from SignTestBase as the Referer.
     */
    MockMultipartHttpServletRequestBuilder signRequest(String url, String name, String signType) throws Exception {
        return signRequest(url, name, signType, SITE);
    }

    /**
     * param and header return the base builder type; the runtime object is still the multipart
     * builder, so the cast back succeeds. The position is x 50, y 50, 150x60 on page 2, signed
     * with the SUBSTANTIAL key.
     */
    MockMultipartHttpServletRequestBuilder signRequest(String url, String name, String signType, String referer) throws Exception {
        return (MockMultipartHttpServletRequestBuilder) multipart(url)
                .file(new MockMultipartFile("file", name, "application/pdf", twoPagePdf()))
                .param("signType", signType).param("certificateAlias", SUBSTANTIAL)
                .param("position.x", "50").param("position.y", "50").param("position.width", "150")
                .param("position.height", "60").param("position.page", "2")
                .header("Referer", referer);
    }

    @ParameterizedTest
    @ValueSource(strings = {"IMAGE_TEXT", "TRANSPARENT", "ALIAS_NAME"})
    void signeUnPdfDansLeDossierDeConstruction(String signType) throws Exception {
        // The count is taken first, so the +1 check holds whatever rows other tests left in the
        // shared database.
        long histories = historyRepository.count();
        // Each parameter run gets its own build dir, for example "b1-image_text", so the runs do
        // not overwrite each other's output.
        String dir = "b1-" + signType.toLowerCase();
        mvc.perform(signRequest("/api/sign", "Contrat.pdf", signType).param("image", pngDataUrl()).param("buildDir", dir))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.message").value("sign/" + dir + "/contrat_sign.pdf"));

        // The relative path from the response is served under /medias/.
        byte[] signed = mvc.perform(get("/medias/sign/{dir}/contrat_sign.pdf", dir)).andReturn().getResponse().getContentAsByteArray();
        assertTrue(verifiedSigner(signed).getSubjectX500Principal().getName().contains(SUBSTANTIAL));
        List<SignatureHistory> history = historyRepository.findAll();
        assertEquals(histories + 1, history.size());
        // The last row of findAll is taken as the entry written by this request.
        assertTrue(history.get(history.size() - 1).getSignatureSuccess());
    }

    @Test
    void imageExigeePourLeTypeImage() throws Exception {
        // Type IMAGE sent without an image parameter is rejected before signing with 400 and a
        // fixed message.
        mvc.perform(signRequest("/api/sign", "a.pdf", "IMAGE").param("buildDir", "b2"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("image is required"));
    }

    @Test
    void fileDeProcessSigneeEnUneFois() throws Exception {
        ObjectMapper json = new ObjectMapper();
        List<String> ids = new ArrayList<>();
        // Each upload only queues the file; the response's message field carries its process id.
        for (String name : new String[]{"Un.pdf", "Deux.pdf", "Trois.pdf"}) {
            String body = mvc.perform(signRequest("/api/sign/process-file", name, "IMAGE").param("image", pngDataUrl()))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
            ids.add(json.readTree(body).get("message").asText());
        }
        // The status body is a JSON string, so the expected content includes the quotes.
        mvc.perform(get("/api/sign/process-file/{id}/status", ids.get(0))).andExpect(content().string("\"PENDING\""));
        mvc.perform(get("/api/sign/process-file/{id}", ids.get(0)))
                .andExpect(jsonPath("$.step").value("PENDING")).andExpect(jsonPath("$.file").doesNotExist());
        long logs = signLogRepository.count();

        // Only the first two ids run. The join produces, for ids a and b, the text a","b, which
        // execute wraps into ["a","b"]. Outputs keep the original case, as Un_sign.pdf.
        String result = mvc.perform(execute(String.join("\",\"", ids.subList(0, 2)), SUBSTANTIAL, "out1"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].success", contains(true, true)))
                .andExpect(jsonPath("$[*].message", contains("/medias/sign/out1/Un_sign.pdf", "/medias/sign/out1/Deux_sign.pdf")))
                .andReturn().getResponse().getContentAsString();
        // A batch of two files adds one log row, not two.
        assertEquals(logs + 1, signLogRepository.count());

        // Each returned URL is fetched and its signature is verified through verifiedSigner.
        for (JsonNode response : json.readTree(result)) {
            verifiedSigner(mvc.perform(get(response.get("message").asText())).andExpect(status().isOk())
                    .andReturn().getResponse().getContentAsByteArray());
        }
        // A GET on the output directory returns a zip archive, which must hold exactly the two
        // signed files.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(mvc.perform(get("/medias/sign/out1"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray()));
        int entries = 0;
        while (zip.getNextEntry() != null) {
            entries++;
        }
        assertEquals(2, entries);
        // The batch leaves one callback session, and DELETE clears them all.
        mvc.perform(get("/api/callback/sessions")).andExpect(jsonPath("$.data", hasSize(1)));
        mvc.perform(delete("/api/callback/sessions")).andExpect(status().isOk());
        mvc.perform(get("/api/callback/sessions")).andExpect(jsonPath("$.data", hasSize(0)));

        // Two ids are sent but the expected count is 1; the next request confirms that the third
        // id is gone.
        mvc.perform(delete("/api/sign/process-file").param("processIds", ids.get(0), ids.get(2))).andExpect(content().string("1"));
        mvc.perform(get("/api/sign/process-file/{id}/status", ids.get(2))).andExpect(status().isNotFound());
        mvc.perform(delete("/api/sign/dir/out1")).andExpect(status().isOk());
        // A second delete of the same directory reports 404 once it no longer exists.
        mvc.perform(delete("/api/sign/dir/out1")).andExpect(status().isNotFound());
        // URI.create keeps %2F encoded, so the server, not the request builder, sees the traversal
        // attempt and answers 400.
        mvc.perform(delete(URI.create("/api/sign/dir/..%2Fx"))).andExpect(status().isBadRequest());
    }

    /**
     * The body is built by concatenation with no escaping, so ids, alias and directory must not
     * contain quotes or backslashes. ids must already be joined as described above.
     */
    MockHttpServletRequestBuilder execute(String ids, String alias, String outputDir) {
        return post("/api/sign/process-file/execute").header("Referer", SITE).contentType(MediaType.APPLICATION_JSON)
                .content("{\"processIds\":[\"" + ids + "\"],\"certificateAlias\":\"" + alias + "\",\"outputDir\":\"" + outputDir + "\"}");
    }

    /**
     * The upload runs on the caller thread; only the execution goes to the executor, so the caller
     * can answer the PIN dialog while it waits.
     */
    Future<MvcResult> executeHigh(ExecutorService thread) throws Exception {
        String id = new ObjectMapper().readTree(mvc.perform(signRequest("/api/sign/process-file", "Pin.pdf", "TRANSPARENT"))
                .andReturn().getResponse().getContentAsString()).get("message").asText();
        return thread.submit(() -> mvc.perform(execute(id, HIGH, "pin")).andReturn());
    }

    /**
     * Waits for the dialog titled "Niveau HIGH" and fills it on the EDT using the first password
     * field, check box and combo box found. Memorising ticks the box and picks FIFTEEN_MINUTES.
     */
    void enterPin(String pin, boolean memorize) throws Exception {
        Dialog dialog = SwingTestSupport.waitForDialog("Niveau HIGH");
        SwingTestSupport.onEdt(() -> {
            SwingTestSupport.find(dialog, JPasswordField.class, field -> true).setText(pin);
            if (memorize) {
                SwingTestSupport.find(dialog, JCheckBox.class, box -> true).doClick();
                SwingTestSupport.find(dialog, JComboBox.class, box -> true).setSelectedItem(PasswordMemorizationDuration.FIFTEEN_MINUTES);
            }
            SwingTestSupport.button(dialog, "OK").doClick();
        });
    }

    @Test
    void cleDuTokenDemandeLePinPuisLeMemorise() throws Exception {
        // With one worker thread, the two executions run one after another.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        Future<MvcResult> first = executeHigh(thread);
        // Trois essais en tout : deux PIN faux puis le bon, mémorisé 15 minutes
        enterPin("000000", false);
        enterPin("111111", false);
        enterPin("123456", true);
        // The 60-second timeout bounds the wait if a dialog never closes the request.
        assertEquals("[true]", JsonPath.read(first.get(60, TimeUnit.SECONDS).getResponse().getContentAsString(), "$[*].success").toString());
        // La deuxième exécution signe sans dialogue
        assertEquals("[true]", JsonPath.read(executeHigh(thread).get(20, TimeUnit.SECONDS).getResponse().getContentAsString(), "$[*].success").toString());
        mvc.perform(get("/api/callback/sessions")).andExpect(jsonPath("$.data", hasSize(1)));
    }

    @Test
    void consentementDuSiteAvantSignature() throws Exception {
        // A stored refusal for this host gives 403 without the test waiting for any dialog.
        consentService.recordDecision("site-bloque.example", false, null);
        mvc.perform(signRequest("/api/sign", "a.pdf", "TRANSPARENT", "https://site-bloque.example/").param("buildDir", "c1"))
                .andExpect(status().isForbidden());

        // A host with no stored decision opens the consent dialog; refusing there gives 401, a
        // different status from the stored refusal's 403.
        String site = "https://site-nouveau.example/";
        ExecutorService thread = Executors.newSingleThreadExecutor();
        // The same callable is reused for both attempts, so the only difference between them is
        // the answer given in the dialog.
        Callable<MvcResult> sign = () -> mvc.perform(signRequest("/api/sign", "a.pdf", "TRANSPARENT", site).param("buildDir", "c1")).andReturn();
        Future<MvcResult> refused = thread.submit(sign);
        Dialog dialog = SwingTestSupport.waitForDialog("Demande de consentement");
        SwingTestSupport.onEdt(() -> SwingTestSupport.button(dialog, "Refuser").doClick());
        assertEquals(401, refused.get(30, TimeUnit.SECONDS).getResponse().getStatus());

        Future<MvcResult> approved = thread.submit(sign);
        Dialog again = SwingTestSupport.waitForDialog("Demande de consentement");
        SwingTestSupport.onEdt(() -> {
            // Choosing "30 minutes" and then Autoriser stores an approval that checkConsent
            // reports afterwards.
            SwingTestSupport.find(again, JComboBox.class, box -> true).setSelectedItem("30 minutes");
            SwingTestSupport.button(again, "Autoriser").doClick();
        });
        assertEquals(200, approved.get(30, TimeUnit.SECONDS).getResponse().getStatus());
        assertTrue(consentService.checkConsent(site).isApproved());
    }
}
