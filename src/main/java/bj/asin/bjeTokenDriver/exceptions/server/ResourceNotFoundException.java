/*
 * Unchecked exception answered with HTTP 404. It is built either from a resource, field and value,
 * which it formats into the message and keeps for the getters, or from a plain message.
 */
package bj.asin.bjeTokenDriver.exceptions.server;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class ResourceNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 4762225915473017668L;

    private String resourceName;

    private String fieldName;

    private Object fieldValue;

    /**
     * For example, ("Exception", "listener", "x") gives the message: Exception not found with
     * listener : 'x'.
     */
    public ResourceNotFoundException(String resourceName, String fieldName, Object fieldValue) {
        super(String.format("%s not found with %s : '%s'", resourceName, fieldName, fieldValue));
        this.resourceName = resourceName;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }

    /**
     * Leaves resourceName, fieldName and fieldValue null, so their getters return null.
     */
    public ResourceNotFoundException(String message) {
        super(message);
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getFieldValue() {
        return fieldValue;
    }
}
