/*
 * Keeps one access/refresh token pair and its absolute expiry in memory for the application,
 * shared across threads by a read-write lock. Readers can run in parallel, while setTokens and
 * clearTokens run alone. Expiry is checked against two margins: 30 seconds before a token is
 * handed out, and one minute before a refresh is signalled.
 */
package bj.asin.bjeTokenDriver.services.auth;

import java.time.LocalDateTime;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JwtTokenManager {

    private static final Logger LOG = LoggerFactory.getLogger(JwtTokenManager.class);

    /**
     * The write lock makes the three fields change together, so a reader never sees a new access
     * token paired with the old expiry.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private String accessToken;
    private String refreshToken;
    private LocalDateTime expiresAt;

    public void setTokens(String accessToken, String refreshToken, int expiresInSeconds) {
        lock.writeLock().lock();
        try {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            // Expiry is counted from the moment of storage. With 300 seconds it is now+300 s; zero
            // or a negative count gives an expiry that has already passed.
            this.expiresAt = LocalDateTime.now().plusSeconds(expiresInSeconds);
            LOG.debug("Tokens JWT stockés (expire dans {} secondes)", expiresInSeconds);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public String getValidAccessToken() {
        lock.readLock().lock();
        try {
            if (accessToken == null || expiresAt == null) {
                return null;
            }
            // Marge de sécurité de 30 secondes
            if (LocalDateTime.now().plusSeconds(30).isBefore(expiresAt)) {
                return accessToken;
            }
            LOG.debug("Access token expiré ou proche de l'expiration");
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean isExpiringSoon() {
        lock.readLock().lock();
        try {
            if (accessToken == null || expiresAt == null) {
                return true;
            }
            // Moins de 1 minute avant expiration
            return LocalDateTime.now().plusMinutes(1).isAfter(expiresAt);
        } finally {
            lock.readLock().unlock();
        }
    }

    public void clearTokens() {
        lock.writeLock().lock();
        try {
            this.accessToken = null;
            this.refreshToken = null;
            this.expiresAt = null;
            LOG.info("Tokens JWT effacés");
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean hasTokens() {
        lock.readLock().lock();
        try {
            // Only checks that both tokens are present; expiry is not looked at.
            return accessToken != null && refreshToken != null;
        } finally {
            lock.readLock().unlock();
        }
    }

    public String getAccessToken() {
        lock.readLock().lock();
        try {
            // Returned whatever the expiry; only getValidAccessToken applies the margin.
            return accessToken;
        } finally {
            lock.readLock().unlock();
        }
    }

    public String getRefreshToken() {
        lock.readLock().lock();
        try {
            return refreshToken;
        } finally {
            lock.readLock().unlock();
        }
    }
}
