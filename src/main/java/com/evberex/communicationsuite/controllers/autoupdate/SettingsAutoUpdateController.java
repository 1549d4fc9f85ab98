/*
 * Exposes REST endpoints under settings/auto-updates for listing jobs and for reading, adding,
 * editing and deleting clients, jobs or sources, plus source column lists, update types and
 * per-source import history. Each handler hands its work to the injected settings service and
 * turns the service's checked exceptions into HTTP statuses with a small JSON message body. Read,
 * add, edit and delete share one URL per verb, and three boolean query flags choose the target
 * kind. Add, edit and history first turn the url-encoded form into one AllAutoUpdaterFieldsEntity
 * through the mapper. The controller keeps no request state; both collaborators are set once by
 * the constructor.
 */
package com.evberex.communicationsuite.controllers.autoupdate;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.autoupdate.AllAutoUpdaterFieldsEntity;
import com.evberex.communicationsuite.services.interfaces.autoupdate.settings.ISettingsAutoUpdateService;
import com.evberex.communicationsuite.utilities.mapper.AutoUpdaterRequestMapper;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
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

@RestController
@RequestMapping("settings/auto-updates")
@CrossOrigin
public class SettingsAutoUpdateController {

    /**
     * Turns a url-encoded form into the single entity type used for clients, jobs and sources
     * alike, so one mapping step serves add, edit and history filtering.
     */
    private AutoUpdaterRequestMapper mapper;
    /**
     * Does all lookups and changes; the controller only picks which method to call and maps its
     * exceptions to statuses.
     */
    private ISettingsAutoUpdateService settingsAutoUpdateService;

    /**
     * Fetch job list by client name, job name or type
     *
     * @param clientName (optional)
     * @param jobName    (optional)
     * @param type       (optional)
     * @return 200: list, 400: bad request, 401: unauthorized, 500: internal server error
     */
    @RateLimiter
    @Secured
    @GetMapping(produces = "application/json; charset=utf-8")
    public ResponseEntity<?> getJobList(
            @RequestParam(value = "client_name", required = false) String clientName,
            @RequestParam(value = "job_name", required = false) String jobName,
            @RequestParam(value = "type", required = false) Integer type) {
        // Absent filters reach the service as null, so a bare GET passes three nulls and the
        // filtering rules are the service's; the returned list is serialized by Spring as the JSON
        // body.
        try {
            return ResponseEntity.ok().body(this.settingsAutoUpdateService.getJobList(clientName, jobName, type));
        } catch (AuthorizedException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(err.toString());
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        } catch (Exception ex) {
            // Unlike add, edit and delete, this fallback sends a fixed text instead of the
            // exception's message, so the client never sees internal exception details from this
            // endpoint.
            JSONObject err = new JSONObject();
            err.put("message", "INTERNAL SERVER ERROR");
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(err.toString());
        }
    }

