/*
 * Exposes two chart endpoints. The first returns cost data aggregated by a numeric unit type, and
 * the second exports chart data as a downloadable file. The data endpoint allows access by chart
 * token or by a service_uuid Authorization header. It then maps the form, filters it by
 * organization permission, and dispatches to the person, department, site or company service
 * according to unitType. The export endpoint maps the form, applies favourite-report parameters
 * and organization preparation, and builds chart data through IDashboardChartExportService. It
 * then turns that data into bytes through IExportReportService, using the page id taken from the
 * request.
 */
package com.evberex.communicationsuite.controllers.dashboard.charts;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.charts.cost.CostReportResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ChartReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.dashboards.IDashboardChartExportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ICompanyReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IDepartmentReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.IPersonReportService;
import com.evberex.communicationsuite.services.interfaces.dashboards.charts.ISiteReportService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;
import com.evberex.communicationsuite.utilities.reports.ChartReportsUtil;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping("report/chart")
public class ChartReportController {

    /**
     * All collaborators are supplied by the constructor. The export services and MiscService are
     * used only by the export endpoint.
     */
    private MiscService miscService;
    private CallListReportRequestMapper mapper;
    private ISiteReportService siteReportService;
    private IExportReportService exportReportService;
    private OrgRequestEditorService reportHelperService;
    private IPersonReportService personReportService;
    private ICompanyReportService companyReportService;
    private IDepartmentReportService departmentReportService;
    private IDashboardChartExportService dashboardChartExportService;
    private ChartReportsUtil chartReportsUtil;

    public ChartReportController(final MiscService miscService, final CallListReportRequestMapper mapper,
                                 final ISiteReportService siteReportService,
                                 final IExportReportService exportReportService,
                                 final OrgRequestEditorService reportHelperService,
                                 final IPersonReportService personReportService,
                                 final ICompanyReportService companyReportService,
                                 final IDepartmentReportService departmentReportService,
                                 final IDashboardChartExportService dashboardChartExportService,
                                 final ChartReportsUtil chartReportsUtil) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.siteReportService = siteReportService;
        this.exportReportService = exportReportService;
        this.reportHelperService = reportHelperService;
        this.personReportService = personReportService;
        this.companyReportService = companyReportService;
        this.departmentReportService = departmentReportService;
        this.dashboardChartExportService = dashboardChartExportService;
        this.chartReportsUtil = chartReportsUtil;
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/get", consumes = "application/x-www-form-urlencoded", produces = "application/json")
    public ResponseEntity<?> getSiteCosts(@RequestBody MultiValueMap<String, String> form,
                                                 HttpServletRequest httpRequest) {
        // The context user provides the locale for messages and the identity passed to the chosen
        // service.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request = null;

        // This header is examined only if the chart token fails. The prefix check is
        // case-sensitive, and everything after "service_uuid" is trimmed before the exact
        // comparison. For example, "service_uuid   abc " becomes "abc".
        String authorizationHeader = httpRequest.getHeader("Authorization");
        String token = httpRequest.getHeader("chart-token");

        // Access is granted either by a valid chart token or by the service uuid in the Authorization header
        if (chartReportsUtil.hasAuthenticated(token) || (StringUtils.isNotBlank(authorizationHeader)
                && StringUtils.startsWith(authorizationHeader, "service_uuid")
                && authorizationHeader.substring("service_uuid".length()).trim().equals("<SERVICE_UUID>"))) {
            try {
                // Mapping runs only after access is granted. Its BadRequestException returns 422
                // with a JSON message.
                request = mapper.map(form);
            } catch (BadRequestException e) {
                JSONObject err = new JSONObject();
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // This endpoint filters with organizationFilterByPermission rather than filterRequest,
            // using the same "report.chart.content" key.
            reportHelperService.organizationFilterByPermission(user, request, "report.chart.content");

            // The empty response is never returned, because every switch case reassigns it and the
            // other cases throw.
            CostReportResponse data = new CostReportResponse();
            Integer unitType = request.getUnitType();
            try {
                if (unitType == null)
                    throw new BadRequestException(bundle.getString("Unit_Type_Error"));
                else {
                    // The unit type selects the service: 1 person, 2 department, 3 site, 4
                    // company. Any other value, such as 0 or 5, gives the same Unit_Type_Error 400
                    // as a missing one.
                    switch (unitType.intValue()) {
                        case 1:
                            data = personReportService.getPersonData(request, user);
                            break;
                        case 2:
                            data = departmentReportService.getDepartmentData(request, user);
                            break;
                        case 3:
                            data = siteReportService.getSiteData(request, user);
                            break;
                        case 4:
                            data = companyReportService.getCompanyData(request, user);
                            break;
                        default:
                            throw new BadRequestException(bundle.getString("Unit_Type_Error"));
                    }
                }
            } catch (BadRequestException e) {
                e.printStackTrace();
                Map<String, String> error = new HashMap<>();
                error.put("error", e.getMessage());
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
            }
            // Returns 200 with the chosen service's CostReportResponse.
            return ResponseEntity.ok(data);
        }

        // Reached when neither the chart token nor the Authorization header granted access.
        Map<String, String> message = new HashMap<>();
        message.put("message", bundle.getString("Token_is_missing_or_expired"));
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
    }

    @RateLimiter
    @Secured
    @PostMapping(value = "/export/{type}", consumes = "application/x-www-form-urlencoded", produces = "application/json")
    public ResponseEntity<?> exportChartReport(@RequestBody MultiValueMap<String, String> form,
                                                 @PathVariable("type") String type, HttpServletRequest httpRequest) {
        // The context user's locale drives every localized text in the export, including the file
        // name.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request;
        try {
            // The order matters. The mapped request is passed to defineFavouriteReportParameters,
            // which returns the request used from then on, and only then is it prepared with the
            // form and the HTTP request. A BadRequestException from any of these three steps
            // returns 422.
            request = mapper.map(form);
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);

            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // This runs only after mapping and preparation succeed, so the export receives a request
        // stamped with the caller's id.
        request.setViewerUserId(user.getUserId());

        // The page id taken from the HTTP request is passed on to the queueable export below.
        String pageId = miscService.getPageId(httpRequest);
        ByteArrayOutputStream response;
        try {
            // A BadRequestException from building the chart data is caught by the outer catch and
            // answered with 400 under "error".
            ChartReportResponse chartReportResponse = dashboardChartExportService.exportBarAndCharts(request, form);

            JSONObject err = new JSONObject();
            // This check requires at least one pie chart report. A null or empty table in the
            // first one stops the export with 422 and the Export_Empty text, before any file is
            // built.
            if (chartReportResponse.getPieChartReports().get(0).getTableData() == null ||
                    chartReportResponse.getPieChartReports().get(0).getTableData().isEmpty()){
                err.put("message", bundle.getString("Export_Empty"));
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            try {
                // The controller's own class is passed along with the type, data, bundle, form and
                // page id. A BadRequestException here gives 422, reusing the err object.
                response = exportReportService.getQueueableExportResponse(type, chartReportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
        } catch (BadRequestException e) {
            e.printStackTrace();
            Map<String, String> error = new HashMap<>();
            error.put("error", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        }

        // The file name is built from the localized Outgoing_call_analysis text and the path type.
        // The Content-Type header comes from getExcelContentType, and the body is the bytes of the
        // produced stream.
        String contentDisposition = exportReportService.getContentDisposition(bundle.getString("Outgoing_call_analysis"), type);
        return ResponseEntity.ok()
                .header("Content-Disposition", contentDisposition)
                .header("Content-Type", exportReportService.getExcelContentType())
                .body(response.toByteArray());
    }

}
