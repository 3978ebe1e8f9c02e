package bj.asin.bjeTokenDriver.config;

import bj.asin.bjeTokenDriver.utils.JvmDefaultSSLHelper;

import java.util.prefs.Preferences;

import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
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
     * Bean REST : certificat vérifié par le magasin de confiance par défaut, nom d'hôte vérifié
     *
     * @return RestTemplate configuré
     */
    @Bean("restTemplateWithUnsafeSSL")
    @Order(0)
    public RestTemplate unsafeSslRestTemplate() {
        JvmDefaultSSLHelper sslHelper = new JvmDefaultSSLHelper();
        SSLContext sslContext = sslHelper.createSslContext();

        CloseableHttpClient httpClient = HttpClients.custom()
                .setSSLContext(sslContext)
                .setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier())
                .build();

        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);

        return new RestTemplate(requestFactory);
    }

    /**
     * Bean RequestFactory : certificat vérifié par le magasin de confiance par défaut, nom d'hôte vérifié
     *
     * @return HttpComponentsClientHttpRequestFactory configuré
     */
    @Bean
    public HttpComponentsClientHttpRequestFactory unsafeSslRequestFactory() {
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();

        JvmDefaultSSLHelper sslHelper = new JvmDefaultSSLHelper();
        SSLContext sslContext = sslHelper.createSslContext();

        CloseableHttpClient httpClient = HttpClients.custom()
                .setSSLContext(sslContext)
                .setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier())
                .build();
        requestFactory.setHttpClient(httpClient);

        return requestFactory;
    }

    /**
     * Méthode utilitaire pour créer un RestTemplate avec les vérifications SSL par défaut de la JVM
     *
     * @return RestTemplate vérifiant certificat et nom d'hôte
     */
    @SneakyThrows
    public static RestTemplate createDefaultSslRestTemplate() {
        SSLContext sslContext = SSLContexts.createDefault();

        CloseableHttpClient httpClient = HttpClients.custom()
                .setSSLContext(sslContext)
                .setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier())
                .build();

        HttpComponentsClientHttpRequestFactory requestFactory =
                new HttpComponentsClientHttpRequestFactory(httpClient);

        return new RestTemplate(requestFactory);
    }
}
