/*
 * Holds one cached password together with its context, certificate name, absolute expiry time, and
 * the memorize, duration and validated flags that AutonomousCallbackHandler reads and sets. The
 * password is copied on the way in and on the way out, so callers never share the stored array,
 * and wipe overwrites it.
 */
package bj.asin.bjeTokenDriver.sac;

import bj.asin.bjeTokenDriver.payload.enums.PasswordMemorizationDuration;

import java.util.Arrays;

class CachedSession
{
    private char[] password;
    private final String context;
    /**
     * Absolute epoch milliseconds, and final, so a longer lifetime needs a new instance.
     */
    private final long expiresAt;
    private final String certificate;
    private boolean memorized = false;
    private PasswordMemorizationDuration duration = PasswordMemorizationDuration.getDefault();
    private boolean validated = false;

    public CachedSession(char[] password, String context, long expiresAt)
    {
        this(password, context, expiresAt, null);
    }

    public CachedSession(char[] password, String context, long expiresAt, String certificate)
    {
        // A null password becomes an empty array, so getPassword returns null only after wipe.
        this.password = password != null ? password.clone() : new char[0];
        this.context = context;
        this.expiresAt = expiresAt;
        this.certificate = certificate;
    }

    public char[] getPassword() { return password != null ? password.clone() : null; }
    public String getContext() { return context; }
    public long getExpiry() { return expiresAt; }
    /**
     * The comparison is strict, so at exactly expiresAt the session is still live.
     */
    public boolean isExpired() { return System.currentTimeMillis() > expiresAt; }
    public String getCertificate() { return certificate; }

    public boolean isMemorized() { return memorized; }
    public void setMemorized(boolean memorized) { this.memorized = memorized; }

    public PasswordMemorizationDuration getDuration() { return duration; }
    public void setDuration(PasswordMemorizationDuration duration) { this.duration = duration; }

    public boolean isValidated() { return validated; }
    public void setValidated(boolean validated) { this.validated = validated; }

    public void wipe()
    {
        if (password != null)
        {
            // Overwrites the characters before dropping the reference; a second call does nothing.
            Arrays.fill(password, ' ');
            password = null;
        }
    }
}
