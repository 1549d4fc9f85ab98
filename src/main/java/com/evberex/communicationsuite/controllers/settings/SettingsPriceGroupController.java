/*
 * Provides a read-only endpoint that returns price groups filtered by area and country, passing
 * both values as received to ISettingsPriceGroupService.
 */
package com.evberex.communicationsuite.controllers.settings;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.aspect.interfaces.Secured;
import com.evberex.communicationsuite.services.interfaces.settings.ISettingsPriceGroupService;

import javax.ws.rs.QueryParam;

import org.json.JSONObject;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping("settings/tariff-group")
public class SettingsPriceGroupController
{
    /**
     * Set once by the constructor and used by the single handler.
     */
    private ISettingsPriceGroupService  settingsPriceGroupService;

    public SettingsPriceGroupController(
        final ISettingsPriceGroupService settingsPriceGroupService
    )
    {
        this.settingsPriceGroupService = settingsPriceGroupService;
    }


    @RateLimiter
    @Secured
    @GetMapping(value = "/get", produces = "application/json")
    public ResponseEntity<?> index(@QueryParam("area") Integer area, @QueryParam("country") Integer country)
    {
        // Any exception from the service, of whatever type, becomes 422 with a fixed "Invalid
        // Parameter" message in a JSON string body, so callers cannot tell failure causes apart.
        try {
            return ResponseEntity.ok(settingsPriceGroupService.getPriceGroups(area, country));
        } catch (Exception e) {

            JSONObject o = new JSONObject();
            o.put("message", "Invalid Parameter");
            return ResponseEntity.unprocessableEntity().body(o.toString());
        }
    }


}
