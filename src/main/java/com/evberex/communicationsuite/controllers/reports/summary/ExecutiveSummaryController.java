/*
 * Serves executive summary reports, and the summary report definitions behind them, over HTTP, and
 * leaves all data work to the executive summary service. The fetch and export endpoints load a
 * report by numeric id. The "v" parameter chooses between the older response shape and the
 * version-5 shape. An empty data set becomes a localized 422 message instead of an empty file. The
 * insert and update endpoints map a url-encoded form into an ExecutiveSummary, save it, and then
 * clear the favourite-report and frequent-search caches. Localized text comes from the "messages"
 * bundle, in the locale of the user that ContextManager holds for the current request.
 */
package com.evberex.communicationsuite.controllers.reports.summary;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.reports.FavouriteReport;
import com.evberex.communicationsuite.models.reports.executive.ExecutiveSummary;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ExecutiveSummaryResponse;
import com.evberex.communicationsuite.models.reports.responses.ExecutiveSummaryResponseNuxt;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.frequent.IReportSearchRepository;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.executive.IExecutiveSummaryService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.services.reports.ExportReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.ExecutiveSummaryReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.QueryParam;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/report")
@CrossOrigin
public class ExecutiveSummaryController {

    /**
     * All eight collaborators arrive through the constructor at the end of the class, and no other
     * code in the class assigns them.
     */
    private MiscService miscService;

    private ExportReportService exportReportService;

    private ExecutiveSummaryReportRequestMapper mapper;

    private ExportDelegatorService exportDelegatorService;

    private IReportSearchRepository reportSearchRepository;

    private IFavouriteReportService favouriteReportsService;

    private OrgRequestEditorService orgRequestEditorService;

    private IExecutiveSummaryService executiveSummaryService;

    @RateLimiter
    @Secured
    @GetMapping(value = "/executive/{id}", produces = "application/json")
    public ResponseEntity<?> getExecutive(
            @PathVariable String id,
            @RequestParam(required = false, value = "v") String version
    ) {

        // Both response objects start as empty instances, so the one the chosen branch does not
        // fill is still non-null; only the one that matches the version is returned.
        ExecutiveSummaryResponse response = new ExecutiveSummaryResponse();
        ExecutiveSummaryResponseNuxt responseNuxt = new ExecutiveSummaryResponseNuxt();

        // Long.parseLong runs inside the try, but only UnprocessableEntityException is caught, so
        // a non-numeric id leaves the method as a NumberFormatException.
        try {

            // Only the exact string "5" selects the version-5 call. A missing v (null) or any
            // other value, such as "4", goes to getReportExecutive, and the version is passed
            // through unchanged.
            if (Objects.equals(version, "5")) {
                responseNuxt = executiveSummaryService.getReportExecutiveV5(Long.parseLong(id), version);
            } else {
                response = executiveSummaryService.getReportExecutive(Long.parseLong(id), version);
            }

        } catch (UnprocessableEntityException e) {
            // The service's message is wrapped as a one-key JSON object under "message" and sent
            // as a string with status 422.
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(errorMessage.toString());
        }

        // The same equality test picks which object is serialized, so the response shape follows
        // the "v" parameter.
        return ResponseEntity.ok().body(Objects.equals(version, "5") ? responseNuxt : response);
    }

