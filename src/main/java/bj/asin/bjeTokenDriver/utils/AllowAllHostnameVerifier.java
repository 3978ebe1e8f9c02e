package bj.asin.bjeTokenDriver.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class AllowAllHostnameVerifier implements HostnameVerifier {
    final UnsafeSSLHelper helper;
    private final HostnameVerifier delegate;
    
    AllowAllHostnameVerifier(UnsafeSSLHelper helper) {
        this.helper = helper;
        HostnameVerifier current = HttpsURLConnection.getDefaultHostnameVerifier();
        this.delegate = current instanceof AllowAllHostnameVerifier
                ? ((AllowAllHostnameVerifier) current).delegate
                : current;
    }
    
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return delegate.verify(hostname, session);
    }
}
