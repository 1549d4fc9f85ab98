/*
 * Serves the Nuxt chart endpoints that return cost chart data and exported chart files. The data
 * endpoint accepts a call only if it carries a valid chart token or the service authorization
 * header. It then maps the flat query map into a CallListReportNuxtRequest, filters it by the
 * user's organization permissions, and sends it to one of four report services chosen by the
 * request's unit type. The export endpoint maps the same kind of parameters and prepares and
 * filters the request. It then builds a ChartReportResponse and hands it to
 * ExportDelegatorService, which supplies the file bytes, name and content type. Both endpoints
 * read the current user from ContextManager and localize their error text with that user's locale.
 */
package com.evberex.communicationsuite.controllers.dashboard.charts;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.reports.responses.ChartReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.dashboards.IDashboardChartExportNuxtService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICompanyReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDepartmentReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IPersonReportNuxtService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ISiteReportNuxtService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;
import com.evberex.communicationsuite.utilities.reports.ChartReportsUtil;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Keeps no per-request state in fields: every value a call needs lives in local variables, and the
 * fields are only the collaborators set by the constructor.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "")
public class ChartReportNuxtController {
    private MiscService miscService;
    private IDashboardChartExportNuxtService dashboardChartExportService;
    private ExportDelegatorService exportDelegatorService;
    /**
     * Turns the flat parameter map into a CallListReportNuxtRequest and signals invalid input with
     * BadRequestException, which both endpoints turn into a 422 reply.
     */
    private CallListReportRequestNUXTMapper mapper;
    private ISiteReportNuxtService siteReportService;
    /**
     * Used in two ways: the data endpoint calls the variant keyed by user and permission name, and
     * the export endpoint calls the variant that reads the HTTP request.
     */
    private OrgRequestEditorService orgRequestEditorService;
    private IPersonReportNuxtService personReportService;
    private ICompanyReportNuxtService companyReportService;
    private IDepartmentReportNuxtService departmentReportService;
    /**
     * Checks the chart-token header; only getSiteCosts consults it, and the export endpoint does
     * not.
     */
    private ChartReportsUtil chartReportsUtil ;



