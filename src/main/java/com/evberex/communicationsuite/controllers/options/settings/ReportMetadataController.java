/*
 * Returns the default value-filter columns for one report page from a GET at
 * /settings/report-metadata/value-filter. The page is named by the required query parameter
 * pageId, written in camel case, unlike the page_id used by the other settings endpoints.
 */
package com.evberex.communicationsuite.controllers.options.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.services.interfaces.reports.IReportMetaDataService;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/settings/report-metadata")
@CrossOrigin
public class ReportMetadataController {

    /**
     * Final, so the service is fixed once the constructor has run.
     */
    private final IReportMetaDataService reportMetaDataService;

    @Secured
    @RateLimiter
    @GetMapping("/value-filter")
    public ResponseEntity<?> getDefaultHeaderList(@RequestParam String pageId) {
        return ResponseEntity.ok(this.reportMetaDataService.getDefaultValueFilterColumns(pageId));
    }

    /**
     * The metadata service is supplied here and cannot be changed later.
     */
    public ReportMetadataController(final IReportMetaDataService reportMetaDataService) {
        this.reportMetaDataService = reportMetaDataService;
    }
}
