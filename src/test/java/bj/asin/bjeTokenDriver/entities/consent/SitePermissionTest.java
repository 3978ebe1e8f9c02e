/*
 * Table-driven check of SitePermission.isConsentActive. Each CSV row builds a permission with a
 * type, an optional per-site duration and an optional last-consent time set N minutes before now.
 * The result is then compared for the given default duration.
 */
package bj.asin.bjeTokenDriver.entities.consent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bj.asin.bjeTokenDriver.entities.consent.SitePermission.PermissionType;

import java.time.LocalDateTime;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SitePermissionTest {

    /**
     * Colonnes : type, durée du site, consentement donné il y a N minutes (vide = jamais),
     * durée par défaut, résultat attendu.
     */
    @ParameterizedTest(name = "{0} site={1} il y a {2} min défaut={3} -> {4}")
    @CsvSource({
            "BLOCKED,     -1,   1,    -1, false",
            "APPROVED,    -1,    ,    30, true",
            "APPROVED,    30,    ,    30, false",
            "APPROVED,    30,  10,     0, true",
            "APPROVED,     0,   0,    -1, false",
            "ASK_CONSENT,   ,  31,    30, false",
            "ASK_CONSENT,   , 99999,  -1, true",
    })
    void isConsentActive(PermissionType type, Integer siteDuration, Integer minutesAgo,
                         Integer defaultDuration, boolean expected) {
        SitePermission permission = new SitePermission();
        permission.setPermissionType(type);
        permission.setConsentDurationMinutes(siteDuration);
        // An empty CSV cell arrives as null, which leaves lastConsentGiven unset and models a site
        // that never gave consent.
        if (minutesAgo != null) {
            // Times are relative to now, so a row such as 31 minutes against a 30-minute duration
            // stays past expiry whenever the test runs.
            permission.setLastConsentGiven(LocalDateTime.now().minusMinutes(minutesAgo));
        }
        assertEquals(expected, permission.isConsentActive(defaultDuration));
    }
}
