package bj.asin.bjeTokenDriver.config;

import bj.asin.bjeTokenDriver.utils.UnsafeSSLHelper;

import java.util.prefs.Preferences;

import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Configuration des beans Spring pour l'application
 */
@Configuration
public class BeanConfig implements WebMvcConfigurer {


    @Bean
    public Preferences userPreferences(){
        return Preferences.userRoot().node("bj.asin.bjeTokenDriver");
    }
    /**
     * Bean REST qui ignore les erreurs SSL
     *
     * @return RestTemplate configuré pour ignorer les erreurs SSL
     */
    @Bean("restTemplateWithUnsafeSSL")
    @Order(0)
    public RestTemplate unsafeSslRestTemplate() {
        UnsafeSSLHelper connection = new UnsafeSSLHelper();
        SSLContext sslContext = connection.createSslContext();

        CloseableHttpClient httpClient = HttpClients.custom()
                .setSSLContext(sslContext)
                .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                .build();

        new HttpComponentsClientHttpRequestFactory().setHttpClient(httpClient);
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);

        return new RestTemplate(requestFactory);
    }

    /**
     * Bean RequestFactory avec support SSL unsafe
     *
     * @return HttpComponentsClientHttpRequestFactory configuré pour SSL unsafe
     */
    @Bean
    public HttpComponentsClientHttpRequestFactory unsafeSslRequestFactory() {
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();

        UnsafeSSLHelper sslHelper = new UnsafeSSLHelper();
        SSLContext sslContext = sslHelper.createSslContext();

        CloseableHttpClient httpClient = HttpClients.custom()
                .setSSLContext(sslContext)
                .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                .build();
        requestFactory.setHttpClient(httpClient);

        return requestFactory;
    }

    /**
     * Méthode utilitaire pour créer un RestTemplate insecure
     *
     * @return RestTemplate ignorant les erreurs SSL
     */
    @SneakyThrows
    public static RestTemplate createInsecureRestTemplate() {
        TrustStrategy trustAllStrategy = (cert, authType) -> true;
        SSLContext sslContext = SSLContexts.custom()
                .loadTrustMaterial(null, trustAllStrategy)
                .build();

        CloseableHttpClient httpClient = HttpClients.custom()
                .setSSLContext(sslContext)
                .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                .build();

        HttpComponentsClientHttpRequestFactory requestFactory =
                new HttpComponentsClientHttpRequestFactory(httpClient);

        return new RestTemplate(requestFactory);
    }
}
