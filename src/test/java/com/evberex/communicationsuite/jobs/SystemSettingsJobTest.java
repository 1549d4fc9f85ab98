/*
 * Drives the settings controllers, the properties service and two settings repositories against
 * the test database. Controllers are unwrapped with AopTestUtils.getTargetObject and called
 * directly, bypassing whatever advice their proxies add. Most tests seed rows through jdbcTemplate
 * and compare what comes back. The GSM info tests use gsmInfoListSql, which mocks the named
 * template and captures the SQL text instead of running it. The profile copy test spies on the
 * real named template so that only the profile INSERT is stubbed.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.settings.BatchUpdatesController;
import com.evberex.communicationsuite.controllers.settings.CacheController;
import com.evberex.communicationsuite.controllers.settings.LicenceInfoController;
import com.evberex.communicationsuite.controllers.settings.PropertiesController;
import com.evberex.communicationsuite.models.entities.users.UserEntity;
import com.evberex.communicationsuite.models.reports.PhoneNumber;
import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.settings.Properties;
import com.evberex.communicationsuite.repositories.settings.ProfilesRepository;
import com.evberex.communicationsuite.repositories.settings.SettingsGsmInfoRepository;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * System settings; the grouped properties listed in order for a reader, and the licence
 * info, which finds no licence on the stand-in; and a periodic batch update with its last run;
 * settings read by key, the GSM info batch (asserted as SQL: it runs on SQL Server only) and a
 * profile copy.
 */
class SystemSettingsJobTest extends JobTestSupport {

    @Autowired
    private PropertiesController propertiesController;

    @Autowired
    private LicenceInfoController licenceInfoController;

    @Autowired
    private CacheController cacheController;

    @Autowired
    private BatchUpdatesController batchUpdatesController;

    @Autowired
    private IPropertiesService propertiesService;

    /**
     * The profile copy test wraps this in a Mockito spy, so every call except the stubbed INSERT
     * still reaches the test database.
     */
    @Autowired
    private NamedParameterJdbcTemplate namedJdbcTemplate;

    @Test
    void listsGroupedPropertiesAndFindsNoLicence() {
        signIn("sysReader43", 4301);
        grant(4301, "settings.properties", 1, 0);
        // The rows go in out of ORDERNO order (902 before 901), so getting Job43First first proves
        // the list is sorted by ORDERNO rather than by insertion.
        jdbcTemplate.update("INSERT INTO Properties (PKEY, PVALUE, PDESCRIPTION, PGROUPNAME, PTYPE, ORDERNO) VALUES ('Job43Second', ' 2 ', 'Second', 'Job_Work', 2, 902)");
        jdbcTemplate.update("INSERT INTO Properties (PKEY, PVALUE, PDESCRIPTION, PGROUPNAME, PTYPE, ORDERNO) VALUES ('Job43First', '1', 'First', 'Job_Work', 2, 901)");
        // This row has an empty group name, and the assertion of two rows expects it to be left
        // out of the grouped list.
        jdbcTemplate.update("INSERT INTO Properties (PKEY, PVALUE, PDESCRIPTION, PGROUPNAME, PTYPE, ORDERNO) VALUES ('Job43Hidden', '3', 'Hidden', '', 2, 900)");

        ResponseEntity<Map<String, Object>> properties = AopTestUtils.<PropertiesController>getTargetObject(propertiesController).index();
        ResponseEntity<?> licence = AopTestUtils.<LicenceInfoController>getTargetObject(licenceInfoController).licenceInfo();

        // Other properties share the table, so only this test's rows are kept, by their Job43
        // prefix.
        List<Properties> mine = ((List<Properties>) properties.getBody().get("data")).stream()
                .filter(property -> property.getKey().startsWith("Job43")).collect(Collectors.toList());
        assertEquals(2, mine.size());
        assertEquals("Job43First", mine.get(0).getKey());
        // The stored value ' 2 ' comes back as "2", so values are trimmed.
        assertEquals("2", mine.get(1).getValue());
        // The stored group 'Job_Work' comes back as "Job Work", with the underscore replaced by a
        // space.
        assertEquals("Job Work", mine.get(1).getGroupName());
        // The test database holds no licence, so the body is only the fixed message under "data".
        assertEquals(Map.of("data", "No licence info found"), licence.getBody());
    }

    @Test
    void cacheEraseIsRefusedBelowTheAdministratorWriteRight() {
        signIn("cacheUser43", 4302);
        grant(4302, "settings.cache", 6, 5);
        // The confirming user carries only a password, and the first argument to delete is null;
        // the rights granted above are what the refusal is asserted against.
        UserEntity confirmation = new UserEntity();
        confirmation.setPassword("secret".getBytes(StandardCharsets.UTF_8));

        ResponseEntity<Map<String, Object>> response = AopTestUtils.<CacheController>getTargetObject(cacheController).delete(null, confirmation);

        // A 401 with its message is expected rather than an attempt to erase anything.
        assertEquals(401, response.getStatusCodeValue());
        assertEquals("Not authorised to erase cache", response.getBody().get("message"));
    }

