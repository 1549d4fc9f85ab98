/*
 * Exposes hunt group settings over REST: listing hunt group users, searching groups, reading one
 * group by id, creating, updating and deleting. Each handler turns path, query or form input into
 * the types the service expects and forwards it to ISettingsHuntGroupService. It then converts the
 * outcome, or a caught exception, into an HTTP status with a small map body. Form bodies for
 * create and update pass through HuntGroupMapper first, while the read and delete handlers parse
 * the id themselves. The mapper and the service are the only state, and the constructor sets them
 * once.
 */
package com.evberex.communicationsuite.controllers.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.settings.requests.HuntGroupRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.settings.ISettingsHuntGroupService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.HuntGroupMapper;

import java.util.AbstractMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.QueryParam;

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
@RequestMapping("settings/hunt-groups")
public class SettingsHuntGroupController
{
    /**
     * Converts url-encoded form fields into a HuntGroupRequest for both the create and the update
     * handler.
     */
    private HuntGroupMapper             mapper;
    private ISettingsHuntGroupService   settingsHuntGroupService;

    /**
     * Key of the boolean outcome flag in the create, update and delete responses.
     */
    private static final String         RESULT  = "result";

    @RateLimiter
    @Secured
    @GetMapping("/get")
    public ResponseEntity<?> getHuntGroupUsers(@RequestParam(required = false, value = "name") String name,
                                               @RequestParam(required = false, value = "hide_deleted") String hide)
    {
        // The caller is taken from the request context, not from a parameter, and is passed to the
        // service together with the two filters.
        User                            user            = ContextManager.get().getUser();
        List<Map<String, Object>>       userList;

        try {
            // Only a present value that parses as true turns hiding on: "true" or "TRUE" give
            // true, while "yes", "1", an empty string or an absent parameter all give false.
            boolean hideDeleted = StringUtils.hasLength(hide) && Boolean.parseBoolean(hide);
            userList        = settingsHuntGroupService.getHuntGroupUsers(user, name, hideDeleted);
        }
        catch (AuthorizedException ex) {

            // An authorization failure from the service becomes 401 with the exception text under
            // "message". The single-entry stream collected into a map is the way this class builds
            // its small JSON bodies.
            return ResponseEntity
                .status(HttpStatus.UNAUTHORIZED)
                .body(
                    Stream.of(
                        new AbstractMap.SimpleEntry<>("message", ex.getMessage())
                    )
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
                );
        }

        return ResponseEntity.ok(userList);
    }

