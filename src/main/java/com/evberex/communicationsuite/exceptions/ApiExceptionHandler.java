/*
 * Turns exceptions that escape Spring controllers into JSON error responses, with one handler
 * method per exception family. Each handler picks the HTTP status and builds a
 * BaseExceptionResponse; the report-timeout handler builds a plain map instead. Spring routes each
 * exception to the most specific matching handler, and the Exception handler catches everything
 * else. Each handler that receives the request also passes it to logAlarm, which writes one
 * semicolon-delimited line to the alarm logger. Server-error and validation messages come from the
 * "messages" bundle in the current user's locale, or "en" when the context has no user.
 */
package com.evberex.communicationsuite.exceptions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.evberex.communicationsuite.exceptions.services.AuthenticationException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.GeneralServiceException;
import com.evberex.communicationsuite.exceptions.services.ValidationGeneralException;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.notifications.INotification;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.FileHelper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@ControllerAdvice
@RestController
public class ApiExceptionHandler implements LoggerSupport {

    /**
     * Read only for its active profiles, which decide which properties file is checked for
     * notification URLs.
     */
    private Environment environment;
    /**
     * Receives a list of channel names plus a parameter map; only the catch-all handler uses it.
     */
    private INotification notificationSenderService;

    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public final BaseExceptionResponse handleGeneralExceptions(Exception exception, HttpServletRequest request) {

        // When the context holds no user, the caller is treated as a client and English is used.
        User user = ContextManager.get().getUser();
        String[] activeProfiles = environment.getActiveProfiles();
        // Only the first active profile is checked: if it is "test", the test properties under
        // src/test/resources are read, otherwise the top-level application.properties. The file is
        // resolved against the working directory, not the classpath.
        String propertiesFile = activeProfiles.length > 0 && activeProfiles[0].equalsIgnoreCase("test")
                ? "/src/test/resources/application-test.properties" : "/application.properties";
        boolean isClient = (user == null);
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(isClient ? "en" : user.getLocale()));
        final BaseExceptionResponse exceptionResponse = new BaseExceptionResponse(
                bundle.getString("internal_server_error_message"), HttpStatus.INTERNAL_SERVER_ERROR.value(), null);

        // Logging comes before the notification steps, so the alarm and error lines are written
        // even if a step below returns early.
        logAlarm(request, exception);
        getLogger().error("[INTERNAL_SERVER_ERROR] An Error occurred. Exception: " + exception + "Exception Message: " + exception.getMessage());
        exception.printStackTrace();

