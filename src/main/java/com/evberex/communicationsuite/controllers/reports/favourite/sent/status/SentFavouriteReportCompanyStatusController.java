/*
 * Serves the form-posted sent-favourite company status report under "report/favourite/sent", as
 * JSON with chart data and as an exported file. The list handler maps the form into a
 * CallListReportRequest, stamps the viewer id, passes the request through OrgRequestEditorService
 * and asks the company status service for the list. The export handler maps and enriches the
 * request, then picks the data source by export type and attaches the Excel column format. It then
 * strips pie chart data, rejects empty results with a localised message and asks
 * IExportReportService for the bytes. Mapping and export failures become 422 responses whose body
 * is a JSON object with one "message" key.
 */
package com.evberex.communicationsuite.controllers.reports.favourite.sent.status;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.export.ISentFavouriteReportExportService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.status.ISentFavouriteReportCompanyStatusService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping(value = "report/favourite/sent", produces = "application/json")
public class SentFavouriteReportCompanyStatusController
{
    private CallListReportRequestMapper mapper;
    private MiscService miscService;
    /**
     * Despite its name this field holds the OrgRequestEditorService, used for both request
     * filtering and export preparation.
     */
    private OrgRequestEditorService reportHelperService;
    private IExportReportService exportReportService;
    private ISentFavouriteReportExportService sentFavouriteReportExportService;
    private ISentFavouriteReportCompanyStatusService sentFavouriteReportCompanyStatusService;

    /*Controller to get the data for Company status with chart for sent favourite report*/
    @RateLimiter
    @Secured
    @PostMapping(value = "status/company", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getStatusCompanyList(HttpServletRequest httpRequest, @RequestParam MultiValueMap<String, String> form)
    {
        User user = ContextManager.get().getUser();
        CallListReportRequest request;

        try
        {
            // Only the mapping sits inside the try; exceptions from setting the viewer id,
            // filtering or fetching are not caught in this method.
            request = mapper.map(form);
        }
        catch(BadRequestException e)
        {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        //Update viewer user id in the request
        request.setViewerUserId(user.getUserId());

        //Check if current user is allowed to run the report on the organization that he / she has selected
        reportHelperService.filterRequest(request, httpRequest);

        // Passes false as the third argument, while the non-excel export path calls the same
        // method with true.
        return ResponseEntity.ok(sentFavouriteReportCompanyStatusService.getCompanyList(request, user, false));
    }

    /* Controller to export report data for Company status with chart for sent favourite report*/
    @RateLimiter
    @Secured
    @PostMapping(value = "status/company/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getCompanyExport(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, HttpServletRequest httpRequest)
    {
        User user = ContextManager.get().getUser();
        // Besides feeding the exporter, the bundle must hold the "Export_Empty" key for this
        // locale or its fallback, or getString below throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        CallListReportRequest request = null;

        try
        {
            //Parse form fields
            request = mapper.map(form);

            // The returned object replaces the mapped request, so every later step uses what
            // defineFavouriteReportParameters returns rather than the result of map.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);

            //Check if current user is allowed to run the report on the organization that he / she has selected
            reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
        }
        catch(BadRequestException e)
        {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Read after validation and passed unchanged to the queueable export call below.
        String pageId = miscService.getPageId(httpRequest);

        //Get report response
        ReportResponse reportResponse;
        Map<Integer, Integer> excelFormat;

        // Case-sensitive: only "excel" uses the export service's getList, while "Excel", "pdf" or
        // any other value use the company status service with true. Each branch takes the column
        // format from the same service that produced the data.
        if(type.equals("excel"))
        {
            reportResponse = sentFavouriteReportExportService.getList(request, user, this.getClass());
            excelFormat = sentFavouriteReportExportService.getExcelColumnFormat(request);
        }
        else
        {
            reportResponse = sentFavouriteReportCompanyStatusService.getCompanyList(request, user, true);
            excelFormat = sentFavouriteReportCompanyStatusService.getExcelColumnFormat(request);
        }

        // The format travels on the response itself, since getQueueableExportResponse takes no
        // separate format argument.
        reportResponse.setExcelFormat(excelFormat);

        // Chart data is removed before the emptiness test, so that test sees the data as left by
        // this call.
        exportReportService.removePieChartForData(reportResponse);

        JSONObject err = new JSONObject();

        /*Return an empty-export error message when report data is empty*/
        if(reportResponse.getData().isEmpty())
        {
            err.put("message", bundle.getString("Export_Empty"));

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        ByteArrayOutputStream response;

        try
        {
            // Gets the raw form and page id alongside the prepared response; a BadRequestException
            // from it reuses the err object for a 422 body.
            response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
        }
        catch(BadRequestException e)
        {
            err.put("message", e.getMessage());

            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // The download file name is derived from the report title and the requested type.
        String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);

        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                .body(response.toByteArray());
    }

    /**
     * Spring injects all six collaborators through this constructor.
     */
    public SentFavouriteReportCompanyStatusController(final CallListReportRequestMapper mapper,
                                                      final MiscService miscService,
                                                      final OrgRequestEditorService reportHelperService,
                                                      final IExportReportService exportReportService,
                                                      final ISentFavouriteReportExportService sentFavouriteReportExportService,
                                                      final ISentFavouriteReportCompanyStatusService sentFavouriteReportCompanyStatusService)
    {
        this.mapper = mapper;
        this.miscService = miscService;
        this.reportHelperService = reportHelperService;
        this.exportReportService = exportReportService;
        this.sentFavouriteReportExportService = sentFavouriteReportExportService;
        this.sentFavouriteReportCompanyStatusService = sentFavouriteReportCompanyStatusService;
    }
}
