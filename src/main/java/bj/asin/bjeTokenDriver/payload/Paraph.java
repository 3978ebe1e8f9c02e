package bj.asin.bjeTokenDriver.payload;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

import org.springframework.web.multipart.MultipartFile;

/**
 * Image de paraphe posée sur les autres pages, avec son rectangle en unités PDF.
 */
@Data
public class Paraph {
    // Le fichier envoyé n'est pas renvoyé dans le JSON du process
    @JsonIgnore
    private MultipartFile file;
    private float x;
    private float y;
    private float width;
    private float height;
}
