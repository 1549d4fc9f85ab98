/*
 * Serves the contact report status list for the current user at GET /option/contact/list/get,
 * delegating to IContactReportStatusService and returning its map with status 200.
 */
package com.evberex.communicationsuite.controllers.options;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.options.IContactReportStatusService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/option/contact")
@CrossOrigin
public class ContactReportStatusController {

    private IContactReportStatusService contactReportStatusService;

    @RateLimiter
    @Secured
    @GetMapping("/list/get")
    public ResponseEntity<Map<Object, Object>> index() {

        // The user comes from ContextManager, not from the request. Only its locale is passed on,
        // so the list differs between users only by locale.
        User user = ContextManager.get().getUser();

       return ResponseEntity.ok( contactReportStatusService.contactStatusList(user.getLocale()));
    }

    /**
     * Constructor injection of the status service.
     */
    public ContactReportStatusController(final IContactReportStatusService contactReportStatusService) {
        this.contactReportStatusService = contactReportStatusService;
    }
}
