/*
 * Serves two lists from one injected service, each built for the locale of the user in the current
 * request context. Transfer statuses come from POST /option/type/status/transfer/list/get and
 * answer statuses from /option/type/status/answerstatus/list/get. Both handlers follow the same
 * steps and return the service's list with status 200.
 */
package com.evberex.communicationsuite.controllers.options.types;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.options.ITransferStatusService;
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
public class TransferStatusController {

    /**
     * Shared by both handlers and set once through the only constructor.
     */
    private ITransferStatusService transferStatusService;

    @RateLimiter
    @Secured
    @PostMapping("/status/transfer/list/get")
    public ResponseEntity<List<Map<String,Object>>> index() {
        // Each handler reads the user itself, so the two endpoints can be called independently and
        // in any order.
        User user = ContextManager.get().getUser();
        return ResponseEntity.ok(transferStatusService.list(user.getLocale()));
    }

    @RateLimiter
    @Secured
    @PostMapping("/status/answerstatus/list/get")
    public ResponseEntity<List<Map<String,Object>>> getAnswerStatus() {
        User user = ContextManager.get().getUser();
        // Uses the same locale lookup as index, but asks the service for its answer status list
        // instead of the transfer status list.
        return ResponseEntity.ok(transferStatusService.answerStatusList(user.getLocale()));
    }

    public TransferStatusController(final ITransferStatusService transferStatusService) {
        this.transferStatusService = transferStatusService;
    }

}
