/*
 * Exposes the /api/sign endpoints: listing keys, signing an uploaded PDF in one request, and
 * managing signing processes that LocalSignMetier creates, runs and removes. Each signing request
 * first asks ConsentUtils for consent. It then opens an AutonomousCallbackHandler session, and the
 * session identifier supplies both the key-store callback handler and the key password. Success
 * and failure are both reported back through ConsentUtils.recordSignature. Uploads are stored
 * through StorageService under pdfs and images, and signed copies are written into
 * sign/<buildDir>, which the delete endpoint can remove. Token errors are turned into
 * BadRequestException or ResourceNotFoundException according to their code.
 */
package bj.asin.bjeTokenDriver.web;

import bj.asin.bjeTokenDriver.exceptions.TokenException;
import bj.asin.bjeTokenDriver.exceptions.server.BadRequestException;
import bj.asin.bjeTokenDriver.exceptions.server.ResourceNotFoundException;
import bj.asin.bjeTokenDriver.metier.LocalSignMetier;
import bj.asin.bjeTokenDriver.models.KeyModel;
import bj.asin.bjeTokenDriver.models.enums.ProcessStep;
import bj.asin.bjeTokenDriver.payload.ApiResponse;
import bj.asin.bjeTokenDriver.payload.ExecuteSignProcess;
import bj.asin.bjeTokenDriver.payload.SignProcess;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.sac.AutonomousCallbackHandler;
import bj.asin.bjeTokenDriver.sac.CertificateManager;
import bj.asin.bjeTokenDriver.signature.SignDoc;
import bj.asin.bjeTokenDriver.storages.StorageService;
import bj.asin.bjeTokenDriver.utils.ConsentUtils;
import bj.asin.bjeTokenDriver.utils.ConsentUtils.AuthenticationContext;
import bj.asin.bjeTokenDriver.utils.Util;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.signatures.DigestAlgorithms;
import com.itextpdf.signatures.OcspClientBouncyCastle;
import com.itextpdf.signatures.PdfSigner;
import com.itextpdf.signatures.TSAClientBouncyCastle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.security.auth.callback.PasswordCallback;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/sign")
@CrossOrigin(origins = "*", allowedHeaders = "*")
public class PrepareSignController {

    private static final Logger logger = LoggerFactory.getLogger(PrepareSignController.class);

    /**
     * The collaborators are injected through the constructor and are final. Apart from the tsaUrl
     * setting, the controller keeps no state of its own between requests.
     */
    private final StorageService storageService;
    private final CertificateManager certificateManager;
    private final SignDoc signDoc;
    private final LocalSignMetier localSignMetier;
    private final ConsentUtils consentUtils;

    /**
     * Timestamping authority address, read from the etoken.tsa.url property. uploadAndSign builds
     * a new TSA client from it on every signing.
     */
    @Value("${etoken.tsa.url}")
    private String tsaUrl;

    public PrepareSignController(StorageService storageService, CertificateManager certificateManager, SignDoc signDoc, LocalSignMetier localSignMetier, ConsentUtils consentUtils) {
        this.storageService = storageService;
        this.certificateManager = certificateManager;
        this.signDoc = signDoc;
        this.localSignMetier = localSignMetier;
        this.consentUtils = consentUtils;
    }

