/*
 * Keeps network signing processes in a concurrent in-memory map keyed by a random id. startProcess
 * must run first: it opens a SigningContext for the certificate alias, stores it on the process at
 * PENDING and returns the id. uploadFile then decodes the PDF into pdfs/ and has
 * LocalSignMetier.signDocument sign it with that context. It stores the signed bytes as base64 in
 * data and sets the step to SIGN_END, or to SIGN_ERROR. getProcess lets callers poll the step and
 * result, and deleteProcess drops the entry.
 */
package bj.asin.bjeTokenDriver.metier;

import bj.asin.bjeTokenDriver.exceptions.TokenException;
import bj.asin.bjeTokenDriver.exceptions.server.BadRequestException;
import bj.asin.bjeTokenDriver.models.NetSignProcess;
import bj.asin.bjeTokenDriver.models.UploadFileProcess;
import bj.asin.bjeTokenDriver.models.enums.ProcessStep;
import bj.asin.bjeTokenDriver.payload.ApiResponse;
import bj.asin.bjeTokenDriver.payload.SignProcess;
import bj.asin.bjeTokenDriver.sac.AutonomousCallbackHandler;
import bj.asin.bjeTokenDriver.sac.CertificateManager;
import bj.asin.bjeTokenDriver.signature.BJeTokenLogger;
import bj.asin.bjeTokenDriver.storages.StorageService;
import bj.asin.bjeTokenDriver.utils.ConsentUtils;
import bj.asin.bjeTokenDriver.utils.SigningAuthHelper;
import bj.asin.bjeTokenDriver.utils.SigningContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Signature réseau : un process est démarré avec la clé authentifiée, puis signe le document envoyé
 * comme la signature locale (LocalSignMetier.signDocument).
 */
@Service
@RequiredArgsConstructor
public class TreatSignMetier {
    private static final Logger LOGGER = LoggerFactory.getLogger(TreatSignMetier.class);

    /**
     * Read and written by concurrent requests; each entry keeps its authenticated SigningContext
     * until deleteProcess removes it.
     */
    private final Map<String, NetSignProcess> processes = new ConcurrentHashMap<>();

    private final CertificateManager certificateManager;
    private final ConsentUtils consentUtils;
    private final LocalSignMetier localSignMetier;
    private final StorageService storageService;
    private final BJeTokenLogger tokenLogger;

    // Enregistre le process avec la clé chargée par la session que le contrôleur vient d'ouvrir
    public String startProcess(NetSignProcess process) {
        // Session marquée validée pour être reprise sans redemander le PIN ; un PIN faux est redemandé
        AutonomousCallbackHandler.validateSession(AutonomousCallbackHandler.hasValidSession(process.getCertificateAlias()));
        // If the key cannot be loaded, the error becomes a BadRequestException, nothing is stored
        // and no id is returned.
        try {
            SigningContext context = SigningAuthHelper.createSigningContext(process.getCertificateAlias(), certificateManager, consentUtils);
            AutonomousCallbackHandler.validateSession(context.getSessionKey());
            process.setContext(context);
        } catch (GeneralSecurityException | TokenException e) {
            LOGGER.error("Clé introuvable pour {} : {}", process.getCertificateAlias(), e.getMessage());
            throw new BadRequestException(e.getMessage());
        }

        // Sixteen random letters; the caller passes this id back to getProcess, uploadFile and
        // deleteProcess.
        String id = RandomStringUtils.randomAlphabetic(16);
        process.setStep(ProcessStep.PENDING);
        // Any data sent with the request is cleared, so data holds a signed document only after
        // SIGN_END.
        process.setData(null);
        processes.put(id, process);
        LOGGER.info("Process de signature réseau {} créé", id);
        return id;
    }

    // Retourne le process, ou null s'il n'existe pas
    public NetSignProcess getProcess(String id) {
        return processes.get(id);
    }

    // Signe le document envoyé ; false si le process n'existe pas
    public boolean uploadFile(String id, UploadFileProcess fileProcess) {
        NetSignProcess process = processes.get(id);
        // Unknown id: returns false before anything is written to storage.
        if (process == null) {
            return false;
        }
        SigningContext context = process.getContext();

        // Dépôt du PDF dans pdfs/, là où signDocument le lit
        String content = fileProcess.getFile();
        String fileName = UUID.randomUUID() + ".pdf";
        // Drops everything up to the first comma, so "data:application/pdf;base64,JVBE..." keeps
        // "JVBE...". With no comma, indexOf gives -1 and substring(0) keeps the whole string. The
        // MIME decoder also skips line breaks.
        storageService.storeStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(content.substring(content.indexOf(',') + 1))), "pdfs", fileName);

        SignProcess signProcess = new SignProcess();
        signProcess.setSignType(process.getSignType());
        signProcess.setPosition(process.getPosition());
        signProcess.setImage(process.getImage());
        signProcess.setTokenValue(fileName);
        signProcess.setChecksum(id);

        // Le PDF signé est écrit dans sign/<id>/, lu puis effacé avec son dossier
        process.setStep(ProcessStep.SIGN_START);
        ApiResponse response = localSignMetier.signDocument(signProcess, context.getCertAlias(), context.getPrivateKey(),
                context.getCertificate(), context.getCertificateChain(), context.getProviderName(), id);
        try {
            if (response.isSuccess()) {
                // tempPath is filled in by signDocument on the SignProcess built above; the whole
                // signed PDF is read into memory, then base64-encoded.
                process.setData(Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(signProcess.getTempPath()))));
                process.setStep(ProcessStep.SIGN_END);
                AutonomousCallbackHandler.validateSession(context.getSessionKey());
            } else {
                process.setStep(ProcessStep.SIGN_ERROR);
            }
        } catch (IOException e) {
            LOGGER.error("Lecture du document signé impossible : {}", e.getMessage());
            process.setStep(ProcessStep.SIGN_ERROR);
        } finally {
            // Deletion is requested on success, on signing failure and on a read error alike.
            storageService.deleteFile(storageService.resolvePath("sign/" + id).toString());
        }

        // The fourth argument is 1 only when the step reached SIGN_END, otherwise 0; the last is
        // always 1, one document per call.
        tokenLogger.logSign(context.getAssuranceLevel(), process.getSignType(), context.getCertificateName(),
                process.getStep() == ProcessStep.SIGN_END ? 1 : 0, 1);
        LOGGER.info("Process de signature réseau {} : {}", id, process.getStep());
        // True only means the process existed; the outcome is in its step, SIGN_END or SIGN_ERROR.
        return true;
    }

    // Supprime le process ; -1 s'il n'existe pas
    public int deleteProcess(String id) {
        // Returns 1 when an entry was removed; a second call with the same id gives -1.
        return processes.remove(id) == null ? -1 : 1;
    }
}
