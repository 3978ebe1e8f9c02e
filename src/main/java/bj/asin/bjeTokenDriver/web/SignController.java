/*
 * Exposes /api endpoints for listing keys and for a signing workflow driven by TreatSignMetier. A
 * client starts a process, uploads files to it by id, polls its status and deletes it. Starting a
 * process needs consent from ConsentUtils and an AutonomousCallbackHandler session before
 * TreatSignMetier is called. The outcome is reported through ConsentUtils.recordSignature. Token
 * error codes are mapped to BadRequestException or ResourceNotFoundException, as in the /api/sign
 * key endpoints.
 */
package bj.asin.bjeTokenDriver.web;

import bj.asin.bjeTokenDriver.exceptions.TokenException;
import bj.asin.bjeTokenDriver.exceptions.server.BadRequestException;
import bj.asin.bjeTokenDriver.exceptions.server.ResourceNotFoundException;
import bj.asin.bjeTokenDriver.metier.TreatSignMetier;
import bj.asin.bjeTokenDriver.models.KeyModel;
import bj.asin.bjeTokenDriver.models.NetSignProcess;
import bj.asin.bjeTokenDriver.models.UploadFileProcess;
import bj.asin.bjeTokenDriver.payload.ApiResponse;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.sac.AutonomousCallbackHandler;
import bj.asin.bjeTokenDriver.sac.CertificateManager;
import bj.asin.bjeTokenDriver.utils.ConsentUtils;
import bj.asin.bjeTokenDriver.utils.ConsentUtils.AuthenticationContext;

import java.security.ProviderException;
import java.util.List;

import javax.security.auth.callback.PasswordCallback;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
@CrossOrigin(origins = "*", allowedHeaders = "*")
public class SignController {

    private static final Logger logger = LoggerFactory.getLogger(SignController.class);

    /**
     * The collaborators are injected through the constructor and are final. This controller keeps
     * no per-request state; process state lives in TreatSignMetier.
     */
    private final CertificateManager certificateManager;
    private final TreatSignMetier treatSignMetier;
    private final ConsentUtils consentUtils;

    public SignController(CertificateManager certificateManager, TreatSignMetier treatSignMetier, ConsentUtils consentUtils) {
        this.certificateManager = certificateManager;
        this.treatSignMetier = treatSignMetier;
        this.consentUtils = consentUtils;
    }

    /**
     * The handler fills the first callback with a fixed password, and the keys are filtered by
     * level. Error code 101 becomes BadRequestException, 102 becomes ResourceNotFoundException,
     * and any other TokenException becomes BadRequestException with its own message. A
     * ProviderException is reported as ResourceNotFoundException.
     */
    @GetMapping(value = "keys")
    public List listKeys(@RequestParam(name = "", defaultValue = "", required = false)AssuranceLevel level) {

        try {
            return certificateManager.listKeys((callbacks) -> {
                PasswordCallback passwordCallback = (PasswordCallback) callbacks[0];
                passwordCallback.setPassword("".toCharArray());
            }, level);
        }catch (TokenException e){
            if(e.getCode()==TokenException.ERROR_CODE_101){
                throw  new BadRequestException("Mot de passe incorrect");
            }else if(e.getCode()==TokenException.ERROR_CODE_102){
                throw new ResourceNotFoundException("PKCS11 non detecter");
            }
            throw new BadRequestException(e.getMessage());
        }catch(ProviderException e){
            throw new ResourceNotFoundException("Token non connect");
        }

    }

    /**
     * Retourne le premier certificat PKI disponible
     *
     * @param level Niveau d'assurance souhaité
     * @return Le premier certificat PKI trouvé ; lève une ResourceNotFoundException si aucun n'est trouvé
     */
    @GetMapping(value = "keys/first-pki-certificate")
    public KeyModel getFirstPkiCertificate(@RequestParam(name = "", defaultValue = "", required = false) AssuranceLevel level) {
        try {
            KeyModel keyModel = certificateManager.getFirstPkiCertificate((callbacks) -> {
                PasswordCallback passwordCallback = (PasswordCallback) callbacks[0];
                passwordCallback.setPassword("".toCharArray());
            }, level);

            // No matching certificate gives ResourceNotFoundException. The catch clauses below do
            // not intercept it, so it propagates as-is.
            if (keyModel == null) {
                throw new ResourceNotFoundException("Any Benin PKI Certificate not found");
            }

            return keyModel;
        } catch (TokenException e) {
            if (e.getCode() == TokenException.ERROR_CODE_101) {
                throw new BadRequestException("Mot de passe incorrect");
            } else if (e.getCode() == TokenException.ERROR_CODE_102) {
                throw new ResourceNotFoundException("PKCS11 non detecter");
            }
            throw new BadRequestException(e.getMessage());
        } catch (ProviderException e) {
            throw new ResourceNotFoundException("Token non connect");
        }
    }


