/*
 * Exposes REST endpoints under settings/batch-updates to list batch jobs, read one batch by id and
 * replace a batch's settings, each delegating to the injected batch update service and turning its
 * exceptions into HTTP statuses. The service and the validator are set once in the constructor and
 * shared by all requests. The validator is consulted only after the service rejects an edit as
 * unprocessable, to build the error list returned to the client.
 */
package com.evberex.communicationsuite.controllers.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.settings.BatchUpdatesEntity;
import com.evberex.communicationsuite.services.interfaces.settings.IBatchUpdateService;
import com.evberex.communicationsuite.utilities.validator.BatchUpdateValidator;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping("settings/batch-updates")
public class BatchUpdatesController {

    private IBatchUpdateService batchUpdateService;
    private BatchUpdateValidator validator;

    /**
     * Gets all batch jobs from the server
     *
     * @return ResponseEntity
     */
    @RateLimiter
    @Secured
    @GetMapping(produces = "application/json")
    public ResponseEntity<?> getBatchJobs() {
        // An AuthorizedException from the service becomes 401 with the exception message as a
        // plain string body, whereas the other handlers here wrap the message in a JSON object.
        try {
            return ResponseEntity.ok(batchUpdateService.getBatchJobList());
        } catch (AuthorizedException e) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(e.getMessage());
        }
    }


    /**
     * Edits a batch in the database
     *
     * @param id batch id
     * @param batch batch object containing new settings
     * @return ResponseEntity
     */
    @RateLimiter
    @Secured
    @PutMapping(value = "{id}", produces = "application/json")
    public ResponseEntity<?> editBatch(@PathVariable Integer id,
                                       @RequestBody BatchUpdatesEntity batch) {
        try {
            batchUpdateService.editBatch(id, batch);
            // Success returns 200 with no body, so a client has to call GET {id} to see the stored
            // state.
            return ResponseEntity.ok().build();
        } catch (AuthorizedException e) {
            JSONObject message = new JSONObject();
            message.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(message.toString());
        } catch (UnprocessableEntityException e) {
            JSONObject message = new JSONObject();
            // The exception's own message is dropped: the errors value is rebuilt by running the
            // validator over the same request body, so the client receives the validator's result
            // under "errors" rather than the service's message.
            message.put("errors", validator.validateRequest(batch));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(message.toString());
        } catch (BadRequestException e) {
            // A BadRequestException answers 400 with an empty body, so no reason reaches the
            // client.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
        }
    }


    /**
     * Gets a batch by it's id
     *
     * @param id batch id
     * @return ResponseEntity
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "{id}", produces = "application/json")
    public ResponseEntity<?> getBatchById(@PathVariable Integer id){
        try {
            // Whatever the service returns for the id is serialized as the 200 body; a
            // BadRequestException gives 400 with an empty body, and an AuthorizedException gives
            // 401 with a JSON message.
            return ResponseEntity.ok(batchUpdateService.getBatchById(id));
        } catch (AuthorizedException e){
            JSONObject message = new JSONObject();
            message.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(message.toString());
        } catch (BadRequestException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
        }
    }


    /**
     * Constructor with dependency injection
     * @param batchUpdateService batch update service
     * @param validator batch update validator
     */
    public BatchUpdatesController(final IBatchUpdateService batchUpdateService,
                                  final BatchUpdateValidator validator) {

        this.batchUpdateService = batchUpdateService;
        this.validator = validator;
    }

}
