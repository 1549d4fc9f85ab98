/*
 * Manages user view types under the option path: listing them, adding one and updating one.
 * Listing derives a page id from the request and passes it with the optional site id and user
 * count to the options service. Add and update send the JSON body to the service and turn each
 * kind of failure into its own status with a string body, so clients can read what went wrong.
 */
package com.evberex.communicationsuite.controllers.users;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.UserTypeEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.users.IOptionsUsersService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping("option")
@AllArgsConstructor
public class OptionsUsersController{
    private MiscService miscService;
    private IOptionsUsersService optionsUsersService;
    
    @RateLimiter
    @Secured
    @GetMapping("/user/view/type/get")
    public ResponseEntity<Map<String, List<UserTypeEntity>>> index(
        HttpServletRequest httpRequest,
        @RequestParam(value = "site_id", required = false) Integer siteId,
        @RequestParam(value = "usercount", required = false) Integer usercount
    ) {
        // The page id is worked out from the incoming request by the misc service, not taken from
        // a parameter; site_id and usercount are passed on as null when absent.
        String pageId = miscService.getPageId(httpRequest);

        return ResponseEntity.ok(optionsUsersService.findAll(pageId, siteId, usercount));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/user/view/type/get",
        consumes = {MediaType.APPLICATION_JSON_VALUE},
        produces = {MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8"})
    public ResponseEntity<?> add(@RequestBody UserTypeEntity request,
                                 HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        try {
            optionsUsersService.addUser(request);
            return ResponseEntity.ok().build();
        } catch (BadRequestException e) {
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage.toString());
        } catch (AuthorizedException e) {
            JSONObject message = new JSONObject();
            message.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(message.toString());
        } catch (RequestErrorResponse errorResponse){
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(errorResponse.getError().toString());
        } catch (Exception e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @PutMapping(value = "/user/view/type/get", consumes = {MediaType.APPLICATION_JSON_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity<?> update(@RequestBody UserTypeEntity request, HttpServletRequest httpRequest) throws Exception {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        try {
            // The whole request body is passed to the service; which fields must be present is
            // decided there.
            optionsUsersService.updateUser(request);
            return ResponseEntity.ok().build();
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        } catch (RequestErrorResponse errorResponse) {
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(errorResponse.getError().toString());
        } catch (AuthorizedException authorizedException) {
            JSONObject err = new JSONObject();
            err.put("message", authorizedException.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(err.toString());
        } catch (Exception e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(err.toString());
        }
    }
}
