/*
 * Answers a GET with bill item type info for the current user. The optional query parameters are
 * mapped into a BillItemTypes filter. That filter and the user from the request context go to the
 * bill item type info service, whose map becomes the 200 JSON body. The handler carries the
 * project's RateLimiter and Secured annotations, and both collaborators are set only through the
 * constructor.
 */
package com.evberex.communicationsuite.controllers.options.bill;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.settings.BillItemTypes;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.options.bill.IBillItemTypeInfoService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.BillItemTypesRequestMapper;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("options/bill-item-type-info/get")
@CrossOrigin
public class BillItemTypeInfoController {

    private BillItemTypesRequestMapper mapper;
    private IBillItemTypeInfoService billItemTypeInfoService;

    @RateLimiter
    @Secured
    @GetMapping(value = "", produces = "application/json")
    public ResponseEntity<Map<String, Object>> getBillItemTypes(
            @RequestParam(required = false) Map<String, String> params,
            HttpServletRequest httpServletRequest
    ) {
        // The user comes from the per-request ContextManager, not from httpServletRequest, which
        // this body never reads; the context must already hold a user when the handler runs.
        User user = ContextManager.get().getUser();

        // The query string can be empty, leaving the mapper an empty map, so defaults for a bare
        // request are whatever the mapper produces.
        BillItemTypes billItemTypes = mapper.map(params);
        // The service map is returned as is with status 200; any exception from mapping or the
        // service is not caught here.
        return ResponseEntity.ok(
                billItemTypeInfoService.getBillItemTypeInfo(billItemTypes, user)
        );
    }

    /**
     * Constructor injection is the only way the mapper and service are set, so both must be
     * supplied when the controller is built.
     */
    public BillItemTypeInfoController(
            final BillItemTypesRequestMapper mapper,
            final IBillItemTypeInfoService billItemTypeInfoService) {
        this.mapper = mapper;
        this.billItemTypeInfoService = billItemTypeInfoService;
    }
}