    /**
     * Returns cost chart data for the unit type given in the query. Replies are: 400 with a
     * localized 'message' when neither credential passes; 422 with a JSON-string 'message' when
     * mapping fails; 400 with an 'error' map when the unit type is missing or unknown or a service
     * rejects the request; otherwise 200 with the CostReportResponse.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "n/report/chart/get", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> getSiteCosts(@RequestParam(name = "") Map<String, String> form, HttpServletRequest httpRequest) {
        // Stays null until one of the unit-type branches assigns it; every path that would leave
        // it null returns an error earlier.
        CostReportResponse data = null;
        User user = ContextManager.get().getUser();
        // Error texts come from the 'messages' bundle for the user's locale, so the 400 and 422
        // bodies are in the user's language.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // For the header route, the value must start with the literal 'service_uuid', and the
        // remainder, trimmed of surrounding spaces, must equal the fixed string exactly. For
        // example, 'service_uuid   X' is compared as 'X'.
        String authorizationHeader = httpRequest.getHeader("Authorization");
        // The chart token is checked first, and because || short-circuits, the Authorization
        // header only matters when that check fails.
        String token = httpRequest.getHeader("chart-token");
        // Accepts either a valid chart token or the service authorization header
        if (this.chartReportsUtil.hasAuthenticated(token) ||
             (StringUtils.isNotBlank(authorizationHeader) &&
                     StringUtils.startsWith(authorizationHeader, "service_uuid") &&
                     authorizationHeader.substring("service_uuid".length()).trim().equals("<SERVICE_UUID>")

                     )) {
            CallListReportNuxtRequest request;

            try {
                // Mapping failures return at once with 422, before any permission filtering or
                // unit-type check runs.
                request = this.mapper.map(form);
            } catch (BadRequestException e) {
                JSONObject err = new JSONObject();
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // The return value is not used; the same request object goes on to the report service
            // below. Filtering runs before the unit-type check, so it also runs for requests that
            // are rejected afterwards.
            orgRequestEditorService.organizationFilterByPermission(user, request , "report.chart.content");
            Integer unitType = request.getUnitType();
            try {
                // A null unit type and an unmapped one raise the same localized Unit_Type_Error,
                // so the caller sees one message for either case.
                if (unitType == null) {
                    throw new BadRequestException(bundle.getString("Unit_Type_Error"));
                }
                
                // Unit types map as 1 person, 2 department, 3 site and 4 company. For example,
                // unitType=2 calls getDepartmentData, while 0 or 5 falls to default and raises the
                // error.
                switch (unitType.intValue()) {
                case 3:
                    data = this.siteReportService.getSiteData(request, user);
                    break;
                case 1:
                    data = this.personReportService.getPersonData(request, user);
                    break;
                case 4:
                    data = this.companyReportService.getCompanyData(request, user);
                    break;
                case 2:
                    data = this.departmentReportService.getDepartmentData(request, user);
                    break;
                default:
                    throw new BadRequestException(bundle.getString("Unit_Type_Error"));
                }
            }
            catch (BadRequestException e) {
                e.printStackTrace();
                Map<String, String> error = new HashMap<>();
                error.put("error", e.getMessage());
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
            }
            return ResponseEntity.ok().body(data);
        }
        else {
            // Reached when the token fails and the header does not match; the reply is a plain 400
            // with a localized 'message'.
            Map<String, String> message = new HashMap<String, String>();
            message.put("message", bundle.getString("Token_is_missing_or_expired"));
            return ResponseEntity.status(400).body(message);
        }
    }


    /**
     * Exports chart data as a file in the format named by the {type} path segment. Mapping,
     * filtering, building and the exportability check share one try, so a BadRequestException from
     * any of them ends in 422. Building the bytes and headers happens after the try.
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/report/chart/export/{type}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> exportChartReport(@RequestParam(name = "") Map<String, String> params,
                                               @PathVariable("type") String type, HttpServletRequest httpRequest) {
        CallListReportNuxtRequest request;
        User user = ContextManager.get().getUser();
        ChartReportResponse chartReportResponse;
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        JSONObject err = new JSONObject();
            try {
                // The path type is written into the query map under 'exportType' before mapping,
                // so the mapper sees it as a request field. The same modified map is also passed
                // to exportBarAndCharts.
                params.put("exportType", type);
                request = this.mapper.map(params);
                // The viewer id is set after preparation and filtering, so it ends up on the
                // already-prepared request.
                orgRequestEditorService.prepareRequestAndFilterOrganization(request , httpRequest);
                request.setViewerUserId(user.getUserId());
                chartReportResponse = dashboardChartExportService.exportBarAndCharts(request, params);
                // Its return value is not used; this step can stop the export only by throwing
                // BadRequestException, which gives a 422.
                exportDelegatorService.isExportable(request, chartReportResponse, httpRequest);
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
        // Runs after the try, where request and chartReportResponse are definitely assigned
        // because the catch always returns.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, chartReportResponse, bundle, getClass());
        // The name base depends on call direction: direction 1 picks Outgoing_call_analysis and
        // any other value picks Incoming_call_analysis. The delegator combines it with the type
        // string.
        String contentDisposition = exportDelegatorService.getContentDisposition(
            chartReportResponse.getDirection() == 1 ?
                bundle.getString("Outgoing_call_analysis") : bundle.getString("Incoming_call_analysis"),
            type
        );
        // The content type is derived from the same type string that chose the disposition and the
        // body format.
        String contentType = exportDelegatorService.getContentType(type);
        return ResponseEntity
                .ok()
                .header("Content-Disposition", contentDisposition)
                .header("Content-Type", contentType)
                .body(response.toByteArray());
    }

    /**
     * Constructor injection sets each collaborator once, and no field is reassigned afterwards.
     */
    @Autowired
    public ChartReportNuxtController(MiscService miscService, IDashboardChartExportNuxtService dashboardChartExportService, ExportDelegatorService exportDelegatorService, CallListReportRequestNUXTMapper mapper, ISiteReportNuxtService siteReportService, OrgRequestEditorService orgRequestEditorService, IPersonReportNuxtService personReportService, ICompanyReportNuxtService companyReportService, IDepartmentReportNuxtService departmentReportService, ChartReportsUtil chartReportsUtil) {
        this.miscService = miscService;
        this.dashboardChartExportService = dashboardChartExportService;
        this.exportDelegatorService = exportDelegatorService;
        this.mapper = mapper;
        this.siteReportService = siteReportService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.personReportService = personReportService;
        this.companyReportService = companyReportService;
        this.departmentReportService = departmentReportService;
        this.chartReportsUtil = chartReportsUtil;
    }


}
