/*
 * Exposes the GSM number list, its file export and two update endpoints for tariffs and limit
 * policies. The list and export paths map query parameters into an AllGsmLinesRequest and note
 * whether the caller supplied any organization filter. They then let the organization editor
 * service adjust the request and ask the GSM service for the rows under the page id derived from
 * the servlet request. Export also checks exportability and hands the grid to the export delegator
 * for the file bytes and headers. The update paths map a JSON form, route it either to the
 * limit-policy update or to the tariff update, and answer with a localized message.
 */
package com.evberex.communicationsuite.controllers.settings.organization;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.PayloadTooLargeException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.AllGsmLinesRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsGsmService;
import com.evberex.communicationsuite.services.reports.ExportDelegatorService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.AllGsmReportRequestMapper;
import com.evberex.communicationsuite.utilities.mapper.SettingGsmNoListMapper;

import java.io.ByteArrayOutputStream;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The empty base mapping means each handler carries its full path; the read paths start with n/
 * while the update paths do not.
 */
@RestController
@RequestMapping("")
@CrossOrigin
public class SettingsGsmController {

    private ISettingsGsmService settingsGsmService;

    private AllGsmReportRequestMapper mapper;

    private SettingGsmNoListMapper gsmNoListMapper;

    private OrgRequestEditorService orgRequestEditorService;

    private MiscService miscService;

    private ExportDelegatorService exportDelegatorService;


    public SettingsGsmController(final ISettingsGsmService settingsGsmService,
                                 final AllGsmReportRequestMapper mapper,
                                 final SettingGsmNoListMapper gsmNoListMapper, final OrgRequestEditorService orgRequestEditorService,
                                 final MiscService miscService, final ExportDelegatorService exportDelegatorService) {
        this.settingsGsmService = settingsGsmService;
        this.mapper = mapper;
        this.gsmNoListMapper = gsmNoListMapper;
        this.orgRequestEditorService = orgRequestEditorService;
        this.miscService = miscService;
        this.exportDelegatorService = exportDelegatorService;
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "n/settings/personnel/gsm-no/list")
    public ResponseEntity<?> getList(@RequestParam Map<String, String> params, HttpServletRequest httpRequest, @RequestBody(required = false) AllGsmLinesRequest allGsmLinesRequest) {
        try {
            final AllGsmLinesRequest request =
                    mapper.map(params);

            // The flag is computed before filterRequest runs, so it records only whether the
            // caller itself sent companies, sites, departments or users; any of the four being
            // non-null sets it.
            boolean organizationFilter = false;
            if (Objects.nonNull(request.getCompanies()) || Objects.nonNull(request.getSites()) || Objects.nonNull(request.getDepartments()) || Objects.nonNull(request.getUsers())) {
                organizationFilter = true;
            }

            orgRequestEditorService.filterRequest(request, httpRequest);

            // Export calls the same service method with true in the third argument; here it is
            // false.
            return ResponseEntity.ok(settingsGsmService.getAllGsmLines(request, miscService.getPageId(httpRequest), false, organizationFilter));

        } catch (BadRequestException | UnprocessableEntityException | InvalidParameterException e) {
            // Bad request, unprocessable and invalid parameter failures are all reported as 422
            // with the message; other exceptions propagate.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    @RateLimiter
    @Secured
    @GetMapping(value = "n/settings/personnel/gsm-no/list/export/{type}")
    public ResponseEntity<?> export(@PathVariable("type") String type,
                                    @RequestParam Map<String, String> params,
                                    HttpServletRequest httpRequest,
                                    @RequestBody(required = false) AllGsmLinesRequest allGsmLinesRequest) {

        User user = ContextManager.get().getUser();
        // The bundle is taken outside the try, before any work, and is used only to build the
        // export file.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        AllGsmLinesRequest request;
        GridResponse<ReportModel> gridResponse;
        JSONObject err = new JSONObject();
        boolean organizationFilter;
        try {
            // The path type is copied into the parameter map under exportType before mapping, so
            // the mapper sees it like any other query parameter.
            params.put("exportType", type);
            request = mapper.map(params);
            organizationFilter = false;

            if (Objects.nonNull(request.getCompanies()) || Objects.nonNull(request.getSites()) || Objects.nonNull(request.getDepartments()) || Objects.nonNull(request.getUsers())) {
                organizationFilter = true;

            }

            // Export uses prepareRequestAndFilterOrganization where the list path uses
            // filterRequest, after the organization flag has been captured.
            orgRequestEditorService.prepareRequestAndFilterOrganization(request, httpRequest);
            String pageId = miscService.getPageId(httpRequest);
            gridResponse = settingsGsmService.getAllGsmLines(request,
                    pageId.substring(0, pageId.lastIndexOf(".export")), true, organizationFilter);
            // Any PayloadTooLargeException raised in the try block becomes 413 with its message,
            // while bad request and unprocessable failures become 422.
            exportDelegatorService.isExportable(request, gridResponse, httpRequest);
        } catch (BadRequestException | UnprocessableEntityException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        } catch (PayloadTooLargeException e) {
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(err.toString());
        }

        // File generation runs after the try, so its failures are not converted to 422 or 413;
        // this class is passed to the delegator along with the grid and bundle.
        ByteArrayOutputStream response = exportDelegatorService.getExportResponse(request, gridResponse, bundle, this.getClass());
        // The file name comes from the grid's meta name and the type, and the content type is
        // chosen from the same type string.
        String contentDisposition = exportDelegatorService.getContentDisposition(gridResponse.getMeta().getName(), type);
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition)
                .header(HttpHeaders.CONTENT_TYPE, exportDelegatorService.getContentType(type))
                .body(response.toByteArray());
    }

    @RateLimiter
    @Secured
    @PutMapping(value = "settings/personnel/gsm-no/list/{gsmNo}", consumes = "application/json")
    public ResponseEntity<?> updateGsmNoTariffs(@RequestBody Map<String, Object> form, @PathVariable String gsmNo, HttpServletRequest httpRequest) {

        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        String pageId = miscService.getPageId(httpRequest);

        try {
            AllGsmLinesRequest request = gsmNoListMapper.map(form);
            // A form carrying any limit-policy field goes to the limit-policy update with a
            // one-element number list; otherwise the tariff update handles this single number.
            if(isLimitPolicyUpdate(request)) {
                settingsGsmService.updateGsmNoLimitPolicies(request, List.of(gsmNo), pageId);
            } else {
                settingsGsmService.updateGsmNoTariffs(request, gsmNo, pageId);
            }
                JSONObject message = new JSONObject();
                // The tariff success text is returned for both branches.
                message.put("message", bundle.getString("permanent_tariff_successfully"));
                return ResponseEntity.ok().body(message.toString());
        } catch (Exception e) {
            // Any failure, including a missing bundle key or a mapping error, is returned as 400
            // with the exception's message.
            JSONObject error = new JSONObject();
            error.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error.toString());
        }
    }

