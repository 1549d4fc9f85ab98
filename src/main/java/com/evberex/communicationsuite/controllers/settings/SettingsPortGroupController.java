/*
 * Serves the trunk settings REST endpoints, which manage port groups and the ports inside them.
 * They cover filtered listing, reading a group definition, creating and editing groups, deleting a
 * group or a single port, moving a port to another group, and adding port info. The handlers parse
 * their path ids, delegate to ISettingsPortGroupService, and map whichever of BadRequestException,
 * UnprocessableEntityException and AuthorizedException they catch to 400, 422 and 401. Several
 * handlers also pass a page id to the service, either derived from the HTTP request through
 * MiscService or fixed to "settings.trunks". Most error bodies are JSON strings built with
 * JSONObject, but the 400 from getById is a map.
 */
package com.evberex.communicationsuite.controllers.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.settings.PortGroups;
import com.evberex.communicationsuite.models.settings.PortInfo;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.settings.ISettingsPortGroupService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.validator.PortGroupRequestValidator;

import java.util.AbstractMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping("settings/trunks")
public class SettingsPortGroupController
{
    private ISettingsPortGroupService   settingsPortGroupService;
    /**
     * Derives the page id from the HTTP request for the handlers that do not use the fixed one.
     */
    private MiscService                 miscService;
    /**
     * Used only after the service rejects a create or an edit, to rebuild the field errors sent
     * back to the client.
     */
    private PortGroupRequestValidator   portGroupRequestValidator;

    @RateLimiter
    @Secured
    @GetMapping
    public ResponseEntity<?> index(
        @RequestParam(value = "area", required = false) String area,
        @RequestParam(value = "site", required = false) String site,
        @RequestParam(value = "tariff", required = false) String priceGroupName,
        @RequestParam(value = "pbx_name", required = false) String pbxName,
        @RequestParam(value = "description", required = false) String description,

        HttpServletRequest request
    )
    {
        // All filters are optional. The request parameter "tariff" fills the priceGroupName field,
        // and absent parameters leave their fields null in the filter object.
        PortGroups portGroups = PortGroups.builder()
            .area(area)
            .site(site)
            .description(description)
            .pbxName(pbxName)
            .priceGroupName(priceGroupName)
            .build();

        // The page id comes from the incoming request and is handed to the service together with
        // the filter.
        String pageId = miscService.getPageId(request);

        return ResponseEntity.ok(settingsPortGroupService.getPortGroup(portGroups, pageId));
    }

    @RateLimiter
    @Secured
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deletePortGroup(@PathVariable String id, HttpServletRequest request)
    {
        JSONObject      o       = new JSONObject();
        String          pageId  = miscService.getPageId(request);

        try {

            // The id is parsed as a long: a non-numeric value goes to the 400 "Invalid parameter"
            // branch, and a successful delete returns 200 with no body.
            settingsPortGroupService.deletePortGroup(Long.parseLong(id), pageId);
            return  ResponseEntity.ok().build();

        } catch (NumberFormatException e) {

            o.put("message", "Invalid parameter");
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(o.toString());

        } catch ( BadRequestException e) {

            o.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(o.toString());
        }
    }

