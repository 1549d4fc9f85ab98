package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.settings.devices.DeviceModelController;
import com.evberex.communicationsuite.models.entities.DeviceModelEntity;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 41: PBX settings; a device model renamed into another group by an administrator, the
 * other models left as they were.
 */
class PbxSettingsJobTest extends JobTestSupport {

    @Autowired
    private DeviceModelController deviceModelController;

    @Test
    void administratorMovesDeviceModelToAnotherGroup() {
        signIn("pbxAdmin41", 4101);
        jdbcTemplate.update("INSERT INTO Pages (PAGEID) VALUES ('settings.devices.list')");
        Integer urlId = jdbcTemplate.queryForObject("SELECT MAX(URLID) FROM Pages", Integer.class);
        jdbcTemplate.update("INSERT INTO Rights (READF, WRITEF, URLID) VALUES (6, 6, ?)", urlId);
        jdbcTemplate.update("INSERT INTO Profileright (PROFILEID, RIGHTID) VALUES (4101, (SELECT MAX(RIGHTID) FROM Rights))");
        jdbcTemplate.update("INSERT INTO DeviceModels (DEVICEMODELNAME, DEVICEMODELGROUP) VALUES ('Cisco 7821', 'SIP')");
        Integer modelId = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM DeviceModels", Integer.class);
        jdbcTemplate.update("INSERT INTO DeviceModels (DEVICEMODELNAME, DEVICEMODELGROUP) VALUES ('Cisco 8841', 'SIP')");
        DeviceModelController controller = AopTestUtils.getTargetObject(deviceModelController);

        ResponseEntity<?> response = controller.update(DeviceModelEntity.builder().group("SCCP").name(" ").build(), modelId.toString());

        assertEquals(200, response.getStatusCodeValue());
        assertEquals("Cisco 7821|SCCP", jdbcTemplate.queryForObject("SELECT DEVICEMODELNAME + '|' + DEVICEMODELGROUP FROM DeviceModels WHERE ID = ?", String.class, modelId));
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM DeviceModels WHERE DEVICEMODELGROUP = 'SIP'", Integer.class));
    }
}
