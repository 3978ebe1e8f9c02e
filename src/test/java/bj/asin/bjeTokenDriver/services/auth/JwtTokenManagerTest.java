package bj.asin.bjeTokenDriver.services.auth;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JwtTokenManagerTest {

    private final JwtTokenManager manager = new JwtTokenManager();

    @Test
    void withoutTokensNothingIsValidAndARefreshIsDue() {
        assertNull(manager.getValidAccessToken());
        assertTrue(manager.isExpiringSoon());
        assertFalse(manager.hasTokens());
    }

    @Test
    void accessTokenIsServedUntil30sBeforeExpiryAndFlaggedWithinTheLastMinute() {
        manager.setTokens("a", "r", 120);
        assertEquals("a", manager.getValidAccessToken());
        assertFalse(manager.isExpiringSoon());

        manager.setTokens("b", "r", 45);
        assertEquals("b", manager.getValidAccessToken());
        assertTrue(manager.isExpiringSoon());

        manager.setTokens("c", "r", 25);
        assertNull(manager.getValidAccessToken());
        assertTrue(manager.isExpiringSoon());
        assertTrue(manager.hasTokens());
    }

    @Test
    void clearTokensForgetsBothTokens() {
        manager.setTokens("a", "r", 3600);
        manager.clearTokens();
        assertFalse(manager.hasTokens());
        assertNull(manager.getValidAccessToken());
        assertNull(manager.getRefreshToken());
    }
}
