/*
 * Returns the FTP targets from IFtpTargetService as a list of maps with status 200 at GET
 * /option/ftp/list/get, guarded by the RateLimiter and Secured annotations.
 */
package com.evberex.communicationsuite.controllers.options;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.services.interfaces.options.IFtpTargetService;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/option/ftp")
@CrossOrigin
public class FtpTargetController {

    private IFtpTargetService ftpTargetService;

    @RateLimiter
    @Secured
    @GetMapping("/list/get")
    public ResponseEntity< List<Map<String, Object> >> index() {
        // No filtering or error handling here; the list is passed through exactly as the service
        // builds it, and an empty list still yields 200.
        return ResponseEntity.ok(ftpTargetService.getFtpTargets());
    }

    public FtpTargetController(final IFtpTargetService ftpTargetService) {
        this.ftpTargetService = ftpTargetService;
    }
}
