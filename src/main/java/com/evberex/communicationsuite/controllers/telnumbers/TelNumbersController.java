/*
 * Handles creation of telephone numbers and lookup of the directories a user may see, both under
 * the phonebook path. The create handler maps the raw form into a request object, passes it to the
 * numbers service and translates two exceptions into JSON error bodies. The directory handler
 * passes the current user and the raw form to the same service.
 */
package com.evberex.communicationsuite.controllers.telnumbers;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.UtilException.DoesContinueImportException;
import com.evberex.communicationsuite.models.telnumbers.TelNumbersRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.telnumbers.ITelNumbersService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.TelNumbersRequestMapper;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("phonebook")
@CrossOrigin
@AllArgsConstructor
public class TelNumbersController {
    private MiscService miscService;
    private TelNumbersRequestMapper mapper;
    private ITelNumbersService telNumbersService;


    @RateLimiter
    @Secured
    @PostMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> save(@RequestBody MultiValueMap<String, String> params) {
        User user = ContextManager.get().getUser();
        // The locale bundle is loaded up front from the context user and is read only for the
        // continuing-import message.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // Mapping happens outside the try, so any exception raised by the mapper reaches the
        // framework instead of the handlers below.
        TelNumbersRequest request = mapper.map(params);
        try {
            return ResponseEntity.ok(telNumbersService.addNewTelNumber(request));
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (DoesContinueImportException e) {
            JSONObject result = new JSONObject();
            result.put("status", 422);
            result.put("continuing_import", true);
            result.put("message", resourceBundle.getString("continuing_import_error"));
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(result.toString());
        }
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/directories/get", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> index(@RequestBody MultiValueMap<String, String> form,
                                   HttpServletRequest request) {
        // No error handling here; whatever the service returns for this user and form is sent with
        // 200.
        User user = ContextManager.get().getUser();
        return ResponseEntity.ok(telNumbersService.getAuthorisedDirectories(user, form));
    }
}