    /**
     * Fetch client, job or source by id
     *
     * @param id       client, job or source id
     * @param isClient return client data
     * @param isJob    return job data
     * @param isSource return source data
     * @return 200: data, 401: unauthorized, 400: bad request
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "{id}", produces = "application/json; charset=utf-8")
    public ResponseEntity<?> getById(
            @PathVariable("id") Integer id, @RequestParam(value = "client", required = false) boolean isClient,
            @RequestParam(value = "job", required = false) boolean isJob, @RequestParam(value = "source", required = false) boolean isSource) {
        // An absent flag binds as false, so the flags are checked in fixed order client, job,
        // source and the first true one wins; for example ?job=true&source=true reads the job with
        // that id and ignores source.
        try {
            //get client
            if (isClient) {
                return ResponseEntity.ok().body(this.settingsAutoUpdateService.getClientById(id));
            }
            // get job
            else if (isJob) {
                return ResponseEntity.ok().body(this.settingsAutoUpdateService.getJobById(id));
            }
            // Get source
            else if (isSource) {
                return ResponseEntity.ok().body(this.settingsAutoUpdateService.getSourceById(id));
            } else {
                // No flag set gives 400 with an empty body, unlike the exception paths, which add
                // a JSON message.
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
            }

        } catch (AuthorizedException e) {
            // Only the two named exception types are mapped here; any other exception thrown by
            // the service leaves this method unhandled.
            JSONObject message = new JSONObject();
            message.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(message.toString());
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        }
    }


    /**
     * @param form     entity data
     * @param isClient add client
     * @param isJob    add job
     * @param isSource add source
     * @return 200: ok, 400: bad request dto, 401: unauthorized, 422: unprocessable entity, 500: internal server error
     */
    @RateLimiter
    @Secured
    @PostMapping(produces = "application/json; charset=utf-8")
    public ResponseEntity<?> add(@RequestBody MultiValueMap<String, String> form, @RequestParam(value = "client", required = false) boolean isClient,
                                 @RequestParam(value = "job", required = false) boolean isJob, @RequestParam(value = "source", required = false) boolean isSource)
            throws Exception {

        //create entity from form
        AllAutoUpdaterFieldsEntity entity = null;
        try {
            // Mapping happens inside the try, so a form the mapper rejects with
            // BadRequestException becomes a 400 with its message before any flag is looked at; an
            // invalid form with no flags therefore gets that message rather than the empty 400
            // below.
            entity = mapper.map(form);

            //add client
            if (isClient) {
                // Same precedence as getById: client beats job, job beats source, and success
                // returns 200 with no body.
                this.settingsAutoUpdateService.addClient(entity);
                return ResponseEntity.ok().build();
            }
            // add job
            else if (isJob) {
                this.settingsAutoUpdateService.addJob(entity);
                return ResponseEntity.ok().build();
            }
            // Add source
            else if (isSource) {
                this.settingsAutoUpdateService.addSource(entity);
                return ResponseEntity.ok().build();
            } else {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
            }

        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        } catch (RequestErrorResponse errorResponse) {
            // The exception carries its own error object, whose string form becomes the 422 body
            // as is, without the message wrapper used by the other branches.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(errorResponse.getError().toString());
        } catch (AuthorizedException e) {
            JSONObject message = new JSONObject();
            message.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(message.toString());
        } catch (Exception e) {
            // Must stay the last catch, since the narrower handlers above would otherwise be
            // unreachable. If the exception has a null message, org.json's put drops the key, so
            // the body is just {}.
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(err.toString());
        }
    }

