/*
 * Keeps a process-wide cache of certificate passwords, so a password can be supplied repeatedly
 * without prompting each time. createSession, or reauthenticate after a rejected password, stores
 * an entry keyed by OS user and certificate name. validateSession confirms the entry once the
 * password has worked, and createCallbackHandler returns a JAAS handler that reads the cached
 * password when it is used. For HIGH assurance the password is prompted and held for 30 seconds
 * until validated, then kept for the chosen duration if the user asked to memorize it. Lower
 * levels get an entry with no password that lasts the default hour.
 */
package bj.asin.bjeTokenDriver.sac;

import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;
import bj.asin.bjeTokenDriver.payload.enums.PasswordMemorizationDuration;
import bj.asin.bjeTokenDriver.windows.PasswordPrompt;
import bj.asin.bjeTokenDriver.windows.PasswordPrompt.PasswordWithDuration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutonomousCallbackHandler implements CallbackHandler
{
    static final Logger LOG = LoggerFactory.getLogger(AutonomousCallbackHandler.class);

    /**
     * Shared with SessionCallbackHandler, which reads it directly; there is one entry per key, so
     * a new put for the same OS user and certificate replaces the previous entry.
     */
    static final ConcurrentMap<String, CachedSession> SESSIONS = new ConcurrentHashMap<>();

    private final String purpose;

    private AutonomousCallbackHandler(String purpose)
    {
        // A null purpose falls back to a default label.
        this.purpose = purpose != null ? purpose : "Authentification";
    }

    @Override
    public void handle(Callback[] callbacks)
    {
        // Always fails: passwords are supplied through the handler from createCallbackHandler, not
        // through this instance.
        throw new UnsupportedOperationException(
                "Utiliser startProcessSession() et forSession() pour les nouveaux processus, " +
                        "ou les méthodes factory pour la compatibilité");
    }

    public static String createSession(String context,
                                       AssuranceLevel assuranceLevel,
                                       String certificateCommonName,
                                       PasswordMemorizationDuration duration)
    {
        // Purging first means an expired entry for this key is already wiped and gone before the
        // reuse check.
        purgeExpiredSessions();

        String sessionKey = sessionKey(certificateCommonName);
        // hasValidSession checks only expiry, so the validated flag decides reuse; an unvalidated
        // entry, whether a pending HIGH prompt or any lower-level entry, is discarded and rebuilt.
        String existingSessionKey = hasValidSession(certificateCommonName);
        if (existingSessionKey != null)
        {
            CachedSession existingSession = SESSIONS.get(existingSessionKey);

            if (existingSession != null && existingSession.isValidated())
            {
                LOG.info("Réutilisation de la session validée {} pour le certificat: {}",
                        existingSessionKey, certificateCommonName);
                return existingSessionKey;
            }
            else
            {
                LOG.debug("Session existante non validée trouvée, création d'une nouvelle session");
                invalidateSession(existingSessionKey);
            }
        }

        LOG.info("Création d'une nouvelle session pour certificat: {} (contexte: {}, niveau: {}, durée: {})",
                certificateCommonName, context, assuranceLevel, duration.getLabel());

        // Only HIGH prompts for a password; cancelling, or a result with no password, returns null
        // and leaves no entry under this key.
        if (assuranceLevel == AssuranceLevel.HIGH)
        {
            PasswordWithDuration result = PasswordPrompt.promptPasswordWithDuration(
                    "Authentification - " + context + " (Niveau HIGH)",
                    "/static/assets/images/logo.png"
            );

            if (result == null || result.getPassword() == null)
            {
                LOG.warn("Authentification annulée pour la session {} (niveau HIGH)", certificateCommonName);
                return null;
            }

            // Gives the caller 30,000 ms to try the password and call validateSession; the
            // memorize choice and the duration from the dialog wait on the entry until then.
            long tempExpiresAt = System.currentTimeMillis() + (30 * 1000);

            CachedSession tempSession = new CachedSession(result.getPassword(), context, tempExpiresAt, certificateCommonName);
            tempSession.setMemorized(result.getMemorize());
            tempSession.setDuration(result.getDuration());
            tempSession.setValidated(false);

            SESSIONS.put(sessionKey, tempSession);

            LOG.info("Session temporaire NON VALIDÉE créée pour certificat {} (expiration: 30s)",
                    certificateCommonName);
            return sessionKey;
        }
        else
        {
            // Entries below HIGH hold an empty password and expire at now + 3,600,000 ms; they
            // stay unvalidated.
            long expiresAt = System.currentTimeMillis() + PasswordMemorizationDuration.getDefault().toMillis();
            CachedSession session = new CachedSession(new char[0], context, expiresAt, certificateCommonName);
            SESSIONS.put(sessionKey, session);

            LOG.debug("Session créée sans mot de passe pour certificat {} niveau {} (durée par défaut: {}, expiration: {})",
                    certificateCommonName, assuranceLevel, PasswordMemorizationDuration.getDefault().getLabel(), new Date(expiresAt));
            return sessionKey;
        }
    }

    public static String createSession(String context,
                                       AssuranceLevel assuranceLevel,
                                       String certificateCommonName)
    {
        // Delegates with the default one-hour duration.
        return createSession(context, assuranceLevel, certificateCommonName, PasswordMemorizationDuration.getDefault());
    }

    public static void endSession(String sessionKey)
    {
        if (sessionKey == null) return;

        // remove hands the entry only to the caller that removed it, so two concurrent ends wipe
        // and log it once.
        CachedSession session = SESSIONS.remove(sessionKey);
        if (session != null)
        {
            session.wipe();
            LOG.info("Session {} terminée pour contexte: {}", sessionKey, session.getContext());
        }
    }

    /**
     * Does the same removal and wipe as endSession, but logs a warning for a rejected password.
     */
    public static void invalidateSession(String sessionKey)
    {
        if (sessionKey == null) return;

        CachedSession session = SESSIONS.remove(sessionKey);
        if (session != null)
        {
            session.wipe();
            LOG.warn("Session {} invalidée (mot de passe incorrect)", sessionKey);
        }
    }

    public static String reauthenticate(String context,
                                        String certificateCommonName,
                                        String errorMessage,
                                        int attemptNumber,
                                        int maxAttempts)
    {
        // attemptNumber is zero-based: with maxAttempts 3, attempts 0, 1 and 2 show a prompt, and
        // attempt 3 returns null without a dialog.
        if (attemptNumber >= maxAttempts)
        {
            LOG.error("Nombre maximum de tentatives atteint ({}) pour le certificat: {}",
                    maxAttempts, certificateCommonName);
            return null;
        }

        LOG.info("Demande de réauthentification (tentative {}/{}) pour certificat: {}",
                attemptNumber + 1, maxAttempts, certificateCommonName);

        PasswordWithDuration result = PasswordPrompt.showPasswordWithDuration(
                "Authentification - " + context + " (Niveau HIGH)",
                "/static/assets/images/logo.png",
                errorMessage,
                attemptNumber
        );

        if (result == null || result.getPassword() == null)
        {
            LOG.warn("Réauthentification annulée pour le certificat: {}", certificateCommonName);
            return null;
        }

        // Uses the same key as createSession, so the new 30-second unvalidated entry takes the
        // place of the rejected one.
        String sessionKey = sessionKey(certificateCommonName);
        long tempExpiresAt = System.currentTimeMillis() + (30 * 1000);
        CachedSession tempSession = new CachedSession(result.getPassword(), context, tempExpiresAt, certificateCommonName);
        tempSession.setMemorized(result.getMemorize());
        tempSession.setDuration(result.getDuration());
        tempSession.setValidated(false);

        SESSIONS.put(sessionKey, tempSession); // ✅ Écrase l'ancienne session

        LOG.debug("Session temporaire NON VALIDÉE créée pour tentative {}/{} (expiration: 30s)",
                attemptNumber + 1, maxAttempts);
        return sessionKey;
    }

    public static void validateSession(String sessionKey)
    {
        if (sessionKey == null) return;

        // A missing key, such as one purged after its 30 seconds, is ignored silently.
        CachedSession session = SESSIONS.get(sessionKey);
        if (session == null) return;

        // The flag is set on the current entry first, so a non-memorized entry keeps its 30-second
        // expiry but now counts as validated when createSession checks for reuse.
        session.setValidated(true);

        // expiresAt is final, so a longer lifetime needs a new entry: with FIFTEEN_MINUTES it
        // expires at now + 900,000 ms.
        if (session.isMemorized())
        {
            PasswordMemorizationDuration duration = session.getDuration();
            long permanentExpiresAt = System.currentTimeMillis() + duration.toMillis();

            CachedSession permanentSession = new CachedSession(
                    session.getPassword(),
                    session.getContext(),
                    permanentExpiresAt,
                    session.getCertificate()
            );
            permanentSession.setValidated(true);
            permanentSession.setMemorized(true);
            permanentSession.setDuration(duration);

            SESSIONS.put(sessionKey, permanentSession);

            LOG.info("✅ Session {} validée et mémorisée pour {} (expiration: {})",
                    sessionKey, duration.getLabel(), new Date(permanentExpiresAt));
        }
        else
        {
            LOG.info("✅ Session {} validée (pas de mémorisation, expiration après utilisation)", sessionKey);
        }
    }

    /**
     * The handler looks the key up on each handle call, so the entry must still exist and be
     * unexpired when the JAAS callbacks run.
     */
    public static CallbackHandler createCallbackHandler(String sessionKey)
    {
        return new SessionCallbackHandler(sessionKey);
    }

    /**
     * Returns a copy of the cached password, or null for a null, unknown or expired key; an
     * expired entry is removed on the way.
     */
    public static char[] getPassword(String sessionKey)
    {
        if (sessionKey == null) return null;

        CachedSession session = SESSIONS.get(sessionKey);
        if (session == null) return null;

        if (session.isExpired())
        {
            LOG.debug("Session {} expirée, suppression automatique", sessionKey);
            endSession(sessionKey);
            return null;
        }

        return session.getPassword();
    }

    public static void endAllSessions()
    {
        // Wipes every entry before clearing, so each cached password is overwritten and not just
        // dropped.
        SESSIONS.values().forEach(CachedSession::wipe);
        SESSIONS.clear();
        LOG.info("Toutes les sessions ont été fermées");
    }

    public static List<String> listSessionKeys()
    {
        purgeExpiredSessions();
        // Returns a snapshot copy, so later session changes don't alter the returned list.
        return new ArrayList<>(SESSIONS.keySet());
    }

    /**
     * Returns the key only if an unexpired entry exists; the validated flag is not checked here.
     */
    public static String hasValidSession(String certificateCommonName)
    {
        purgeExpiredSessions();

        String sessionKey = sessionKey(certificateCommonName);

        CachedSession session = SESSIONS.get(sessionKey);

        if (session != null && !session.isExpired())
        {
            LOG.debug("Session existante trouvée pour le certificat {} : {}", certificateCommonName, sessionKey);
            return sessionKey;
        }

        LOG.debug("Aucune session valide trouvée pour le certificat {}", certificateCommonName);
        return null;
    }

    private static String sessionKey(String certificateCommonName)
    {
        // OS user admin and certificate name "My Cert-01" give admin_My_Cert_01; a null name
        // becomes default, so all of one user's null-named sessions share a key.
        String username = System.getProperty("user.name");
        String safeCertName = certificateCommonName != null
                ? certificateCommonName.replaceAll("[^a-zA-Z0-9]", "_")
                : "default";
        return username + "_" + safeCertName;
    }

    public static void purgeExpiredSessions()
    {
        // Expired keys are collected first and then removed through endSession, so each one is
        // also wiped and logged.
        List<String> expiredKeys = new ArrayList<>();

        for (Map.Entry<String, CachedSession> entry : SESSIONS.entrySet())
        {
            if (entry.getValue().isExpired())
            {
                expiredKeys.add(entry.getKey());
            }
        }

        for (String key : expiredKeys)
        {
            LOG.debug("Nettoyage de la session expirée: {}", key);
            endSession(key);

        }

        if (!expiredKeys.isEmpty())
        {
            LOG.info("{} session(s) expirée(s) nettoyée(s)", expiredKeys.size());
        }
    }
}
