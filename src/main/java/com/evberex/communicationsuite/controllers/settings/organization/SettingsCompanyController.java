/*
 * Exposes REST endpoints under /settings/companies for listing, reading, adding, updating and
 * deleting companies, each forwarding the request headers and, where a path id exists, the parsed
 * company id to the company service. Except for the list call, each handler takes the HTTP status
 * from the service's own result map under the status key, so the service decides the code and the
 * map is sent back as the body. Path ids that are not integers are answered with an empty 422
 * before the service is reached.
 */
package com.evberex.communicationsuite.controllers.settings.organization;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsCompanyService;

import java.util.HashMap;

import javax.validation.Valid;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping("/settings/companies")
public class SettingsCompanyController {

	private ISettingsCompanyService companyService;

	/**
	 * Key under which the service result map must hold an Integer status code; a missing key or a
	 * non-Integer value fails when the handler casts and unboxes it.
	 */
	private static final String STATUS = "status";

	public SettingsCompanyController(final ISettingsCompanyService companyService) {
		this.companyService = companyService;
	}

	@RateLimiter
	@Secured
	@GetMapping(value = "/list", produces = "application/json")
	public ResponseEntity<HashMap<String, ?>> index() {
		
		HashMap<String, ?> response;

		// The list call is always answered with 200, whatever the map contains.
		response = this.companyService.getCompanyList();

		return ResponseEntity.ok().body(response);
	}

	@RateLimiter
	@Secured
	@GetMapping(value = "/{companyId}", produces = "application/json")
	public ResponseEntity<HashMap<String, ?>> getCompany(@RequestHeader @Valid HttpHeaders httpHeaders,
			@PathVariable String companyId) {
		
		HashMap<String, ?> response;
		
		try {
			// Integer.parseInt accepts a signed decimal such as "42" or "-3"; "4a" or a value
			// beyond int range throws and ends in an empty 422.
			response = this.companyService.getCompany(httpHeaders, Integer.parseInt(companyId));
		} catch (NumberFormatException nfe) {
			return ResponseEntity.status(422).build();
		}

		// If the service map holds status 404, for example, that code is used and the whole map,
		// status included, is the body.
		return ResponseEntity.status(((Integer) response.get(STATUS)).intValue()).body(response);
	}

	@RateLimiter
	@Secured
	@DeleteMapping(value = "/{companyId}", produces = "application/json")
	public ResponseEntity<HashMap<String, ?>> deleteCompany(@RequestHeader @Valid HttpHeaders httpHeaders,
			@PathVariable String companyId) {

		HashMap<String, ?> response;

		try {
			response = this.companyService.deleteCompany(httpHeaders, Integer.parseInt(companyId));
		} catch (NumberFormatException nfe) {
			return ResponseEntity.status(422).build();
		}

		return ResponseEntity.status(((Integer) response.get(STATUS)).intValue()).body(response);
	}

	@RateLimiter
	@Secured
	@PutMapping(value = "/{companyId}", produces = "application/json", consumes = "application/json")
	public ResponseEntity<HashMap<String, ?>> updateCompany(@RequestHeader @Valid HttpHeaders httpHeaders,
			@RequestBody @Valid Company company, @PathVariable String companyId) {
		
		HashMap<String, ?> response;

		try {
			response = this.companyService.updateCompany(httpHeaders, company, Integer.parseInt(companyId));
		} catch (NumberFormatException nfe) {
			return ResponseEntity.status(422).build();
		} catch (Exception ex) {
			// Any other failure from the update, service errors included, becomes an empty 500;
			// NumberFormatException was already turned into 422 by the clause above.
			return ResponseEntity.status(500).build();
		}

		return ResponseEntity.status(((Integer) response.get(STATUS)).intValue()).body(response);
	}

	@RateLimiter
	@Secured
	@PostMapping(value = "", produces = "application/json", consumes = "application/json")
	public ResponseEntity<HashMap<String, ?>> addCompany(@RequestHeader @Valid HttpHeaders httpHeaders,
			@RequestBody @Valid Company company) throws Exception {
		
		HashMap<String, ?> response;

		// Unlike the other handlers, nothing is caught here, so exceptions from the service leave
		// the method and are left to the framework's handling.
		response = this.companyService.addCompany(httpHeaders, company);
		
		return ResponseEntity.status(((Integer) response.get(STATUS)).intValue()).body(response);

	}

}
