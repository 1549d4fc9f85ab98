/*
 * Serves the user-administration endpoints under /settings/users: changing another user's name and
 * password, authorizing users, bulk deletion, single-user lookup and hunt-group extension
 * membership. Each handler hands its input to ISettingsUserService or IUserService and turns the
 * checked exceptions it expects into an HTTP status with a small JSON body. The credential handler
 * is the only one that touches sessions: it decrypts the password first, runs the update, and then
 * ends the target user's session through LoginCheck when a user name was sent. Localized success
 * texts come from the "messages" bundle, chosen by the locale of the user held in ContextManager's
 * current context.
 */
package com.evberex.communicationsuite.controllers.settings.organization;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.NotAcceptableException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.settings.HuntMember;
import com.evberex.communicationsuite.models.settings.responses.users.UserDataResponse;
import com.evberex.communicationsuite.models.users.AnotherUserUpdateRequest;
import com.evberex.communicationsuite.models.users.AuthorizeUserRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.scheduleds.LoginCheck;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsUserService;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.PersonnelListRequestMapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.QueryParam;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/settings/users")
@CrossOrigin(maxAge = 3600)
public class SettingsUserController {
  /**
   * Supplies the hunt-member operations: listing, status update, and adding or removing
   * extensions.
   */
  private IUserService userService;

  /**
   * Used here only to end a user's session after that user's name has been changed.
   */
  private LoginCheck loginCheck;

  /**
   * Handles password decryption, credential updates, authorization, bulk deletion and single-user
   * lookup.
   */
  private ISettingsUserService userSettingsService;

  /**
   * Turns the form-encoded bulk-delete body into a PersonnelListReportRequest.
   */
  private PersonnelListRequestMapper personnelMapper;

  /**
   * Updates the credentials of the user in the path; a 200 carries the localized Password_reset
   * text, while a 400 or 202 carries the failure message under "message".
   */
  @RateLimiter
  @Secured
  @PutMapping(value = "/{userId}",
      consumes = MediaType.APPLICATION_JSON_VALUE,
      produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<?> updateUserUserNameAndPassword(@RequestBody AnotherUserUpdateRequest passwordUpdateRequest,
                                                         @PathVariable Integer userId, HttpServletRequest request) throws Exception {
    JSONObject errorMessage = new JSONObject();
    JSONObject successfulMessage = new JSONObject();
    User user = ContextManager.get().getUser();
    ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
    try {
      // decrypt
      String password = this.userSettingsService.decryptPassword(passwordUpdateRequest.getEncryptedPassword());
      passwordUpdateRequest.setPassword(password);

      // do reset
      this.userSettingsService.updateOtherUserNameAndPassword(passwordUpdateRequest, userId);

      // handle session
      if (Objects.nonNull(passwordUpdateRequest.getUserName())) {
        // Runs whenever a user name is present, so the target must sign in again; this happens
        // after the update, which means a failed update leaves the session open.
        this.loginCheck.endUserSession((long) userId.intValue());

        // If callers renamed themselves, their own session was just closed, and this throw ends
        // the request with the login time-out error.
        if (userId.equals(user.getUserId())) {
          throw AuthorizedException.throwLoginTimeOut();
        }
      }

      // An LDAP reset returns the same Password_reset text as the normal path, only earlier; the
      // object is named errorMessage, but this is a success reply.
      if (Objects.nonNull(passwordUpdateRequest.getResetToLdapPassword())) {
        errorMessage.put("message", bundle.getString("Password_reset"));
        return ResponseEntity.status(HttpStatus.OK).body(errorMessage.toString());
      }
    } catch (IllegalArgumentException ex) {
      // Argument errors are reported with 202 ACCEPTED rather than a 4xx status.
      errorMessage.put("message",ex.getMessage());
      return ResponseEntity.status(HttpStatus.ACCEPTED).body(errorMessage.toString());
    } catch (ConstraintViolationException e) {
      // Each pass overwrites the same "message" key, so with two violations only the one iterated
      // last reaches the client.
      for (ConstraintViolation<?> violation : e.getConstraintViolations()) {
        errorMessage.put("message", violation.getMessage());
      }
      return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage.toString());
    } catch (BadRequestException | UnprocessableEntityException e) {
      errorMessage.put("message", e.getMessage());
      return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage.toString());
    }

