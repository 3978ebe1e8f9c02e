package bj.asin.bjeTokenDriver.payload;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Logiciel publié pour un système d'exploitation, avec ses versions.
 */
@Data
public class Software {
    private String os;
    private List<SoftwareVersion> files = new ArrayList<>();
}
