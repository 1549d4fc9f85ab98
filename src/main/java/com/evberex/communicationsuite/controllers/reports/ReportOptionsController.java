package com.evberex.communicationsuite.controllers.reports;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.MissingFormInformationException;
import com.evberex.communicationsuite.models.entities.reports.ReportColumnPropertyEntity;
import com.evberex.communicationsuite.models.entities.reports.ReportOptionEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.reports.IReportMetaDataService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionFormChecker;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * The {@code ReportOptionsController} class is a REST controller that handles
 * requests related to report options within the application. It provides
 * endpoints for updating report column properties, managing report visibility,
 * and modifying report-related settings.
 *
 * <p>
 * This controller supports operations such as updating the order of report
 * columns, setting visibility for specific columns, and updating custom
 * properties for reports. Each endpoint is secured and rate limited.
 * </p>
 * 
 *
 */
@CrossOrigin
@RestController
@RequestMapping({ "/report/utility", "/report/n/utility" })
public class ReportOptionsController {

	// Collaborators are set once by the constructor.
	private IReportOptionFormChecker formChecker;
	private IReportOptionsService reportOptionsService;
	private IReportMetaDataService reportMetaDataService;

	/**
	 * Updates the order of a report's columns.
	 *
	 * @param reportId The ID of the report being updated.
	 * @param from     The original position of the column.
	 * @param to       The new position of the column.
	 * @return A {@link ResponseEntity} indicating the result of the update.
	 * @throws ResponseStatusException if the provided form data is invalid or an
	 *                                 internal error occurs.
	 */
	@RateLimiter
	@Secured
	@PostMapping(value = "/set/order", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> update(@RequestParam("report_id") String reportId, @RequestParam("from") Integer from,
			@RequestParam("to") Integer to) {
		// The form is checked before the user's options are loaded. A
		// MissingFormInformationException becomes 400 and a JSONException 500; any other exception
		// propagates unchanged.
		try {
			// check input form
			formChecker.checkform(reportId, from, to);

			// load the current user
			User user = ContextManager.get().getUser();

			// fetch the report options entity from db
			ReportOptionEntity option = reportOptionsService.getByUserId(user.getUserId(), reportId);
			if (Objects.isNull(option)) {
				throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Report options not found.");
			}

			// modify the order
			option.setReportOptionsService(reportOptionsService);
			option.setReportOrder(option, from, to);
		} catch (MissingFormInformationException missingInformation) {
			missingInformation.printStackTrace();
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
					"Provide necessary information in the request form.", missingInformation);
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Internal server error.",
					jsonException);
		}
		return ResponseEntity.ok().build();
	}

	/**
	 * Updates the visibility of columns in the specified report.
	 *
	 * @param reportId          The ID of the report being updated.
	 * @param columnsVisibility A list of booleans indicating the visibility of
	 *                          each column.
	 * @return A {@link ResponseEntity} indicating the result of the update.
	 * @throws ResponseStatusException if an error occurs during the update process.
	 */
	@RateLimiter
	@Secured
	@PostMapping(value = "/set/visibility", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> update(@RequestParam("report_id") String reportId,
			@RequestParam(value = "columns_visibility[]", required = false) ArrayList<Boolean> columnsVisibility) {
		try {
			// load the current user
			User user = ContextManager.get().getUser();

			// fetch the report options entity from db
			ReportOptionEntity option = reportOptionsService.getByUserId(user.getUserId(), reportId);

			// A null list means the parameter was omitted: an existing options row is then
			// deleted, and with no row nothing happens. A present list updates the existing row or
			// creates one for this user and report.
			if (Objects.nonNull(columnsVisibility)) {
				JSONObject visibility = reportOptionsService.getVisibilityAsJSONObject(columnsVisibility);
				if (Objects.nonNull(option)) {
					option.setColumnOrderAndVisibility(visibility);
					reportOptionsService.update(option);
				} else {
					option = new ReportOptionEntity();
					option.setUserId(user.getUserId().intValue());
					option.setColumnOrderAndVisibility(visibility);
					// The new row is keyed by user id and report id, matching the getByUserId
					// lookup above.
					option.setReportId(reportId);
					reportOptionsService.save(option);
				}
			} else if (Objects.nonNull(option)) {
				reportOptionsService.delete(option);
			}
		} catch (Exception exception) {
			// Any exception here, from lookup or persistence, is reported as a generic 500.
			exception.printStackTrace();
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Internal server error.", exception);
		}
		return ResponseEntity.ok().build();
	}

	/**
	 * Saves and updates the visibility and pinning status of report columns.
	 *
	 * @param reportColumnPropertyEntity The report column property data to be
	 *                                   processed.
	 * @return A {@link ResponseEntity} indicating the success of the operation.
	 */
	@RateLimiter
	@Secured
	@PostMapping(value = "/set/visibility", consumes = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<?> saveAndUpdateVisibility(
			@RequestBody ReportColumnPropertyEntity reportColumnPropertyEntity) {
		// Shares the /set/visibility path with the form handler above; Spring selects this one
		// only for a JSON Content-Type.
		User user = ContextManager.get().getUser();
		Map<String, String> err = new HashMap<>();
		try {
			// Visibility and width are processed before fixed-left settings. Any exception gives a
			// 400 with a fixed message, so the cause is not echoed to the client.
			reportOptionsService.processVisibilityWidth(reportColumnPropertyEntity, user);
			reportOptionsService.processFixLeft(reportColumnPropertyEntity, user);
		} catch (Exception e) {
			err.put("message", "Invalid Request Parameters.");
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err);
		}
		return ResponseEntity.ok().build();
	}

	/**
	 * Updates the graph view for a user's report settings.
	 *
	 * @param showGraph The graph visibility setting as a string.
	 * @return A {@link ResponseEntity} containing the updated report options.
	 */
	@RateLimiter
	@Secured
	@PutMapping(value = "/set/graph/get", consumes = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<?> updateShowGraph(@RequestParam(value = "showGraph", required = false) String showGraph) {

		// showGraph is read as a request parameter, not from the JSON body. Absent means null is
		// passed on; otherwise it is trimmed and parsed, so ' 2 ' becomes 2 while 'yes' gives 422.
		User user = ContextManager.get().getUser();
		Map<String, String> error = new HashMap<>();
		try {
			return ResponseEntity.ok(reportOptionsService.updateShowGraph(user,
					Objects.isNull(showGraph) ? null : Integer.parseInt(showGraph.trim())));
		} catch (BadRequestException e) {
			// Rejections from the service map to 400 with the service's message, unlike parse
			// failures, which map to 422.
			error.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
		} catch (NumberFormatException e) {
			error.put("message", "Invalid Parameter.");
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(error);

		}

	}

	/**
	 * Constructs a new {@code ReportOptionsController} with the necessary
	 * dependencies.
	 *
	 * @param formChecker          The form checker service for validating input
	 *                             forms.
	 * @param reportOptionsService The service handling report options.
	 */
	public ReportOptionsController(final IReportOptionFormChecker formChecker,
			final IReportOptionsService reportOptionsService, final IReportMetaDataService reportMetaDataService) {
		this.formChecker = formChecker;
		this.reportOptionsService = reportOptionsService;
		this.reportMetaDataService = reportMetaDataService;
	}

}