    /**
     * Edit specific client, job or source by id
     *
     * @param id       client, job or source id
     * @param form     entity data
     * @param isClient edit client
     * @param isJob    edit job
     * @param isSource edit source
     * @return 200: ok , 400: bad request dto, 401: unauthorized, 422: unprocessable entity, 500: internal server error
     */
    @RateLimiter
    @Secured
    @PutMapping(value = "{id}", produces = "application/json; charset=utf-8")
    public ResponseEntity<?> edit(@PathVariable("id") Integer id, @RequestBody MultiValueMap<String, String> form, @RequestParam(value = "client", required = false) boolean isClient,
                                  @RequestParam(value = "job", required = false) boolean isJob, @RequestParam(value = "source", required = false) boolean isSource)
            throws Exception {
        AllAutoUpdaterFieldsEntity entity = null;
        try {
            // Same mapping and flag order as add; the path id names the record to change and the
            // mapped entity carries the new values.
            entity = mapper.map(form);
            if (isClient) {
                this.settingsAutoUpdateService.editClient(id, entity);
                return ResponseEntity.ok().build();
            }
            // edit job
            else if (isJob) {
                this.settingsAutoUpdateService.editJob(id, entity);
                return ResponseEntity.ok().build();
            }
            // Edit source
            else if (isSource) {
                this.settingsAutoUpdateService.editSource(id, entity);
                return ResponseEntity.ok().build();
            } else {
                // With no flag set nothing is edited, though the form has already been mapped and
                // validated.
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
            }
        } catch (BadRequestException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        } catch (RequestErrorResponse errorResponse) {
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(errorResponse.getError().toString());
        } catch (AuthorizedException authorizedException) {
            JSONObject err = new JSONObject();
            err.put("message", authorizedException.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(err.toString());
        } catch (Exception e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(err.toString());
        }
    }

    /**
     * Delete client, job or source
     *
     * @param id       client, job or source id
     * @param isClient delete client
     * @param isJob    delete job
     * @param isSource delete source
     * @return 200: ok, 400: bad request or unprocessable entity, 401: unauthorized, 500: internal server error
     */
    @RateLimiter
    @Secured
    @DeleteMapping(value = "{id}", produces = "application/json; charset=utf-8")
    public ResponseEntity<?> delete(
            @PathVariable("id") Integer id, @RequestParam(value = "client", required = false) boolean isClient,
            @RequestParam(value = "job", required = false) boolean isJob, @RequestParam(value = "source", required = false) boolean isSource) {
        // Delete needs no form: the id and the first true flag decide what is removed.
        try {
            if (isClient) {
                this.settingsAutoUpdateService.deleteClient(id);
                return ResponseEntity.ok().build();
            }
            // delete job
            else if (isJob) {
                this.settingsAutoUpdateService.deleteJob(id);
                return ResponseEntity.ok().build();
            }
            // Delete source
            else if (isSource) {
                this.settingsAutoUpdateService.deleteSource(id);
                return ResponseEntity.ok().build();
            } else {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
            }
        } catch (UnprocessableEntityException e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            // An unprocessable-entity failure from the service is reported here as 400, not 422,
            // which matches the status list in the method's doc comment.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(err.toString());
        } catch (AuthorizedException e) {
            JSONObject message = new JSONObject();
            message.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(message.toString());
        } catch (Exception e) {
            JSONObject err = new JSONObject();
            err.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(err.toString());
        }
    }

    /**
     * Get source parameter (column) list
     *
     * @param form request form
     * @return 200: ok, 400: bad request, 422: unprocessable entity
     */
    @RateLimiter
    @Secured
    @PostMapping(value = "/column_list/get", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<?> getColumnList(@RequestBody MultiValueMap<String, String> form) {
        JSONObject response;
        try {
            // The raw form goes to the service unmapped, so the mapper's checks do not apply to
            // this endpoint.
            response = this.settingsAutoUpdateService.getSourceParameterList(form);
        } catch (BadRequestException e) {
            // Both failure statuses return an empty body, so the exception messages are not passed
            // on.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
        } catch (UnprocessableEntityException e) {
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).build();
        }
        // Reached only when the service returned without throwing; the JSON object is sent as its
        // string form.
        return ResponseEntity.status(HttpStatus.OK).body(response.toString());
    }


    /**
     * Fetch update types (source parameter list)
     *
     * @return 200: ok
     */
    @RateLimiter
    @Secured
    @GetMapping("/update-types/get")
    public ResponseEntity<?> getUpdateTypes() {
        // Calls the no-argument overload of getSourceParameterList; any exception it throws is not
        // caught here.
        return ResponseEntity.status(HttpStatus.OK).body(
                this.settingsAutoUpdateService.getSourceParameterList().toString()
        );
    }


    /**
     * Fetch file import history by source's id
     *
     * @param id   source id
     * @param form filter params
     * @return 200: list or empty
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/import-history/{id}/get", produces = "application/json; charset=utf-8")
    public ResponseEntity<?> getHistory(@PathVariable("id") Integer id, @RequestBody(required = false) MultiValueMap<String, String> form) {

        AllAutoUpdaterFieldsEntity entity = null;
        // A missing or empty body skips mapping and leaves the entity null, which the service
        // receives as no filter.
        if (form != null && !form.isEmpty()) {
            try {
                // A form the mapper rejects is silently dropped, so the history is fetched as if
                // no filter had been sent and the answer is still 200.
                entity = mapper.map(form);
            } catch (BadRequestException ignored) {
            }
        }

        // Always 200; the doc comment notes the result may be an empty list.
        return ResponseEntity.status(HttpStatus.OK).body(
                this.settingsAutoUpdateService.getImportHistoryOfGivenSource(id, entity)
        );

    }


    /**
     * The only constructor, so Spring supplies both dependencies through it; after this the fields
     * are never reassigned.
     */
    public SettingsAutoUpdateController(final AutoUpdaterRequestMapper mapper,
                                        final ISettingsAutoUpdateService settingsAutoUpdateService) {
        this.mapper = mapper;
        this.settingsAutoUpdateService = settingsAutoUpdateService;
    }
}
