/*
 * Extends Spring Boot's basic error controller with a handler chosen when the client asks for XML.
 * It reads attributes from the ErrorAttributes bean given to the constructor, adds one extra key
 * and replies with the status read from the request.
 */
package bj.asin.bjeTokenDriver.exceptions.web;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.autoconfigure.web.servlet.error.BasicErrorController;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMapping;

@Component
public class MyErrorController extends BasicErrorController {

    /**
     * Only the error section of the server properties goes to the parent, which uses it for its
     * error path and include options.
     */
    public MyErrorController(ErrorAttributes errorAttributes,
                      ServerProperties serverProperties) {

        super(errorAttributes, serverProperties.getError());
    }

    /**
     * Selected only for requests that accept application/xml; other requests fall through to the
     * inherited JSON and HTML handlers.
     */
    @SuppressWarnings("unchecked")
    @RequestMapping(produces = "application/xml")
    public ResponseEntity errorAsXml(
            HttpServletRequest request
    ) {
        Map errorAttributes = getErrorAttributes(request, getErrorAttributeOptions(request, MediaType.APPLICATION_XML));
        errorAttributes.put("xmlkey", "the XML response is different!");

        HttpStatus status = getStatus(request);
        return new ResponseEntity(errorAttributes, status);
    }
}
