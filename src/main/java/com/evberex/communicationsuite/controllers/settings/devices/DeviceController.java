/*
 * Serves the device settings REST endpoints: deleting a device, listing devices overall or grouped
 * by location, model or usage, exporting each of those lists as a file, and updating device models
 * from a JSON body. Every list and export handler follows one order: read the current user from
 * ContextManager, map the form into a DeviceListReportRequest, stamp the viewer id and the
 * permissions service's company value onto it, then hand it to the matching report service. Export
 * handlers also resolve favourite-report parameters and widen paging for UI calls, then pass the
 * report to IExportReportService to build the file bytes. Handled failures become JSON bodies with
 * a single message field.
 */
package com.evberex.communicationsuite.controllers.settings.devices;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.reports.requests.DeviceListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.settings.devices.IDeviceLocationReportService;
import com.evberex.communicationsuite.services.interfaces.settings.devices.IDeviceService;
import com.evberex.communicationsuite.services.interfaces.settings.devices.IDeviceUsageReportService;
import com.evberex.communicationsuite.services.interfaces.settings.devices.IDevicesModelReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.DeviceListRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("settings/devices")
@CrossOrigin
public class DeviceController {

    /**
     * Every dependency arrives through the single constructor and no method reassigns it, so the
     * controller keeps no per-request state between calls.
     */
    private MiscService miscService;

    private IDeviceService devicesService;

    private DeviceListRequestMapper mapper;

    private IExportReportService exportReportService;

    private IDeviceLocationReportService deviceLocationReportService;

    private IDevicesModelReportService devicesModelReportService;

    private IDeviceUsageReportService deviceUsageReportService;

    private IPermissionsService permissionsService;

    public DeviceController(final MiscService miscService,
                            final IDeviceService devicesService,
                            final DeviceListRequestMapper mapper,
                            final IExportReportService exportReportService,
                            final IDeviceLocationReportService deviceLocationReportService,
                            final IDevicesModelReportService devicesModelReportService,
                            final IDeviceUsageReportService deviceUsageReportService,
                            final IPermissionsService permissionsService) {

        this.miscService = miscService;
        this.devicesService = devicesService;
        this.mapper = mapper;
        this.exportReportService = exportReportService;
        this.deviceLocationReportService = deviceLocationReportService;
        this.devicesModelReportService = devicesModelReportService;
        this.deviceUsageReportService = deviceUsageReportService;
        this.permissionsService = permissionsService;
    }

    /**
     * Delete device by id
     */
    @RateLimiter
    @Secured
    @DeleteMapping("/delete/{id}")
    public ResponseEntity<?> index(@PathVariable String id) {
        // The outcome of deleteDevice is not inspected, and anything it throws escapes the
        // handler. A normal return always yields 200 with an empty body.
        this.devicesService.deleteDevice(id);
        return ResponseEntity.status(HttpStatus.OK).build();
    }

