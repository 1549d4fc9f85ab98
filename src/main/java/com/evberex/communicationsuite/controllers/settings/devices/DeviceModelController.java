/*
 * Exposes device-model endpoints under settings/devicemodels: one returns every model as a map,
 * the other updates a single model by id. Both delegate to IDeviceModelService and turn its
 * results into HTTP statuses.
 */
package com.evberex.communicationsuite.controllers.settings.devices;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.models.entities.DeviceModelEntity;
import com.evberex.communicationsuite.services.interfaces.settings.devices.IDeviceModelService;

import java.util.Map;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("settings/devicemodels")
@CrossOrigin
public class DeviceModelController {

    private IDeviceModelService deviceModelService;

    public DeviceModelController(final IDeviceModelService deviceModelService) {
        this.deviceModelService = deviceModelService;
    }

    /**
     * Get all device models
     */
    @RateLimiter
    @Secured
    @GetMapping(value = "/list/get", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<Object, Object>> index() {
        // The service's map is returned as the JSON body unchanged, with status 200.
        final Map<Object, Object> response = this.deviceModelService.getDevices();
        return ResponseEntity.ok().body(response);
    }

    /**
     * Update device model by id
     */
    @RateLimiter
    @Secured
    @PutMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> update(@RequestBody DeviceModelEntity deviceModel, @PathVariable String id) {
        try {
            // A true result gives 200 with an empty body. A false result falls through to the 422
            // at the end.
            if (this.deviceModelService.updateDevice(deviceModel, id)) {
                return ResponseEntity.ok().build();
            }
        } catch (Exception e) {
            final JSONObject errorMessage = new JSONObject();
            errorMessage.put("message", e.getMessage());
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorMessage.toString());
        }

        // Reached only when updateDevice returns false without throwing. The response is 422 with
        // no body.
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).build();
    }
}