    @RateLimiter
    @Secured
    @PutMapping(value = "settings/personnel/gsm-no/list",consumes = "application/json")
    public ResponseEntity<?> updateMultipleGsmSameValues(@RequestBody Map<String, Object> form,HttpServletRequest request){
        String pageId = miscService.getPageId(request);
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        try {
            AllGsmLinesRequest requestModel = gsmNoListMapper.map(form);
            if(isLimitPolicyUpdate(requestModel)){
                // The numbers to change come from the form's gsmNumbers field, not from the path,
                // and that whole list is passed to the limit-policy update.
                settingsGsmService.updateGsmNoLimitPolicies(requestModel, requestModel.getGsmNumbers(), pageId);
            } else {
                // Without limit-policy fields the request goes to the multi-number update, which
                // receives only the mapped request and the page id.
                settingsGsmService.updateMultipleGsmNos(requestModel, pageId);
            }

            JSONObject message = new JSONObject();
            message.put("message", bundle.getString("update_successful"));
            return ResponseEntity.ok().body(message.toString());
        }catch (Exception e){
            // As in the single-number update, every exception becomes 400 with its message.
            JSONObject error = new JSONObject();
            error.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error.toString());
        }
    }

    /**
     * True when at least one of the five limit fields is non-null; for example a form with only
     * maxData set counts as a limit-policy update, while one with none of them takes the tariff
     * route.
     */
    private boolean isLimitPolicyUpdate(AllGsmLinesRequest request) {
        return Stream.of(request.getLimitPolicy(), request.getDataLimit(), request.getVoiceLimit(), request.getMinData(), request.getMaxData())
                .anyMatch(Objects::nonNull);
    }
}