    @RateLimiter
    @Secured
    @GetMapping(consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<ReportResponse> index(@QueryParam("search") String search)
    {
        // Only the search term is set on the request, so the service receives no other filter from
        // this handler.
        HuntGroupRequest huntGroupRequest = new HuntGroupRequest();
        huntGroupRequest.setSearch(search);

        return ResponseEntity.ok(settingsHuntGroupService.getHuntGroups(huntGroupRequest));
    }

    @RateLimiter
    @Secured
    @GetMapping("/{id}")
    public ResponseEntity<Map<String, Object>> getHuntGroup(@PathVariable String id)
    {
        try {
            // The id must fit in an int: "42" reaches the service, while "abc" or "2147483648"
            // throws NumberFormatException and yields 422 with an empty body.
            return ResponseEntity.ok(settingsHuntGroupService.getHuntGroupById(Integer.parseInt(id)));
        } catch (NumberFormatException nfe) {
            return ResponseEntity
                .status(HttpStatus.UNPROCESSABLE_ENTITY)
                .build();
        }
    }

    @RateLimiter
    @Secured
    @PostMapping(consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<Map<String, Object>> storeHuntGroup(@RequestBody MultiValueMap<String, String> form)
    {
        // Mapping runs before the try block, so anything the mapper throws is not turned into a
        // 422 by this handler.
        HuntGroupRequest request = mapper.map(form);

        try {
            boolean success = settingsHuntGroupService.storeHuntGroup(request);

            // A true result gives 201 with result true. A false result falls through to the 422
            // with result false at the end of the method.
            if (success) {

                return ResponseEntity
                    .status(HttpStatus.CREATED)
                    .body(
                        Stream.of(
                            new AbstractMap.SimpleEntry<>(RESULT, true)
                        )
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
                    );
            }
        } catch (UnprocessableEntityException usee) {

            // Validation failures raised by the service carry their text under "error", unlike the
            // plain false result below, which has no message.
            return ResponseEntity
                .status(HttpStatus.UNPROCESSABLE_ENTITY)
                .body(
                    Stream.of(
                        new AbstractMap.SimpleEntry<>("error", usee.getMessage())
                    )
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
                );
        }

        return ResponseEntity
        .status(HttpStatus.UNPROCESSABLE_ENTITY)
        .body(
            Stream.of(
                new AbstractMap.SimpleEntry<>(RESULT, false)
            )
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
        );
    }

    @RateLimiter
    @Secured
    @PutMapping(value = "/{id}", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<Map<String, Object>> updateHuntGroup(@PathVariable String id, @RequestBody MultiValueMap<String, String> form)
    {
        HuntGroupRequest request = mapper.map(form);

        try {

            // The path id is set after mapping, so it overrides any id the form produced. Unlike
            // the read and delete handlers, it is parsed as a long.
            request.setId(Long.parseLong(id));
            boolean success = settingsHuntGroupService.updateHuntGroup(request);

            if (success) {

                return ResponseEntity.ok()
                    .body(
                        Stream.of(
                            new AbstractMap.SimpleEntry<>(RESULT, true)
                        )
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
                    );
            }

        } catch (NumberFormatException | UnprocessableEntityException ne) {

            // A malformed path id and a service validation failure share one 422 response, with
            // the exception message under "error".
            return ResponseEntity
                .status(HttpStatus.UNPROCESSABLE_ENTITY)
                .body(
                    Stream.of(
                        new AbstractMap.SimpleEntry<>("error", ne.getMessage())
                    )
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
                );
        }

        // Reached only when the service returns false without throwing.
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
        .body(
            Stream.of(
                new AbstractMap.SimpleEntry<>(RESULT, false)
            )
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
        );
    }

    @RateLimiter
    @Secured
    @DeleteMapping("/{id}")
    public ResponseEntity<Map<String, Object>> deleteHuntGroup(@PathVariable String id)
    {
        User                user    = ContextManager.get().getUser();
        // The bundle is chosen by the caller's locale string before the try block, so both
        // localized messages below come from the same "messages" bundle. getBundle and getString
        // throw MissingResourceException when the bundle or the key is absent.
        ResourceBundle      bundle  = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        try {
            // Ids are parsed as int here: "42" reaches the service, while "x" or a value beyond
            // int range goes to the localized Invalid_parameter_set response.
            boolean success = settingsHuntGroupService.deleteHuntGroup(Integer.parseInt(id));

            if (success) {

                // Success is the only outcome that pairs result true with a localized confirmation
                // message.
                return ResponseEntity
                    .status(HttpStatus.OK)
                    .body(
                        Stream.of(
                            new AbstractMap.SimpleEntry<>(RESULT, true),
                            new AbstractMap.SimpleEntry<>("message", bundle.getString("Successfully_deleted"))
                        )
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
                    );
            }
        } catch (UnprocessableEntityException usee) {

            return ResponseEntity
                .status(HttpStatus.UNPROCESSABLE_ENTITY)
                .body(
                    Stream.of(
                        new AbstractMap.SimpleEntry<>(RESULT, false),
                        new AbstractMap.SimpleEntry<>("message", usee.getMessage())
                    )
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
                );

        } catch (NumberFormatException nfe) {

            return ResponseEntity
                .status(HttpStatus.UNPROCESSABLE_ENTITY)
                .body(
                    Stream.of(
                        new AbstractMap.SimpleEntry<>(RESULT, false),
                        new AbstractMap.SimpleEntry<>("message", bundle.getString("Invalid_parameter_set"))
                    )
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
                );
        }

        return ResponseEntity
            .status(HttpStatus.UNPROCESSABLE_ENTITY)
            .body(
                Stream.of(
                    new AbstractMap.SimpleEntry<>(RESULT, false)
                )
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
            );
    }

    /**
     * Spring supplies both collaborators through this single constructor.
     */
    public SettingsHuntGroupController(
        final HuntGroupMapper               mapper,
        final ISettingsHuntGroupService     settingsHuntGroupService
    )
    {
        this.mapper                     = mapper;
        this.settingsHuntGroupService   = settingsHuntGroupService;
    }
}
