package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.autoupdate.SettingsAutoUpdateController;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterClientsEntity;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 12: the auto-update settings, a client shown with the companies it may update.
 */
class AutoUpdateSettingsJobTest extends JobTestSupport {

    private static final int PROFILE = 9112;

    @Autowired
    private SettingsAutoUpdateController settingsAutoUpdateController;

    @Test
    void showsAClientWithItsValidCompanies() {
        User user = signIn("autoupdate-admin", PROFILE);
        grant("settings.auto-updates", 6, 6);
        jdbcTemplate.update("INSERT INTO Company (COMPANYNAME, STATUS) VALUES ('Branch Two', 1)");
        Integer branch = jdbcTemplate.queryForObject("SELECT MAX(COMPANYID) FROM Company", Integer.class);
        jdbcTemplate.update("INSERT INTO AutoUpdaterClients (CLIENTNAME, LASTSEENDATETIME, VALIDCOMPANIES) VALUES ('hr-sync', '2026-12-01 10:00:00', ?)",
                user.getCompanyId() + "," + branch);
        jdbcTemplate.update("INSERT INTO AutoUpdaterClients (CLIENTNAME, VALIDCOMPANIES) VALUES ('pbx-sync', NULL)");
        Integer hrSync = jdbcTemplate.queryForObject("SELECT ID FROM AutoUpdaterClients WHERE CLIENTNAME = 'hr-sync'", Integer.class);
        Integer pbxSync = jdbcTemplate.queryForObject("SELECT ID FROM AutoUpdaterClients WHERE CLIENTNAME = 'pbx-sync'", Integer.class);
        SettingsAutoUpdateController controller = AopTestUtils.getTargetObject(settingsAutoUpdateController);

        ResponseEntity<?> response = controller.getById(hrSync, true, false, false);
        AutoUpdaterClientsEntity allCompanies = (AutoUpdaterClientsEntity) controller.getById(pbxSync, true, false, false).getBody();

        AutoUpdaterClientsEntity client = (AutoUpdaterClientsEntity) response.getBody();
        assertEquals(200, response.getStatusCodeValue());
        assertEquals("hr-sync", client.getClientName());
        List<Object> names = client.getCompanyList().stream().map(company -> ((Map<?, ?>) company).get("name")).collect(Collectors.toList());
        assertEquals(List.of("autoupdate-admin Company", "Branch Two"), names);
        assertEquals(-1, ((Map<?, ?>) allCompanies.getCompanyList().get(0)).get("id"));
    }

    private void grant(String pageId, int read, int write) {
        jdbcTemplate.update("INSERT INTO Pages (PAGEID, URL) VALUES (?, ?)", pageId, pageId);
        Integer urlId = jdbcTemplate.queryForObject("SELECT MAX(URLID) FROM Pages", Integer.class);
        jdbcTemplate.update("INSERT INTO Rights (URL, READF, WRITEF, PAGEID, URLID) VALUES (?, ?, ?, ?, ?)", pageId, read, write, pageId, urlId);
        Integer rightId = jdbcTemplate.queryForObject("SELECT MAX(RIGHTID) FROM Rights", Integer.class);
        jdbcTemplate.update("INSERT INTO Profileright (PROFILEID, RIGHTID) VALUES (?, ?)", PROFILE, rightId);
    }
}