        // The same path string is sent as "environment" in both notification payloads, showing
        // which configuration raised the alert.
        Path path = Paths.get(System.getProperty("user.dir"), propertiesFile);
        ResourceBundle options = FileHelper.getResourceFile(path);
        try {
            // A non-empty slack.url turns the Slack alert on; only the channel name and parameters
            // are passed on, not the URL itself.
            String isSlackEnable = options.getString("slack.url");

            if (!isSlackEnable.isEmpty()) {
                ArrayList<String> channelList = new ArrayList<String>(Arrays.asList("slack"));
                HashMap<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("slackMessageInfo", "internalServerError");
                parameters.put("exception", exception);
                parameters.put("request", request);
                parameters.put("environment", path.toString());
                notificationSenderService.sendNotification(channelList, parameters);
            }
        } catch (NullPointerException nullPointerException) {
            // A NullPointerException in the Slack step returns the prepared response at once, so
            // the Google Chat step below is skipped.
            return exceptionResponse;
        }
        try {
            // Checked separately from Slack: when both URLs are set, two notifications go out,
            // Slack first.
            String isGoogleChatEnable = options.getString("google.chat.url");

            if (!isGoogleChatEnable.isEmpty()) {
                ArrayList<String> channelList = new ArrayList<String>(Arrays.asList("GoogleChat"));
                HashMap<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("googleChatMessageInfo", "internalServerError");
                parameters.put("exception", exception);
                parameters.put("request", request);
                parameters.put("environment", path.toString());
                notificationSenderService.sendNotification(channelList, parameters);
            }
            // The body is returned whether or not any notification was sent; the 500 status comes
            // from the annotation.
            return exceptionResponse;
        } catch (NullPointerException nullPointerException) {
            return exceptionResponse;
        }
    }

    @ExceptionHandler(GeneralServiceException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public final ResponseEntity<BaseExceptionResponse> handleValidationGeneralException(
            final GeneralServiceException exception, HttpServletRequest request) {
        // Passes through the exception's own message and field errors with status 500; the errors
        // map is left out of the JSON when it is null. UsedInEnums.valueOf failures end up here.
        final BaseExceptionResponse exceptionResponse = new BaseExceptionResponse(exception.getMessage(),
                HttpStatus.INTERNAL_SERVER_ERROR.value(), exception.getErrors());
        logAlarm(request, exception);
        return new ResponseEntity<>(exceptionResponse, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @ExceptionHandler(ValidationGeneralException.class)
    @ResponseStatus(HttpStatus.UNPROCESSABLE_ENTITY)
    public final ResponseEntity<BaseExceptionResponse> handleValidationGeneralException(
            final ValidationGeneralException exception, HttpServletRequest request) {
        // Same body shape as the service-exception case, but answered with 422.
        final BaseExceptionResponse exceptionResponse = new BaseExceptionResponse(exception.getMessage(),
                HttpStatus.UNPROCESSABLE_ENTITY.value(), exception.getErrors());
        logAlarm(request, exception);
        return new ResponseEntity<>(exceptionResponse, HttpStatus.UNPROCESSABLE_ENTITY);
    }

    @ResponseStatus(HttpStatus.UNPROCESSABLE_ENTITY)
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public final ResponseEntity<BaseExceptionResponse> handleDataBidingExceptions(MethodArgumentNotValidException e) {

        // Validation messages are localized by the current user's locale, or "en" with no user.
        User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user == null ? "en" : user.getLocale()));

        getLogger().error("[Constrain_Violation_Exception (Data binding)] An Error occurred. Exception: " + e + "Exception Message: "
                + e.getMessage());
        // Groups field errors by field name and keeps every message in order. For example, two
        // failures on email and one on name give {email: [m1, m2], name: [m3]}. The top-level
        // message is the localized Invalid_parameter_set text.
        Map<String, List<String>> errors = new HashMap<>();
        e.getBindingResult().getFieldErrors().forEach(error -> {
            if (errors.containsKey(error.getField())) {
                List<String> err = errors.get(error.getField());
                err.add(error.getDefaultMessage());
                errors.put(error.getField(), err);
            } else
                errors.put(error.getField(), new ArrayList<>(Collections.singletonList(error.getDefaultMessage())));
        });

        final BaseExceptionResponse exceptionResponse = new BaseExceptionResponse(
                bundle.getString("Invalid_parameter_set"), HttpStatus.UNPROCESSABLE_ENTITY.value(), errors);

        return new ResponseEntity<>(exceptionResponse, HttpStatus.UNPROCESSABLE_ENTITY);
    }

    @ResponseStatus(HttpStatus.UNPROCESSABLE_ENTITY)
    @ExceptionHandler(ConstraintViolationException.class)
    public ResponseEntity<Object> handleConstraintViolation(ConstraintViolationException e) {

        User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user == null ? "en" : user.getLocale()));

        getLogger().error("[Constrain_Violation_Exception] An Error occurred. Exception: " + e + "Exception Message: "
                + e.getMessage());

        Map<String, List<String>> errors = new HashMap<>();
        for (ConstraintViolation<?> violation : e.getConstraintViolations()) {
            String path = violation.getPropertyPath().toString();
            // Only the last path segment is kept as the field key: create.request.email becomes
            // email, and a path with no dot is used whole. Violations whose paths end in the same
            // name therefore share one list.
            String field = path.substring(path.lastIndexOf(".") + 1);
            if (errors.containsKey(field)) {
                List<String> err = errors.get(field);
                err.add(violation.getMessage());
                errors.put(field, err);
            } else
                errors.put(field, new ArrayList<>(Collections.singletonList(violation.getMessage())));
        }

        final BaseExceptionResponse exceptionResponse = new BaseExceptionResponse(
                bundle.getString("Invalid_parameter_set"), HttpStatus.UNPROCESSABLE_ENTITY.value(), errors);
        return new ResponseEntity<>(exceptionResponse, HttpStatus.UNPROCESSABLE_ENTITY);
    }

    @ResponseStatus(HttpStatus.UNPROCESSABLE_ENTITY)
    @ExceptionHandler({InvalidFormatException.class, MismatchedInputException.class})
    public ResponseEntity<Object> handlerIllegalArgumentException(JsonProcessingException e) {

        User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user == null ? "en" : user.getLocale()));

        // The branch only changes the log tag; both types produce the same response.
        if (e instanceof InvalidFormatException) {
            getLogger().error("[Invalid_Format_Exception] An Error occurred. Exception: " + e + " Exception Message: "
                    + e.getMessage());
        } else if (e instanceof MismatchedInputException) {
            getLogger().error("[Mismatched_Input_Exception] An Error occurred. Exception: " + e + " Exception Message: "
                    + e.getMessage());
        }

        final BaseExceptionResponse exceptionResponse = new BaseExceptionResponse(
                bundle.getString("Invalid_parameter_set"), HttpStatus.UNPROCESSABLE_ENTITY.value());
        return new ResponseEntity<>(exceptionResponse, HttpStatus.UNPROCESSABLE_ENTITY);
    }

    @ExceptionHandler(AuthorizedException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    public final ResponseEntity<BaseExceptionResponse> handleGeneralServiceException(
            final AuthorizedException exception, HttpServletRequest request) {
        final BaseExceptionResponse exceptionResponse;
        if (Objects.nonNull(exception.getError())) {
            exceptionResponse = new BaseExceptionResponse(exception.getMessage(), HttpStatus.UNAUTHORIZED.value(), null,
                    exception.getError());
        } else {
            exceptionResponse = new BaseExceptionResponse(exception.getMessage(), HttpStatus.UNAUTHORIZED.value(), null);
        }
        logAlarm(request, exception);
        return new ResponseEntity<>(exceptionResponse, HttpStatus.UNAUTHORIZED);
    }

    @ExceptionHandler(AuthenticationException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    public final ResponseEntity<BaseExceptionResponse> handleGeneralServiceException(
            final AuthenticationException exception, HttpServletRequest request) {

        // Authentication failures answer 403 with only the exception message.
        final BaseExceptionResponse exceptionResponse = new BaseExceptionResponse(exception.getMessage(), HttpStatus.FORBIDDEN.value(), null);
        logAlarm(request, exception);
        return new ResponseEntity<>(exceptionResponse, HttpStatus.FORBIDDEN);
    }

    @ExceptionHandler(HttpMessageNotReadableException.class)
    @ResponseStatus(HttpStatus.UNSUPPORTED_MEDIA_TYPE)
    public final ResponseEntity<BaseExceptionResponse> handleGeneralMediaTypeException(
            final HttpMessageNotReadableException exception, HttpServletRequest request) {

        // The parser's own message is sent to the client unchanged, with status 415.
        final BaseExceptionResponse exceptionResponse = new BaseExceptionResponse(exception.getMessage(), HttpStatus.UNSUPPORTED_MEDIA_TYPE.value(), null);
        logAlarm(request, exception);
        return new ResponseEntity<>(exceptionResponse, HttpStatus.UNSUPPORTED_MEDIA_TYPE);
    }

    @ExceptionHandler(BadRequestException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public final ResponseEntity<BaseExceptionResponse> handleBadRequestExceptionException(
            final BadRequestException exception, HttpServletRequest request) {
        // Bad requests answer 400 with the exception's message and no field errors.
        final BaseExceptionResponse exceptionResponse = new BaseExceptionResponse(exception.getMessage(),
                HttpStatus.BAD_REQUEST.value(), null);
        logAlarm(request, exception);
        return new ResponseEntity<>(exceptionResponse, HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(AcceptedRequestException.class)
    @ResponseStatus(HttpStatus.OK)
    public final ResponseEntity<BaseExceptionResponse> handleAcceptedRequestExceptionException(
            final AcceptedRequestException exception, HttpServletRequest request) {
        // A success-style response: status 200 with the exception message as the body, still
        // logged as an alarm.
        final BaseExceptionResponse exceptionResponse = new BaseExceptionResponse(exception.getMessage(), HttpStatus.OK.value(), null);
        logAlarm(request, exception);
        return new ResponseEntity<>(exceptionResponse, HttpStatus.OK);
    }

    @ExceptionHandler(TooManyRequestException.class)
    @ResponseStatus(HttpStatus.TOO_MANY_REQUESTS)
    public final ResponseEntity<BaseExceptionResponse> handleTooManyRequestException(
            final TooManyRequestException exception, HttpServletRequest request) {
        // The status here is set by the handler, not read from the exception; both are 429 because
        // TooManyRequestException's constructors set that value.
        final BaseExceptionResponse exceptionResponse = new BaseExceptionResponse(exception.getMessage(), HttpStatus.TOO_MANY_REQUESTS.value(), null);
        logAlarm(request, exception);
        return new ResponseEntity<>(exceptionResponse, HttpStatus.TOO_MANY_REQUESTS);
    }

    @ExceptionHandler(ReportTimeoutException.class)
    public ResponseEntity<Map<String, Object>> handleReportTimeout(ReportTimeoutException ex) {
        // Answers 428 with the one-entry map {timeout: message} instead of a
        // BaseExceptionResponse, and writes no alarm line.
        Map<String, Object> body = new HashMap<>();
        body.put("timeout", ex.getMessage());

        return ResponseEntity.status(HttpStatus.PRECONDITION_REQUIRED).body(body);
    }

    /**
     * Builds one line of KEY:value; pairs for the alarm logger. With no request or a blank URI,
     * nothing is added, but the empty line is still logged.
     */
    private void logAlarm(final HttpServletRequest request, final Exception exception) {
        StringBuilder alarmLog = new StringBuilder();

        if (request != null && StringUtils.isNoneBlank(request.getRequestURI())) {
            // Checks both the context and its user, so this also works when no context is set.
            User user = ContextManager.get() != null && ContextManager.get().getUser() != null ? ContextManager.get().getUser() : null;
            // Missing headers and an absent query string are written as the text null.
            String ip = request.getHeader("X-Forwarded-For");
            String platform = request.getHeader("User-Agent");
            String authToken = request.getHeader("Authorization");

            // The time is the server's local clock, formatted as year-month-day
            // hour:minute:second.
            alarmLog.append("TIME:").append(DateTime.now().toString("yyyy-MM-dd HH:mm:ss")).append(";");
            alarmLog.append("USERID:").append(Objects.nonNull(user) ? user.getUserId() : "null").append(";");
            alarmLog.append("USERNAME:")
                    .append(Objects.nonNull(user) && !StringUtils.isEmpty(user.getUserName()) ? user.getUserName() : "null")
                    .append(";");
            alarmLog.append("URI:").append(request.getRequestURI()).append(";");
            alarmLog.append("PARAMETERS:").append(request.getQueryString()).append(";");
            alarmLog.append("IP:").append(ip).append(";");
            alarmLog.append("PLATFORM:").append(platform).append(";");
            // Only record whether a token was sent, never the token itself
            alarmLog.append("AUTHTOKEN:").append(authToken == null ? null : "[PROTECTED]").append(";");
            alarmLog.append("ERRORMESSAGE:").append(exception.getMessage()).append(";");
        }
        LoggerSupport.getLogger("alarm.logger").error(alarmLog.toString());
    }

    /**
     * Spring supplies both collaborators through this single constructor.
     */
    public ApiExceptionHandler(final Environment environment, final INotification notificationSenderService) {
        this.environment = environment;
        this.notificationSenderService = notificationSenderService;
    }

}
