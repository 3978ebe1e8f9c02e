/*
 * Verifies hostnames by handing each check to the default HttpsURLConnection verifier captured at
 * construction. If that default is itself one of these wrappers, its delegate is taken instead, so
 * installing new wrappers repeatedly never chains them.
 */
package bj.asin.bjeTokenDriver.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class JvmDefaultHostnameVerifier implements HostnameVerifier {
    final JvmDefaultSSLHelper helper;
    private final HostnameVerifier delegate;
    
    JvmDefaultHostnameVerifier(JvmDefaultSSLHelper helper) {
        this.helper = helper;
        HostnameVerifier current = HttpsURLConnection.getDefaultHostnameVerifier();
        this.delegate = current instanceof JvmDefaultHostnameVerifier
                ? ((JvmDefaultHostnameVerifier) current).delegate
                : current;
    }
    
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return delegate.verify(hostname, session);
    }
}
