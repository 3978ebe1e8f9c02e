package bj.asin.bjeTokenDriver.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration des niveaux d'assurance (HIGH, SUBSTANTIAL, LOW)
 *
 * Chaque niveau est une liste de valeurs séparées par des virgules.
 */
@Configuration
@ConfigurationProperties(prefix = "assurance-level")
@Data
public class AssuranceLevelProperties {

    /**
     * Niveaux HIGH (séparés par des virgules)
     */
    private String high;

    /**
     * Niveaux SUBSTANTIAL (séparés par des virgules)
     */
    private String substantial;

    /**
     * Niveaux LOW (séparés par des virgules)
     */
    private String low;

    /**
     * Parse les niveaux HIGH en liste
     */
    public List getHighList() {
        return splitLevels(high);
    }

    /**
     * Parse les niveaux SUBSTANTIAL en liste
     */
    public List getSubstantialList() {
        return splitLevels(substantial);
    }

    /**
     * Parse les niveaux LOW en liste
     */
    public List getLowList() {
        return splitLevels(low);
    }

    /**
     * Découpe une chaîne de niveaux en liste
     */
    private List splitLevels(String levels) {
        if (levels == null || levels.trim().isEmpty()) {
            return Collections.emptyList();
        }
        return Arrays.asList(levels.split("\\s*,\\s*"));
    }

    /**
     * Vérifie si un niveau est dans HIGH
     */
    public boolean isHighLevel(String level) {
        return getHighList().contains(level);
    }

    /**
     * Vérifie si un niveau est dans SUBSTANTIAL
     */
    public boolean isSubstantialLevel(String level) {
        return getSubstantialList().contains(level);
    }

    /**
     * Vérifie si un niveau est dans LOW
     */
    public boolean isLowLevel(String level) {
        return getLowList().contains(level);
    }
}
