/*
 * Answers GET /option/type/operator/list/get by turning the query parameters into an Operators
 * request through the injected mapper, then returning the operator list the service finds for it.
 * A BadRequestException from either step becomes a 400 response whose body is a small JSON object
 * holding the error message. Any other exception propagates out of the method unhandled, and every
 * response is declared as application/json.
 */
package com.evberex.communicationsuite.controllers.options.types;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.options.Operators;
import com.evberex.communicationsuite.services.interfaces.options.IOperatorListService;
import com.evberex.communicationsuite.utilities.mapper.OperatorMapper;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "/option/type", produces = "application/json")
public class OperatorListController {

    private IOperatorListService operatorListService;

    /**
     * Converts the flat query-parameter map into the Operators model that the service expects.
     */
    private OperatorMapper mapper;

    @RateLimiter
    @Secured
    @GetMapping("/operator/list/get")
    public ResponseEntity<?> getOperatorList(@RequestParam Map<String, String> params, HttpServletRequest httpRequest,
            @RequestBody(required = false) Operators operators) {
        try {
            // The filter is built only from the query parameters; the optional body and the
            // servlet request are not read here.
            Operators request = mapper.map(params);
            return ResponseEntity.ok(operatorListService.getOperators(request));
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            // If the exception message is null, org.json's put removes the key, so the body
            // becomes {}.
            err.put("message", e.getMessage());
            // The JSON object is serialized to a string, for example {"message":"invalid value"},
            // and sent with status 400 instead of the operator list.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        }
    }

    public OperatorListController(final IOperatorListService operatorListService, final OperatorMapper mapper) {
        this.operatorListService = operatorListService;
        this.mapper = mapper;
    }
}
