/*
 * Serves the /dashboard/alarm endpoints: it lists a serial's alarms, reads, creates, updates and
 * deletes single alarms, and lists channels. Every data operation goes to the injected alarm
 * service. Create and update first turn the URL-encoded form into a DashboardAlarm through the
 * mapper. If the mapper recorded any errors, they answer 422 with those errors plus a localized
 * message and never call the service. Every handler returns a HashMap body, and a successful write
 * or delete puts true under the shared result key. The two collaborators are set once in the
 * constructor and only read afterwards, so handlers share no per-request state.
 */
package com.evberex.communicationsuite.controllers.dashboard;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.dashboards.DashboardAlarm;
import com.evberex.communicationsuite.services.interfaces.dashboards.IDashboardAlarmService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.DashboardAlarmMapper;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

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
@CrossOrigin
@RequestMapping("/dashboard/alarm")
public class DashboardAlarmController {

    /**
     * Turns form fields into a DashboardAlarm and leaves any problems in its error map, which
     * create and update inspect before saving.
     */
    private DashboardAlarmMapper dashboardAlarmMapper;
    private IDashboardAlarmService dashboardAlarmService;

    /**
     * Key for the success flag. On a failed save, update or delete the key is never written, so
     * those responses carry an empty map.
     */
    private static String result = "result";

    /**
     * Retrieves Alarm List
     *
     * @param request          HttpServletRequest
     * @param serialId         Integer
     * @return HashMap of AlarmList
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "{id}",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseEntity<HashMap<Object, Object>> index(HttpServletRequest request,
                                                         @PathVariable("id") Integer serialId) {
        // The service builds the whole body. This handler does no checks of its own and answers
        // 200 with that map as it is.
        HashMap<Object, Object> response = this.dashboardAlarmService.getAlarmList(serialId);
        return ResponseEntity
                .ok()
                .body(response);
    }

    /**
     * Creates Alarm
     *
     * @param form                MultiValueMap<String, String>
     * @param httpServletRequest           HttpServletRequest
     * @return Response Entity
     */
    @RateLimiter
    @Secured
    @PostMapping(
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseEntity<HashMap<Object, Object>> create(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpServletRequest) {

        HashMap<Object, Object> response = new HashMap<>();
        // Texts come from the "messages" bundle for the current user's locale string, used as a
        // language code. getBundle throws MissingResourceException when no bundle can be found.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));
        // Mapping runs before any service call, so a form the mapper rejects never reaches
        // createAlarm.
        DashboardAlarm request = this.dashboardAlarmMapper.map(form);
        // Reject the payload if the mapper reported any errors
        if (Boolean.FALSE.equals(request.getErrors().isEmpty())) {
            // The summary goes into the mapper's own error map. The client therefore gets field
            // errors and the message together, e.g. {"errors": {<field>: ..., "message": ...}}.
            // getString throws MissingResourceException if the key is absent.
            request.getErrors().put("message", bundle.getString("alarm_could_not_saved"));
            response.put("errors", request.getErrors());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(response);
        }
        // Check if alarm could be saved if true return 201 else 500 Internal Server Error
        if (Boolean.TRUE.equals(this.dashboardAlarmService.createAlarm(request))) {
            // Boolean.TRUE.equals treats a null return from the service like false, so both fall
            // through to the 500 answer.
            response.put(result, true);
            // 201 Created with a Location header set to this fixed URI and the body {"result":
            // true}.
            return ResponseEntity.created(URI.create("http://localhost:8081/api/dashboard/items"))
                    .body(response);
        }
        // The body is still the empty map here, so the client receives {} with status 500.
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
    }

    /**
     * Returns Single Alarm
     *
     * @param alarmId          Long alarmId
     * @param httpServletRequest    HttpServletRequest
     * @return Response Entity
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/list/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<HashMap<Object, Object>> getSingleAlarm(@PathVariable("id") Long alarmId, HttpServletRequest httpServletRequest) {
        // The alarm id is passed straight to the service, and its map is returned with 200
        // unchanged.
        HashMap<Object, Object> response = this.dashboardAlarmService.getSingleAlarm(alarmId);
        return ResponseEntity.ok().body(response);
    }

    /**
     * Updates Alarm
     *
     * @param form                MultiValueMap<String, String>
     * @param alarmId          Long alarmId
     * @param httpServletRequest           HttpServletRequest
     * @return Response Entity
     */
    @RateLimiter
    @Secured
    @PutMapping(value = "/list/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<HashMap<Object, Object>> updateSingleAlarm(@RequestBody MultiValueMap<String, String> form, @PathVariable("id") Long alarmId, HttpServletRequest httpServletRequest) {

        HashMap<Object, Object> response = new HashMap<>();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(ContextManager.get().getUser().getLocale()));
        // The path id is not given to the mapper. The form is mapped exactly as in create, and the
        // id goes separately to updateAlarm.
        DashboardAlarm request = this.dashboardAlarmMapper.map(form);
        // Reject the payload if the mapper reported any errors
        if (Boolean.FALSE.equals(request.getErrors().isEmpty())) {
            // Same rejection shape as create, but with the update-specific message key.
            request.getErrors().put("message", bundle.getString("alarm_could_not_updated"));
            response.put("errors", request.getErrors());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(response);
        }
        // Check if alarm could be updated if true return 202 else 422 Unprocessable Entity
        if (Boolean.TRUE.equals(this.dashboardAlarmService.updateAlarm(request, alarmId))) {
            response.put(result, true);
            return ResponseEntity.accepted().body(response);
        }
        // An invalid form and a failed update both return 422. The client can tell them apart only
        // by the body: one has an "errors" entry, the other is an empty {}.
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(response);
    }

    /**
     * Deletes Alarm
     *
     * @param alarmId              Long alarmId
     * @param httpServletRequest    HttpServletRequest
     * @return Response Entity
     */
    @RateLimiter
    @Secured
    @DeleteMapping(value = "/list/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<HashMap<Object, Object>> deleteSingleAlarm(@PathVariable("id")  Long alarmId, HttpServletRequest httpServletRequest) {
        HashMap<Object, Object> response = new HashMap<>();
        // A true result gives 202 with {"result": true}. False or null gives 422 with an empty
        // map.
        if (Boolean.TRUE.equals(this.dashboardAlarmService.deleteAlarm(alarmId))) {
            response.put(result, true);
            return ResponseEntity.accepted().body(response);
        }
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(response);
    }

    /**
     * Returns Channel List
     *
     * @return Response Entity
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/channels/get", produces = MediaType.APPLICATION_JSON_VALUE)
    public  ResponseEntity<HashMap<Object, Object>> getChannelLists() {
        // The channel map from the service is passed through with 200 and no further handling.
        return ResponseEntity.ok().body(this.dashboardAlarmService.getChannels());
    }

    /**
     * Construct DashboardAlarmController
     *
     * @param dashboardAlarmMapper       Mapper
     * @param dashboardAlarmService      Services
     */
    public DashboardAlarmController(final DashboardAlarmMapper dashboardAlarmMapper, final IDashboardAlarmService dashboardAlarmService)  {
        // Both collaborators are needed by the handlers. A null here would surface as a
        // NullPointerException on the first request that uses it.
        this.dashboardAlarmMapper  = dashboardAlarmMapper;
        this.dashboardAlarmService = dashboardAlarmService;
    }
}
