package bj.asin.bjeTokenDriver.payload;

import lombok.Data;

/**
 * Une version publiée d'un logiciel.
 */
@Data
public class SoftwareVersion {
    private int versionCode;
}
