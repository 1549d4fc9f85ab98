/*
 * Handles the settings/bill-item-types endpoints for listing, creating, editing and previewing
 * bill item types. Each handler takes the current user from the request context and loads the
 * messages bundle in that user's locale. It then converts the raw string map from the query or
 * body into a BillItemTypes model with the request mapper, and hands it to the service with the
 * user. Except for preview, it also passes a page id derived from the request by MiscService.
 * Failures become 400 responses carrying a message, which is localized when the failure is a
 * number parsing error.
 */
package com.evberex.communicationsuite.controllers.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.settings.BillItemTypes;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.settings.IBillItemTypesService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.BillItemTypesRequestMapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Settings -> Bill Item Types controller
 */
@CrossOrigin
@RestController
@RequestMapping("settings/bill-item-types")
public class BillItemTypesController {

    /**
     * Used only to derive the page id from the incoming request; the preview handler passes a
     * fixed page key instead.
     */
    private MiscService miscService;
    private BillItemTypesRequestMapper mapper;
    private IBillItemTypesService billItemTypesService;

    /**
     * API GET /settings/bill-item-types
     * Get Bill Item Types information for a certain user.
     * @param request request object
     * @param params filter parameters
     * @return a ResponseEntity containing a map with the Bill Item Types information.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "", produces = "application/json")
    public ResponseEntity<Map<String, Object>> getBillItemTypes(@Context HttpServletRequest request,
                                                        @RequestParam(required = false) Map<String, String> params) {
        // User and bundle are resolved before the try block so the NumberFormatException branch
        // can look up localized text; a locale string such as "de" becomes new Locale("de"), and
        // ResourceBundle lookup falls back through the default locale to the base messages bundle
        // when no file for that language exists.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        try {
            BillItemTypes billItemTypes = mapper.map(params);
            return ResponseEntity.ok(billItemTypesService.getBillItemTypes(billItemTypes, user, miscService.getPageId(request)));
        } catch (BadRequestException e) {
            // The BadRequestException message is passed through unchanged under the "message" key.
            Map<String, Object> err = new HashMap<>();
            err.put("message", e.getMessage());
            return ResponseEntity.badRequest().body(err);
        } catch (NumberFormatException e) {
            Map<String, Object> err = new HashMap<>();
            err.put("message", bundle.getString("Invalid_parameter_set"));
            return ResponseEntity.badRequest().body(err);
        }
    }

    /**
     * API POST /settings/bill-item-types
     * Stores the Bill Item Types.
     * @param request request object
     * @param params Bill Item Types information
     * @return a ResponseEntity containing a Map with the status message.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "", produces = "application/json")
    public ResponseEntity<?> storeBillItemTypes(@Context HttpServletRequest request,
                                              @RequestBody Map<String, String> params) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // One map serves as the body for both the success and the error responses, since only one
        // branch ever writes to it.
        Map<String, Object> res = new HashMap<>();
        try {
            BillItemTypes billItemTypes = mapper.map(params);
            billItemTypesService.storeBillItemTypes(billItemTypes, user, miscService.getPageId(request));
            // Success answers 200 with a localized confirmation rather than the stored item; the
            // same Bill_item_types_update text is reused by the edit handler.
            res.put("message", bundle.getString("Bill_item_types_update"));
            return ResponseEntity.status(HttpStatus.OK).body(res);
        } catch (BadRequestException e) {
            res.put("message", e.getMessage());
            return ResponseEntity.badRequest().body(res);
        } catch (NumberFormatException e) {
            res.put("message", bundle.getString("Invalid_parameter_set"));
            return ResponseEntity.badRequest().body(res);
        }
    }

    /**
     * Edits the Bill Item Type
     *
     * @param request      request object
     * @param params       Parameters
     * @param id           Bill Item Type id
     * @return a ResponseEntity containing a Map with the status message.
     */
    @RateLimiter
    @Secured
    @PutMapping(value = "/{id}",  produces = "application/json")
    public ResponseEntity<?> editBillItemTypes(@Context HttpServletRequest request,
                                          @RequestBody Map<String, String> params, @PathVariable Integer id) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        try {
            BillItemTypes billItemTypes = mapper.map(params);
            // The path id is passed alongside the mapped body so the service knows which record to
            // change; the mapped model itself is built from the body only.
            billItemTypesService.editBillItemTypes(billItemTypes, user, miscService.getPageId(request), id);
            // The success body is typed Map<String, String> while the error bodies are Map<String,
            // Object>; the wildcard return type lets both through.
            Map<String, String> message = new HashMap<>();
            message.put("message", bundle.getString("Bill_item_types_update"));
            return ResponseEntity.status(HttpStatus.OK).body(message);
        } catch (BadRequestException e) {
            Map<String, Object> err = new HashMap<>();
            err.put("message", e.getMessage());
            return ResponseEntity.badRequest().body(err);
        } catch (NumberFormatException e) {
            Map<String, Object> err = new HashMap<>();
            err.put("message", bundle.getString("Invalid_parameter_set"));
            return ResponseEntity.badRequest().body(err);
        }
    }

    /**
     * API PUT /settings/bill-item-types/preview
     * Previews the Bill Item Types.
     * @param request request object
     * @param params filter parameters
     * @return the preview result.
     */
    @RateLimiter
    @Secured
    @PutMapping(value = "/preview", produces = "application/json")
    public ResponseEntity<?> previewBillItemTypes(@Context HttpServletRequest request,
                                                  @RequestBody Map<String, String> params) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, Object> res = new HashMap<>();
        try {
            BillItemTypes billItemTypes = mapper.map(params);
            // Preview passes the fixed page key "settings.bill-item-types" instead of asking
            // MiscService for the request's page id, and returns whatever the service builds as
            // the 200 body.
            return ResponseEntity.status(HttpStatus.OK).body(billItemTypesService.previewBillItemTypes(billItemTypes, user, "settings.bill-item-types"));
        } catch (UnprocessableEntityException e) {
            res.put("message", e.getMessage());
            return ResponseEntity.badRequest().body(res);
        } catch (NumberFormatException e) {
            res.put("message", bundle.getString("Invalid_parameter_set"));
            return ResponseEntity.badRequest().body(res);
        }
    }


    /**
     * Spring injects all three collaborators through this single constructor, and none of them is
     * reassigned afterwards.
     */
    public BillItemTypesController(final MiscService miscService,
                             final BillItemTypesRequestMapper mapper,
                             final IBillItemTypesService billItemTypesService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.billItemTypesService = billItemTypesService;
    }

}
