/*
 * Reads and updates the property settings under /settings/properties through IPropertiesService.
 * The same empty path serves GET, which returns every property, and PUT, which validates a
 * submitted list of property maps before saving it.
 */
package com.evberex.communicationsuite.controllers.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/settings/properties")
@CrossOrigin
public class PropertiesController {

    private IPropertiesService propertiesService;

    /**
     * AuthorizedException is caught before the general Exception and returns 401 with no body. Any
     * other failure prints its stack trace and returns 500, also with no body.
     */
    @RateLimiter
    @Secured
    @GetMapping("")
    public ResponseEntity<Map<String, Object>> index(){
        try {
            return ResponseEntity.ok().body(propertiesService.findAll());
        } catch (AuthorizedException autException){
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }catch (Exception e){
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    @RateLimiter
    @Secured
    @PutMapping(value = "", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> update(@RequestBody(required = false) List<Map<String,String>> propertiesList){
        if(propertiesList == null)
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
        // Validation must return a map whose "errors" entry is itself a map. If that entry is
        // missing, the cast-and-call on the next line throws NullPointerException. Only an empty
        // errors map lets the update run, and otherwise the whole validation map is sent back with
        // 422.
        Map<String, Object> errors = propertiesService.checkFormValues(propertiesList);
        if(((Map) errors.get("errors")).isEmpty()){
            return ResponseEntity.ok().body(propertiesService.update(propertiesList));
        } else {
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(errors);
        }
    }

    public PropertiesController(final IPropertiesService propertiesService) {
        this.propertiesService = propertiesService;
    }
}