    /**
     * Get a list of devices with criteria
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/list/all", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getDeviceList(
        @RequestBody MultiValueMap<String, String> form,
        HttpServletRequest httpRequest) throws BadRequestException {
        // The user comes from the request context, not from the form. The viewer id and company
        // value set below therefore reflect the signed-in user, not values the caller supplied.
        User user = ContextManager.get().getUser();
        // A BadRequestException from mapper.map is not caught here and propagates out of the
        // handler.
        DeviceListReportRequest request = this.mapper.map(form);
		// These setters run after mapping, so they overwrite whatever the form put into the same
		// fields.
		request.setViewerUserId(user.getUserId());
		request.setCompanyNameTrim(this.permissionsService.companyNameTrim(user.getUserId()));
        try {
            ReportResponse result = this.devicesService.list(request, user);
            return ResponseEntity.ok(result);
        } catch (AuthorizedException ex) {
            final JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", ex.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(errorMessage.toString());
        }
    }

    /**
     * Export the device list
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/list/all/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getSiteCallList(
        @RequestBody MultiValueMap<String, String> form,
        @PathVariable("type") String type,
        HttpServletRequest httpRequest) throws BadRequestException {
        User user = ContextManager.get().getUser();
        // The user's locale string selects the "messages" bundle through Java's normal fallback
        // lookup. If the bundle or a key read from it is missing, ResourceBundle throws
        // MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        DeviceListReportRequest request = this.mapper.map(form);
		// The company value is set before defineFavouriteReportParameters runs. That call receives
		// the form, this request, the mapper and the bundle, and returns the request used from
		// here on.
		request.setCompanyNameTrim(this.permissionsService.companyNameTrim(user.getUserId()));
        try {
            // A BadRequestException here ends the export with 422 and the exception's message,
            // before any list query runs.
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
        } catch (BadRequestException e) {
            final JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
        // Both fields are applied to the request that came back, so they hold the current user's
        // values even if that object is a different instance.
        request.setViewerUserId(user.getUserId());
		request.setCompanyNameTrim(this.permissionsService.companyNameTrim(user.getUserId()));
        // For UI-originated exports, paging is reset to start 0 with length Integer.MAX_VALUE. The
        // list query then asks for every row from the first, not the window carried in the form.
        if (exportReportService.isFromUI(form)) {
            request.setStart(0);
            request.setLength(Integer.MAX_VALUE);
        }
        // The page id is derived from the servlet request. It travels only to
        // getQueueableExportResponse, together with the form and this controller's class.
        String pageId = miscService.getPageId(httpRequest);
        // Unlike getDeviceList, this list call has no catch block, so anything it throws leaves
        // the handler unchanged.
        ReportResponse reportResponse = this.devicesService.list(request, user);
        // The device service's column format is attached and removePieChartForData is applied to
        // the same ReportResponse. Both steps happen before export, so the export builder sees the
        // final shape of the report.
        reportResponse.setExcelFormat(devicesService.getExcelColumnFormat());
        exportReportService.removePieChartForData(reportResponse);
        final JSONObject err = new JSONObject();
        // A report with zero rows is not exported. The caller gets 422 with the localized
        // Export_Empty text instead of an empty file.
        if (reportResponse.getData().size() > 0) {
            ByteArrayOutputStream response;
            try {
                // The export builder returns the whole file in memory. A BadRequestException from
                // it becomes 422 with its message.
                response = exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            // The file name header comes from the report title and the requested type. The
            // Content-Type below is the spreadsheet type for every value of type.
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            return ResponseEntity.ok().header("Content-Disposition", contentDisposition)
                .header("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").body(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Update device model
     */
    @RateLimiter
    @Secured
    @PutMapping(value = "/devicemodels", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> updateDeviceModel(
        @RequestBody DeviceListReportRequest request, HttpServletRequest httpRequest) {

        // The JSON body becomes the request directly; no form mapping is involved here.
        User user = ContextManager.get().getUser();

        // Viewer id and company value are overwritten from the context after deserialization, so
        // values sent in the JSON are replaced.
        request.setViewerUserId(user.getUserId());
		request.setCompanyNameTrim(this.permissionsService.companyNameTrim(user.getUserId()));

        final JSONObject errorMessage = new JSONObject();
        try {
            // Outcomes: true gives 200 with an empty body, AuthorizedException gives 401,
            // BadRequestException gives 400 (both with a message body), and false falls through to
            // the 422 below.
            if (this.devicesService.updateDeviceModel(request, user)) {
                return ResponseEntity.ok().build();
            }
        } catch (AuthorizedException ex) {
            errorMessage.put("message", ex.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(errorMessage.toString());
        } catch (BadRequestException e) {
            errorMessage.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage.toString());
        }

        // Reached only when updateDeviceModel returns false without throwing. The response is 422
        // with no body.
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).build();
    }