    /**
     * CertificateManager opens the store with a callback handler that fills the first callback
     * with a fixed password, then filters the keys by level. Error code 101 becomes
     * BadRequestException and 102 becomes ResourceNotFoundException. Any other TokenException is
     * rethrown as BadRequestException with its own message. A ProviderException from the security
     * provider is reported as ResourceNotFoundException.
     */
    @GetMapping(value = "keys")
    public List listKeys(@RequestParam(name = "", defaultValue = "", required = false)AssuranceLevel level) {

        try {
            return certificateManager.listKeys((callbacks) -> {
                // Only callbacks[0] is handled. If the provider passes a different callback type
                // first, this cast throws ClassCastException, which neither catch clause handles.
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
            
            // A null result means no matching PKI certificate was found. The
            // ResourceNotFoundException thrown here is not caught by the clauses below, so it
            // propagates unchanged.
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
     * One-request flow: store the PDF and the optional paraph, check consent, and open an
     * authentication session. Next it loads a key store, takes the key and chain under the alias,
     * and writes the signed copy into sign/<buildDir>. Finally it records the outcome and returns
     * the relative path of the signed file. IO, security, token and argument errors are recorded
     * as failures and answered with an error body. Other runtime exceptions propagate without
     * being recorded.
     */
    @PostMapping
    @Deprecated
    public ResponseEntity uploadAndSign(@ModelAttribute @Valid @Validated  SignProcess process, HttpServletRequest request) {
        
        // Builds a random UUID name that keeps the lower-cased original extension, so two uploads
        // with the same name do not collide; for example, Contrat.PDF becomes <uuid>.pdf. A name
        // with no dot makes lastIndexOf return -1, so substring throws
        // StringIndexOutOfBoundsException. A null name makes requireNonNull throw
        // NullPointerException.
        String filename = UUID.randomUUID()+Objects.requireNonNull(process.getFile().getOriginalFilename()).toLowerCase().substring(process.getFile().getOriginalFilename().toLowerCase().lastIndexOf("."));

        storageService.storeIn(process.getFile(),"pdfs", filename);
        // The upload is reloaded as a Resource so that its File can later be handed to the signer
        // by absolute path.
        Resource pdfResource = storageService.loadAsResource("pdfs/" + filename);

        // IMAGE and IMAGE_TEXT need a base64 image in the request. A null or blank value is
        // rejected with 400 before consent is checked or any key store is opened.
        if((process.getSignType() == SignType.IMAGE || process.getSignType() == SignType.IMAGE_TEXT ) && (process.getImage() == null || process.getImage().trim().isEmpty())){
            return new ResponseEntity(new ApiResponse(false, "image is required", 400, null), HttpStatus.BAD_REQUEST);
        }

        Resource imgResource = null;
        boolean isUsedImg = false;
        
        // The paraph is optional. When present, it is stored under images with its own UUID name,
        // and isUsedImg makes the signer place it in the paraph rectangle.
        if(process.getParaph() != null){
            String filenameImg = UUID.randomUUID()+Objects.requireNonNull(process.getParaph().getFile().getOriginalFilename()).toLowerCase().substring(process.getParaph().getFile().getOriginalFilename().toLowerCase().lastIndexOf("."));
            storageService.storeIn(process.getParaph().getFile(),"images", filenameImg);
            imgResource = storageService.loadAsResource("images/" + filenameImg);
            isUsedImg = true;
        }

        // Validation de l'authentification avec AutonomousCallbackHandler
        
        // Déterminer le niveau de certificat demandé et obtenir le contexte d'authentification
        AssuranceLevel requestedLevel = consentUtils.getAssuranceLevel(process.getCertificateAlias());
        
        // Extraire le nom du document depuis MultipartFile
        String sourceName = process.getFile() != null ? 
            process.getFile().getOriginalFilename() : 
            "Document de signature";
        
        // Vérifier le consentement
        ResponseEntity consentResult = consentUtils.checkConsent(request, sourceName);
        // checkConsent returns null when signing may go ahead. Any other response is returned to
        // the client unchanged, and nothing is signed or recorded.
        if(consentResult != null) {
            return consentResult;
        }
        
        try {
            // Starts from the alias chosen by the client. The HIGH branch below may replace it
            // with the alias of the first PKI certificate found on the token.
            String certificateAlias = process.getCertificateAlias();
            File fileSrc = pdfResource.getFile();

            // The context derived from the alias provides the context name and the assurance level
            // used to open the session. That level, not requestedLevel, decides which key store is
            // loaded.
            AuthenticationContext authContext = consentUtils.createAuthenticationContext(process.getCertificateAlias());
            String context = authContext.getContextName();
            AssuranceLevel certificateLevel = authContext.getAssuranceLevel();
            
            // Obtenir l'authentification depuis AutonomousCallbackHandler
            String authIdentifier = AutonomousCallbackHandler.createSession(
                context, 
                certificateLevel, 
                process.getCertificateAlias()
            );
            
            // A null identifier is treated as cancellation. It is answered with 401 and, unlike
            // the error paths below, is not recorded.
            if(authIdentifier == null) {
                // Authentification annulée par l'utilisateur
                return new ResponseEntity(new ApiResponse(false, "Authentification annulée", 401, null), HttpStatus.UNAUTHORIZED);
            }
            
            // Charger le certificat selon le niveau
            KeyStore ks = null;
            // HIGH-level certificates are read from the PKCS#11 token through the session's
            // callback handler. If no PKI certificate is found there, the client's alias is kept
            // and is still looked up in the token store.
            if(certificateLevel == AssuranceLevel.HIGH ){
                logger.info("Utilisation du token PKCS11 pour certificat de niveau HIGH");
                
                ks = certificateManager.loadPkcs11KeyStore(AutonomousCallbackHandler.createCallbackHandler(authIdentifier));
                KeyModel keyModel = certificateManager.findFirstPkiCertificate(ks, AssuranceLevel.HIGH);
                if(keyModel!=null) {
                    certificateAlias = keyModel.getAlias();
                }
            }
            
            // Any level other than HIGH leaves ks null, so the Windows certificate store is opened
            // with the same session's handler.
            if(ks == null){
                logger.info("Utilisation du Windows Certificate Store");
                ks = certificateManager.loadWindowsKeyStore(AutonomousCallbackHandler.createCallbackHandler(authIdentifier));
            }

            
            MultipartFile filePdf = process.getFile();

            // The key password comes from the same session. If the alias is absent, getKey and
            // getCertificate return null and the next line throws NullPointerException. If the
            // alias holds a non-private key, the PrivateKey cast throws ClassCastException.
            Key k = ks.getKey(certificateAlias, AutonomousCallbackHandler.getPassword(authIdentifier));
            X509Certificate c = (X509Certificate) ks.getCertificate(certificateAlias);

            // Double quotes are removed from the subject DN, which becomes the signer name; for
            // example, CN="Doe, J" becomes CN=Doe, J.
            String signerName = c.getSubjectDN().getName().replaceAll("\"","");

            Certificate[] chain = ks.getCertificateChain(certificateAlias);
            PrivateKey pk = (PrivateKey) k;


            Path signPath = storageService.createSignDir(process.getBuildDir());


            // The base name is lower-cased, cut at the last dot and normalized. The extension
            // keeps its leading dot, and the output name is base + _sign + extension.
            String fileName = Util.normalizeFileName(Objects.requireNonNull(filePdf.getOriginalFilename()).toLowerCase().substring(0, filePdf.getOriginalFilename().toLowerCase().lastIndexOf(".")));
            String fileExtension = Objects.requireNonNull(filePdf.getOriginalFilename()).toLowerCase().substring(filePdf.getOriginalFilename().toLowerCase().lastIndexOf("."));
            String pdfSign = fileName + "_sign" + fileExtension;
            Path filePdfSign = signPath.resolve(pdfSign);

            //vérification de l'existant

            int i = 0;

            // Avoids overwriting an earlier signed copy by adding a counter before _sign:
            // report_sign.pdf, then report1_sign.pdf, then report2_sign.pdf, until the name is
            // free.
            while (filePdfSign.toFile().exists()){
                i++;
                pdfSign = fileName + i + "_sign" + fileExtension;
                filePdfSign = signPath.resolve(pdfSign);
            }


            // The OCSP client is built with a null argument. The TSA client uses the configured
            // address, and the CRL list passed to the signer stays empty.
            OcspClientBouncyCastle ocspClient = new OcspClientBouncyCastle(null);
            TSAClientBouncyCastle tsaClient = null;

            // Timing traces around client setup, printed to standard output.
            System.out.println("before load certif " + System.currentTimeMillis());

            tsaClient = new TSAClientBouncyCastle(tsaUrl);

            ArrayList crlList = new ArrayList<>();

            System.out.println("after load certif " + System.currentTimeMillis());

            Rectangle rect = null;
            ImageData img = null;

                // The paraph rectangle and image are built only when a paraph was uploaded.
                // Otherwise both stay null and are passed to the signer as null.
                if (isUsedImg) {
                    rect = new Rectangle(process.getParaph().getX(),process.getParaph().getY(),process.getParaph().getWidth(),process.getParaph().getHeight());
                    img = ImageDataFactory.create(imgResource.getURL());
                }

                // TRANSPARENT signs with no visible position. ALIAS_NAME draws the signer name in
                // the requested rectangle and page. IMAGE and IMAGE_TEXT also draw the decoded
                // image. Every branch uses SHA-256, CAdES, the key store's provider name and the
                // same CRL, OCSP and TSA clients.
                if(process.getSignType() == SignType.TRANSPARENT){
                    signDoc.signPdfWithReasonLocation(fileSrc.getAbsolutePath(),filePdfSign.toFile().getAbsolutePath(), signerName, chain,pk, DigestAlgorithms.SHA256, ks.getProvider().getName(), PdfSigner.CryptoStandard.CADES,crlList, ocspClient,tsaClient);
                }else {
                    if(process.getSignType() == SignType.ALIAS_NAME){
                        Rectangle signatureRect = new Rectangle(process.getPosition().getX(),process.getPosition().getY(),process.getPosition().getWidth(),process.getPosition().getHeight());
                        signDoc.signPdfWithParaphImage(fileSrc.getAbsolutePath(), signerName, filePdfSign.toFile().getAbsolutePath(), chain, pk, DigestAlgorithms.SHA256, ks.getProvider().getName(), PdfSigner.CryptoStandard.CADES, "Reason", "Location", signatureRect, process.getPosition().getPage() ,img, rect, crlList, ocspClient,tsaClient);
                    }else{
                        if(process.getSignType() == SignType.IMAGE || process.getSignType() == SignType.IMAGE_TEXT){
                            
                            if(process.getImage()==null){
                                throw new BadRequestException("Image obligatoire");
                            }
                            
                            // Only the text after the first comma is decoded, so a data URL such
                            // as data:image/png;base64,XXXX gives just the base64 payload. With no
                            // comma, indexOf returns -1 and the whole string is decoded.
                            byte[] img64 = javax.xml.bind.DatatypeConverter.parseBase64Binary(process.getImage().substring(process.getImage().indexOf(",") + 1));

                            Rectangle signatureRect = new Rectangle(process.getPosition().getX(),process.getPosition().getY(),process.getPosition().getWidth(),process.getPosition().getHeight());
                            ImageData signImg = ImageDataFactory.create(img64);

                            signDoc.signPdfWithAppearance(fileSrc.getAbsolutePath(), signerName, filePdfSign.toFile().getAbsolutePath(), process.getSignType(), chain, pk, DigestAlgorithms.SHA256, ks.getProvider().getName(), PdfSigner.CryptoStandard.CADES, "Reason", "Location", signatureRect, signImg, process.getPosition().getPage() ,img, rect, crlList, ocspClient,tsaClient);

                        }
                    }

                }
            // Notifier l'API de consentement du succès
                consentUtils.recordSignature(request, sourceName, requestedLevel, process.getSignType(), pdfSign, certificateAlias, true);
                
                // The message carries the path of the signed file relative to storage, built from
                // buildDir and the final name chosen by the counter loop.
                return new ResponseEntity(new ApiResponse(true, "sign/" + process.getBuildDir() + "/" + pdfSign), HttpStatus.OK);

        }catch (IOException | GeneralSecurityException e){
            // Notifier l'API de consentement de l'erreur
                consentUtils.recordSignature(request, sourceName, requestedLevel, process.getSignType(), 
                     "Erreur interne: " + e.getMessage(), process.getCertificateAlias(), false);
                
                // The failure has already been recorded with the exception text. The client gets
                // only a generic message, and the stack trace goes to standard error.
                e.printStackTrace();
                return new ResponseEntity(new ApiResponse(false, "Erreur interne", 500, null), HttpStatus.BAD_REQUEST);
        }catch (TokenException e){
            // Notifier l'API de consentement de l'erreur de token
            consentUtils.recordSignature(request, sourceName, requestedLevel, process.getSignType(), 
                 "Erreur de token: " + e.getMessage(), process.getCertificateAlias(), false);
            // TokenException is recorded as a token error, and its message is returned to the
            // client.
            return new ResponseEntity(new ApiResponse(false, e.getMessage(), 401, null), HttpStatus.BAD_REQUEST);
        }catch (IllegalArgumentException e){
            // Notifier l'API de consentement de l'erreur d'argument
            consentUtils.recordSignature(request, sourceName, requestedLevel, process.getSignType(), 
                 "Argument invalide: " + e.getMessage(), process.getCertificateAlias(), false);
            // IllegalArgumentException is recorded as an invalid argument, and its message is
            // returned with 400.
            return new ResponseEntity(new ApiResponse(false, e.getMessage(), 400, null), HttpStatus.BAD_REQUEST);
        }

    }


    /**
     * Both paths are made absolute and normalized before they are compared. A buildDir of ..
     * therefore resolves to the parent of sign and fails the startsWith test. The sign root itself
     * is rejected by the equals test, so only a directory inside sign can be removed.
     */
    @DeleteMapping("dir/{buildDir}")
    public ResponseEntity deleteSignDirectory(@PathVariable String buildDir) {
        Path signRoot = storageService.resolvePath("sign").toAbsolutePath().normalize();
        Path signDirectory = storageService.resolvePath("sign/" + buildDir);
        Path normalizedDirectory = signDirectory.toAbsolutePath().normalize();
        if (!normalizedDirectory.startsWith(signRoot) || normalizedDirectory.equals(signRoot)) {
            return new ResponseEntity(new ApiResponse(false, "invalid directory", 400, null), HttpStatus.BAD_REQUEST);
        }
        // A missing directory is answered with HTTP 404.
        if (!signDirectory.toFile().exists()) return new ResponseEntity(new ApiResponse(false, "not found", 200, null), HttpStatus.NOT_FOUND);

        storageService.deleteFile(signDirectory.toString());

        return new ResponseEntity(new ApiResponse(true, "DELETE", 200, null), HttpStatus.OK);
    }


    /**
     * Upload un fichier et l'enregistre dans un process de signature
     */
    @PostMapping("process-file")
    public ResponseEntity processFile(@ModelAttribute @Valid @Validated SignProcess process, HttpServletRequest request) {
        
        // Déterminer le niveau de certificat demandé
        AssuranceLevel requestedLevel = consentUtils.getAssuranceLevel(process.getCertificateAlias());
        
        // Extraire le nom du document depuis MultipartFile
        String sourceName = process.getFile() != null ? 
            process.getFile().getOriginalFilename() : 
            "Document de signature";
        
        // Vérifier le consentement
        ResponseEntity consentResult = consentUtils.checkConsent(request, sourceName);
        if(consentResult != null) {
            return consentResult;
        }
        
        // LocalSignMetier records the upload as a pending process. A successful response is
        // recorded with its message as the file reference. An unsuccessful response is returned
        // without being recorded.
        try {
            // Processus de signature
            ApiResponse response = localSignMetier.createSignProcess(process);
            
            // Notifier l'API de consentement du succès
            if(response.isSuccess()) {
                consentUtils.recordSignature(request, sourceName, requestedLevel, 
                         process.getSignType(), response.getMessage(), process.getCertificateAlias(), true);
            }
            
            return new ResponseEntity(response, HttpStatus.OK);
        } catch (Exception e) {
            // Notifier l'API de consentement de l'erreur
            consentUtils.recordSignature(request, sourceName, requestedLevel, 
                 process.getSignType(), null, process.getCertificateAlias(), false);
            // The failure is recorded before rethrowing, so Spring's error handling still receives
            // the exception. The rethrow needs no throws clause because the try body throws only
            // unchecked exceptions.
            throw e;
        }
    }

    /**
     * Vérifier le statut d'un process de signature
     */
    @GetMapping("process-file/{processId}/status")
    public ProcessStep getProcessStatus(@PathVariable String processId) {
        // The status comes straight from LocalSignMetier for the given id.
        return localSignMetier.getProcessStep(processId);
    }

    /**
     * Supprimer un ou plusieurs processus de signature
     */
    @DeleteMapping("process-file")
    public int deleteProcesses(@RequestParam String[] processIds) {
        return localSignMetier.removeProcesses(processIds);
    }

    /**
     * Exécuter un ou plusieurs processus de signature
     */
    @PostMapping("process-file/execute")
    public ResponseEntity executeProcess(@RequestBody @Valid @Validated ExecuteSignProcess process, HttpServletRequest request) {
        
        // Déterminer le niveau de certificat demandé
        AssuranceLevel requestedLevel = consentUtils.getAssuranceLevel(process.getCertificateAlias());
        
        // Vérifier le consentement
        ResponseEntity consentResult = consentUtils.checkConsent(request, "Documents sélectionnés");
        // Consent is checked once for the whole batch, under a generic document name.
        if(consentResult != null) {
            return consentResult;
        }
        
        // Récupérer le premier processus pour obtenir le signType
        SignProcess firstProcess = process.getProcessIds().length > 0 ? LocalSignMetier.PROCESSES.get(process.getProcessIds()[0]) : null;
        
        // The sign type reported for every document comes from the first id, read from the static
        // LocalSignMetier.PROCESSES map before execution starts. An empty id array or an unknown
        // first id makes it null.
        try {
            // Exécuter la signature
            List<ApiResponse> responses = localSignMetier.executeSignProcess(process);
            
            // Notifier l'API de consentement pour chaque document
            for(ApiResponse response : responses) {
                // Each response is recorded on its own. A successful response's message is taken
                // as the signed file path, and a failed response records no path.
                boolean success = response.isSuccess();
                String filePath = success ? response.getMessage() : null;
                consentUtils.recordSignature(request, "Document exécuté", requestedLevel, 
                         firstProcess != null ? firstProcess.getSignType() : null, filePath, process.getCertificateAlias(), success);
            }
            
            return new ResponseEntity(responses, HttpStatus.OK);
        } catch (Exception e) {
            logger.error("Erreur lors de l'exécution des signatures", e);
            // Notifier l'API de consentement de l'erreur globale
            consentUtils.recordSignature(request, "Exécution échouée", requestedLevel, 
                 firstProcess != null ? firstProcess.getSignType() : null, null, process.getCertificateAlias(), false);
            // The exception is logged and recorded as one overall failure, then rethrown unchecked
            // for Spring to handle.
            throw e;
        }
    }

    /**
     * Lire un processus de signature
     */
    @GetMapping("process-file/{processId}")
    public SignProcess getProcess(@PathVariable String processId) {
        // The multipart file is cleared before the process is returned, so the upload itself is
        // not part of the response. If getProcess returns null, the next line throws
        // NullPointerException.
        SignProcess process = localSignMetier.getProcess(processId);
        process.setFile(null);
        return  process;
    }

}
