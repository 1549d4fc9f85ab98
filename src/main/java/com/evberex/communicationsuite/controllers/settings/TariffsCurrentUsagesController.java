/*
 * Serves the current-usages view of tariffs. A GET maps query parameters into a
 * TariffsCurrentUsages filter and returns the service's map for the caller and page. A PUT stores
 * a JSON TariffDetails body for the caller and page. On both paths the user comes from
 * ContextManager and the page id from MiscService; a bad filter yields 400 and a rejected store
 * yields 422.
 */
package com.evberex.communicationsuite.controllers.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.settings.TariffDetails;
import com.evberex.communicationsuite.models.settings.TariffsCurrentUsages;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.settings.ITariffsCurrentUsagesService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.TariffsCurrentUsagesRequestMapper;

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
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping(value = "")
public class TariffsCurrentUsagesController {

    /**
     * These collaborators are set once by the constructor and shared across requests.
     */
    private MiscService miscService;
    private TariffsCurrentUsagesRequestMapper mapper;
    private ITariffsCurrentUsagesService tariffsCurrentUsagesService;

    /**
     * Get the current tariff usages
     *
     * @param request get HttpServletRequest
     * @param params  get Map of parameters
     * @return ResponseEntity with a status
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "settings/tariffs/current-usages", produces = "application/json")
    public ResponseEntity<Map<String, Object>> getTariffs(@Context HttpServletRequest request, @RequestParam(required = false) Map<String, String> params) {
        User user = ContextManager.get().getUser();

        // Only BadRequestException is turned into a response here; any other exception from the
        // mapper or service propagates out of the handler.
        try {
            TariffsCurrentUsages tariffs = mapper.map(params);
            // The page id is taken from the request by MiscService, and the service's map is
            // returned unchanged with 200.
            return ResponseEntity.ok(tariffsCurrentUsagesService.getTariffsCurrentUsage(tariffs, user, miscService.getPageId(request)));
        } catch (BadRequestException e) {
            final Map<String, Object> err = new HashMap<>();
            err.put("message", e.getMessage());
            return ResponseEntity.badRequest().body(err);
        }
    }

    /**
     * Store current tariff details
     *
     * @param request       get HttpServletRequest
     * @param tariffDetails tariff details to store
     * @return object result
     */
    @RateLimiter
    @Secured
    @PutMapping(value = "settings/tariffs/current-usages", produces = "application/json")
    public ResponseEntity<?> storeTariffs(@Context HttpServletRequest request, @RequestBody TariffDetails tariffDetails) {
        final User user = ContextManager.get().getUser();
        // The bundle is loaded before the store so the success text follows the user's locale; it
        // is looked up even when the store then fails.
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        try {
            // The store returns nothing, so success is signalled only by the absence of an
            // exception.
            tariffsCurrentUsagesService.storeTariffDetails(tariffDetails, user, miscService.getPageId(request));

            final Map<String, Object> response = new HashMap<>();
            // The success text is read under the key "Bill_item_types_update", so changing the
            // wording means changing that bundle entry.
            response.put("message", bundle.getString("Bill_item_types_update"));
            return ResponseEntity.ok().body(response);

        } catch (RequestErrorResponse e) {
            // On rejection the body is the error object's string form with status 422, instead of
            // the message map used on success.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(e.getError().toString());
        }
    }

    /**
     * Spring supplies the collaborators through this constructor.
     */
    public TariffsCurrentUsagesController(final MiscService miscService, final TariffsCurrentUsagesRequestMapper mapper, final ITariffsCurrentUsagesService tariffsCurrentUsagesService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.tariffsCurrentUsagesService = tariffsCurrentUsagesService;
    }
}
