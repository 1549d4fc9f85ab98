/*
 * Handles two form-encoded POST endpoints under settings/personnel. Each turns the submitted form
 * into a mobile status request, narrows it with the current user's organization filter for the
 * calling page, validates it with checkForm and fetches a report from the mobile status service.
 * The listing endpoint returns the ReportResponse as the body. The export endpoint widens paging
 * to one window from row zero and passes the report to the export service, returning the produced
 * bytes. Both take the user from ContextManager and answer mapping or filtering failures with 422;
 * after that, MissingFormInformationException becomes 400, AuthorizedException 401 and any other
 * exception 500.
 */
package com.evberex.communicationsuite.controllers.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.MissingFormInformationException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.settings.requests.MobileStatusRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.IExportReportService;
import com.evberex.communicationsuite.services.interfaces.settings.IMobileStatusService;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mapper.MobileStatusRequestMapper;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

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
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("settings/personnel")
@CrossOrigin
public class MobileStatusController {

    /**
     * Collaborators assigned once by the constructor below; the endpoints only read them.
     */
    private MiscService miscService;
    private OrgRequestEditorService orgRequestEditorService;
    private IMobileStatusService mobileStatusService;
    private IExportReportService exportReportService;

    /**
     * Mapping and filtering failures return a 422 response whose body is a JSON string, while
     * later failures are thrown as ResponseStatusException so that Spring's error handling builds
     * the reply.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/mobile", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> index(@RequestBody MultiValueMap<String, String> form, HttpServletRequest httpRequest) {
        User user = ContextManager.get().getUser();
        MobileStatusRequestMapper mobileStatusRequestMapper = new MobileStatusRequestMapper();

        JSONObject err = new JSONObject();
        MobileStatusRequest mobileStatusRequest;

        // Computed before the try block, so a failure here is not turned into the 422 reply below.
        String pageId = miscService.getPageId(httpRequest);

        try {
            mobileStatusRequest = mobileStatusRequestMapper.map(form);
            // filterRequest receives the request object itself, and checkForm and findAll then
            // work on that same object.
            orgRequestEditorService.filterRequest(user, mobileStatusRequest, pageId);
        } catch (Exception e) {
            // With org.json, putting a null value removes the key, so an exception without a
            // message yields the body {}.
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }

        try {
            mobileStatusService.checkForm(mobileStatusRequest);
            // The second argument is 1 here but 0 in the export below; the report is returned as
            // it comes back, with status 200.
            ReportResponse reportResponse = mobileStatusService.findAll(mobileStatusRequest, 1);
            return ResponseEntity.ok().body(reportResponse);
        } catch (MissingFormInformationException missingInformation) {
            missingInformation.printStackTrace();
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Provide necessary information in the request form.", missingInformation);
        } catch (AuthorizedException autException) {
            autException.printStackTrace();
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "You are not authorized", autException);
        } catch (Exception Internal) {
            Internal.printStackTrace();
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Internal Server Error", Internal);
        }
    }

    /**
     * Returns only the byte array; no Content-Disposition or content type header is set here,
     * unlike the PBX exports.
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/mobile/export/{type}", consumes = "application/x-www-form-urlencoded")
    public byte[] exportMobilePhoneStatus(@RequestBody MultiValueMap<String, String> form, @PathVariable("type") String type) {

        User user = ContextManager.get().getUser();
        MobileStatusRequestMapper mobileStatusRequestMapper = new MobileStatusRequestMapper();

        MobileStatusRequest mobileStatusRequest = new MobileStatusRequest();
        // A mapping failure is printed and ends as a 422, so no export runs on the empty request
        // built on the line above.
        try{
            mobileStatusRequest = mobileStatusRequestMapper.map(form);
        }catch (Exception e){
            e.printStackTrace();
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, e.getMessage(), e);
        }

        try {
            // This method has no HttpServletRequest parameter, so the request bound to the current
            // thread is fetched; currentRequestAttributes throws IllegalStateException when none
            // is bound, and the catch turns that into a 422.
            HttpServletRequest httpRequest = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
            String pageId = miscService.getPageId(httpRequest);
            orgRequestEditorService.filterRequest(user, mobileStatusRequest, pageId);
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.UNPROCESSABLE_ENTITY, e.getMessage(), e);
        }

        try {
            // The viewer is set to the caller, overwriting whatever viewer id the mapper produced.
            mobileStatusRequest.setViewerId(user.getUserId());
            mobileStatusRequest.setStart(0);
            // Math.abs(Integer.MAX_VALUE) is 2147483647 itself, so start 0 and this length ask for
            // every row in a single page.
            mobileStatusRequest.setLength(Math.abs(Integer.MAX_VALUE));
            mobileStatusService.checkForm(mobileStatusRequest);
            ReportResponse reportResponse = mobileStatusService.findAll(mobileStatusRequest, 0);
            // Export labels come from the messages bundle in the user's locale; a missing bundle
            // throws MissingResourceException, which ends in the 500 branch.
            ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

            // The controller class is passed along with the export type, the report and the
            // bundle, and the stream's contents become the response body.
            ByteArrayOutputStream response = exportReportService.getLimitedExportResponse(type, reportResponse, bundle, this.getClass());
            return response.toByteArray();
        } catch (MissingFormInformationException missingInformation) {
            missingInformation.printStackTrace();
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Provide necessary information in the request form.", missingInformation);
        } catch (AuthorizedException autException) {
            autException.printStackTrace();
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "You are not authorized", autException);
        } catch (Exception Internal) {
            Internal.printStackTrace();
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Internal Server Error", Internal);
        }
    }

    /**
     * As the only constructor, Spring uses it to inject all four collaborators.
     */
    public MobileStatusController(final MiscService miscService,
                                  final OrgRequestEditorService orgRequestEditorService,
                                  final IMobileStatusService mobileStatusService,
                                  final IExportReportService exportReportService) {
        this.miscService = miscService;
        this.orgRequestEditorService = orgRequestEditorService;
        this.mobileStatusService = mobileStatusService;
        this.exportReportService = exportReportService;
    }
}
