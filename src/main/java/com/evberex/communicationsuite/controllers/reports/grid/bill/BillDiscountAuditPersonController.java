/*
 * Serves the per-person bill discount audit grid as JSON over GET. The query string is mapped into
 * a BillListReportRequest and narrowed by the organization filter for the calling HTTP request.
 * That request and the page id taken from the HTTP request then go to the audit service, whose
 * result becomes the 200 body. The three caught validation exceptions come back as 422 with a
 * one-field JSON message; anything else propagates out of the handler.
 */
package com.evberex.communicationsuite.controllers.reports.grid.bill;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.reports.requests.BillListReportRequest;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.reports.grid.bill.IBillDiscountAuditPersonService;
import com.evberex.communicationsuite.utilities.mapper.BillListReportRequestMapper;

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

@CrossOrigin
@RestController
@RequestMapping(value="/n/report/bill/discount-audit/list/person", produces = "application/json")
public class BillDiscountAuditPersonController {
	
	/**
	 * Collaborators are set once by the constructor, which Spring uses for injection because it is
	 * the class's only constructor.
	 */
	private IBillDiscountAuditPersonService billDiscountAuditPersonService;
	private BillListReportRequestMapper mapper;
	private OrgRequestEditorService orgRequestEditorService;
	private MiscService miscService;
	
	@RateLimiter
	@Secured
	@GetMapping
	public ResponseEntity<?> getListDetail(@RequestParam Map<String, String> params, HttpServletRequest httpRequest,
			@RequestBody(required = false) BillListReportRequest billListReportRequest) {
		try {
			// The filter's return value is not kept, so it works on this request object itself. It
			// must run before the service call; swapping the steps would query with the caller's
			// unfiltered parameters.
			BillListReportRequest request = mapper.map(params);
			orgRequestEditorService.filterRequest(request, httpRequest);
			return ResponseEntity.ok(billDiscountAuditPersonService.getBillDiscountAudit(request,
					miscService.getPageId(httpRequest)));
		} catch (BadRequestException | UnprocessableEntityException | InvalidParameterException e) {
			// BadRequestException, UnprocessableEntityException and InvalidParameterException all
			// map to 422 rather than 400, with a body that is the string form of a JSON object
			// holding only the exception message.
			JSONObject err = new JSONObject();
			err.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(err.toString());
		}
	}

	public BillDiscountAuditPersonController(IBillDiscountAuditPersonService billDiscountAuditPersonService,
			BillListReportRequestMapper mapper, OrgRequestEditorService orgRequestEditorService,
			MiscService miscService) {
		this.billDiscountAuditPersonService = billDiscountAuditPersonService;
		this.mapper = mapper;
		this.orgRequestEditorService = orgRequestEditorService;
		this.miscService = miscService;
	}


}
