/*
 * Records the outcome of one signing batch as a sign-log row. It builds an entry from the batch
 * counts, signer name, sign mode and assurance level, marks it as finished signing and not yet
 * synchronized, adds the software version and the request origin, then prints and saves it.
 */
package bj.asin.bjeTokenDriver.signature;

import bj.asin.bjeTokenDriver.entities.BJETokenSignLog;
import bj.asin.bjeTokenDriver.entities.enums.SynchronizationStatus;
import bj.asin.bjeTokenDriver.models.enums.ProcessStep;
import bj.asin.bjeTokenDriver.payload.Version;
import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.SignType;
import bj.asin.bjeTokenDriver.repositories.BJETokenSignLogRepository;
import bj.asin.bjeTokenDriver.utils.Util;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

@AllArgsConstructor
@Service
public class BJeTokenLogger {
    private final BJETokenSignLogRepository repository;
    /**
     * The request is injected into this singleton service and read at call time to get the origin
     * of the current call.
     */
    private final HttpServletRequest request;

    public void logSign(
            AssuranceLevel assuranceLevel,
            SignType signMode,
            String cn,
            int nbSign,
            int totalFiles) {

        BJETokenSignLog.BJETokenSignLogBuilder logBuilder = BJETokenSignLog.builder()
                .nbDocSign(nbSign)
                .nbDocTotal(totalFiles)
                .cn(cn)
                .signMode(signMode)
                .status(ProcessStep.SIGN_END)
                .assuranceLevel(assuranceLevel)
                .synchronizationStatus(SynchronizationStatus.NEW)
                .softVersion(new Version().getVersionCode())
                .origin(Util.getOrigin(request));

        System.out.println(logBuilder.build().toString());

        // build() is called again here, so the printed entry and the saved entry are two separate
        // objects built from the same values.
        repository.save(logBuilder.build());
    }

}
