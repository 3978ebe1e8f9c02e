/*
 * Drives BearerTokenInterceptor with a real JwtTokenManager and a mocked DeviceAuthService,
 * capturing the Authorization header at the moment the request is handed on for execution. The
 * tests fix three behaviours. The register, login and refresh auth paths never get a token. A
 * token with little lifetime left is refreshed with the stored refresh token before sending. A
 * missing token or a failed refresh still sends the request, only without the header.
 */
package bj.asin.bjeTokenDriver.services.auth;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.*;

import java.net.URI;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.mock.http.client.MockClientHttpResponse;

class BearerTokenInterceptorTest {

    private static final String BASE = "https://localhost:9443";

    private final JwtTokenManager tokens = new JwtTokenManager();
    private final DeviceAuthService auth = mock(DeviceAuthService.class);
    private final BearerTokenInterceptor interceptor = new BearerTokenInterceptor(tokens, auth);

    /** Exécute la requête et renvoie l'en-tête Authorization qui est parti. */
    private String sentAuthorization(String path) throws Exception {
        MockClientHttpRequest request = new MockClientHttpRequest(HttpMethod.POST, URI.create(BASE + path));
        // The header is read inside the execution lambda, where the interceptor hands the request
        // on; the one-element array lets the lambda pass the value out.
        String[] header = new String[1];
        interceptor.intercept(request, new byte[0], (req, body) -> {
            header[0] = req.getHeaders().getFirst(HttpHeaders.AUTHORIZATION);
            return new MockClientHttpResponse(new byte[0], HttpStatus.OK);
        });
        return header[0];
    }

    @Test
    void validTokenIsSentAsBearerWithoutRefresh() throws Exception {
        tokens.setTokens("acc", "ref", 3600);
        assertEquals("Bearer acc", sentAuthorization("/api/events/batch"));
        verifyNoInteractions(auth);
    }

    @ParameterizedTest
    @ValueSource(strings = {"/api/devices/auth/register", "/api/devices/auth/login", "/api/devices/auth/refresh"})
    void authEndpointsGetNoToken(String path) throws Exception {
        tokens.setTokens("acc", "ref", 3600);
        assertNull(sentAuthorization(path));
    }

    @Test
    void expiringTokenIsRefreshedWithTheRefreshTokenBeforeSending() throws Exception {
        tokens.setTokens("old", "ref", 10);
        // The mocked refresh writes a new pair into the shared manager. The header can read
        // "Bearer new" only if the interceptor fetches the token again after refreshing.
        doAnswer(inv -> {
            tokens.setTokens("new", "ref2", 3600);
            return null;
        }).when(auth).refresh("ref");
        assertEquals("Bearer new", sentAuthorization("/api/sync/consent-configs"));
        verify(auth).refresh("ref");
    }

    @Test
    void failedRefreshOrNoTokensStillSendsTheRequestWithoutHeader() throws Exception {
        // With no tokens stored, refresh is never attempted.
        assertNull(sentAuthorization("/api/events/batch"));
        verify(auth, never()).refresh(anyString());

        tokens.setTokens("old", "ref", 10);
        // A refresh that throws is not propagated: the request still goes out, with no header.
        when(auth.refresh("ref")).thenThrow(new Exception("401"));
        assertNull(sentAuthorization("/api/events/batch"));
    }
}
