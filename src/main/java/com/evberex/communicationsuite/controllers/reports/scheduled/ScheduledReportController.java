/*
 * Lists, reads, creates, updates and deletes scheduled reports, and also triggers an immediate
 * send, all by delegating to IScheduledReportService. The listing and delete endpoints first build
 * an empty CallListReportRequest and let OrgRequestEditorService fill in organization limits from
 * permissions; the service then receives that request. Each endpoint maps service exceptions to
 * its own status codes and error-body keys. Success messages are looked up in the "messages"
 * bundle using the locale of the user held by ContextManager.
 */
package com.evberex.communicationsuite.controllers.reports.scheduled;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.reports.ScheduledReport;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.scheduled.IScheduledReportService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.ScheduleRequestMapper;
import com.evberex.communicationsuite.utilities.validator.ScheduledReportRequestValidator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@CrossOrigin
@EnableWebMvc
@RestController
@RequestMapping("/report/scheduled")
public class ScheduledReportController implements LoggerSupport {

    /**
     * These fields are set only by the constructor and are then used by every handler.
     */
    private MiscService miscService;
    private OrgRequestEditorService orgRequestEditorService;
    private ScheduleRequestMapper scheduleRequestMapper;
    private IScheduledReportService scheduledReportService;
    private ScheduledReportRequestValidator scheduledReportRequestValidator;

    @RateLimiter
    @Secured
    @GetMapping(value = "", produces = "application/json")
    public ResponseEntity<?> index(@RequestParam MultiValueMap<String, String> requestParams,
                                   HttpServletRequest httpRequest) throws BadRequestException {
        // The user is read once and is used both for the permission filter and by the service.
        User user = ContextManager.get().getUser();

        try {
            // A BadRequestException from the mapper or from the service produces a 400 whose key
            // is "Error", with a capital letter, unlike the other handlers.
            ScheduledReport scheduledReport = scheduleRequestMapper.map(requestParams);

            String pageId = miscService.getPageId(httpRequest);
            // Create an empty request to filter on organization by permission
            CallListReportRequest request = new CallListReportRequest();
            // This overload also takes the user, while delete uses a three-argument form that
            // takes no user.
            orgRequestEditorService.organizationFilterByPermission(user, request, pageId);
            
            // MultiValueMap.size() counts distinct keys, not values; for example, ?a=1&a=2&b=3
            // passes 2.
            return ResponseEntity.ok().body(scheduledReportService.index(scheduledReport, pageId, request, user, requestParams.size()));
        } catch (BadRequestException exception) {
            Map<String, String> message = new HashMap<>();
            message.put("Error", exception.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(message);
        }
    }

    @RateLimiter
    @Secured
    @PutMapping(value = "", produces = "application/json")
    public ResponseEntity<?> triggerSr(@RequestParam(name="sendnow") String scheduleReportId) {
        Map<String, String> message = new HashMap<>();
        try {
            // The text returned by the service becomes the success message.
            message.put("message",  scheduledReportService.triggerScheduleReport(scheduleReportId));
        } catch (BadRequestException e) {
            message.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(message);
        } catch (AuthorizedException e) {
            message.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(message);
        } catch (UnprocessableEntityException e) {
            message.put("message", e.getMessage());
            // An unprocessable trigger is reported as 202 Accepted along with its message, not as
            // an error status.
            return ResponseEntity.status(HttpStatus.ACCEPTED).body(message);
        }
        return ResponseEntity.ok().body(message);  
    }
    
    @RateLimiter
    @Secured
    @PutMapping(value = "/{id}", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> update(@RequestBody MultiValueMap<String, String> form, @PathVariable String id) {
        try {
            // The success message is built only after this call returns without throwing.
            scheduledReportService.update(form, id);
        } catch (BadRequestException e) {
            Map<String, String> error = new HashMap<>();
            error.put("error", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        } catch (UnprocessableEntityException e) {
            JSONObject message = new JSONObject();
            // The 422 body does not come from the exception's text; the validator is run again on
            // the same form to list the field errors.
            message.put("errors", scheduledReportRequestValidator.checkFromMap(form));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(message.toString());
        } catch (Exception e) {
            // Any other failure is printed to stderr and then answered with an empty 500.
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }

        User user = ContextManager.get().getUser();
        // The bundle is loaded only on the success path, using the current user's locale.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Map<String, String> message = new HashMap<>();
        message.put("message", bundle.getString("scheduled_report_update"));

        return ResponseEntity.ok().body(message);
    }

    @RateLimiter
    @Secured
    @PostMapping(consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> insert(@RequestBody MultiValueMap<String, String> form) {
        try {
            // Exceptions are handled exactly as in update, with the same error keys and status
            // codes.
            scheduledReportService.store(form);
        } catch (BadRequestException e) {
            Map<String, String> error = new HashMap<>();
            error.put("error", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        } catch (UnprocessableEntityException e) {
            JSONObject message = new JSONObject();
            message.put("errors", scheduledReportRequestValidator.checkFromMap(form));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(message.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Map<String, String> message = new HashMap<>();
        // The message key differs from update, so the client can tell an insert from an update.
        message.put("message", bundle.getString("scheduled_report_insert"));

        return ResponseEntity.ok().body(message);
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "/{id}", produces = "application/json")
    public ResponseEntity<?> indexById(@PathVariable Integer id) {
        // The lookup is limited to the current user's id. The result is sent as its string form,
        // and exceptions are not caught here.
        return ResponseEntity.ok().body(scheduledReportService.indexById(ContextManager.get().getUser().getUserId(), id).toString());
    }


    @RateLimiter
    @Secured
    @DeleteMapping(value = "/{id}", produces = "application/json")
    public ResponseEntity<?> delete(@PathVariable Integer id, HttpServletRequest httpRequest) {

    	String pageId = miscService.getPageId(httpRequest);
    	
    	User user = ContextManager.get().getUser();
    	ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        //validation by organization
    	 CallListReportRequest request = new CallListReportRequest();
    	 try {
			orgRequestEditorService.organizationFilterByPermission(request, pageId, false);
			// The delete goes ahead only after the permission filter has returned normally; any
			// exception from either call skips it.
			scheduledReportService.deleteById(id, request);
			Map<String, String> message = new HashMap<>();
			message.put("message", bundle.getString("Schedule_report_delete_success"));
			return ResponseEntity.status(HttpStatus.OK).body(message);
		} catch (UnprocessableEntityException e1) {
			Map<String, String> message = new HashMap<>();
			message.put("message", e1.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(message);
		} catch (AuthorizedException e) {
			// The 401 body is a bare localized string, not a JSON map like the other responses.
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(bundle.getString("Unauthorized"));
		}
    }
    /**
     * Constructor injection supplies all five collaborators.
     */
    public ScheduledReportController(
        MiscService miscService, 
        OrgRequestEditorService orgRequestEditorService,
        ScheduleRequestMapper scheduleRequestMapper,
        IScheduledReportService  scheduledReportService,
        ScheduledReportRequestValidator scheduledReportRequestValidator

    ) {
        this.miscService = miscService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.scheduleRequestMapper = scheduleRequestMapper;
        this.scheduledReportService = scheduledReportService;
        this.scheduledReportRequestValidator = scheduledReportRequestValidator; 

    }
}
