/*
 * Serves organization lookups for companies, departments and sites, plus site-to-PBX and
 * PBX-to-site lists. The three POST handlers share one sequence. They map the form into an
 * OrganizationFilterRequest and read the user from the request context. Then they strip a write:
 * prefix from the page id, decide read or write mode, and let OrgRequestEditorService apply
 * permission filtering before the matching service is queried with false as its last argument. The
 * two GET handlers pass an optional path id and a search value straight to the site service. Only
 * the permission step is wrapped in a try that turns exceptions into a 400 JSON message.
 */
package com.evberex.communicationsuite.controllers.options.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsCompanyService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsDepartmentService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsSiteService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.OrganizationFilterMapper;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.QueryParam;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("settings")
@CrossOrigin
public class OrganizationFilterController {
    private OrganizationFilterMapper mapper;
    private ISettingsSiteService siteService;
    private ISettingsCompanyService companyService;
    /**
     * Each POST handler discards whatever this service returns and passes the same request object
     * on to the lookup service.
     */
    private OrgRequestEditorService orgRequestEditorService;
    private ISettingsDepartmentService departmentService;

    @RateLimiter
    @Secured
    @PostMapping(value = "/companies/list/get", produces = "application/json")
    public ResponseEntity<?> getCompanies(HttpServletRequest httpRequest,
                                          @RequestBody MultiValueMap<String, String> form) {
        OrganizationFilterRequest request = mapper.map(form);
        User user = ContextManager.get().getUser();
        // The mapped request must carry a non-null page id, because contains runs before the try
        // block and a failure there is not turned into a 400.
        String pageId = request.getPageId();
        // Six is the length of write:, so for write:calls the id passed to the permission filter
        // is calls.
        if (pageId.contains("write:")) {
            pageId = pageId.substring(6);
        }
        // Read mode is decided from the unstripped page id, so write:calls gives isRead false and
        // calls gives isRead true.
        boolean isRead = !request.getPageId().contains("write");
        // Any exception from permission filtering, runtime ones included, becomes a 400 with a
        // JSON message, and the lookup below is skipped.
        try {
            orgRequestEditorService.organizationFilterByPermissionFilter(request, pageId, isRead);
        } catch (Exception e) {
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage.toString());
        }

        // The company lookup runs outside the try, so its exceptions propagate instead of becoming
        // a 400; unlike the other two lookups it receives the whole user, not just the user id.
        return ResponseEntity.ok(
                companyService.getCompanyListByUserAndRequest(user, request, false)
        );
    }

    /**
     * Only this endpoint declares consumes for form-urlencoded bodies, so Spring rejects any other
     * content type here with 415, while the company and site endpoints do not restrict it this
     * way.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/departments/list/get", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getDepartments(HttpServletRequest httpRequest,
                                            @RequestBody MultiValueMap<String, String> form) {
        OrganizationFilterRequest request = mapper.map(form);
        User user = ContextManager.get().getUser();
        String pageId = request.getPageId();
        if (pageId.contains("write:")) {
            pageId = pageId.substring(6);
        }
        boolean isRead = !request.getPageId().contains("write");
        try {
            orgRequestEditorService.organizationFilterByPermissionFilter(request, pageId, isRead);
        } catch (Exception e) {
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage.toString());
        }

        // The department lookup is keyed by the user id and uses the same permission-filtered
        // request as the company handler.
        return ResponseEntity.ok(
                departmentService.findAllAndNestedFilters(user.getUserId(), request, false)
        );
    }

    /**
     * Follows the same map, strip, permission-filter and lookup sequence as the two handlers
     * above, ending with the site service.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/sites/list/get", produces = "application/json")
    public ResponseEntity<?> getSites(HttpServletRequest httpRequest,
                                      @RequestBody MultiValueMap<String, String> form) {
        OrganizationFilterRequest request = mapper.map(form);
        User user = ContextManager.get().getUser();

        String pageId = request.getPageId();
        if (pageId.contains("write:")) {
            pageId = pageId.substring(6);
        }
        boolean isRead = !request.getPageId().contains("write");
        try {
            orgRequestEditorService.organizationFilterByPermissionFilter(request, pageId, isRead);
        } catch (Exception e) {
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage.toString());
        }

        return ResponseEntity.ok(
                siteService.findAllAndNestedFilters(user.getUserId(), request, false)
        );
    }

    /**
     * Both path forms reach this handler; without the site_id segment siteId is null and is passed
     * to the service as null, together with the search value, with no checks here.
     */
    @RateLimiter
    @Secured
    @GetMapping(
            value = {
                    "/sites/pbx-list/get",
                    "/sites/pbx-list/get/{site_id}"
            },
            produces = "application/json"
    )
    public ResponseEntity<Map<String, Object>> getPbxListOfSite(
            HttpServletRequest httpServletRequest,
            @PathVariable(value = "site_id", required = false) Integer siteId,
            @QueryParam(value = "search") String search
    ) {
        return ResponseEntity.ok(
                siteService.getPbxListBySiteId(siteId, search));
    }

    /**
     * Mirrors the site-to-PBX handler: a missing pbx_id segment gives a null pbxId, which goes to
     * the site service unchanged along with search.
     */
    @RateLimiter
    @Secured
    @GetMapping(
            value = {
                    "/pbx/sites-list/get",
                    "/pbx/sites-list/get/{pbx_id}"
            },
            produces = "application/json"
    )
    public ResponseEntity<Map<String, Object>> getSiteListOfPbx(HttpServletRequest httpServletRequest,
                                                                @PathVariable(value = "pbx_id",
                                                                        required = false) Integer pbxId,
                                                                @QueryParam(value = "search") String search) {
        return ResponseEntity.ok(
                siteService.getSiteListByPbxId(pbxId, search));
    }


    /**
     * All five collaborators are injected here, and every handler uses the mapper, the permission
     * editor or the site service through these fields.
     */
    public OrganizationFilterController(
            final OrganizationFilterMapper mapper,
            final ISettingsSiteService siteService,
            final ISettingsCompanyService companyService,
            final OrgRequestEditorService orgRequestEditorService,
            final ISettingsDepartmentService departmentService
    ) {
        this.mapper = mapper;
        this.siteService = siteService;
        this.companyService = companyService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.departmentService = departmentService;
    }
}
