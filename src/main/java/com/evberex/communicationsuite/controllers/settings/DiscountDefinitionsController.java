/*
 * Serves the discount definition settings: listing and creating discounts, editing one by id,
 * reading info for a single discount, and starting or polling a discount recalculation. The class
 * is mapped at the root path, so each handler spells out its full route, which lets it answer
 * under both settings/ and options/. Handlers read the current user from the request context and
 * turn the loose request map into a Discounts model with the mapper. They pass that model to the
 * service with the user and, for list, add and edit, a page id from MiscService. A recalculation
 * is started by POST, and its progress is read back through GET on the same path.
 */
package com.evberex.communicationsuite.controllers.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.UtilException.DoesContinueImportException;
import com.evberex.communicationsuite.models.settings.Discounts;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.settings.IDiscountDefinitionsService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.DiscountRequestMapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

import org.json.JSONObject;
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
 * Settings -> Discount-Definitions controller
 */
@CrossOrigin
@RestController
@RequestMapping("")
public class DiscountDefinitionsController {

    /**
     * Supplies the page id for list, add and edit; the info and recalculation handlers do not use
     * it.
     */
    private MiscService miscService;
    private DiscountRequestMapper mapper;
    private IDiscountDefinitionsService discountDefinitionsService;

    /**
     * API GET /settings/discounts
     * Get Discounts information for a certain user.
     * @param request request object
     * @param params filter parameters
     * @return a ResponseEntity containing a map with the discounts information.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "settings/discounts", produces = "application/json")
    public ResponseEntity<Map<String, Object>> getDiscounts(@Context HttpServletRequest request,
                                                            @RequestParam(required = false) Map<String, Object> params){
        User user = ContextManager.get().getUser();
        // The bundle is loaded ahead of the try so the NumberFormatException branch can reply in
        // the user's language with the Invalid_parameter_set text.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        try {
            // Query values are bound as strings inside a Map<String, Object>, and the mapper
            // converts them into the Discounts model.
            Discounts discounts = mapper.map(params);
            // The 200 body is the map the service builds from the filter, the user and the page
            // id.
            return ResponseEntity.ok(discountDefinitionsService.getDiscounts(discounts, user, miscService.getPageId(request)));
        }catch (BadRequestException e) {
            Map<String, Object> err = new HashMap<>();
            err.put("message", e.getMessage());
            return ResponseEntity.badRequest().body(err);
        } catch (NumberFormatException e) {
            // A non-numeric value surfaces as a NumberFormatException from mapping or the service,
            // and it is answered with 400 and the generic localized text rather than the exception
            // detail.
            Map<String, Object> err = new HashMap<>();
            err.put("message", bundle.getString("Invalid_parameter_set"));
            return ResponseEntity.badRequest().body(err);
        }
    }

    /**
     * API GET /options/discount-info/get
     * Get Info information for a certain discount.
     * @param params filter parameters
     * @return a ResponseEntity containing the discount information.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "options/discount-info/get", produces = "application/json")
    public ResponseEntity<Map<String, Object>> getDiscountInfo(@RequestParam(required = false) Map<String, Object> params, HttpServletRequest httpServletRequest){
        User user = ContextManager.get().getUser();
        // There is no try block here, so any exception from mapping or from the service leaves the
        // handler unhandled; no locale bundle is loaded and the HttpServletRequest parameter is
        // not used.
        Discounts discounts = mapper.map(params);
        return ResponseEntity.ok(discountDefinitionsService.getDiscountInfo(discounts, user));
    }

    /**
     * API POST /settings/discounts
     * Adds a new discount.
     * @param request request object
     * @param params Discount definition information
     * @return a ResponseEntity containing a Map with the status message.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "settings/discounts", produces = "application/json")
    public ResponseEntity<?> addDiscounts(@Context HttpServletRequest request,
                                          @RequestBody Map<String, Object> params){

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // One response map is shared by the success branch and both error branches, since only one
        // of them runs.
        Map<String, Object> res = new HashMap<>();
        try {
            Discounts discounts = mapper.map(params);
            discountDefinitionsService.addDiscounts(discounts, user, miscService.getPageId(request));
            // Success answers 200 with the localized successfully_added text; the new discount
            // itself is not returned.
            res.put("message", bundle.getString("successfully_added"));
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
     * Edits one discount definition
     *
     * @param request      request object
     * @param params       Parameters
     * @param id           discount id
     * @return a ResponseEntity containing a Map with the status message.
     */
    @RateLimiter
    @Secured
    @PutMapping(value = "settings/discounts/{id}",  produces = "application/json")
    public ResponseEntity<?> editDiscounts(@Context HttpServletRequest request,
                                           @RequestBody Map<String, Object> params,
                                           @PathVariable Integer id) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        try {
            Discounts discounts = mapper.map(params);
            // The id from the path identifies the discount to change, while the body supplies the
            // new values through the mapper.
            discountDefinitionsService.editDiscounts(discounts, user, miscService.getPageId(request), id);
            Map<String, String> message = new HashMap<>();
            // Success uses the Discount_updated text; the error branches match the list handler,
            // passing a BadRequestException message through and replacing number parsing errors
            // with the generic text.
            message.put("message", bundle.getString("Discount_updated"));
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
     * API POST /settings/discounts/recalculate/get
     * Starts the discount recalculation
     * @param request request object
     * @return a ResponseEntity containing a Map with the status message.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "settings/discounts/recalculate/get", produces = "application/json")
    public ResponseEntity<?> discountRecalculate(@Context HttpServletRequest request) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        Map<String, Object> res = new HashMap<>();
        try {
            // The recalculation call takes only the user, and no request parameters are read.
            discountDefinitionsService.recalculateDiscount(user);
            res.put("message", bundle.getString("recalculation_has_been_initiated"));
            return ResponseEntity.status(HttpStatus.OK).body(res);
        } catch (DoesContinueImportException e) {
            // A DoesContinueImportException from the service is answered with the
            // recalculation_process_ongoing text instead of the started message.
            JSONObject result = new JSONObject();
            // The JSON body carries status 422 while the HTTP response status is 400; this body is
            // a serialized JSON string, whereas the success branch returns a map.
            result.put("status", HttpStatus.UNPROCESSABLE_ENTITY.value()); //422
            result.put("message", bundle.getString("recalculation_process_ongoing"));
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(result.toString());
        }
    }

    /**
     * API GET /settings/discounts/recalculate/get
     * Gets the status of the recalculation process
     * @param request request object
     * @return a ResponseEntity containing the status of the recalculation process
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "settings/discounts/recalculate/get", produces = "application/json")
    public ResponseEntity<?> discountRecalculateStatus(@Context HttpServletRequest request) {
        User user = ContextManager.get().getUser();
        // This is the polling endpoint: it returns whatever status object the service reports for
        // this user, with no error mapping, and can be called repeatedly after the POST above.
        return ResponseEntity.ok(discountDefinitionsService.recalculateDiscountStatus(user));
    }


    /**
     * Sole constructor, through which Spring injects the three collaborators.
     */
    public DiscountDefinitionsController(final MiscService miscService,
                                         final DiscountRequestMapper mapper,
                                         final IDiscountDefinitionsService discountDefinitionsService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.discountDefinitionsService = discountDefinitionsService;
    }

}
