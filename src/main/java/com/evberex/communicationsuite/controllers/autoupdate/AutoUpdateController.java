/*
 * REST endpoints under /auto-update for update clients: list jobs, change a job's status, report a
 * failed job, record an updater version and check an import file. Each handler takes the caller's
 * identity from request headers, delegates to autoUpdateService or importControlByClient, and
 * turns exceptions into status codes. The import check is serialised by a lock held in
 * autoUpdateService. It hands its assembled entity to importControlByClient through ClientInfo's
 * static setter rather than as an argument, so setEntity must precede organizationControl and
 * ClearInfo is cleared in finally.
 */
package com.evberex.communicationsuite.controllers.autoupdate;

import com.evberex.communicationsuite.aspect.interfaces.ClientSecured;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterClientsEntity;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterControlOrganizationEntity;
import com.evberex.communicationsuite.models.autoupdate.ClientInfo;
import com.evberex.communicationsuite.models.entities.table.ColumnMatchEntity;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportRepository;
import com.evberex.communicationsuite.services.interfaces.autoupdate.organizationUtilService.IImportControlByClient;
import com.evberex.communicationsuite.services.interfaces.autoupdate.sync.IAutoUpdateService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.encryption.IPDecode;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/auto-update")
@CrossOrigin
public class AutoUpdateController implements LoggerSupport
{

    /**
     * Used only by control, to load the column match whose JSON is copied onto the import entity.
     */
    private IImportRepository importRepository;

    /**
     * Serves job listing, job status, error reports, version info, client last-seen updates and
     * the import lock.
     */
    private IAutoUpdateService autoUpdateService;

    /**
     * Called by control only after ClientInfo holds the entity for the current request.
     */
    private IImportControlByClient importControlByClient;

    @ClientSecured
    @GetMapping(value = "/job-list/get",produces = MediaType.APPLICATION_JSON_VALUE + "; charset=utf-8")
    public ResponseEntity<?> getReadyJobs(){
        // The request comes from the thread-bound request attributes; a missing username header is
        // passed to the service as null.
        final HttpServletRequest request = getHttpRequestObject();
        final String userName             = request.getHeader("username");
        return ResponseEntity.ok().body(autoUpdateService.getJobList(userName));
    }

