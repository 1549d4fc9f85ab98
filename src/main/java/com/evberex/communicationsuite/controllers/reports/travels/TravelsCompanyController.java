/*
 * Serves the company-level travels report over GET. Query parameters are mapped into an
 * OrganizationGsm request, which is handed with the servlet request to OrgRequestEditorService and
 * then to the company report service together with a page id from MiscService. The four
 * collaborators are set once by the constructor and only read afterwards. Any of the three caught
 * exception types becomes a 422 response with a JSON message.
 */
package com.evberex.communicationsuite.controllers.reports.travels;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.travels.ITravelsCompanyService;
import com.evberex.communicationsuite.utilities.mapper.TravelsReportRequestMapper;

import java.security.InvalidParameterException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "n/report/travels/company", produces = "application/json")
public class TravelsCompanyController {
    private MiscService miscService;
    private TravelsReportRequestMapper mapper;
    private ITravelsCompanyService travelsCompanyService;
    private OrgRequestEditorService orgRequestEditorService;

    /**
     * Exceptions other than the three caught types leave this method and are handled by the
     * framework.
     */
    @RateLimiter
    @Secured
    @GetMapping
    public ResponseEntity<?> getListDetail(@RequestParam Map<String, String> params, HttpServletRequest httpRequest, @RequestBody(required = false) OrganizationGsm organizationGsm) {
        try {
            // The report request is built only from the query-string map, so every filter has to
            // arrive as a URL parameter.
            OrganizationGsm request = mapper.map(params);
            // The return value is ignored, so this call can affect the report only by changing
            // request in place or by throwing. It must therefore run before the report call.
            orgRequestEditorService.filterRequest(request, httpRequest);
            // The page id comes from the servlet request rather than from params. Whatever the
            // service returns is sent as a 200 body.
            return ResponseEntity.ok(travelsCompanyService.getTravelsReport(request, miscService.getPageId(httpRequest)));
        } catch (BadRequestException | UnprocessableEntityException | InvalidParameterException e) {
            // The JSON object is turned into a string, so the body is text such as
            // {"message":"..."}. The status is 422 even for BadRequestException.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
        }
    }

    /**
     * Spring injects all four dependencies through this single constructor.
     */
    public TravelsCompanyController(final MiscService miscService,
                                    final TravelsReportRequestMapper mapper,
                                    final ITravelsCompanyService travelsCompanyService,
                                    final OrgRequestEditorService orgRequestEditorService) {
        this.miscService = miscService;
        this.mapper = mapper;
        this.travelsCompanyService = travelsCompanyService;
        this.orgRequestEditorService = orgRequestEditorService;
    }
}
