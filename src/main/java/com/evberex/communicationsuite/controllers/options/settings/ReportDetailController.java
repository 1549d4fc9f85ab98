/*
 * Answers GET /settings/report-detail/list/get with report detail values. All query parameters are
 * mapped into a BaseReportRequest, and the optional page_id parameter, trimmed, is passed beside
 * it to the report detail service. A BadRequestException from the mapping or the service becomes a
 * 400 with a JSON message body.
 */
package com.evberex.communicationsuite.controllers.options.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.reports.requests.BaseReportRequest;
import com.evberex.communicationsuite.services.interfaces.settings.IReportDetailService;
import com.evberex.communicationsuite.utilities.mapper.CallListReportRequestNUXTMapper;

import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/settings/report-detail")
@CrossOrigin
public class ReportDetailController {

    private CallListReportRequestNUXTMapper mapper;

    private IReportDetailService reportDetailService;

    @RateLimiter
    @Secured
    @GetMapping("/list/get")
    public ResponseEntity<?> getDetails(HttpServletRequest httpRequest, @RequestParam Map<String, String> form) {
        // pageId stays null when page_id is absent, so the service must accept a null page id.
        String pageId = null;
        try {
            // Mapping runs before page_id is read, so a BadRequestException from the mapper
            // returns 400 whatever page_id holds.
            BaseReportRequest request = mapper.map(form);

            // Only a present page_id is trimmed; for example,   calls   becomes calls, while an
            // empty value becomes an empty string, not null.
            if (Objects.nonNull(form.get("page_id")) && Objects.nonNull(form.get("page_id"))) {
                pageId = form.get("page_id").trim();
            }

            return ResponseEntity.ok(reportDetailService.getDetailValues(request, pageId));
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        }
    }

    /**
     * The mapper and the report detail service are set only here.
     */
    public ReportDetailController(
            final CallListReportRequestNUXTMapper mapper,
            final IReportDetailService reportDetailService
    ) {
        this.mapper = mapper;
        this.reportDetailService = reportDetailService;
    }
}
