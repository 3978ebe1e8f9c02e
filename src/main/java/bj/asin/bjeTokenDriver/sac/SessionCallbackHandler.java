/*
 * JAAS callback handler bound to one session key, which supplies the cached password from
 * AutonomousCallbackHandler's shared map when a PasswordCallback arrives. Callbacks are processed
 * in array order, and the first unsupported or failing callback stops the loop.
 */
package bj.asin.bjeTokenDriver.sac;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

class SessionCallbackHandler implements CallbackHandler
{
    private final String sessionKey;

    public SessionCallbackHandler(String sessionKey)
    {
        this.sessionKey = sessionKey;
    }

    @Override
    public void handle(Callback[] callbacks)
    {
        try
        {
            for (Callback callback : callbacks)
            {
                if (callback instanceof PasswordCallback)
                {
                    PasswordCallback passwordCallback = (PasswordCallback) callback;
                    // The entry is looked up at call time, not at construction, and the validated
                    // flag is not checked, so a 30-second unvalidated entry still supplies its
                    // password.
                    CachedSession session = AutonomousCallbackHandler.SESSIONS.get(sessionKey);
                    if (session == null || session.isExpired())
                    {
                        // An expired entry is removed and wiped here, while a missing one just
                        // fails.
                        if (session != null && session.isExpired())
                        {
                            AutonomousCallbackHandler.LOG.debug("Session {} expirée lors du callback", sessionKey);
                            AutonomousCallbackHandler.endSession(sessionKey);
                        }
                        throw new IOException("Session expirée ou inexistante: " + sessionKey);
                    }
                    passwordCallback.setPassword(session.getPassword());
                    AutonomousCallbackHandler.LOG.debug("Mot de passe fourni pour session: {}", sessionKey);

                } else if (callback instanceof NameCallback)
                {
                    ((NameCallback) callback).setName("user");
                } else
                {
                    throw new UnsupportedCallbackException(callback,
                            "Type de callback non supporté: " + callback.getClass().getName());
                }
            }
        } catch (Throwable e)
        {
            throw rethrow(e);
        }
    }
    /**
     * The type parameter is erased, so the cast does nothing at runtime and checked exceptions
     * such as IOException leave handle unchanged even though it declares none.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T) t;
    }
}
