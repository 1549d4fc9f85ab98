/*
 * Serves the city person grid report through two form-encoded POST endpoints. One returns the
 * report as JSON; the other exports the same data as a downloadable spreadsheet. Both take the
 * current user from ContextManager and load the "messages" bundle in that user's locale for
 * warnings and errors. The form is mapped into a CallListReportRequest, restricted to the
 * organizations the user may access, and then handed to ICityPersonReportService. Mapping
 * failures, empty data and export failures all come back as HTTP 422 with a JSON body containing a
 * "message" key.
 */
package com.evberex.communicationsuite.controllers.reports.grid.city;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.city.ICityPersonReportService;
import com.evberex.communicationsuite.utilities.GridReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestMapper;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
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

/**
 * The handlers keep nothing between requests: the six injected collaborators are set once in the
 * constructor and only read afterwards.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/report/grid/city", produces = "application/json")
public class CityPersonReportController {

        // field represents instance of miscellaneous service
        private MiscService miscService;
        //Send data in suitable format
        private CallListReportRequestMapper mapper;
        //Checks grid report parameters
        private GridReportUtility gridReportUtility;
        //To filter report data according to organization
        private OrgRequestEditorService reportHelperService;
        //create and manage export actions
        private IExportReportService exportReportService;
        //Methods needed by CityPersonReportController,such as getting lists.
        private ICityPersonReportService cityPersonReportService;


        /**
         * Returns report result for List option
         * @Param httpRequest It is created to receive specified HttpServletRequest
         * @Param form Represents List option
         */
        @RateLimiter
        @Secured
        @PostMapping(value = "/list/person", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = "application/json; charset=utf-8")
        public ResponseEntity<?> getCityPersonListData(final HttpServletRequest httpRequest,@RequestParam MultiValueMap<String, String> form) {

            // The locale string of the context user selects the message bundle. The same user
            // later provides the viewer id and the permission scope.
            User user = ContextManager.get().getUser();
            ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
            CallListReportRequest request = null;
            try {
                // Mapping is the only step inside the try. A BadRequestException returns 422 with
                // the exception text, so request is never null after this block.
                request = mapper.map(form);
            } catch (BadRequestException e) {
                JSONObject err = new JSONObject();
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The viewer id and the page id are set here by the controller itself. The filter
            // below receives the user and pageId directly rather than the servlet request.
            request.setViewerUserId(user.getUserId());
            String pageId = miscService.getPageId(httpRequest);
            //organization filter by accessible organization
            reportHelperService.organizationFilterByPermission(user, request, pageId);
            //get report data according to List option
            ReportResponse data = cityPersonReportService.getCityPersonListData(request);
            //When internal parameter includes in url
            if (gridReportUtility.checkInternalParameter(form)) {
                // The warning text is attached only when checkInternalParameter is true for the
                // submitted form. Otherwise the data goes back without a warning.
                data.setWarning(bundle.getString("City_Report_Warning"));
            }
            // Returns 200 with the ReportResponse as UTF-8 JSON, as declared in produces.
            return ResponseEntity.ok().body(data);
        }



        /**
         * it provides export action
         * @param form Request parameters
         * @param type Export type(Dropdown,form)
         * @param httpRequest process to find whether request is favorite or not
         * @return report data that can takes part into the Excel file.
         * @throws ParseException
         * returns whole data as an excel file
         *  */
        @RateLimiter
        @Secured
        @PostMapping(value = "/list/person/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
        @SuppressWarnings("unchecked")
        public ResponseEntity<?> getCallPersonList(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type, final HttpServletRequest httpRequest) throws ParseException
        {
            // Here the form is bound from the request body and the export format from the path.
            // For example, .../list/person/export/detail yields type "detail".
            User user = ContextManager.get().getUser();
            ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
            CallListReportRequest request = null;

            try {
                request = mapper.map(form);
                // The favourite-report step may hand back a new request object, which replaces the
                // mapped one. prepareRequestAndFilterOrganization then works on the raw form and
                // the servlet request. A BadRequestException from any of the three steps gives
                // 422.
                request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
                reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
            } catch (BadRequestException e) {
                JSONObject err = new JSONObject();
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }

            // pageId is read only for the export call below; filtering already received the
            // servlet request directly.
            String pageId = miscService.getPageId(httpRequest);

            ReportResponse reportResponse = cityPersonReportService.getCityPersonListData(request);
            // Excel column formats are derived from the same request as the data and stored on the
            // response, so the export service gets both in one object.
            Map<Integer, Integer> cellFormats = cityPersonReportService.getExcelColumnFormat(request);
            reportResponse.setExcelFormat(cellFormats);
            // Pie chart data is stripped before the emptiness check and before export, so neither
            // of them sees it.
            exportReportService.removePieChartForData(reportResponse);


            // This single JSON object serves both the empty-data reply and the export-failure
            // reply. Only one of them can be filled, since each returns immediately.
            JSONObject err = new JSONObject();

            // Both null data and an empty collection count as nothing to export and give 422 with
            // the localized Export_Empty message.
            if (reportResponse.getData() == null || reportResponse.getData().isEmpty()) {
                err.put("message", bundle.getString("Export_Empty"));
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            ByteArrayOutputStream response = null;
            // For example, if isRowDetail returns false for a request to .../export/summary, the
            // file is produced and named as "detail". When it returns true, the path value passes
            // through unchanged.
            try {
                // When summary type not contains data, it will make change with detail.
                type = exportReportService.isRowDetail(reportResponse) ? type : "detail";
                // Receives the final type, the localized bundle, the raw form, pageId and this
                // controller's class. A BadRequestException here is answered with 422 through the
                // shared err object.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The header is built from the report title and the final type, so the download name
            // follows any switch to "detail".
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            // Reaching this line means response was assigned, because the catch above returns. The
            // body is the complete spreadsheet bytes, with the export service's content type.
            return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition).header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType()).body(response.toByteArray());

        }

        /**
         * Constructor that receives all six collaborators; it is the only place the fields are
         * written.
         */
        public CityPersonReportController (
                final MiscService miscService,
                final CallListReportRequestMapper mapper,
                final GridReportUtility gridReportUtility,
                final OrgRequestEditorService reportHelperService,
                final IExportReportService exportReportService,
                final ICityPersonReportService cityPersonReportService
        ) {

            this.miscService = miscService;
            this.mapper = mapper;
            this.gridReportUtility = gridReportUtility;
            this.reportHelperService = reportHelperService;
            this.exportReportService = exportReportService;
            this.cityPersonReportService=cityPersonReportService;

        }

    }
