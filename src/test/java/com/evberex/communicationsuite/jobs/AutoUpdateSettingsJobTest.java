package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.autoupdate.SettingsAutoUpdateController;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterClientsEntity;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterJobsEntity;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.autoupdate.AllAutoUpdaterFieldsEntity;
import com.evberex.communicationsuite.services.interfaces.autoupdate.settings.ISettingsAutoUpdateService;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The auto-update settings, a client shown with the companies it may update, and a job
 * with its latest import counts and the users it updates.
 */
class AutoUpdateSettingsJobTest extends JobTestSupport {

    private static final int PROFILE = 9112;

    @Autowired
    private SettingsAutoUpdateController settingsAutoUpdateController;

    @Test
    void showsAClientWithItsValidCompanies() {
        User user = signIn("autoupdate-admin", PROFILE);
        grant(PROFILE, "settings.auto-updates", 6, 6);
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

    @Test
    void showsAJobWithItsLatestImportCountsAndTheUsersItUpdates() {
        signIn("autoupdate-jobs", PROFILE);
        grant(PROFILE, "settings.auto-updates", 6, 6);
        jdbcTemplate.update("INSERT INTO AutoUpdaterClients (CLIENTNAME) VALUES ('hr-sync')");
        jdbcTemplate.update("INSERT INTO AutoUpdaterJobs (CLIENTID, TYPE, NAME, STATUS) VALUES ((SELECT MAX(ID) FROM AutoUpdaterClients), 1, 'personnel', 1)");
        Integer job = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM AutoUpdaterJobs", Integer.class);
        jdbcTemplate.update("INSERT INTO AutoUpdaterSources (JOBID, [ORDER], SOURCETYPE, MODE) VALUES (?, 1, 1, 1)", job);
        jdbcTemplate.update("INSERT INTO ImportHistory (AUTOUPDATESOURCEID, CREATEDATETIME, INCOMINGROWCOUNT, INSERTEDROWCOUNT, UPDATEDROWCOUNT) "
                + "VALUES ((SELECT MAX(ID) FROM AutoUpdaterSources), '2026-12-01 10:00:00', 5, 2, 3)");
        jdbcTemplate.update("INSERT INTO Users (USERNAME, STATUS, UPDATETYPE, AUTOUPDATERJOBID) VALUES ('synced', 1, 2, ?)", job);

        ResponseEntity<?> response = AopTestUtils.<SettingsAutoUpdateController>getTargetObject(settingsAutoUpdateController).getById(job, false, true, false);

        AutoUpdaterJobsEntity shown = (AutoUpdaterJobsEntity) response.getBody();
        assertEquals("personnel", shown.getName());
        assertEquals(List.of(5, 2, 3), List.of(shown.getIncoming(), shown.getInserted(), shown.getUpdated()));
        assertEquals(1, shown.getAffectedRecords());
    }

    @Autowired
    private ISettingsAutoUpdateService settingsAutoUpdateService;

    @Test
    void aCompanyLevelUserCannotAddAClientWithAnEmptyCompanyList() {
        signIn("autoupdate-company", PROFILE);
        grant(PROFILE, "settings.auto-updates", 5, 5);
        AllAutoUpdaterFieldsEntity client = AllAutoUpdaterFieldsEntity.builder().clientName("branch-sync")
                .password("secret").passwordConfirmation("secret").validCompanies(List.of()).build();

        assertThrows(RequestErrorResponse.class, () -> settingsAutoUpdateService.addClient(client));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM AutoUpdaterClients WHERE CLIENTNAME = 'branch-sync'", Integer.class));
    }
}
