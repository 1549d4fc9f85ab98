/*
 * Serves the signed-in user's own data under /users: a profile payload, a password change, and two
 * push-notification triggers. The profile handler reads the user and login type from the request
 * context. For full logins it assembles permissions, subordinates, dashboards, global properties
 * and the application version from several injected services. The password handler decrypts the
 * submitted values before delegating, and the notification handlers map a boolean service result
 * and a BadRequestException onto 200, 400 or 500.
 */
package com.evberex.communicationsuite.controllers.users;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.settings.Properties;
import com.evberex.communicationsuite.models.settings.responses.users.UserInfoDetailResponse;
import com.evberex.communicationsuite.models.users.DialNumberRequest;
import com.evberex.communicationsuite.models.users.PingRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.models.users.UserPasswordUpdateRequest;
import com.evberex.communicationsuite.services.interfaces.dashboards.ICustomDashboardService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsUserService;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

import lombok.AllArgsConstructor;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/users")
@CrossOrigin(maxAge = 3600)

@AllArgsConstructor
public class UserController implements LoggerSupport {

    private IUserService userService;
    private ISettingsUserService settingsUserService;
    private IPropertiesService propertiesService;
    private IPermissionsService permissionsService;
    private ICustomDashboardService customDashboardService;

    @RateLimiter
    @Secured
    @GetMapping("/me/get")
    public ResponseEntity<?> index() throws IOException, XmlPullParserException {
        User user = ContextManager.get().getUser();
        // For login type "chr" only locale and name are returned, and only when the locale is set;
        // otherwise the body is an empty map. None of the services below are consulted on this
        // path.
        if(ContextManager.get().getLoginType().equals("chr")){
            String locale = user.getLocale();
            Map<String, Object> responseData = new HashMap<>();
            if(locale != null){
                responseData.put("locale", locale);
                responseData.put("name", user.getName());
            }
            return ResponseEntity.ok(responseData);
        }
        UserInfoDetailResponse userInfoDetailResponse = new UserInfoDetailResponse();
        userInfoDetailResponse.setPermissions(permissionsService.findAll(user, ContextManager.get().getLoginType()));
        userInfoDetailResponse.setPasswordEditable(userService.isPasswordChangeable(user.getUserId()));
        userInfoDetailResponse.setCompanyNameTrim(permissionsService.companyNameTrim(user.getUserId()));
        userInfoDetailResponse.setStatus(HttpStatus.OK.value());
        userInfoDetailResponse.setQuickSearch(true);
        userInfoDetailResponse.setData(userService.findAll(user));
        Map<String, Integer> globalOptions = new HashMap<>();
        // ArchiveDate may be absent and then becomes a null archive date. IncludeGroupCalls,
        // ExportLimit and ExportQueryDurationLimit are parsed as integers without a null check, so
        // those properties must exist and hold digits, e.g. "1" makes show_incoming_numbers 1.
        Properties archiveDate = propertiesService.getByKey("ArchiveDate");
        globalOptions.put("show_incoming_numbers", Integer.parseInt(propertiesService.getByKey("IncludeGroupCalls").getValue()));
        userInfoDetailResponse.setArchiveDate(Objects.nonNull(archiveDate) ? archiveDate.getValue() : null);
        userInfoDetailResponse.setGlobalOptions(globalOptions);
        userInfoDetailResponse.setSubordinates(userService.getSubordinates(user.getUserId()));
        userInfoDetailResponse.setCustomDashboards(customDashboardService.index(user, "custom-dashboards"));
        userInfoDetailResponse.setExportLimit(Integer.parseInt(propertiesService.getByKey("ExportLimit").getValue()));
        userInfoDetailResponse.setExportQueryDurationLimit(Integer.parseInt(propertiesService.getByKey("ExportQueryDurationLimit").getValue()));
        // Without a manifest version, read the version from pom.xml
        try {
            // Throwing here only serves as a jump into the catch block below when the package has
            // no implementation version.
            if (Objects.isNull(this.getClass().getPackage().getImplementationVersion())) {
                throw new Exception();
            }
            userInfoDetailResponse.setVersion(this.getClass().getPackage().getImplementationVersion());
        } catch (Exception ignored){
            MavenXpp3Reader reader = new MavenXpp3Reader();
            // pom.xml is resolved against the process working directory; if it cannot be opened or
            // parsed, the IOException or XmlPullParserException leaves the method, as its throws
            // clause allows.
            try(FileReader fileReader = new FileReader("pom.xml")) {
                Model model = reader.read(fileReader);
                userInfoDetailResponse.setVersion(model.getVersion());
            }
        }
        // The version is always set by this point, since a missing or unreadable pom.xml ends the
        // method with an exception instead.
        return ResponseEntity.ok(userInfoDetailResponse);
    }

    @RateLimiter
    @Secured
    @PutMapping(value = "/me", consumes = { MediaType.APPLICATION_JSON_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE })
    public ResponseEntity<?> update(@RequestBody final UserPasswordUpdateRequest requestBody,
                                    @RequestHeader @Valid final HttpHeaders httpHeaders) {

        // Both fields arrive encrypted; a failure to decrypt either one returns 422 with the plain
        // text "Invalid parameter" before the service is called.
        String password, password_confirmation;
        try {
            password = this.settingsUserService.decryptPassword(requestBody.getEncryptedPassword());
            password_confirmation = this.settingsUserService.decryptPassword(requestBody.getEncryptedPasswordConfirmation());
        }catch (Exception e){
            return ResponseEntity.status(422).body("Invalid parameter");
        }
        // The decrypted values are written back into the same request object, which is what the
        // service receives.
        requestBody.setPassword(password);
        requestBody.setPasswordConfirmation(password_confirmation);
        // The Authorization header value is forwarded unchanged as the token; it is null if the
        // header is absent.
        var token = httpHeaders.getFirst(HttpHeaders.AUTHORIZATION);
        var response = this.userService.update(token, requestBody);
        // Success is recognised by the exact runtime class: only a UserPasswordUpdateRequest
        // answers 200, and any other object, including a subclass, is returned as the body with
        // 422.
        if (response.getClass() != UserPasswordUpdateRequest.class) {
            return ResponseEntity.status(422).body(response);
        }
        return ResponseEntity.status(200).body(response);
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/dialNumber", consumes = { MediaType.APPLICATION_JSON_VALUE }, produces = { MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8" })
    public ResponseEntity<?> notification(@RequestBody DialNumberRequest request) {
        try {
            // A true result answers 200; false falls through to the empty 500 at the end, and only
            // BadRequestException is turned into a 400 with a JSON message.
            if (this.userService.sendPushNotification(request)) {
                return ResponseEntity.ok().build();
            }
        } catch (BadRequestException e) {
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage.toString());
        }
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/ping/get", consumes = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity<?> pingNotification(@RequestBody PingRequest request) {
        try {
            // Only the extension from the ping body is used; the result handling matches the dial
            // number endpoint.
            if (this.userService.sendEmptyPushNotification(request.getExtension())) {
                return ResponseEntity.ok().build();
            }
        } catch (BadRequestException e) {
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage.toString());
        }
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
    }
}
