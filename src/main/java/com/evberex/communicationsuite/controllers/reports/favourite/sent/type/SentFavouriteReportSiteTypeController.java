/*
 * Serves the sent-favourite site-type report over two form-encoded POST endpoints. One returns the
 * site list as JSON, and the other turns the same data into a downloadable file. Both read the
 * current user from ContextManager and convert the form into a CallListReportRequest with the
 * mapper. OrgRequestEditorService then adjusts the request from the HTTP request before the report
 * services are called. Every BadRequestException thrown while mapping, preparing or exporting
 * becomes a 422 response whose body is a JSON object with a single "message" key.
 */
package com.evberex.communicationsuite.controllers.reports.favourite.sent.type;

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
import com.evberex.communicationsuite.services.interfaces.reports.favourite.sent.type.ISentFavouriteReportSiteTypeService;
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

@RestController
@CrossOrigin
@RequestMapping(value = "report/favourite/sent", produces = MediaType.APPLICATION_JSON_VALUE)
public class SentFavouriteReportSiteTypeController {
        /**
         * Collaborators are assigned only in the constructor and are shared by both endpoints, so
         * the controller keeps no per-request state in its fields.
         */
        private CallListReportRequestMapper mapper;
        private MiscService miscService;
        private OrgRequestEditorService reportHelperService;
        private IExportReportService exportReportService;
        private ISentFavouriteReportExportService sentFavouriteReportExportService;
        private ISentFavouriteReportSiteTypeService sentFavouriteReportSiteTypeService;

        /* API */
        @Secured
        @RateLimiter
        @PostMapping(value = "type/site", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
        public ResponseEntity<?> getTypeSiteList(HttpServletRequest httpRequest,
                        @RequestParam MultiValueMap<String, String> form) {
                User user = ContextManager.get().getUser();
                CallListReportRequest request;
                try {
                        // Only the mapping step is guarded here, so a BadRequestException from it
                        // stops the request before any filtering or querying happens.
                        request = mapper.map(form);
                } catch (BadRequestException e) {
                        JSONObject err = new JSONObject();
                        err.put("message", e.getMessage());
                        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
                }

                // The viewer id is always taken from the authenticated user, replacing whatever
                // the mapper built from the form.
                request.setViewerUserId(user.getUserId());
                reportHelperService.filterRequest(request, httpRequest);
                // Passes false as the third argument, whereas the export endpoint passes true for
                // every type other than "excel". The service result is returned unchanged as the
                // 200 body.
                return ResponseEntity.ok(sentFavouriteReportSiteTypeService.getSiteList(request, user, false));
        }

        /* API */
        @Secured
        @RateLimiter
        @PostMapping(value = "type/site/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
        public ResponseEntity<?> getSiteExport(@RequestBody MultiValueMap<String, String> form,
                        @PathVariable("type") String type, HttpServletRequest httpRequest) {
                User user = ContextManager.get().getUser();
                // Messages come from the "messages" resource bundle in the user's locale. The
                // bundle goes to the export services and also supplies the empty-export error text
                // below.
                ResourceBundle bundle = ResourceBundle.getBundle("messages",
                                new Locale(user.getLocale()));
                CallListReportRequest request = null;
                try {
                        request = mapper.map(form);
                        // defineFavouriteReportParameters returns the request to keep, so its
                        // result replaces the freshly mapped one. If any of these three steps
                        // throws BadRequestException, the method returns 422 before querying.
                        request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
                        reportHelperService.prepareRequestAndFilterOrganization(form, request, httpRequest);
                } catch (BadRequestException e) {
                        JSONObject err = new JSONObject();
                        err.put("message", e.getMessage());
                        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
                }

                // The page id is read from the HTTP request here and is used only by the queueable
                // export call below.
                String pageId = miscService.getPageId(httpRequest);
                ReportResponse reportResponse;
                Map<Integer, Integer> excelFormat;
                // The comparison is exact and case-sensitive. Only the path value "excel" uses the
                // export service's getList and column format. Any other value, such as "Excel" or
                // "csv", takes the site-type service with its flag set to true.
                if (type.equals("excel")) {
                        reportResponse = sentFavouriteReportExportService.getList(request, user, getClass());
                        excelFormat = sentFavouriteReportExportService.getExcelColumnFormat(request);
                } else {
                        reportResponse = sentFavouriteReportSiteTypeService.getSiteList(request, user, true);
                        excelFormat = sentFavouriteReportSiteTypeService.getExcelColumnFormat(request);
                }
                // The column format is attached and pie-chart data removed before the emptiness
                // check, so both steps run even when the export is then refused.
                reportResponse.setExcelFormat(excelFormat);
                exportReportService.removePieChartForData(reportResponse);
                JSONObject err = new JSONObject();
                // An empty data list never reaches the exporter and instead yields a 422 carrying
                // the localized "Export_Empty" text.
                if (!reportResponse.getData().isEmpty()) {
                        ByteArrayOutputStream response;
                        try {
                                // The type, bundle, original form and page id go to the exporter,
                                // which returns the file as an in-memory byte stream. A
                                // BadRequestException here also maps to 422, reusing the same err
                                // object.
                                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle,
                                                form,
                                                pageId, getClass());
                        } catch (BadRequestException e) {
                                err.put("message", e.getMessage());
                                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
                        }

                        // The Content-Disposition value is built from the report title and the
                        // requested type.
                        String contentDisposition = exportReportService.getContentDisposition(
                                        reportResponse.getReportTitle(), type);

                        // Content-Type comes from getExcelContentType for every type value, and
                        // the body is the whole byte buffer.
                        return ResponseEntity.ok()
                                        .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                                        .header(HttpHeaders.CONTENT_TYPE, exportReportService.getExcelContentType())
                                        .body(response.toByteArray());
                } else {
                        err.put("message", bundle.getString("Export_Empty"));
                        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
                }
        }

        /* END API */
        // Constructor
        public SentFavouriteReportSiteTypeController(final CallListReportRequestMapper mapper,
                        final MiscService miscService, final OrgRequestEditorService reportHelperService,
                        final IExportReportService exportReportService,
                        final ISentFavouriteReportExportService sentFavouriteReportExportService,
                        final ISentFavouriteReportSiteTypeService sentFavouriteReportSiteTypeService) {
                // Spring can inject all six collaborators through this single constructor, and
                // none of them is reassigned elsewhere in the class.
                this.mapper = mapper;
                this.miscService = miscService;
                this.reportHelperService = reportHelperService;
                this.exportReportService = exportReportService;
                this.sentFavouriteReportExportService = sentFavouriteReportExportService;
                this.sentFavouriteReportSiteTypeService = sentFavouriteReportSiteTypeService;
        }
}
