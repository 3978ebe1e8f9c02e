package bj.asin.bjeTokenDriver.storages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Emplacement du stockage local des fichiers (storage.location).
 */
@Configuration
@ConfigurationProperties(prefix = "storage")
@Data
public class StorageProperties {

    private String location;

    /**
     * Crée le dossier racine s'il manque, les sous-dossiers étant créés un niveau à la fois.
     */
    public void setLocation(String location) throws IOException {
        this.location = location;
        Files.createDirectories(Paths.get(location));
    }
}
