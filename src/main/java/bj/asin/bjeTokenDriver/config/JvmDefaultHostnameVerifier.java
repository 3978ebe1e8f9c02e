/*
 * Checks HTTPS host names through the JVM default verifier captured at construction; a missing or
 * self-referencing default makes every host fail.
 */
package bj.asin.bjeTokenDriver.config;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class JvmDefaultHostnameVerifier implements HostnameVerifier {
    final RestTemplateConfig config;
    private final HostnameVerifier delegate;

    JvmDefaultHostnameVerifier(RestTemplateConfig config) {
        this.config = config;
        this.delegate = HttpsURLConnection.getDefaultHostnameVerifier();
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // The self check stops endless recursion if this instance was installed as the JVM
        // default.
        return delegate != null && delegate != this && delegate.verify(hostname, session);
    }
}
