package com.evberex.communicationsuite.controllers.engine;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.settings.responses.engine.EngineResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.engine.IEngineService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping("/engine")
public class EngineController {

    private IEngineService engineService;

    /**
     * This method generates an engine report in JSON format by engine.
     *
     * @return the engine running data of the current user
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/list", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<EngineResponse> indexEngineRunning() {
        // The user comes from the per-request context rather than a parameter. The list, report
        // and history reads all pass the same page id, "engine.list".
        User user = ContextManager.get().getUser();
        // The service result goes back unchanged as a 200 JSON body. Any failure leaves as an
        // exception, since nothing is caught here.
        return ResponseEntity.ok(this.engineService.getEngineRunningData(user, "engine.list"));
    }

    /**
     * This method generates an engine report in JSON format by server.
     *
     * @param server server to report on
     * @return the engine run time data of the given server
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/report/{server}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<EngineResponse> indexEngineRunTimeSelected(@PathVariable String server) {
        User user = ContextManager.get().getUser();
        // The server path segment goes to the service as given, without parsing or checks.
        return ResponseEntity.ok(this.engineService.getEngineRunTimeByServer(user, "engine.list", server));
    }

    /**
     * This method generates the history of an engine in JSON format.
     *
     * @param engineId id of the engine
     * @return the engine history data
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/history", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<EngineResponse> indexEngineHistory(@RequestParam("engine_id") Integer engineId) {
        User user = ContextManager.get().getUser();
        // engine_id is a required query parameter. A missing or non-integer value is rejected by
        // Spring binding before this method runs.
        return ResponseEntity.ok(this.engineService.getEngineHistory(user, "engine.list", engineId));
    }

    /**
     * This method will start the engine
     *
     * @param engineId id of engine that will run
     * @return an empty ok response
     */
    @RateLimiter
    @Secured
    @PostMapping("/start")
    public ResponseEntity<?> startEngine(@RequestParam("engine_id") Integer engineId) {
        // Start and stop take no user from the context and return an empty 200. Errors show only
        // as exceptions from the service.
        this.engineService.engineStart(engineId);
        return ResponseEntity.ok().build();
    }

    /**
     * This method will stop the engine
     *
     * @param engineId id of engine that will stop
     * @return an empty ok response
     */
    @RateLimiter
    @Secured
    @PostMapping("/stop")
    public ResponseEntity<?> stopEngine(@RequestParam("engine_id") Integer engineId) {
        this.engineService.engineStop(engineId);
        return ResponseEntity.ok().build();
    }

    public EngineController(final IEngineService engineService) {
        this.engineService = engineService;
    }
}
