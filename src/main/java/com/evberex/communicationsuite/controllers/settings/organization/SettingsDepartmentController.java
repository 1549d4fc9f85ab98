/*
 * Exposes REST endpoints under settings/departments to fetch, search, update, add, delete and
 * export departments. Reads and searches go to the department service with values built here.
 * Update and delete derive a page id from the servlet request through the misc service, and add
 * passes the raw request on to the service. Delete also loads the user's write flag for that page
 * from the permissions repository and, on a rejected delete, asks the request validator to explain
 * why. Outcomes are mapped to 200, 401 or 422, and for update and add the service's map supplies
 * the status.
 */
package com.evberex.communicationsuite.controllers.settings.organization;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.entities.settings.DepartmentEntity;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsDepartmentService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.validator.DepartmentRequestValidator;

import java.util.Arrays;
import java.util.Map;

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
@RequestMapping("settings/departments")
public class SettingsDepartmentController {

    private ISettingsDepartmentService settingsDepartmentService;

    private MiscService miscService;

    private DepartmentRequestValidator departmentRequestValidator;

    /**
     * Used only by delete, to read the current user's permission entry for the page being served.
     */
    private IPermissionsRepository permissionsRepository;

    public SettingsDepartmentController(final ISettingsDepartmentService settingsDepartmentService, final MiscService miscService, final DepartmentRequestValidator departmentRequestValidator, final IPermissionsRepository permissionsRepository) {
        this.settingsDepartmentService = settingsDepartmentService;
        this.miscService = miscService;
        this.departmentRequestValidator = departmentRequestValidator;
        this.permissionsRepository = permissionsRepository;
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "{deptId}", produces = "application/json")
    public ResponseEntity<?> getDepartment(@PathVariable String deptId) {
        try {
            // A non-numeric deptId fails in parseInt and, like a service
            // UnprocessableEntityException, yields 422 with the exception message as a JSON
            // string.
            return ResponseEntity.ok(settingsDepartmentService.getDepartmentById(Integer.parseInt(deptId)));
        } catch (UnprocessableEntityException | NumberFormatException e) {
            JSONObject message = new JSONObject();
            message.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(message.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping(produces = "application/json")
    public ResponseEntity<OrganizationFilterResponse> index2(
            @RequestParam(value = "company", required = false, defaultValue = "") Integer company,
            @RequestParam(value = "search_text", required = false, defaultValue = "") String searchText) {
        OrganizationFilterRequest request = new OrganizationFilterRequest();

        // translate user wildcards into SQL LIKE wildcards
        if (!StringUtils.isEmpty(searchText)) {
            // Example: the input a*b?'c becomes a%b_’c, the straight apostrophe being replaced by
            // the right single quotation mark U+2019 so no plain single quote reaches the filter.
            request.setSearchText(searchText.replace("*", "%").replace("?", "_").replace("'", "\u2019"));
        }

        // With no company value the company ids stay unset, so the search is not narrowed by
        // company; otherwise a one-element list is sent.
        if (company != null)
            request.setCompanyIds(Arrays.asList(company));

        // The department page's permissions apply. Selected entries are hidden.
        request.setPageId("settings.departments");
        request.setHideSelected(true);
        // The current user comes from the request context; the service receives that user's id
        // together with the built request.
        User user = ContextManager.get().getUser();
        return ResponseEntity.ok(settingsDepartmentService.findAll(user.getUserId(), request));
    }

    @RateLimiter
    @Secured
    @PutMapping(value = "/{deptId}", produces = "application/json", consumes = "application/json")
    public ResponseEntity<?> update(HttpServletRequest httpRequest, @PathVariable("deptId") String deptId, @RequestBody DepartmentEntity department) {
        String pageId = miscService.getPageId(httpRequest);
        // Unlike getDepartment, a non-numeric deptId is not caught here, so NumberFormatException
        // leaves the handler.
        Map<String, Object> single = settingsDepartmentService.updateDepartment(department, Integer.parseInt(deptId), pageId);
        // The status value is read through toString, so the service may store it as an Integer or
        // a numeric String; the full map, status included, is serialized as the JSON body.
        return ResponseEntity.status(Integer.parseInt((single.get("status")).toString())).body(new JSONObject(single).toString());
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "", produces = "application/json", consumes = "application/json")
    public ResponseEntity<?> addNewDepartment(HttpServletRequest request, @RequestBody DepartmentEntity department) {
        Map<String, Object> list = settingsDepartmentService.addNewDepartment(request, department);
        // The service gets the raw servlet request and chooses the status; it is parsed from the
        // map as in update and the whole map is returned as JSON.
        return ResponseEntity.status(Integer.parseInt(list.get("status").toString())).body(new JSONObject(list).toString());
    }

    @RateLimiter
    @Secured
    @DeleteMapping(value = "/{department_id}", produces = "application/json")
    public ResponseEntity<?> deleteDepartment(HttpServletRequest request, @PathVariable("department_id") Integer id){
        User user = ContextManager.get().getUser();
        String pageId = miscService.getPageId(request);
        // The permission entry for this user and page supplies the write flag that both the
        // service and, on failure, the validator receive.
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);

        Integer writePermission = permissionEntity.getWriteF();
        try {
            settingsDepartmentService.deleteDepartment(request, id, writePermission);
            return ResponseEntity.status(HttpStatus.OK).build();
        } catch (UnprocessableEntityException e) {
            // On a rejected delete the validator is asked again with the same id and write flag to
            // build the map of reasons returned as the 422 body.
            Map<Object, Object> result = departmentRequestValidator.checkDeleteProcess(id, writePermission);
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(new JSONObject(result).toString());
        }catch (AuthorizedException violationException){
            // An AuthorizedException from the service is answered with an empty 401.
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/list/export")
    public ResponseEntity<?> export(HttpServletRequest request) {
        User user = ContextManager.get().getUser();
        try {
            // The export stream is sent as raw bytes with 200; no content type or disposition
            // header is set here.
            return ResponseEntity.ok(settingsDepartmentService.getExportList(user).toByteArray());
        } catch (AuthorizedException e) {
            JSONObject message = new JSONObject();
            message.put("message",e.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(message.toString());
        } catch (UnprocessableEntityException e) {
            return ResponseEntity.unprocessableEntity().build();
        }
    }

}
