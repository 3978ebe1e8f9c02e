/*
 * Adjusts the attribute map that Spring Boot builds for error responses: it adds the request
 * locale, drops the error and trace entries, and turns the status into a string.
 */
package bj.asin.bjeTokenDriver.exceptions.web;

import java.util.Map;

import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.DefaultErrorAttributes;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.WebRequest;

@Component
public class MyCustomErrorAttributes extends DefaultErrorAttributes {

    @SuppressWarnings("unchecked")
    @Override
    public Map getErrorAttributes(WebRequest webRequest, ErrorAttributeOptions options) {
        Map errorAttributes = super.getErrorAttributes(webRequest, options);
        errorAttributes.put("locale",  webRequest.getLocale()
                .toString());
        errorAttributes.remove("error");
        errorAttributes.remove("trace");
        // String.valueOf turns a missing status into the text "null" instead of leaving the key
        // out.
        errorAttributes.put("status", String.valueOf(errorAttributes.get("status")));
        return errorAttributes;
    }
}