    /**
     * Here the id query parameter is a favourite report id, not a summary id. The summary id is
     * read from the favourite's stored parameters, and the report is always built in the version-5
     * shape before export.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/executive/export/{type}", produces = "application/json")
    public ResponseEntity<?> getExecutiveExport(HttpServletRequest httpRequest, @PathVariable String type, @RequestParam("id") String id) {

        User user = ContextManager.get().getUser();
        // The bundle is resolved up front because the empty-data branch needs the localized
        // "Export_Empty" text. The user's locale string is used as the language code.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        ExecutiveSummaryResponseNuxt responseNuxt;

        try {

            FavouriteReport f = favouriteReportsService.show(Integer.parseInt(id), false, null);
            // The favourite's parameters are treated as a map from name to Integer. The
            // "executive_id" entry is unboxed and widened to long for the service call.
            Map<String, Integer> j = (LinkedHashMap<String, Integer>) f.getParameters();

            responseNuxt = executiveSummaryService.getReportExecutiveV5((long) j.get("executive_id"), "5");

        } catch (UnprocessableEntityException e) {
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(errorMessage.toString());
        }

        JSONObject err = new JSONObject();
        // CollectionUtils.isEmpty is true for both a null and an empty collection. In either case
        // the reply is 422 with the localized empty-export message, and no file is built.
        if (!CollectionUtils.isEmpty(responseNuxt.getData())) {

            ByteArrayOutputStream response;
            try {
                // The favourite id, not the summary id, goes to the export delegator, together
                // with the raw servlet request and the version-5 response.
                response = exportDelegatorService.getExecutiveExportResponse(id, type, httpRequest, responseNuxt);
            } catch (BadRequestException | IOException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            return ResponseEntity.ok().body(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

    }

    /**
     * Exports a summary addressed directly by its id, using the non-version-5 response, so v only
     * changes what getReportExecutive receives. The optional form body is handed to the export
     * service as it arrived.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/executive/{id}/export/{type}", produces = "application/json")
    public ResponseEntity<?> exportExecutive(@PathVariable String id,
                                             @PathVariable String type,
                                             HttpServletRequest httpRequest,
                                             @RequestBody(required = false) MultiValueMap<String, String> form,
                                             @RequestParam(required = false, value = "v") String version) {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        ExecutiveSummaryResponse reportResponse;
        try {
            reportResponse = executiveSummaryService.getReportExecutive(Long.parseLong(id), version);
        } catch (UnprocessableEntityException e) {
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(errorMessage.toString());
        }

        ByteArrayOutputStream response;

        JSONObject err = new JSONObject();
        // The same empty check as the GET export applies: no data means 422 with the localized
        // "Export_Empty" text.
        if (!CollectionUtils.isEmpty(reportResponse.getData())) {

            try {
                // Export failures reported as BadRequestException or IOException both become 422,
                // not 400.
                response = exportReportService.getExecutiveExportResponse(id, type, reportResponse, form);
            } catch (BadRequestException | IOException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            return ResponseEntity.ok().body(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "/summary/{id}", produces = "application/json")
    public ResponseEntity<?> getSummary(@PathVariable String id) {

        // Returns whatever the service gives for the parsed id. Neither parsing errors nor service
        // exceptions are handled in this method.
        return ResponseEntity.ok().body(executiveSummaryService.getReportSummary(Long.parseLong(id)));
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "/summary", produces = "application/json; charset=utf-8")
    public ResponseEntity<?> index(@QueryParam("description") String description,
                                @QueryParam("isPublic") Integer isPublic,
                                HttpServletRequest httpRequest) {

        User user = ContextManager.get().getUser();
        // The page id is derived from the servlet request and is used both for the permission
        // filter and for the list query.
        String pageId = miscService.getPageId(httpRequest);

        // The request starts empty and is filled only with the organization restrictions that the
        // user's permissions allow for this page. The description and isPublic values, either of
        // which may be null when absent, are then passed alongside it.
        CallListReportRequest request = new CallListReportRequest();
        orgRequestEditorService.organizationFilterByPermission(user, request, pageId);

        return ResponseEntity.ok().body(executiveSummaryService.getReportSummaryList(request, pageId, description, isPublic));
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/summary", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> insert(@RequestBody MultiValueMap<String, String> form) {

        // A BadRequestException from either mapping or saving skips the cache clearing and returns
        // 400 with the message under an "error" key, unlike the "message" key the report endpoints
        // use.
        try {
            ExecutiveSummary ex = mapper.map(form);
            executiveSummaryService.insert(ex);

            // The caches are cleared only after a successful insert, so cached favourite and
            // frequent-search lists do not keep serving entries from before the change.
            favouriteReportsService.deleteAllFavouriteCacheValues();
            reportSearchRepository.deleteAllFrequentSearchCacheValues();
        }catch (BadRequestException e){

            Map<String, String> error = new HashMap<>();
            error.put("error", e.getMessage());

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        }

        // The user and bundle are looked up only on success, because only the success reply is
        // localized.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Map<String, String> message = new HashMap<>();
        message.put("message", bundle.getString("summary_report_insert"));
        return ResponseEntity.ok().body(message);
    }

    @RateLimiter
    @Secured
    @PutMapping(value = "/summary/{id}", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> update(@RequestBody MultiValueMap<String, String> form,
                                    @PathVariable String id,
                                    HttpServletRequest httpRequest) {

        try {
            String pageId = miscService.getPageId(httpRequest);

            ExecutiveSummary ex = mapper.map(form);
            // The path id is set after mapping, so the path value is what the service receives as
            // the report id.
            ex.setReportId(Long.parseLong(id));

            executiveSummaryService.update(ex, pageId);

            // As with insert, the caches are cleared only once the update call has returned
            // without throwing.
            favouriteReportsService.deleteAllFavouriteCacheValues();
            reportSearchRepository.deleteAllFrequentSearchCacheValues();
        }catch (BadRequestException e){

            Map<String, String> error = new HashMap<>();
            error.put("error", e.getMessage());

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        }

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Map<String, String> message = new HashMap<>();
        message.put("message", bundle.getString("summary_report_update"));
        return ResponseEntity.ok().body(message);
    }

    /**
     * Spring passes every collaborator to this single constructor of the controller.
     */
    public ExecutiveSummaryController(final MiscService miscService,
                                      final ExportReportService exportReportService,
                                      final ExecutiveSummaryReportRequestMapper mapper,
                                      final ExportDelegatorService exportDelegatorService,
                                      final IReportSearchRepository reportSearchRepository,
                                      final IFavouriteReportService favouriteReportsService,
                                      final OrgRequestEditorService orgRequestEditorService,
                                      final IExecutiveSummaryService executiveSummaryService) {
        this.miscService = miscService;
        this.exportReportService = exportReportService;
        this.mapper = mapper;
        this.exportDelegatorService = exportDelegatorService;
        this.reportSearchRepository = reportSearchRepository;
        this.favouriteReportsService = favouriteReportsService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.executiveSummaryService = executiveSummaryService;
    }
}
