package bj.asin.bjeTokenDriver.payload;

import lombok.Data;

/**
 * Emplacement de la signature visible : rectangle en unités PDF et page (à partir de 1).
 */
@Data
public class Position {
    private float x;
    private float y;
    private float width;
    private float height;
    private int page;
}
