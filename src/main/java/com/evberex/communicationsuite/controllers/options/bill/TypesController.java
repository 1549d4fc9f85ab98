/*
 * Exposes three parameterless GET endpoints under /option/bill, and each returns one list of bill
 * type options from IBillTypesService with status 200. The prefix is /option/bill, not the
 * options/... path used by the bill item type controller. Every handler carries the RateLimiter
 * and Secured annotations.
 */
package com.evberex.communicationsuite.controllers.options.bill;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.services.interfaces.options.IBillTypesService;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/option/bill")
@CrossOrigin
public class TypesController {

    private IBillTypesService billTypesService;

    @RateLimiter
    @Secured
    @GetMapping("/type1/get")
    public ResponseEntity<?> getType1Options() {
        // Whatever the service returns, empty or null included, is sent with status 200, and no
        // errors are mapped here; the type2 and type3 handlers below work the same way.
        return ResponseEntity.ok().body(this.billTypesService.getType1Items());
    }

    @RateLimiter
    @Secured
    @GetMapping("/type2/get")
    public ResponseEntity<?> getType2Options() {
        return ResponseEntity.ok().body(this.billTypesService.getType2Items());
    }

    @RateLimiter
    @Secured
    @GetMapping("/type3/get")
    public ResponseEntity<?> getType3Options() {
        return ResponseEntity.ok().body(this.billTypesService.getType3Items());
    }

    /**
     * The single service is supplied through the constructor and shared by all three handlers.
     */
    public TypesController(final IBillTypesService billTypesService) {
        this.billTypesService = billTypesService;
    }
}
