/*
 * Handles site administration under "settings/sites": fetch one site, list sites for the current
 * user by company and search text, delete, add, update, and export the list as bytes. Each handler
 * delegates to ISettingsSiteService and turns its exceptions into JSON error bodies.
 * UnprocessableEntityException gives 422, BadRequestException gives 400, and
 * DoesContinueImportException gives a 400 response whose body carries status 422 and
 * continuing_import true with a localized message. On a failed add or update, the validator is run
 * again on the same payload to fill the "errors" field of the response.
 */
package com.evberex.communicationsuite.controllers.settings.organization;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.UtilException.DoesContinueImportException;
import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsSiteService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.validator.SiteRequestValidator;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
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
@RequestMapping("settings/sites")
public class SettingsSiteController {

    /**
     * Performs every read and write of sites; the controller adds only parameter shaping and error
     * mapping around it.
     */
    private ISettingsSiteService settingsSiteService;

    /**
     * Consulted only after a failed add or update, to build the "errors" value of the 422 body.
     */
    private SiteRequestValidator siteRequestValidator;

    /**
     * Returns one site by id. The id is bound as a String and parsed here, so a non-numeric or
     * out-of-int-range id such as "abc" or "3000000000" yields a 422 carrying the
     * NumberFormatException message rather than a binding error.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "{siteId}", produces = "application/json")
    public ResponseEntity<?> getSite(@PathVariable String siteId) {
        try {
            return ResponseEntity.ok(
                    this.settingsSiteService.getSiteById(Integer.parseInt(siteId))
            );
        } catch (UnprocessableEntityException | NumberFormatException e) {
            JSONObject message = new JSONObject();
            message.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(message.toString());
        }
    }

    /**
     * Lists sites visible to the current user. Spring turns the empty default for the Integer
     * company parameter into null, so omitting company applies no company filter.
     */
    @RateLimiter
    @Secured
    @GetMapping(produces = "application/json")
    public ResponseEntity<OrganizationFilterResponse> index2(
            @RequestParam(value = "company", required = false, defaultValue = "") Integer company,
            @RequestParam(value = "search_text", required = false, defaultValue = "") String searchText
    ) {
        OrganizationFilterRequest request = new OrganizationFilterRequest();

        // For example, a search text "Main*" is sent as "Main%", and "O'Hara?" becomes "O’Hara_".
        if (!StringUtils.isEmpty(searchText)) {
            // convert the wildcards "*" and "?" to the SQL wildcards "%" and "_", and the single quotation mark ' to ’.
            // "%" is a substitute of zero or more characters.
            // "_" is a substitute of a single character.
            request.setSearchText(searchText.replace("*", "%").replace("?", "_").replace("'", "\u2019")
            );
        }
        if (company != null) {
            // A single company is wrapped as a one-element list because the filter request takes a
            // list of company ids.
            request.setCompanyIds(Arrays.asList(company));
        }
        // The page id and hideSelected flag are fixed for this endpoint; the client cannot change
        // them.
        request.setPageId("settings.sites");
        request.setHideSelected(true);
        User user = ContextManager.get().getUser();
        return ResponseEntity.ok(
                this.settingsSiteService.getSiteListByUserAndRequest(user.getUserId(), request)
        );
    }

    /**
     * Deletes a site and returns 200 with an empty body. The bundle is loaded before the try
     * because only the continuing-import branch needs a localized message.
     */
    @RateLimiter
    @Secured
    @DeleteMapping(value = "{siteId}", produces = "application/json")
    public ResponseEntity<?> deleteSite(@PathVariable Long siteId) {
        User user = ContextManager.get().getUser();
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        try {
            this.settingsSiteService.deleteSite(siteId);
            return ResponseEntity.ok().build();
        } catch (UnprocessableEntityException e) {
            JSONObject message = new JSONObject();
            message.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(message.toString());
        } catch (DoesContinueImportException e) {
            JSONObject result = new JSONObject();
            result.put("status", HttpStatus.UNPROCESSABLE_ENTITY.value());
            result.put("continuing_import", true);
            result.put("message", resourceBundle.getString("continuing_import_error"));
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(result.toString());
        }
    }

    /**
     * Creates a site and returns whatever the service returns for it. On a 422 the exception
     * message is dropped in favour of the localized "Insert_failed" text plus the validator's
     * findings for the same payload.
     */
    @RateLimiter
    @Secured
    @PostMapping(produces = "application/json", consumes = "application/json")
    public ResponseEntity<?> addSite(@RequestBody SiteEntity site) {
        User user = ContextManager.get().getUser();
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        try {
            return ResponseEntity.ok(
                    this.settingsSiteService.addSite(site)
            );
        } catch (UnprocessableEntityException e) {
            JSONObject message = new JSONObject();
            message.put("message", resourceBundle.getString("Insert_failed"));
            message.put("errors", this.siteRequestValidator.checkInsertProcess(site));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(message.toString());
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        } catch (DoesContinueImportException e) {
            JSONObject result = new JSONObject();
            result.put("status", HttpStatus.UNPROCESSABLE_ENTITY.value());
            result.put("continuing_import", true);
            result.put("message", resourceBundle.getString("continuing_import_error"));
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(result.toString());
        }
    }

    /**
     * Updates the site with the path id from the body and returns 200 with an empty body. Its
     * error mapping matches addSite, using "Update_failed" and checkUpdateProcess with both the id
     * and the payload.
     */
    @RateLimiter
    @Secured
    @PutMapping(value = "{siteId}", produces = "application/json")
    public ResponseEntity<?> updateSite(@PathVariable Long siteId, @RequestBody SiteEntity site) {
        User user = ContextManager.get().getUser();
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        try {
            this.settingsSiteService.updateSite(siteId, site);
            return ResponseEntity.ok().build();
        } catch (UnprocessableEntityException e) {
            JSONObject message = new JSONObject();
            message.put("message", resourceBundle.getString("Update_failed"));
            message.put("errors", this.siteRequestValidator.checkUpdateProcess(siteId, site));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(message.toString());
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        } catch (DoesContinueImportException e) {
            JSONObject result = new JSONObject();
            result.put("status", HttpStatus.UNPROCESSABLE_ENTITY.value());
            result.put("continuing_import", true);
            result.put("message", resourceBundle.getString("continuing_import_error"));
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(result.toString());
        }
    }

    /**
     * Exports the site list for the current user as raw bytes. Unlike index2, the search text is
     * passed on unconverted and no company filter or page id is set.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/list/export")
    public ResponseEntity<?> export(HttpServletRequest request, @RequestParam(value = "search_text", required = false, defaultValue = "") String searchText
    ) {
        User user = ContextManager.get().getUser();
        OrganizationFilterRequest requestF = new OrganizationFilterRequest();
        if (!StringUtils.isEmpty(searchText)) {
            requestF.setSearchText(searchText);
        }
        try {
            ByteArrayOutputStream response = this.settingsSiteService.getExportList(user, requestF);
            return ResponseEntity.ok(response.toByteArray());
        } catch (AuthorizedException e) {
            JSONObject message = new JSONObject();
            message.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(message.toString());
        }catch (UnprocessableEntityException e) {
            return ResponseEntity.unprocessableEntity().build();
        }
    }

    /**
     * Constructor injection of the site service and the validator.
     */
    public SettingsSiteController(final ISettingsSiteService settingsSiteService,
                                  final SiteRequestValidator siteRequestValidator) {
        this.settingsSiteService = settingsSiteService;
        this.siteRequestValidator = siteRequestValidator;
    }
}
