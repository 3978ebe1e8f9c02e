/*
 * Fixes JwtTokenManager's timing from lifetimes given in seconds: with 120 the token is served and
 * not flagged, with 45 it is served but flagged as expiring, and with 25 it is withheld while
 * hasTokens stays true.
 */
package bj.asin.bjeTokenDriver.services.auth;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JwtTokenManagerTest {

    private final JwtTokenManager manager = new JwtTokenManager();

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
}