    @RateLimiter
    @Secured
    @DeleteMapping("/{group}/{id}")
    public ResponseEntity<?> deletePort(@PathVariable String group, @PathVariable String id, HttpServletRequest request)
    {
        User            user    = ContextManager.get().getUser();
        // The locale bundle supplies only the localized word appended to the fixed "Trunk /
        // Gateway " prefix on success.
        ResourceBundle  bundle  = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject      o       = new JSONObject();
        // This handler uses a fixed page id instead of asking MiscService for one.
        String          pageId  = "settings.trunks";

        try {
            // The port id is parsed as a long: "abc", or a value beyond long range, leads to the
            // 400 "Invalid parameter" response.
            settingsPortGroupService.deletePort(Long.parseLong(id), pageId);

            o.put("message", "Trunk / Gateway " + bundle.getString("Deleted"));
            return ResponseEntity.ok().body(o.toString());

        } catch (NumberFormatException e) {

            o.put("message", "Invalid parameter");
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(o.toString());

        } catch ( BadRequestException e) {

            o.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(o.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "/{id}", produces = "application/json")
    public ResponseEntity<?> getById(@PathVariable String id)
    {
        try {

            // The id is parsed as an int before the call. The two caught service failures produce
            // different body types: a map for 400 and a JSON string for 401.
            return ResponseEntity.ok(settingsPortGroupService.getPortGroupDefinition(Integer.parseInt(id)));
        } catch (BadRequestException e) {

            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
            .body(
                Stream.of(
                    new AbstractMap.SimpleEntry<>("error", e.getMessage())
                )
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
            );
        } catch (AuthorizedException e) {

            JSONObject message = new JSONObject();
            message.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(message.toString());
        }
    }

    @RateLimiter
    @Secured
    @PostMapping(produces = "application/json", consumes = "application/json")
    public ResponseEntity<?> addPortGroup(@RequestBody PortGroups portGroup)
    {
        try {

            settingsPortGroupService.addPortGroup(portGroup);
            return ResponseEntity.ok().build();
        } catch (UnprocessableEntityException e) {

            JSONObject message = new JSONObject();
            // The exception's own message is dropped. The validator re-checks the submitted group
            // for insertion, and its result is returned under "errors" with 422.
            message.put("errors", portGroupRequestValidator.checkInsertProcess(portGroup));

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(message.toString());
        } catch (BadRequestException e) {

            JSONObject message = new JSONObject();
            message.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(message.toString());
        } catch (AuthorizedException e) {

            JSONObject message = new JSONObject();
            message.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(message.toString());
        }
    }

    @RateLimiter
    @Secured
    @PutMapping(value = "/{id}", produces = "application/json", consumes = "application/json")
    public ResponseEntity<?> editPortGroup(@PathVariable Integer id, @RequestBody PortGroups portGroup)
    {
        // Spring converts the path id to Integer before this method runs, so the
        // NumberFormatException branch below only covers parsing done inside the service call.
        try {

            settingsPortGroupService.editPortGroup(id, portGroup);
            return ResponseEntity.ok().build();
        } catch (UnprocessableEntityException e) {

            JSONObject message = new JSONObject();
            // Uses the update check of the validator, where addPortGroup uses the insert check.
            message.put("errors", portGroupRequestValidator.checkUpdateProcess(portGroup));

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(message.toString());
        } catch (BadRequestException e) {

            JSONObject message = new JSONObject();
            message.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(message.toString());
        }
        catch (NumberFormatException ex) {

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                .build();
        }
        catch (AuthorizedException e) {

            JSONObject message = new JSONObject();
            message.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(message.toString());
        }
    }

    @RateLimiter
    @Secured
    @PutMapping(
        value = "/{targetGroupId}/{portId}",
        produces = "application/json",
        consumes = "application/x-www-form-urlencoded"
    )
    public ResponseEntity<?> updatePortGroupOfAPort(@PathVariable String targetGroupId, @PathVariable String portId, @RequestBody(required = false) MultiValueMap<String, String> form)
    {
        JSONObject      o       = new JSONObject();
        String          pageId  = "settings.trunks";

        try {

            Integer dateType = null;

            // date_type is optional and is read only when a form was sent and its first value is
            // non-empty. An absent form, a missing field or "" all pass null to the service, while
            // "3" passes 3.
            if (Objects.nonNull(form) && !StringUtils.isEmpty(form.getFirst("date_type"))) {
                dateType = Integer.parseInt(form.getFirst("date_type"));
            }

            // Both path ids are parsed as long inside the try block, so a bad target group id,
            // port id or date_type all end in the same 400 "Invalid parameter" response.
            settingsPortGroupService.changePortGroup(Long.parseLong(targetGroupId), Long.parseLong(portId), dateType, pageId);

            return ResponseEntity.ok().build();

        } catch (NumberFormatException e) {

            o.put("message", "Invalid parameter");
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(o.toString());

        } catch ( BadRequestException e) {

            o.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(o.toString());
        }
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/{portGroupId}", produces = "application/json", consumes = "application/json")
    public ResponseEntity<?> addPortInfo(@PathVariable Integer portGroupId, @RequestBody PortInfo portInfo, HttpServletRequest request)
    {
        JSONObject message = new JSONObject();
        try {
            // Here the page id lookup sits inside the try block, and the text the service returns
            // becomes the "message" of the 200 response.
            String pageId = miscService.getPageId(request);
            String result = settingsPortGroupService.addPortInfo(portGroupId, portInfo, pageId);

            message.put("message", result);
            return ResponseEntity.ok().body(message.toString());

        } catch (BadRequestException e) {

            message.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(message.toString());

        } catch (NumberFormatException ex) {

            // A NumberFormatException raised during the service call yields 422 with no body,
            // rather than the 400 used for BadRequestException.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).build();

        } catch (AuthorizedException e) {

            message.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(message.toString());
        }
    }

    /**
     * Spring injects the service, the page id helper and the validator through this constructor.
     */
    public SettingsPortGroupController(
        final ISettingsPortGroupService     settingsPortGroupService,
        final MiscService                   miscService,
        final PortGroupRequestValidator     portGroupRequestValidator
    )
    {
        this.settingsPortGroupService       = settingsPortGroupService;
        this.miscService                    = miscService;
        this.portGroupRequestValidator      = portGroupRequestValidator;
    }
}