    successfulMessage.put("message", bundle.getString("Password_reset"));
    return ResponseEntity.ok().body(successfulMessage.toString());
  }

  /**
   * Authorizes a user through the settings service; failures use the "error" key, except the mail
   * case below, which uses "warning".
   */
  @RateLimiter
  @Secured
  @PostMapping(value = "/authorize",
          consumes = MediaType.APPLICATION_JSON_VALUE,
          produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<?> authorizeUser(@RequestBody AuthorizeUserRequest requestModal,
                                         HttpServletRequest request) {
    try {
      this.userSettingsService.authorizeUser(requestModal);
    } catch (BadRequestException e) {
      JSONObject errorMessage = new JSONObject();
      errorMessage.put("error", e.getMessage());
      return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage.toString());
    } catch (UnprocessableEntityException e) {
      // This is a plain substring test, so a message such as "Email could not be sent" also
      // matches and is sent as a 200 warning instead of a 422.
      if (e.getMessage().contains("mail")) {
        JSONObject errorMessage = new JSONObject();
        errorMessage.put("warning", e.getMessage());
        return ResponseEntity.status(HttpStatus.OK).body(errorMessage.toString());
      } else {
        JSONObject errorMessage = new JSONObject();
        errorMessage.put("error", e.getMessage());
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(errorMessage.toString());
      }
    }
    // Success returns 200 with an empty body.
    return ResponseEntity.ok().build();
  }

  /**
   * Form-encoded bulk delete: the mapper builds the filter request and the service's result is
   * returned as the 200 body.
   */
  @RateLimiter
  @Secured
  @PutMapping(value = "/delete", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
  public ResponseEntity<?> deleteUsersInBulk(@RequestBody MultiValueMap<String, String> form) {
    try {
      PersonnelListReportRequest request = this.personnelMapper.map(form);
      return ResponseEntity.ok(this.userSettingsService.deleteUsersInBulk(request));
    } catch (BadRequestException e) {
      JSONObject err = new JSONObject();
      err.put("message", e.getMessage());
      return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
    }
  }

  /**
   * The id is taken as a String so that non-numeric input gets a clean 422 with no body instead of
   * a binding error.
   */
  @RateLimiter
  @Secured
  @GetMapping(value = "/{userId}", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<UserDataResponse> index(@PathVariable String userId) {
    UserDataResponse response;
    try {
      // Both "12a" and "3000000000" (which overflows int) throw NumberFormatException and get 422.
      response = this.userSettingsService.getUserInfo(Integer.parseInt(userId));
    } catch (NumberFormatException e) {
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).build();
    }
    return ResponseEntity.ok().body(response);
  }

  /**
   * Overload of index for hunt members; any exception at all becomes a 500 with no body.
   */
  @RateLimiter
  @Secured
  @GetMapping(value = "hunt-members/{huntId}/get", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<?> index(@PathVariable Long huntId) {
    try {
      return ResponseEntity.ok().body(this.userService.getHuntMemberList(huntId));
    } catch (Exception e) {
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
    }
  }

  /**
   * Updates a hunt member's status; BadRequestException maps to 400 and
   * UnprocessableEntityException to 422, each with the message text.
   */
  @RateLimiter
  @Secured
  @PutMapping(value = "/hunt-members", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<?> updateHunterStatus(@RequestBody HuntMember request) {
    try {
      this.userService.updateHunter(request);
    } catch (BadRequestException e) {
      JSONObject err = new JSONObject();
      err.put("message", e.getMessage());
      return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
    } catch (UnprocessableEntityException e) {
      JSONObject err = new JSONObject();
      err.put("message", e.getMessage());
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

    return ResponseEntity.ok().build();
  }

  /**
   * Adds an extension to a hunt group; the service receives a new HuntMember built from the path
   * id and the extension.
   */
  @RateLimiter
  @Secured
  @PostMapping("/hunt-members/{huntId}")
  public ResponseEntity<?> addExtension(@PathVariable("huntId") Long huntId, @QueryParam("extension") String extension) {
    User user = ContextManager.get().getUser();
    ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

    HuntMember request = new HuntMember();
    request.setHuntId(huntId);
    request.setExtension(extension);
    // The status is fixed at 1 here and in deleteExtension, whatever the caller sends.
    request.setStatus((short) 1);
    try {
      this.userService.addExtension(request);
      JSONObject message = new JSONObject();
      message.put("message", bundle.getString("Extension_added"));
      return ResponseEntity.ok(message.toString());
    } catch (BadRequestException e) {
      JSONObject errorMessage = new JSONObject();
      errorMessage.put("message", e.getMessage());
      return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage.toString());
    } catch (AuthorizedException e) {
      JSONObject message = new JSONObject();
      message.put("message", e.getMessage());
      return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(message.toString());
    } catch (RequestErrorResponse errorResponse) {
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(errorResponse.getError().toString());
    } catch (Exception e) {
      JSONObject err = new JSONObject();
      err.put("message", e.getMessage());
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
    }

  }

  /**
   * Removes an extension from a hunt group; unlike the other handlers, errors go out as a Map that
   * Spring serializes, under the "error" key.
   */
  @RateLimiter
  @Secured
  @DeleteMapping("/hunt-members/{huntId}")
  public ResponseEntity<?> deleteExtension(@PathVariable("huntId") Long huntId, @QueryParam("extension") String extension) {
    HuntMember request = new HuntMember();
    request.setHuntId(huntId);
    request.setExtension(extension);
    request.setStatus((short) 1);
    try {
      this.userService.deleteExtension(request);
    } catch (NotAcceptableException ex) {
      Map<String, String> error = new HashMap<>();
      error.put("error", ex.getMessage());
      // A NotAcceptableException is reported with 200 and an error entry, not a failure status.
      return ResponseEntity.status(HttpStatus.OK).body(error);
    } catch (UnprocessableEntityException ex) {
      Map<String, String> error = new HashMap<>();
      error.put("error", ex.getMessage());
      return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(error);
    } catch (Exception e) {
      Map<String, String> error = new HashMap<>();
      error.put("error", e.getMessage());
      // Any other exception falls to 400.
      return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
    }
    return ResponseEntity.ok().build();
  }


  /**
   * Dependencies come in only through this constructor; since it is the class's only constructor,
   * Spring uses it for injection.
   */
  public SettingsUserController(final IUserService userService, final LoginCheck loginCheck,
                                final ISettingsUserService userSettingsService, final PersonnelListRequestMapper personnelMapper) {
    this.userService = userService;
    this.loginCheck = loginCheck;
    this.userSettingsService = userSettingsService;
    this.personnelMapper = personnelMapper;
  }
}
