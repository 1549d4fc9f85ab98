/*
 * Answers POST /option/type/communication/list/get with the communication types the injected
 * service builds for the locale of the user in the current request context. The list of string
 * maps is returned as is, with status 200.
 */
package com.evberex.communicationsuite.controllers.options.types;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.options.ICommunicationTypeService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/option/type")
@CrossOrigin
public class CommunicationTypeController {

    private ICommunicationTypeService communicationTypeService;

    @RateLimiter
    @Secured
    @PostMapping("/communication/list/get")
    public ResponseEntity<List<Map<String,String>>> index() {
        // This user's locale is the only value passed to the service, and no request parameters
        // are read, so repeated calls by the same user ask for the same list.
        User user = ContextManager.get().getUser();
        // An empty list from the service still yields 200 with an empty JSON array.
        return ResponseEntity.ok(communicationTypeService.list(user.getLocale()));
    }

    public CommunicationTypeController(final ICommunicationTypeService communicationTypeService) {
        this.communicationTypeService = communicationTypeService;
    }

}
