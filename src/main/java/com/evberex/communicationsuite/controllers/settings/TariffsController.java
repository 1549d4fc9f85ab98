/*
 * Serves tariff endpoints: a paged tariff listing, one tariff by id, a list of tariff names for
 * option pickers, and a tariff update. Each handler reads the calling user from ContextManager
 * and, where there is input to convert, turns the query or body map into a Tariffs object through
 * TariffsRequestMapper before delegating to ITariffsService. The paged and single-record reads
 * also pass a page id that MiscService takes from the request. Service exceptions become error
 * responses: BadRequestException always maps to 400, while RequestErrorResponse maps to 400 or 422
 * depending on the endpoint.
 */
package com.evberex.communicationsuite.controllers.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.settings.Tariffs;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.settings.ITariffsService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.TariffsRequestMapper;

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
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The empty base mapping leaves each handler's path as written, so this controller answers under
 * both settings/tariffs and options/type/tariffs/get.
 */
@CrossOrigin
@RestController
@RequestMapping(value = "")
public class TariffsController {

    /**
     * These collaborators are set once by the constructor and shared by every request this
     * controller handles.
     */
    private MiscService miscService;
    private TariffsRequestMapper mapper;
    private ITariffsService tariffsService;

    /**
     * Get a pagination tariffs lists
     *
     * @param request get HttpServletRequest
     * @param params  get Map of parameters
     * @return ResponseEntity with a status
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "settings/tariffs", produces = "application/json")
    public ResponseEntity<Map<String, Object>> getTariffs(@Context HttpServletRequest request, @RequestParam(required = false) Map<String, Object> params) {
        User user = ContextManager.get().getUser();

        // Mapping and service failures land in the same catch, and either exception type yields a
        // 400 whose body holds only the exception message.
        try {
            Tariffs tariffs = mapper.map(params);
            // The service's result map is returned as the 200 body.
            return ResponseEntity.ok(tariffsService.getTariffs(tariffs, user, miscService.getPageId(request)));
        } catch (BadRequestException | RequestErrorResponse e) {
            final Map<String, Object> err = new HashMap<>();
            err.put("message", e.getMessage());

            return ResponseEntity.badRequest().body(err);
        }

    }

    /**
     * @param request get HttpServletRequest
     * @param id      tariff id
     * @return ResponseEntity with a status
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "settings/tariffs/{id}", produces = "application/json")
    public ResponseEntity<?> getTariff(@Context HttpServletRequest request, @PathVariable String id) {
        User user = ContextManager.get().getUser();
        // The bundle is resolved from the user's locale before the try so the
        // NumberFormatException branch can localize its text; a missing "messages" bundle or key
        // throws MissingResourceException, which no branch here catches.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        final Map<String, Object> err = new HashMap<>();

        try {
            // The path id arrives as a string and is parsed here. A value such as "7" becomes 7,
            // but "7a" or an out-of-int-range value such as "3000000000" throws
            // NumberFormatException and is answered as record_not_found with status 400.
            return ResponseEntity.ok(tariffsService.getTariffsById(Integer.valueOf(id), user, miscService.getPageId(request)));
        } catch (BadRequestException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.badRequest().body(err);
        } catch (NumberFormatException e) {
            err.put("message", bundle.getString("record_not_found"));
            return ResponseEntity.badRequest().body(err);
        }
    }

    /**
     * Get list of tariffs name.
     *
     * @param request get HttpServletRequest
     * @return ResponseEntity with a status
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "options/type/tariffs/get", produces = "application/json")
    public ResponseEntity<?> getTariffsList(@Context HttpServletRequest request, @RequestParam(required = false) Map<String, Object> params) {
        // Unlike getTariffs, no page id is passed to the service, and the two failure types get
        // different statuses.
        User user = ContextManager.get().getUser();

        try {
            Tariffs tariffs = mapper.map(params);
            return ResponseEntity.ok(tariffsService.getTariffsList(tariffs, user));
        } catch (BadRequestException e) {
            final Map<String, Object> err = new HashMap<>();
            err.put("message", e.getMessage());
            return ResponseEntity.badRequest().body(err);
        } catch (RequestErrorResponse requestErrorResponse) {
            // The 422 body is the error object's string form rather than a map, which is why this
            // method returns a wildcard type.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(requestErrorResponse.getError().toString());
        }
    }

    /**
     * Update a tariff
     *
     * @param form tariff fields
     * @return ResponseEntity with a result message
     */
    @RateLimiter
    @Secured
    @PutMapping(value = "settings/tariffs/{id}", consumes = "application/json")
    public ResponseEntity<?> updateTariff(@RequestBody Map<String, Object> form, @PathVariable Integer id, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        try {
            // The record to update is chosen by the path id, which is passed to the service beside
            // the mapped form.
            Tariffs request = mapper.map(form);
            String errorMessage = tariffsService.updateTariff(request, id);
            JSONObject message = new JSONObject();

            // The service reports problems through its return value rather than an exception. An
            // empty string means success and gets the localized success text, any other text is
            // sent back as the message, and both cases return 200.
            if (errorMessage.isEmpty()) {
                message.put("message", bundle.getString("tariff_successfully_update"));
            } else {
                message.put("message", errorMessage);
            }
            return ResponseEntity.ok().body(message.toString());
        } catch (BadRequestException e) {
            // Error bodies here are serialized org.json strings with the same {"message": ...}
            // shape as the success body.
            final JSONObject error = new JSONObject();
            error.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error.toString());
        } catch (RequestErrorResponse requestErrorResponse) {
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(requestErrorResponse.getError().toString());
        }
    }

    /**
     * Spring supplies the three collaborators through this constructor.
     */
    public TariffsController(final MiscService miscService, final TariffsRequestMapper mapper, final ITariffsService tariffsService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.tariffsService = tariffsService;
    }
}