    @Test
    void listsAPeriodicBatchUpdateWithItsLastRun() {
        signIn("batchReader43", 4302);
        grant(4302, "settings.batch-updates", 6, 6);
        jdbcTemplate.update("INSERT INTO UpdateJobs (STATUS, [ORDER], JOBNAME, FREQUENCY, RUNTYPE, T1, T2) VALUES (1, 1, 'Close old notes', 60, 1, '01:00', '05:00')");
        // The MAX(ID) subquery ties this run to the job inserted just before it, so the last run
        // and row count belong to that job.
        jdbcTemplate.update("INSERT INTO BatchUpdates (REQUESTDATETIME, UPDATEID, DURATION, ROWCOUNTS) VALUES ('2026-12-01 02:00:00', (SELECT MAX(ID) FROM UpdateJobs), 3, 12)");

        Map<String, Object> jobs = (Map<String, Object>) AopTestUtils.<BatchUpdatesController>getTargetObject(batchUpdatesController).getBatchJobs().getBody();

        // Only the first periodic job is read, so this job must be the first one listed.
        Map<String, Object> job = ((List<Map<String, Object>>) jobs.get("periodic_jobs")).get(0);
        // The runtime text is built from T1 and T2, last_run comes from REQUESTDATETIME, and
        // row_count comes from ROWCOUNTS.
        assertEquals("Close old notes|Between 01:00 and 05:00|2026-12-01 02:00:00|12",
                job.get("name") + "|" + job.get("runtime") + "|" + job.get("last_run") + "|" + job.get("row_count"));
    }

    @Test
    void settingsWithoutDescriptionOrGroupAreReadByKey() {
        // the stand-in's BusyCauseCodes row, like most plain settings, has no description or group
        List<Properties> found = propertiesService.getByKeys(new ArrayList<>(List.of("BusyCauseCodes")));

        // Concatenating a null would give "null", so "17||" shows the missing description and
        // group come back as empty strings.
        assertEquals("17||", found.get(0).getValue() + "|" + found.get(0).getDescription() + "|" + found.get(0).getGroupName());
    }

    @Test
    void gsmInfoForNoNumbersIsAValidBatch() {
        signIn("gsmAdmin43", 4303);
        // An empty list still has to produce a batch whose temp-table INSERT is followed by a row.
        String batch = gsmInfoListSql(List.of());

        // an INSERT ... VALUES with no row after it makes SQL Server refuse the whole batch
        assertTrue(batch.contains("INSERT INTO #TempTable (TelNumber) VALUES ("), batch);
    }

    @Test
    void gsmInfoBlocksFctLinesByTheLabelItGivesThem() {
        signIn("gsmAdmin43b", 4304);
        // One number, split into area code and local number, is enough to make the batch include
        // the line-type columns.
        String batch = gsmInfoListSql(List.of(PhoneNumber.builder().areaCode("532").telNo("1234567").build()));

        // LINETYPES holds the FCT_Line label of the user's messages, so the block must compare with it
        assertTrue(batch.contains("WHEN LINETYPE=5 THEN 'FCT line' END AS LINETYPES")
                && batch.contains("WHEN LINETYPES = 'FCT line' THEN 'You cannot make a request for FCT'"), batch);
    }

    @Test
    void copiedProfileKeepsItsFlagsAndRights() throws Exception {
        // ASKBOSS is stored as the string '1' and the other flags as integers, yet all three are
        // expected as true in the copy.
        jdbcTemplate.update("INSERT INTO Profiles (PROFILENAME, ASKBOSS, SENDMAILNOTIFICATION, AUTOSUSPEND) VALUES ('Sales', '1', 1, 1)");
        Integer sales = jdbcTemplate.queryForObject("SELECT MAX(PROFILEID) FROM Profiles", Integer.class);
        // Giving the Sales profile a right leaves the copy something to carry over; the final
        // assertion looks for it under the new id.
        grant(sales, "settings.users", 6, 6);
        // H2 takes neither OUTPUT nor a VALUES list that skips the identity column: the new profile's id is stubbed
        NamedParameterJdbcTemplate jdbc = Mockito.spy(namedJdbcTemplate);
        // doReturn is used instead of when(...) so that stubbing the spy does not call the real
        // queryForObject and run the INSERT; the copy then gets the id sales + 1.
        Mockito.doReturn(sales + 1).when(jdbc).queryForObject(Mockito.startsWith("INSERT INTO Profiles"), Mockito.any(SqlParameterSource.class), Mockito.eq(Integer.class));

        new ProfilesRepository(jdbcTemplate, jdbc).copyProfile(sales, ResourceBundle.getBundle("messages", new Locale("en")));

        ArgumentCaptor<MapSqlParameterSource> copy = ArgumentCaptor.forClass(MapSqlParameterSource.class);
        // verify also requires that the profile INSERT was issued exactly once.
        Mockito.verify(jdbc).queryForObject(Mockito.startsWith("INSERT INTO Profiles"), copy.capture(), Mockito.eq(Integer.class));
        assertEquals("true|true|true", copy.getValue().getValue("askBoss") + "|" + copy.getValue().getValue("sendMailNotification") + "|" + copy.getValue().getValue("autoSuspend"));
        // The join reads the rights now attached to the new profile id and expects exactly the one
        // granted to Sales.
        assertEquals(List.of("settings/users|settings.users"), jdbcTemplate.queryForList(
                "SELECT r.URL + '|' + r.PAGEID FROM Rights r JOIN Profileright pr ON pr.RIGHTID = r.RIGHTID WHERE pr.PROFILEID = ?", String.class, sales + 1));
    }

    /**
     * Mocks the named template so nothing runs, lets getGsmInfoList build its SQL, and returns the
     * single query text that verify captures. verify fails if query was not called exactly once.
     */
    private String gsmInfoListSql(List<PhoneNumber> numbers) {
        NamedParameterJdbcTemplate jdbc = Mockito.mock(NamedParameterJdbcTemplate.class);
        new SettingsGsmInfoRepository(jdbc).getGsmInfoList(OrganizationGsm.builder().phoneNumbers(numbers).build());
        ArgumentCaptor<String> sql = ArgumentCaptor.forClass(String.class);
        Mockito.verify(jdbc).query(sql.capture(), Mockito.any(SqlParameterSource.class), Mockito.any(RowMapper.class));
        return sql.getValue();
    }
}