    /**
     * Steps run in this order: consent, request checks, authentication session, then startProcess.
     * The id returned by startProcess is sent back in the message field. Early returns happen
     * before any process exists and are not recorded. Exceptions are recorded as failures and
     * rethrown.
     */
    @PostMapping("sign/process")
    public ResponseEntity signProcess(@RequestBody @Validated @Valid NetSignProcess process, HttpServletRequest request) {

        // Déterminer le niveau de certificat demandé
        AssuranceLevel requestedLevel = consentUtils.getAssuranceLevel(process.getCertificateAlias());

        try {

            // Nom du document
            String sourceName = "Document de signature";

            // Vérifier le consentement
            ResponseEntity consentResult = consentUtils.checkConsent(request, sourceName);
            if(consentResult != null) {
                return consentResult;
            }

            // Every type except TRANSPARENT draws something, so it needs a position. The page must
            // be at least 1, which rejects 0 and negative values.
            if(process.getSignType() != SignType.TRANSPARENT){

                if(process.getPosition() == null) return new ResponseEntity(new ApiResponse(false, "position is required", 400, null), HttpStatus.BAD_REQUEST);

                if(process.getPosition().getPage() < 1) return new ResponseEntity(new ApiResponse(false, "page is required", 400, null), HttpStatus.BAD_REQUEST);
            }

            // IMAGE and IMAGE_TEXT also need a non-blank image string. The check runs even for
            // TRANSPARENT, but those two types never pass the position test without a position.
            if((process.getSignType() == SignType.IMAGE || process.getSignType() == SignType.IMAGE_TEXT ) && (process.getImage() == null || process.getImage().trim().isEmpty())){
                return new ResponseEntity(new ApiResponse(false, "image is required", 400, null), HttpStatus.BAD_REQUEST);
            }

            // Validation de l'authentification
            AuthenticationContext authContext = consentUtils.createAuthenticationContext(process.getCertificateAlias());
            String context = authContext.getContextName();
            AssuranceLevel certificateLevel = authContext.getAssuranceLevel();

            // The session is opened with the context name and level derived from the alias. A null
            // identifier is treated as cancellation and answered with 401.
            String authIdentifier = AutonomousCallbackHandler.createSession(
                    context,
                    certificateLevel,
                    process.getCertificateAlias()
            );

            if(authIdentifier == null) {
                return new ResponseEntity(new ApiResponse(false, "Authentification annulée par l'utilisateur", 401, null), HttpStatus.UNAUTHORIZED);
            }

            // Traiter le processus de signature
            String signatureId = treatSignMetier.startProcess(process);

            // Notifier l'API de consentement du succès
            consentUtils.recordSignature(request, sourceName, requestedLevel, process.getSignType(), signatureId, process.getCertificateAlias(), true);

            // The process id is returned so the client can poll its status, upload files to it and
            // delete it.
            return new ResponseEntity(new ApiResponse(true, signatureId, 200, null), HttpStatus.OK);
        } catch (Exception e) {
            // Notifier l'API de consentement de l'erreur
            consentUtils.recordSignature(request, "Document de signature", requestedLevel, process.getSignType(), null, process.getCertificateAlias(), false);
            // The failure is recorded under the generic document name before rethrowing. The
            // rethrow needs no throws clause because the try body throws only unchecked
            // exceptions.
            throw e;
        }
    }

    /**
     * The message carries the step name, and the payload carries the process data. An unknown id
     * gives 404 with the id echoed in the message.
     */
    @GetMapping("sign/process/{processId}/status")
    public ResponseEntity getProcessStatus(@PathVariable String processId) {
        NetSignProcess processDatas = treatSignMetier.getProcess(processId);
        if(processDatas == null) return new ResponseEntity(new ApiResponse(false, processId, 404, null), HttpStatus.NOT_FOUND);

        return new ResponseEntity(new ApiResponse(true, processDatas.getStep().name(), 200, processDatas.getData()), HttpStatus.OK);

    }

    @PostMapping("sign/process/{processId}/upload")
    public ResponseEntity uploadFile(@PathVariable String processId, @RequestBody @Validated @Valid UploadFileProcess fileProcess) {
        // uploadFile returns false for an unknown process id, which is answered with 404.
        if(!treatSignMetier.uploadFile(processId, fileProcess)) return new ResponseEntity(new ApiResponse(false, "not found", 404, null), HttpStatus.NOT_FOUND);

        return new ResponseEntity(new ApiResponse(true, "", 200, null), HttpStatus.OK);
    }


    @DeleteMapping("sign/process/{processId}")
    public ResponseEntity deleteProcess(@PathVariable String processId) {
        // deleteProcess returns -1 for an unknown id. Any other value is treated as a successful
        // deletion.
        if(treatSignMetier.deleteProcess(processId) == -1) return new ResponseEntity(new ApiResponse(false, "not found", 404, null), HttpStatus.NOT_FOUND);

        return new ResponseEntity(new ApiResponse(true, "DELETE", 200, null), HttpStatus.OK);
    }

}
