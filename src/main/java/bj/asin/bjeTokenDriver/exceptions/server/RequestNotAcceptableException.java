/*
 * Unchecked exception answered with HTTP 406 by Spring MVC.
 */
package bj.asin.bjeTokenDriver.exceptions.server;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_ACCEPTABLE)
public class RequestNotAcceptableException extends RuntimeException {

    private static final long serialVersionUID = 4762225915473017668L;

    /**
     * A copy of the constructor message; getMessage returns this field rather than the message
     * stored by RuntimeException.
     */
    private String message;

    public RequestNotAcceptableException(String message) {
        super(message);
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
