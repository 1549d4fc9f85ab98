package com.evberex.communicationsuite.controllers.reports.comparison;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.comparison.ComparisonReportRequest;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.frequent.IReportSearchRepository;
import com.evberex.communicationsuite.services.MiscService;
import com.evberex.communicationsuite.services.filters.OrgRequestEditorService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.reports.comparison.IComparisonReportService;
import com.evberex.communicationsuite.services.interfaces.reports.favourite.IFavouriteReportService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for handling comparison report-related operations.
 * Provides endpoints for fetching, generating, and managing comparison reports.
 */
@RestController
@RequestMapping("/report/comparison")
@CrossOrigin
public class ComparisonReportController {

	/**
	 * All collaborators are final and supplied through the constructor.
	 */
	private final MiscService miscService; // Service for miscellaneous functionalities.
	private final IPermissionsService permissionsService; // Service for handling user permissions.
	private final OrgRequestEditorService orgRequestEditorService; // Service for organizational filtering.
	private final IComparisonReportService comparisonReportService; // Service for managing comparison reports.
	private final IFavouriteReportService favouriteReportsService; // Service for managing favourite reports.
	private final IReportSearchRepository reportSearchRepository; // Repository for handling report search.

	/**
	 * Retrieves comparison reports based on specified criteria.
	 *
	 * @param reportName  Optional filter by report name.
	 * @param createdBy   Optional filter by user who created the report.
	 * @param page        Optional page number for pagination.
	 * @param httpRequest The HTTP request object to access page information.
	 * @return A list of comparison reports or an error message if unauthorized.
	 */
	@Secured
	@RateLimiter
	@GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<?> getReports(@RequestParam(value = "reportName", required = false) String reportName,
			@RequestParam(value = "createdBy", required = false) String createdBy,
			@RequestParam(value = "page", required = false) String page, HttpServletRequest httpRequest) {
		// Read access on the page resolved from the request must be at least the USER level; lower
		// levels get 403 with the localized Unauthorized text.
		User user = ContextManager.get().getUser(); // Get user from context.

		String pageId = miscService.getPageId(httpRequest); // Get page ID from request.

		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale())); // Localization
																									// bundle.

		Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId); // Retrieve
																												// user
																												// permissions.

		// Check if user has sufficient read permissions.
		if (permission.getRead() < PermissionTypeEnums.USER.getValue()) {
			// The error body is a map with a single message key, serialized as a JSON object.
			Map<String, String> error = new HashMap<>();
			error.put("message", bundle.getString("Unauthorized")); // Return unauthorized message.
			return ResponseEntity.status(HttpStatus.FORBIDDEN).body(error); // Forbidden response.
		}

		// Build the request for fetching reports.
		PersonnelListReportRequest request = new PersonnelListReportRequest();
		// The request starts empty, so the organization filter applied from the user's permissions
		// is all that scopes the listing; name, creator and page go to the service separately.
		this.orgRequestEditorService.organizationFilterByPermission(user, request, pageId); // Apply organizational
																							// filters.
		return ResponseEntity.ok().body(comparisonReportService.getReports(request, reportName, createdBy, page)); // Return
																													// report
																													// list.
	}

	/**
	 * Generates a comparison report based on a given report ID.
	 *
	 * @param id          The ID of the report to generate.
	 * @param httpRequest The HTTP request object to access page information.
	 * @return The generated comparison report or an error message if unauthorized.
	 */
	@Secured
	@RateLimiter
	@GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<?> generateReport(@PathVariable Integer id, HttpServletRequest httpRequest) {
		// Same read-permission gate and organization filter as the listing, then the report with
		// this id is generated against the filtered request.
		User user = ContextManager.get().getUser();

		String pageId = miscService.getPageId(httpRequest);

		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);

		if (permission.getRead() < PermissionTypeEnums.USER.getValue()) {
			Map<String, String> error = new HashMap<>();
			error.put("message", bundle.getString("Unauthorized"));
			return ResponseEntity.status(HttpStatus.FORBIDDEN).body(error);
		}
		PersonnelListReportRequest request = new PersonnelListReportRequest(); // Create report request.
		this.orgRequestEditorService.organizationFilterByPermission(user, request, pageId); // Apply org filtering.
		return ResponseEntity.ok(this.comparisonReportService.generateComparisonReport(request, id)); // Return
																										// generated
																										// report.
	}

	/**
	 * Retrieves a comparison report by its ID for editing.
	 *
	 * @param id The ID of the report to edit.
	 * @return The report details or an error message if unauthorized.
	 */
	@Secured
	@RateLimiter
	@GetMapping(value = "/{id}/edit", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<?> getReport(@PathVariable Integer id) {
		// Uses a fixed page id rather than miscService.getPageId, so this edit view is always
		// checked against the report.comparison permission whatever path was called.
		String pageId = "report.comparison";

		User user = ContextManager.get().getUser();

		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);

		if (permission.getRead() < PermissionTypeEnums.USER.getValue()) {
			Map<String, String> error = new HashMap<>();
			error.put("message", bundle.getString("Unauthorized"));
			return ResponseEntity.status(HttpStatus.FORBIDDEN).body(error);
		}
		PersonnelListReportRequest request = new PersonnelListReportRequest();
		this.orgRequestEditorService.organizationFilterByPermission(user, request, pageId);
		return ResponseEntity.ok().body(comparisonReportService.getReportById(request, id));
	}

	/**
	 * Adds a new comparison report.
	 *
	 * @param request     The request object containing report details.
	 * @param httpRequest The HTTP request object to access page information.
	 * @return Success message if added, or error if unauthorized or bad request.
	 */
	@Secured
	@RateLimiter
	@PostMapping(produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<?> add(@RequestBody ComparisonReportRequest request, HttpServletRequest httpRequest) {
		User user = ContextManager.get().getUser();

		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		String pageId = miscService.getPageId(httpRequest);

		Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);

		// Creating needs write permission at USER level or above; read access alone is not enough.
		if (permission.getWrite() < PermissionTypeEnums.USER.getValue()) {
			Map<String, String> error = new HashMap<>();
			error.put("message", bundle.getString("Unauthorized"));
			return ResponseEntity.status(HttpStatus.FORBIDDEN).body(error);
		}
		try {
			// Both caches are cleared only after the service call returns; an AuthorizedException
			// or BadRequestException skips the invalidation and leaves the caches untouched.
			this.comparisonReportService.addNewReport(request);
			this.favouriteReportsService.deleteAllFavouriteCacheValues();
			this.reportSearchRepository.deleteAllFrequentSearchCacheValues();
			Map<String, String> message = new HashMap<>();
			message.put("message", bundle.getString("Comparison_report_insert"));
			return ResponseEntity.status(HttpStatus.OK).body(message);
		} catch (AuthorizedException e) {
			Map<String, String> error = new HashMap<>();
			error.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.FORBIDDEN).body(error); // Forbidden response.
		} catch (BadRequestException e) {
			// A BadRequestException is answered with 422 and a fixed field map that flags
			// reportName, reportUrl and the first two selectedReports entries as empty, whatever
			// the actual cause; the exception's message is not used. The status is repeated in the
			// body.
			Map<String, Object> response = new HashMap<>();
			response.put("status", 422);
			response.put("message", bundle.getString("Invalid_parameter_set"));

			Map<String, Object> errors = new HashMap<>();
			errors.put("reportName", Collections.singletonList(bundle.getString("Value_cannot_be_empty")));
			errors.put("reportUrl", Collections.singletonList(bundle.getString("Value_cannot_be_empty")));
			errors.put("selectedReports[0].favouriteReportId",
					Collections.singletonList(bundle.getString("Value_cannot_be_empty")));
			errors.put("selectedReports[1].favouriteReportId",
					Collections.singletonList(bundle.getString("Value_cannot_be_empty")));

			response.put("errors", errors);

			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(response);

		}
	}

	/**
	 * Updates an existing comparison report by its ID.
	 *
	 * @param request     The request object containing updated report details.
	 * @param id          The ID of the report to update.
	 * @param httpRequest The HTTP request object to access page information.
	 * @return Success message if updated, or error if unauthorized or bad request.
	 */
	@Secured
	@RateLimiter
	@PutMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<?> update(@Valid @RequestBody ComparisonReportRequest request, @PathVariable Integer id,
			HttpServletRequest httpRequest) {
		// @Valid runs during argument binding, so an invalid body is rejected before the
		// write-permission check below.
		User user = ContextManager.get().getUser();

		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		String pageId = miscService.getPageId(httpRequest);

		Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);

		if (permission.getWrite() < PermissionTypeEnums.USER.getValue()) {
			Map<String, String> error = new HashMap<>();
			error.put("message", bundle.getString("Unauthorized"));
			return ResponseEntity.status(HttpStatus.FORBIDDEN).body(error);
		}
		// As with add, caches are invalidated only once the update succeeds.
		try {
			// The report to change is the one named in the path, whatever id the body holds.
			request.setReportId(id);
			this.comparisonReportService.update(request); // Update report.
			this.favouriteReportsService.deleteAllFavouriteCacheValues();
			this.reportSearchRepository.deleteAllFrequentSearchCacheValues();
			Map<String, String> message = new HashMap<>();
			message.put("message", bundle.getString("Comparison_report_update"));
			return ResponseEntity.status(HttpStatus.OK).body(message); // Success message.
		} catch (AuthorizedException e) {
			Map<String, String> error = new HashMap<>();
			error.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.FORBIDDEN).body(error); // Forbidden response.
		} catch (BadRequestException e) {
			// Unlike add, a BadRequestException here gives 400 with the exception's message.
			Map<String, String> error = new HashMap<>();
			error.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error); // Bad request response.
		}
	}

	/**
	 * Deletes a comparison report by its ID.
	 *
	 * @param reportId    The ID of the report to delete.
	 * @param httpRequest The HTTP request object to access page information.
	 * @return Success message if deleted, or error if unauthorized or bad request.
	 */
	@Secured
	@RateLimiter
	@DeleteMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<?> delete(@PathVariable("id") Integer reportId, HttpServletRequest httpRequest) {
		// Deleting also requires write permission at USER level or above.
		User user = ContextManager.get().getUser();

		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		String pageId = miscService.getPageId(httpRequest);

		Permission permission = permissionsService.userPermissionByUserIdAndPageId(user.getUserId(), pageId);

		if (permission.getWrite() < PermissionTypeEnums.USER.getValue()) {
			Map<String, String> error = new HashMap<>();
			error.put("message", bundle.getString("Unauthorized"));
			return ResponseEntity.status(HttpStatus.FORBIDDEN).body(error);
		}
		try {
			// Both caches are cleared only after the delete succeeds.
			this.comparisonReportService.delete(reportId); // Delete report.
			this.favouriteReportsService.deleteAllFavouriteCacheValues();
			this.reportSearchRepository.deleteAllFrequentSearchCacheValues();
			Map<String, String> message = new HashMap<>();
			message.put("message", bundle.getString("Comparison_report_deleted"));
			return ResponseEntity.status(HttpStatus.OK).body(message); // Success message.
		} catch (AuthorizedException e) {
			Map<String, String> error = new HashMap<>();
			error.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.FORBIDDEN).body(error); // Forbidden response.
		} catch (BadRequestException e) {
			Map<String, String> error = new HashMap<>();
			error.put("message", e.getMessage());
			return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error); // Bad request response.
		}
	}

	/**
	 * Constructor for the comparison report controller.
	 *
	 * @param miscService             Service for miscellaneous operations.
	 * @param permissionsService      Service for handling user permissions.
	 * @param orgRequestEditorService Service for organization request filtering.
	 * @param comparisonReportService Service for managing comparison reports.
	 */
	public ComparisonReportController(final MiscService miscService, final IPermissionsService permissionsService,
			final OrgRequestEditorService orgRequestEditorService,
			final IComparisonReportService comparisonReportService,
			final IFavouriteReportService favouriteReportsService,
			final IReportSearchRepository reportSearchRepository) {
		this.miscService = miscService; // Initialize miscService.
		this.permissionsService = permissionsService; // Initialize permissionsService.
		this.orgRequestEditorService = orgRequestEditorService; // Initialize orgRequestEditorService.
		this.comparisonReportService = comparisonReportService; // Initialize comparisonReportService.
		this.favouriteReportsService = favouriteReportsService;
		this.reportSearchRepository = reportSearchRepository;
	}

}
