/*
 * Generic API reply. The shorter constructors default status to 200 and data to null, except the
 * status-only one, which leaves message and data null.
 */
package bj.asin.bjeTokenDriver.payload;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Réponse générique de l'API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApiResponse {
    private Boolean success;
    private String message;
    private int status;
    private Object data;

    public ApiResponse(Boolean success, String message) {
        this(success, message, 200, null);
    }

    public ApiResponse(Boolean success, String message, String data) {
        this(success, message, 200, data);
    }

    public ApiResponse(Boolean success, int status) {
        this(success, null, status, null);
    }

    /**
     * A null success counts as false, so callers need no null check.
     */
    public boolean isSuccess() {
        return Boolean.TRUE.equals(success);
    }
}
