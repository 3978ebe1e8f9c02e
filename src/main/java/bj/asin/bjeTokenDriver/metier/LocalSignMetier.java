/*
 * Runs PDF signing in two steps. createSignProcess stores an uploaded PDF under pdfs/ and
 * registers a pending process in the static PROCESSES map under a random 16-letter id.
 * executeSignProcess then opens one signing context for a certificate alias and signs every listed
 * process through signDocument. Each process moves through ProcessStep values while it is signed,
 * and removeProcess or clearProcessFiles delete its files. The map is synchronized per call, but
 * check-then-get sequences such as the one in removeProcess are not atomic.
 */
package bj.asin.bjeTokenDriver.metier;

import bj.asin.bjeTokenDriver.exceptions.TokenException;
import bj.asin.bjeTokenDriver.exceptions.server.BadRequestException;
import bj.asin.bjeTokenDriver.exceptions.server.ResourceNotFoundException;
import bj.asin.bjeTokenDriver.exceptions.server.UnauthorizedException;
import bj.asin.bjeTokenDriver.models.enums.ProcessStep;
import bj.asin.bjeTokenDriver.payload.ApiResponse;
import bj.asin.bjeTokenDriver.payload.ExecuteSignProcess;
import bj.asin.bjeTokenDriver.payload.SignProcess;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.sac.AutonomousCallbackHandler;
import bj.asin.bjeTokenDriver.sac.CertificateManager;
import bj.asin.bjeTokenDriver.signature.BJeTokenLogger;
import bj.asin.bjeTokenDriver.signature.SignDoc;
import bj.asin.bjeTokenDriver.storages.StorageService;
import bj.asin.bjeTokenDriver.utils.ConsentUtils;
import bj.asin.bjeTokenDriver.utils.LocalCertificateUtil;
import bj.asin.bjeTokenDriver.utils.SigningAuthHelper;
import bj.asin.bjeTokenDriver.utils.SigningContext;
import bj.asin.bjeTokenDriver.utils.Util;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.signatures.DigestAlgorithms;
import com.itextpdf.signatures.ICrlClient;
import com.itextpdf.signatures.IOcspClient;
import com.itextpdf.signatures.ITSAClient;
import com.itextpdf.signatures.OcspClientBouncyCastle;
import com.itextpdf.signatures.PdfSigner;
import com.itextpdf.signatures.TSAClientBouncyCastle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class LocalSignMetier {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalSignMetier.class);

    /**
     * Keyed by the random id returned to the client; insertion order is kept, and entries stay
     * until removeProcess drops them.
     */
    public static final Map<String, SignProcess> PROCESSES = Collections.synchronizedMap(new LinkedHashMap<>());

    private final StorageService storageService;
    private final CertificateManager certificateManager;
    private final SignDoc signDoc;
    private final BJeTokenLogger tokenLogger;
    private final ConsentUtils consentUtils;
    private final LocalCertificateUtil certificateUtil = new LocalCertificateUtil();

    /**
     * The TSA endpoint given to the timestamp client that signDocument builds for each document.
     */
    @Value("${etoken.tsa.url}")
    private String tsaUrl;

    public LocalSignMetier(StorageService storageService,
                           CertificateManager certificateManager,
                           SignDoc signDoc,
                           BJeTokenLogger tokenLogger,
                           ConsentUtils consentUtils) {
        this.storageService = storageService;
        this.certificateManager = certificateManager;
        this.signDoc = signDoc;
        this.tokenLogger = tokenLogger;
        this.consentUtils = consentUtils;
    }

    // Creates a sign process
    public ApiResponse createSignProcess(SignProcess signProcess) {
        // Enregistrer le document
        String fileName = UUID.randomUUID() + Objects.requireNonNull(signProcess.getFile().getOriginalFilename()).toLowerCase().substring(signProcess.getFile().getOriginalFilename().toLowerCase().lastIndexOf("."));
        // The stored name built above is a random UUID plus the lowercased extension of the
        // upload, so Report.PDF becomes <uuid>.pdf; a name with no dot makes lastIndexOf return
        // -1, and substring then throws.
        storageService.storeIn(signProcess.getFile(), "pdfs", fileName);
        // tokenValue holds the stored file name; signDocument and clearProcessFiles rebuild the
        // path pdfs/<tokenValue> from it.
        signProcess.setTokenValue(fileName);
        // Jusqu'à la signature, le fichier du process est le PDF déposé sous pdfs/
        signProcess.setTempPath(storageService.resolvePath("pdfs/" + fileName).toString());

        // The checksum field holds the original file name without its extension, with case kept,
        // so Report.PDF gives Report; signDocument builds the signed file name from it.
        signProcess.setChecksum(signProcess.getFile().getOriginalFilename().substring(0, signProcess.getFile().getOriginalFilename().toLowerCase().lastIndexOf(".")));

        // The image sign types need a non-blank image, while the other types pass whatever the
        // image holds; a missing or blank image for IMAGE or IMAGE_TEXT ends in the else branch
        // below.
        if ((signProcess.getSignType() != SignType.IMAGE && signProcess.getSignType() != SignType.IMAGE_TEXT) || (signProcess.getImage() != null && !signProcess.getImage().trim().isEmpty())) {

            // An optional paraph upload is stored under images/ under its own UUID name, and that
            // name is kept in certificateCn.
            if (signProcess.getParaph() != null) {
                String imgFileName = UUID.randomUUID() + Objects.requireNonNull(signProcess.getParaph().getFile().getOriginalFilename()).toLowerCase().substring(signProcess.getParaph().getFile().getOriginalFilename().toLowerCase().lastIndexOf("."));
                storageService.storeIn(signProcess.getParaph().getFile(), "images", imgFileName);
                signProcess.setCertificateCn(imgFileName);
            }

            if (signProcess.getSignType() != SignType.IMAGE && signProcess.getSignType() != SignType.IMAGE_TEXT || signProcess.getImage() != null) {
                // The process id is 16 random letters; it is also kept in signatureData, which
                // signDocument returns in its response.
                String id = RandomStringUtils.randomAlphabetic(16);
                signProcess.setStep(ProcessStep.PENDING);
                signProcess.setSignatureData(id);
                // Registering the process makes it visible to getProcess, executeSignProcess and
                // removeProcess.
                PROCESSES.put(id, signProcess);

                LOGGER.info("Create sign process {}", id);
                // The returned id is what the client passes back to executeSignProcess,
                // getProcessStep and removeProcess.
                return new ApiResponse(true, id);
            } else {
                throw new BadRequestException("Image obligatoire");
            }

        } else {
            // Returned rather than thrown, so the caller gets a body with success false and code
            // 400.
            return new ApiResponse(false, "image is required", 400, null);
        }
    }

    // Returns the process step
    public ProcessStep getProcessStep(String id) {
        // An unknown id raises ResourceNotFoundException, through getProcess.
        return getProcess(id).getStep();
    }

    // Removes processes
    public int removeProcesses(String[] ids) {
        // Unknown ids are skipped, because removeProcess just returns -1 for them; the result is 1
        // whatever each removal returned.
        for (String id : ids) {
            removeProcess(id);
        }

        return 1;
    }


    // Removes a process and clears files
    public int removeProcess(String id) {
        // -1 tells the caller that the id was never registered or was already removed.
        if (!PROCESSES.containsKey(id)) {
            return -1;
        }

        SignProcess process = PROCESSES.get(id);
        // Before signing, tempPath points at the uploaded PDF, and afterwards at the signed
        // output, so this deletes whichever file the process currently owns.
        storageService.deleteFile(process.getTempPath());
        PROCESSES.remove(id);
        // filePath is set only after signDocument succeeds, and it holds the output directory.
        if (process.getFilePath() == null) {
            return 1; // pas encore signé : aucun dossier de sortie
        }

        // Resolves the output directory the same way signDocument did when it wrote into it.
        Path documentPath = storageService.createSignDir(process.getFilePath());

        // The directory and its zip under sign/out/ are removed only once the directory is empty,
        // so other signed files in the same output directory keep it alive; a null from list()
        // makes requireNonNull throw.
        if (documentPath.toFile().exists() && Arrays.asList(Objects.requireNonNull(documentPath.toFile().list())).isEmpty()) {
            documentPath.toFile().delete();
            Path zipPath = storageService.resolvePath("sign/out/" + process.getFilePath() + ".zip");

            try {
                // A failed zip deletion is rethrown unchecked, after the process has already left
                // the map.
                Files.deleteIfExists(zipPath);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return 1;
    }

    // Executes the signing process
    public List<ApiResponse> executeSignProcess(ExecuteSignProcess executeSignProcess) {
        // Collects one response for each process id found in PROCESSES, in request order.
        List<ApiResponse> responses = new ArrayList<>();
        String alias = null;

        try {
            alias = executeSignProcess.getCertificateAlias();
            LOGGER.info("Début de l'exécution du processus de signature pour l'alias: {}", alias);

            // Utiliser le service de préparation d'authentification
            SigningContext context = SigningAuthHelper.createSigningContext(alias, certificateManager, consentUtils);


            // The context built above from the alias supplies the key, certificate and chain once,
            // so every listed document is signed with the same credentials; failures while
            // building it land in the catch blocks below.
            String sessionKey = context.getSessionKey();
            AssuranceLevel assuranceLevel = context.getAssuranceLevel();
            PrivateKey privateKey = context.getPrivateKey();
            X509Certificate certificate = context.getCertificate();
            Certificate[] chain = context.getCertificateChain();
            String certAlias = context.getCertAlias();
            // signType ends up as the type of the last process found and stays null if no id is
            // registered; it is used only in the log line.
            SignType signType = null;
            String certificateName = context.getCertificateName();
            String providerName = context.getProviderName();

            // Traiter chaque document
            for (String id : executeSignProcess.getProcessIds()) {
                // Ids missing from PROCESSES are skipped and produce no response entry.
                SignProcess signProcess = PROCESSES.get(id);
                if (signProcess != null) {
                    signType = signProcess.getSignType();

                    ApiResponse response = signDocument(signProcess, certAlias, privateKey,
                            certificate, chain, providerName, executeSignProcess.getOutputDir());

                    if (response != null) {
                        // The session is validated after each document whose response is
                        // collected, not once for the whole request.
                        AutonomousCallbackHandler.validateSession(sessionKey);
                        responses.add(response);
                    }
                }
            }

            // Logs the count of successful responses against the total, for example 3 of 4 when
            // one document fails.
            tokenLogger.logSign(assuranceLevel, signType, certificateName,
                    (int) responses.stream().filter(ApiResponse::getSuccess).count(), responses.size());
            return responses;

        }  catch (GeneralSecurityException | TokenException | IllegalArgumentException e) {
            // A KeyStoreException is reported as a wrong password (400) without clearing files. A
            // TokenException first deletes the uploaded PDFs of all listed ids, then gives 401 for
            // code 103 and 400 for code 108. Anything else caught here ends as a 404
            // ResourceNotFoundException.
            LOGGER.error(e.getMessage(), e);
            if (e instanceof KeyStoreException) {
                throw new BadRequestException("USB Token password is bad");
            } else if (e instanceof TokenException) {
                // Only the uploaded PDFs are deleted; the processes themselves stay in PROCESSES.
                clearProcessFiles(executeSignProcess.getProcessIds());

                if (((TokenException) e).getCode() == TokenException.ERROR_CODE_103) {
                    throw new UnauthorizedException("USB Token password is bad");
                }

                if (((TokenException) e).getCode() == TokenException.ERROR_CODE_108) {
                    throw new BadRequestException("USB Token locked");
                }
            }

            throw new ResourceNotFoundException("Exception", "listener", e.getMessage());
        } catch (ProviderException e){
            LOGGER.error(e.getMessage(), e);
            clearProcessFiles(executeSignProcess.getProcessIds());
            throw new BadRequestException("USB Token password is bad");
        } catch (Exception e) {
            // Any other failure is wrapped unchecked, and no files are cleared.
            LOGGER.error("Erreur lors de l'exécution du processus: ", e);
            throw new RuntimeException("Erreur lors de l'exécution", e);
        }
    }

    // Signs a single document
    public ApiResponse signDocument(SignProcess signProcess,
                                 String certAlias,
                                 PrivateKey privateKey,
                                 X509Certificate certificate,
                                 Certificate[] chain,
                                 String providerName,
                                 String outDir) {

        // The step moves through START and SIGN_START, then to SIGN_END on success or SIGN_ERROR
        // on any caught failure, so getProcessStep can report progress from another request.
        signProcess.setStep(ProcessStep.START);
        // The input is always the uploaded copy under pdfs/, whatever tempPath holds.
        Resource resource = storageService.loadAsResource("pdfs/" + signProcess.getTokenValue());
        signProcess.setStep(ProcessStep.SIGN_START);
        try {

            File signFile = resource.getFile();
            System.out.println("process file get");
            // Rejects an absolute output directory, or one that climbs out with "..", before any
            // directory is resolved.
            checkRelativeDir(outDir);
            Path directory = storageService.createSignDir(outDir);
            String baseFileName = Util.normalizeFileName(Objects.requireNonNull(signProcess.getChecksum()));
            // With base name Report, the first choice is Report_sign.pdf, then Report1_sign.pdf,
            // Report2_sign.pdf and so on while earlier names already exist.
            String signFileName = baseFileName + "_sign.pdf";
            int index = 0;
            Path filePath = directory.resolve(signFileName);
            // Find a file name that is not taken yet
            while (filePath.toFile().exists()) {
                index++;
                signFileName = baseFileName + index + "_sign.pdf";
                filePath = directory.resolve(signFileName);
            }

            // An OCSP client with a null verifier argument, built fresh for each document.
            IOcspClient ocspClient = new OcspClientBouncyCastle(null);

            System.out.println("before load certif " + System.currentTimeMillis());

            // The timestamp client is built for each document from the configured TSA URL.
            ITSAClient tsaClient = new TSAClientBouncyCastle(tsaUrl);

            // An empty CRL list is passed to whichever sign call runs.
            ArrayList<byte[]> crlList = new ArrayList<byte[]>();

            System.out.println("after load certif " + System.currentTimeMillis());
            // Each sign type picks its own SignDoc call. TRANSPARENT passes no rectangle or page,
            // while ALIAS_NAME and the image types place a rectangle from the process position on
            // its page.
            if (signProcess.getSignType() == SignType.TRANSPARENT) {
                signDoc.signPdfWithReasonLocation(signFile.getAbsolutePath(),
                        filePath.toFile().getAbsolutePath(),
                        certAlias,
                        chain,
                        privateKey,
                        DigestAlgorithms.SHA256,
                        providerName,
                        PdfSigner.CryptoStandard.CADES,
                        crlList,
                        ocspClient,
                        tsaClient);

            } else if (signProcess.getSignType() == SignType.ALIAS_NAME) {

                // Position gives x, y, width and height in the order the iText Rectangle
                // constructor takes them.
                Rectangle rectangle = new Rectangle(signProcess.getPosition().getX(),
                        signProcess.getPosition().getY(),
                        signProcess.getPosition().getWidth(),
                        signProcess.getPosition().getHeight());

                signDoc.signPdfWithParaphImage(signFile.getAbsolutePath(),
                        certAlias,
                        filePath.toFile().getAbsolutePath(),
                        chain,
                        privateKey,
                        DigestAlgorithms.SHA256,
                        providerName,
                        PdfSigner.CryptoStandard.CADES,
                        "Reason",
                        "Location",
                        rectangle,
                        signProcess.getPosition().getPage(),
                        null,
                        null,
                        crlList,
                        ocspClient,
                        tsaClient);

            } else if (signProcess.getSignType() == SignType.IMAGE || signProcess.getSignType() == SignType.IMAGE_TEXT) {
                // The image is read as a data URL, and everything after the first comma is Base64,
                // so data:image/png;base64,<payload> decodes <payload>; with no comma, indexOf
                // returns -1 and the whole string is decoded.
                byte[] imageBytes = DatatypeConverter.parseBase64Binary(signProcess.getImage().substring(signProcess.getImage().indexOf(",") + 1));
                Rectangle rectangle = new Rectangle(signProcess.getPosition().getX(),
                        signProcess.getPosition().getY(),
                        signProcess.getPosition().getWidth(),
                        signProcess.getPosition().getHeight());


                // ImageDataFactory works out the format from the bytes, and unrecognized data
                // fails into the generic catch below.
                ImageData img = ImageDataFactory.create(imageBytes);
                signDoc.signPdfWithAppearance(signFile.getAbsolutePath(),
                        certAlias,
                        filePath.toFile().getAbsolutePath(),
                        signProcess.getSignType(),
                        chain,
                        privateKey,
                        DigestAlgorithms.SHA256,
                        providerName,
                        PdfSigner.CryptoStandard.CADES,
                        "Reason",
                        "Location",
                        rectangle,
                        img,
                        signProcess.getPosition().getPage(),
                        null,
                        null,
                        crlList,
                        ocspClient,
                        tsaClient);
            }

            // From here on, tempPath names the signed output, so removeProcess deletes that file
            // instead of the upload.
            signProcess.setTempPath(filePath.toString());
            // filePath records the output directory; removeProcess uses it to drop the directory
            // and its zip once they are empty.
            signProcess.setFilePath(outDir);
            // The returned path is the public form: outDir a with file Report_sign.pdf gives
            // /medias/sign/a/Report_sign.pdf.
            String outFile = "/medias/sign/"+ outDir + "/" + signFileName;

            signProcess.setStep(ProcessStep.SIGN_END);
            // The upload is deleted only after signing succeeds, so a failed document keeps its
            // source for clearProcessFiles or removeProcess.
            storageService.deleteFile(signFile.getAbsolutePath());

            return new ApiResponse(true, outFile, signProcess.getSignatureData());
        } catch (IOException | IllegalArgumentException e) {
            // A rejected output directory or an I/O error becomes a failed response with code 400
            // instead of an exception, so the other documents in the batch are still attempted.
            e.printStackTrace();
            LOGGER.error(e.getMessage(), e);
            signProcess.setStep(ProcessStep.SIGN_ERROR);
            return new ApiResponse(false, 400);
        } catch (Exception | NoSuchMethodError e) {
            e.printStackTrace();
            LOGGER.error(e.getMessage(), e);
            signProcess.setStep(ProcessStep.SIGN_ERROR);
            return new ApiResponse(false, 400);
        }
    }

    // Ensures a directory name stays relative to the sign folder
    private static void checkRelativeDir(String dir) {
        // A null directory passes without checks.
        if (dir == null) {
            return;
        }
        Path path = Paths.get(dir).normalize();
        // After normalize, a/../b becomes b and passes, while ../x or /tmp is rejected; getRoot
        // also catches drive-relative Windows paths such as C:x.
        if (path.isAbsolute() || path.getRoot() != null || path.startsWith("..")) {
            throw new IllegalArgumentException("Invalid output directory: " + dir);
        }
    }

    // Retrieves a SignProcess by id
    public SignProcess getProcess(String id) {
        // Unlike removeProcess, an unknown id is an error here, raised as
        // ResourceNotFoundException and answered with 404.
        SignProcess process = PROCESSES.get(id);
        if (process == null) {
            throw new ResourceNotFoundException("Aucun process avec l'id " + id);
        }
        return process;
    }

    // Clears local files
    public void clearProcessFiles(String[] ids) {
        for (String id : ids) {
            // Only the uploaded PDF is removed; the process stays registered and any signed output
            // is left in place.
            SignProcess signProcess = PROCESSES.get(id);
            if (signProcess != null) {
                // Retrieves the stored document
                Resource resource = storageService.loadAsResource("pdfs/" + signProcess.getTokenValue());

                try {
                    // Delete the file
                    storageService.deleteFile(resource.getFile().getAbsolutePath());
                } catch (IOException e) {
                    // An I/O failure stops the loop, leaving the files of later ids in place.
                    throw new RuntimeException(e);
                }
            }
        }
    }

}