    /**
     * Get device list by location
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/list/location", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getDeviceListByLocation(
        @RequestBody MultiValueMap<String, String> form,
        HttpServletRequest httpRequest) throws BadRequestException {
        // Same flow as getDeviceList, but the query goes to
        // deviceLocationReportService.listByLocation. Only AuthorizedException is turned into 401.
        final User user = ContextManager.get().getUser();
        final DeviceListReportRequest request = this.mapper.map(form);
		request.setViewerUserId(user.getUserId());
		request.setCompanyNameTrim(this.permissionsService.companyNameTrim(user.getUserId()));

        try {
            final ReportResponse data = this.deviceLocationReportService.listByLocation(request, user);
            return ResponseEntity.ok(data);
        } catch (AuthorizedException ex) {
            final JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", ex.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(errorMessage.toString());
        }
    }

    /**
     * Export device list by location
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/list/location/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getLocationExport(
        @RequestBody MultiValueMap<String, String> form,
        @PathVariable("type") String type,
        HttpServletRequest httpRequest) throws BadRequestException {
        // Follows the same steps as the device-list export, with one extra step: the row value is
        // clamped before the query.
        final User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        DeviceListReportRequest request = this.mapper.map(form);
		request.setCompanyNameTrim(this.permissionsService.companyNameTrim(user.getUserId()));

        try {
            request = this.exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
        } catch (BadRequestException e) {
            final JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        // Applied again to the request returned by defineFavouriteReportParameters, for the same
        // reason as in the device-list export.
        request.setViewerUserId(user.getUserId());
		request.setCompanyNameTrim(this.permissionsService.companyNameTrim(user.getUserId()));

        if (this.exportReportService.isFromUI(form)) {
            request.setStart(0);
            request.setLength(Integer.MAX_VALUE);
        }

        // Row is raised to a floor of 50. For example, row 10 becomes 50, row 200 stays 200, and a
        // null row becomes 50.
        if (Objects.nonNull(request.getRow())) {
            request.setRow(Math.max(request.getRow(), 50));
        } else {
            request.setRow(50);
        }

        String pageId = miscService.getPageId(httpRequest);
        // The location service supplies both the rows and its own Excel column format for this
        // export.
        final ReportResponse reportResponse = this.deviceLocationReportService.listByLocation(request, user);
        reportResponse.setExcelFormat(this.deviceLocationReportService.getExcelColumnFormat());
        this.exportReportService.removePieChartForData(reportResponse);

        final JSONObject err = new JSONObject();
        // Both a null data list and an empty one end in 422 with Export_Empty, so no file is built
        // for them.
        if (Objects.nonNull(reportResponse.getData()) && !reportResponse.getData().isEmpty()) {
            ByteArrayOutputStream response;
            try {
                response = this.exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            return ResponseEntity.ok().header("Content-Disposition", contentDisposition)
                .header("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").body(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Get device list by model
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/list/model", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getDeviceListByModel(
        @RequestBody MultiValueMap<String, String> form,
        HttpServletRequest httpRequest) throws BadRequestException {
        // Mirrors the location listing, but queries devicesModelReportService.listByModel.
        final User user = ContextManager.get().getUser();
        final DeviceListReportRequest request = this.mapper.map(form);
		request.setViewerUserId(user.getUserId());
		request.setCompanyNameTrim(this.permissionsService.companyNameTrim(user.getUserId()));

        try {
            final ReportResponse data = this.devicesModelReportService.listByModel(request, user);
            return ResponseEntity.ok(data);
        } catch (AuthorizedException ex) {
            final JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", ex.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(errorMessage.toString());
        }
    }

    /**
     * Export device list by model
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/list/model/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getModelExport(
        @RequestBody MultiValueMap<String, String> form,
        @PathVariable("type") String type,
        HttpServletRequest httpRequest) throws BadRequestException {
        // Same sequence as the location export, with the model service supplying both the rows and
        // the column format.
        final User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        DeviceListReportRequest request = this.mapper.map(form);
		request.setCompanyNameTrim(this.permissionsService.companyNameTrim(user.getUserId()));

        try {
            request = this.exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
        } catch (BadRequestException e) {
            final JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        request.setViewerUserId(user.getUserId());
		request.setCompanyNameTrim(this.permissionsService.companyNameTrim(user.getUserId()));

        if (this.exportReportService.isFromUI(form)) {
            request.setStart(0);
            request.setLength(Integer.MAX_VALUE);
        }

        // The same floor of 50 applies here. For example, row 30 becomes 50, row 75 stays 75, and
        // null becomes 50.
        if (Objects.nonNull(request.getRow())) {
            request.setRow(Math.max(request.getRow(), 50));
        } else {
            request.setRow(50);
        }

        String pageId = miscService.getPageId(httpRequest);
        final ReportResponse reportResponse = this.devicesModelReportService.listByModel(request, user);
        reportResponse.setExcelFormat(this.devicesModelReportService.getExcelColumnFormat());
        this.exportReportService.removePieChartForData(reportResponse);

        final JSONObject err = new JSONObject();
        // Null or empty data yields 422 with the localized Export_Empty message; otherwise the
        // file bytes are returned with a 200.
        if (Objects.nonNull(reportResponse.getData()) && !reportResponse.getData().isEmpty()) {
            ByteArrayOutputStream response;
            try {
                response = this.exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            return ResponseEntity.ok().header("Content-Disposition", contentDisposition)
                .header("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").body(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Get device list by usage
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/list/usage", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getDeviceListByUsage(
        @RequestBody MultiValueMap<String, String> form,
        HttpServletRequest httpRequest) throws BadRequestException {
        // Mirrors the other grouped listings, but queries deviceUsageReportService.listByUsage.
        final User user = ContextManager.get().getUser();
        final DeviceListReportRequest request = this.mapper.map(form);
		request.setViewerUserId(user.getUserId());
		request.setCompanyNameTrim(this.permissionsService.companyNameTrim(user.getUserId()));

        try {
            final ReportResponse data = this.deviceUsageReportService.listByUsage(request, user);
            return ResponseEntity.ok(data);
        } catch (AuthorizedException ex) {
            final JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", ex.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(errorMessage.toString());
        }
    }

    /**
     * Export device list by usage
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/list/usage/export/{type}", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public ResponseEntity<?> getUsageExport(
        @RequestBody MultiValueMap<String, String> form,
        @PathVariable("type") String type,
        HttpServletRequest httpRequest) throws BadRequestException {
        // Same sequence as the other exports, except that row and ordering are forced instead of
        // clamped.
        final User user = ContextManager.get().getUser();
        final ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        DeviceListReportRequest request = this.mapper.map(form);
		request.setCompanyNameTrim(this.permissionsService.companyNameTrim(user.getUserId()));

        try {
            request = exportReportService.defineFavouriteReportParameters(form, request, mapper, bundle);
        } catch (BadRequestException e) {
            final JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        request.setViewerUserId(user.getUserId());
		request.setCompanyNameTrim(this.permissionsService.companyNameTrim(user.getUserId()));

        if (this.exportReportService.isFromUI(form)) {
            request.setStart(0);
            request.setLength(Integer.MAX_VALUE);
        }
        // These three values are set after both the favourite parameters and the UI paging step.
        // Whatever the form or favourites supplied for row, order column and sort direction is
        // replaced with Integer.MAX_VALUE, column index 2 and "desc".
        request.setRow(Integer.MAX_VALUE);
        request.setOrderColumnIndex(2);
        request.setOrderSortKeyword("desc");

        String pageId = miscService.getPageId(httpRequest);
        // The usage service supplies both the rows and the Excel column format used for this file.
        final ReportResponse reportResponse = this.deviceUsageReportService.listByUsage(request, user);
        reportResponse.setExcelFormat(this.deviceUsageReportService.getExcelColumnFormat());
        this.exportReportService.removePieChartForData(reportResponse);

        final JSONObject err = new JSONObject();
        // A null or empty data list ends in 422 with Export_Empty; otherwise the usage file is
        // built and returned.
        if (Objects.nonNull(reportResponse.getData()) && !reportResponse.getData().isEmpty()) {
            ByteArrayOutputStream response;
            try {
                response = this.exportReportService.getQueueableExportResponse(type, reportResponse, bundle, form, pageId, this.getClass());
            } catch (BadRequestException e) {
                err.put("message", e.getMessage());
                return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
            }
            String contentDisposition = exportReportService.getContentDisposition(reportResponse.getReportTitle(), type);
            return ResponseEntity.ok().header("Content-Disposition", contentDisposition)
                .header("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").body(response.toByteArray());
        } else {
            err.put("message", bundle.getString("Export_Empty"));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }
}
