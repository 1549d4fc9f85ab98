/*
 * Serves endpoints under settings/personnel that list user leaves, save them in two modes and
 * clear the person-performance report cache. The list handler maps the form body to a report
 * request, sets the current viewer on it, narrows it with the organization permission filter for
 * the calling page and sets the company-name trim before asking the leaves service. The two save
 * handlers differ only in the boolean they pass to saveUserLeaves, false for /leaves and true for
 * /leaves/rewrite, and share the same error mapping.
 */
package com.evberex.communicationsuite.controllers.settings.organization;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.UserLeave;
import com.evberex.communicationsuite.models.reports.requests.UsersLeavesReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.performance.IPersonPerformanceReportService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.IUsersLeavesService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.UsersLeavesRequestMapper;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("settings/personnel")
@CrossOrigin
public class UsersLeavesController {

  private MiscService miscService;

  private IPermissionsService permissionsService;

  private IUsersLeavesService usersLeavesService;

  private UsersLeavesRequestMapper leavesRequestMapper;

  private OrgRequestEditorService orgRequestEditorService;

  private IPersonPerformanceReportService personPerformanceReportService;

  @RateLimiter
  @Secured
  @PostMapping(value = "/users/leaves",
          consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
  public ResponseEntity<?> getLeavesList(
          @RequestBody MultiValueMap<String, String> form,
          HttpServletRequest httpRequest) {
    // Declared outside the try so it can be used afterwards; the early return on mapping failure
    // means it is never null past that block.
    UsersLeavesReportRequest request = null;

    try {
      request = this.leavesRequestMapper.map(form);
    } catch (Exception e) {
      JSONObject err = new JSONObject();
      err.put("message", e.getMessage());
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    User user = ContextManager.get().getUser();
    // Set after mapping, so a viewer id in the form data is always overwritten by the logged-in
    // user's id.
    request.setViewerUserId(user.getUserId());

    String pageId = this.miscService.getPageId(httpRequest);
    // Receives the request after the viewer id is set, and narrows it to what the user may see on
    // the page found by pageId.
    this.orgRequestEditorService.organizationFilterByPermission(user, request, pageId);
    request.setCompanyNameTrim(
            this.permissionsService.companyNameTrim(user.getUserId(), miscService.getPageId(httpRequest)));

    return ResponseEntity.ok(usersLeavesService.getUserLeaves(request, user));
  }

  @RateLimiter
  @Secured
  @PostMapping(value = "/leaves",
          consumes = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<?> saveLeavesList(@RequestBody List<UserLeave> userLeaves,
                                          HttpServletRequest httpRequest) {
    JSONObject message = new JSONObject();
    try {
      // Whatever the service returns becomes the "message" value of the 200 body.
      message.put("message", usersLeavesService.saveUserLeaves(userLeaves, false));
    } catch (AuthorizedException autException) {
      // The 401 body is plain text, not the JSON object the other replies use.
      return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("You are not authorized");
    } catch (UnprocessableEntityException unprocessableEntityException) {
      message.put("message", unprocessableEntityException.getMessage());
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(message.toString());
    }
    return ResponseEntity.ok().body(message.toString());
  }

  @RateLimiter
  @Secured
  @PostMapping(value = "/leaves/rewrite",
          consumes = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<?> saveLeaveList(@RequestBody List<UserLeave> userLeaves,
                                          HttpServletRequest httpRequest) {
    JSONObject message = new JSONObject();
    try {
      // Same as saveLeavesList except that true is passed as the second argument.
      message.put("message", usersLeavesService.saveUserLeaves(userLeaves, true));
    } catch (AuthorizedException autException) {
      return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body("You are not authorized");
    } catch (UnprocessableEntityException unprocessableEntityException) {
      message.put("message", unprocessableEntityException.getMessage());
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(message.toString());
    }
    return ResponseEntity.ok().body(message.toString());
  }

  @RateLimiter
  @Secured
  @DeleteMapping("/leaves/cache")
  public ResponseEntity<?> deletePerformanceCache() {
    // Clears the whole performance report cache with no filter, then replies with an empty 200.
    this.personPerformanceReportService.deleteAllPerformanceReportCache();
    return ResponseEntity.ok().build();
  }

  /**
   * All six collaborators are set here; the class has no other constructor and no setters.
   */
  public UsersLeavesController(final MiscService miscService, final IPermissionsService permissionsService,
                               final IUsersLeavesService usersLeavesService,
                               final UsersLeavesRequestMapper leavesRequestMapper,
                               final OrgRequestEditorService orgRequestEditorService,
                               final IPersonPerformanceReportService personPerformanceReportService) {
    super();
    this.miscService = miscService;
    this.permissionsService = permissionsService;
    this.usersLeavesService = usersLeavesService;
    this.leavesRequestMapper = leavesRequestMapper;
    this.orgRequestEditorService = orgRequestEditorService;
    this.personPerformanceReportService = personPerformanceReportService;
  }


}