    @ClientSecured
    @PutMapping(value = "/job-list/get/{jobId}",produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> updateJobStatus(@RequestBody MultiValueMap<String, String> form, @PathVariable Integer jobId){
        final HttpServletRequest request = getHttpRequestObject();
        final String userName             = request.getHeader("username");
        // Any exception from the service becomes a 422 with an empty body; the cause is neither
        // logged nor returned.
        try{
            autoUpdateService.setStatusOfJob(jobId,form,userName);
        }catch (Exception e){
            return ResponseEntity.unprocessableEntity().build();
        }
        return  ResponseEntity.ok().build();
    }

    @ClientSecured
    @PostMapping(value = "/report-error/get",produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> registerErroneousJob(@RequestBody MultiValueMap<String, String> form, @Context HttpServletRequest request){
        try
        {
            final String userName    = request.getHeader("username");
            String subject       = null;
            String errormessage  = null;
            Integer jobId            = null;

            // Each field is optional: a missing key leaves it null for the service, but a key with
            // an empty list throws IndexOutOfBoundsException, which the catch below turns into
            // 422.
            if (Objects.nonNull(form.get("subject")) && Objects.nonNull(form.get("subject").get(0)))
            {
                subject = form.get("subject").get(0);
            }
            if (Objects.nonNull(form.get("job_id")) && Objects.nonNull(form.get("job_id").get(0)))
            {
                // A non-numeric job_id such as "abc" throws NumberFormatException and also ends as
                // 422.
                jobId = Integer.parseInt(form.get("job_id").get(0));
            }
            if (Objects.nonNull(form.get("errormessage")) && Objects.nonNull(form.get("errormessage").get(0)))
            {
                errormessage = form.get("errormessage").get(0);
            }
            autoUpdateService.registerErroneousJob(userName, subject, errormessage, jobId);
        }
        catch (Exception e)
        {
            return ResponseEntity.unprocessableEntity().build();
        }
        return  ResponseEntity.ok().build();
    }

    @ClientSecured
    @PostMapping(value = "/version",produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> updateVersion(@RequestBody MultiValueMap<String, String> form) throws Exception {
        final HttpServletRequest request = getHttpRequestObject();
        // Unlike registerErroneousJob, missing values stay empty strings rather than null; these
        // reads sit outside the try, so their exceptions propagate instead of producing 400.
        String version    = "";
        String serverName = "";
        String ipAddress  = "";
        // client_id is decoded by IPDecode only when present; otherwise the address stays empty.
        if(Objects.nonNull(request.getHeader("client_id"))){
            ipAddress = IPDecode.decode(request.getHeader("client_id"));
        }
        if (Objects.nonNull(form.get("version")) && Objects.nonNull(form.get("version").get(0)))
        {
            version = form.get("version").get(0);
        }
        if (Objects.nonNull(form.get("server_name")) && Objects.nonNull(form.get("server_name").get(0)))
        {
            serverName = form.get("server_name").get(0);
        }
        // Only a failure in the service call is mapped to 400 Bad Request.
        try
        {
            autoUpdateService.addUpdaterVersionInfo(version, serverName,ipAddress);
        }
        catch (Exception e)
        {
            return ResponseEntity.badRequest().build();
        }
        return  ResponseEntity.ok().build();
    }

    @ClientSecured
    @PostMapping(value = "/import/control", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> control(@RequestParam("file") MultipartFile multipartFile,@RequestParam("import_type") String importType, @RequestParam("match_id") String matchId, @RequestParam("type") String type,@RequestParam("source_id") String sourceId,@RequestParam("job_id") String jobId){
        // only one import may be processed at a time
        if (!autoUpdateService.tryAcquireImportLock()) {
            // While the lock is held elsewhere the request is refused with 409 Conflict and a JSON
            // message, before any header or file is read.
            JSONObject busy = new JSONObject();
            busy.put("message", "Another import is currently being processed. Try again later.");
            getLogger().info("Rejecting concurrent /auto-update/import/control request.");
            return ResponseEntity.status(HttpStatus.CONFLICT).body(busy.toString());
        }
        // The lock is acquired before this try, so the finally block releases it only on paths
        // that hold it; the busy rejection above returns without touching the lock or ClientInfo.
        try{
            final HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
            final String clientName          = request.getHeader("username");
            final String password            = request.getHeader("password");
            final String fileName            = request.getHeader("file_name");
            final String fileCheckSum        = request.getHeader("file_checksum");

            // The last-seen update runs before any parsing, so it happens even when later steps
            // fail.
            autoUpdateService.updateClientLastSeen(clientName);
            final AutoUpdaterClientsEntity entity = new AutoUpdaterClientsEntity();
            entity.setClientName(clientName);
            // The password header is stored as UTF-8 bytes; if the header is absent, getBytes
            // throws NullPointerException, which no catch below handles, so it propagates after
            // the finally block runs.
            entity.setPassword(password.getBytes(StandardCharsets.UTF_8));
            // matchId is parsed here and again below; for example "12" loads column match 12 and
            // its JSON is copied onto the entity, while "x" throws NumberFormatException and is
            // answered with 422 and the exception message.
            final ColumnMatchEntity columnMatchEntity = importRepository.getColumnMatchById(Integer.parseInt(matchId));
            AutoUpdaterControlOrganizationEntity autoUpdaterControlOrganizationEntity = new AutoUpdaterControlOrganizationEntity();
            autoUpdaterControlOrganizationEntity.setAutoUpdaterClientsEntity(entity);
            autoUpdaterControlOrganizationEntity.setFile(multipartFile);
            autoUpdaterControlOrganizationEntity.setImportType(Integer.parseInt(importType));
            autoUpdaterControlOrganizationEntity.setMatchId(Integer.parseInt(matchId));
            autoUpdaterControlOrganizationEntity.setMatchJson(columnMatchEntity.getMatchJson());
            autoUpdaterControlOrganizationEntity.setType(Integer.parseInt(type));
            autoUpdaterControlOrganizationEntity.setSourceId(Integer.parseInt(sourceId));
            autoUpdaterControlOrganizationEntity.setJobId(Integer.parseInt(jobId));

            // The entity reaches importControlByClient only through ClientInfo, so this set must
            // come before organizationControl; the finally block clears it whatever the outcome.
            ClientInfo.setEntity(autoUpdaterControlOrganizationEntity);
            final JSONObject object  = importControlByClient.organizationControl(fileName, fileCheckSum);
            return  ResponseEntity.ok().body(object.toString());
        }catch(AuthorizedException ex) {
            JSONObject errorMessage = new JSONObject();
            errorMessage.put("message" ,ex.getMessage());
            getLogger().debug("QUERY:: {}", errorMessage);
            return ResponseEntity
                    .status(HttpStatus.UNAUTHORIZED)
                    .body(errorMessage.toString());
        }catch (RequestErrorResponse errorResponse){
            getLogger().debug("QUERY:: {}", errorResponse.getError().toString());
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(errorResponse.getError().toString());
        } catch (UnprocessableEntityException | NumberFormatException e) {
            final JSONObject message = new JSONObject();
            message.put("message", e.getMessage());
            getLogger().debug("QUERY:: {}", message);
            return ResponseEntity
                    .status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .contentType(MediaType.MULTIPART_FORM_DATA)
                    .body(message.toString());
        } finally {
            // ClientInfo is cleared before the lock is released, so this request's entity is gone
            // by the time another import can acquire the lock.
            ClientInfo.clear();
            autoUpdateService.releaseImportLock();
        }
    }

    /**
     * <p>This will be HttpServletRequestObject return.</p>
     */
    private HttpServletRequest getHttpRequestObject(){
        // RequestContextHolder throws IllegalStateException here when no request is bound to the
        // current thread.
        return((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    /**
     * Dependencies arrive through this constructor with no null check, so a missing one fails only
     * when an endpoint uses it.
     */
    public AutoUpdateController(final IImportRepository importRepository,final IAutoUpdateService autoUpdateService, final IImportControlByClient importControlByClient) {
        this.importRepository = importRepository;
        this.autoUpdateService  = autoUpdateService;
        this.importControlByClient = importControlByClient;
    }
}
