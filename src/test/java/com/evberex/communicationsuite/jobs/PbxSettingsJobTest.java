/*
 * Exercises PBX settings code through beans from the Spring context that JobTestSupport provides,
 * with signIn and grant setting up a user and permissions before each call. Rows are seeded with
 * jdbcTemplate and read back afterwards to check what a controller, repository or service stored.
 * Controllers are unwrapped with AopTestUtils.getTargetObject, so their methods run on the bean
 * itself and skip any proxy advice. Some tests replace a repository or the JDBC template with a
 * Mockito mock. One captures SQL from a mocked template and runs part of it on the test database.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.settings.PbxDefinitionController;
import com.evberex.communicationsuite.controllers.settings.devices.DeviceModelController;
import com.evberex.communicationsuite.models.entities.DeviceModelEntity;
import com.evberex.communicationsuite.models.entities.reports.DevicesEntity;
import com.evberex.communicationsuite.models.filters.reports.DeviceListFilter;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.requests.DeviceListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.models.settings.CDRPatterns;
import com.evberex.communicationsuite.models.settings.PbxRequest;
import com.evberex.communicationsuite.models.settings.requests.ExtensionRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IUserExtensionRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.devices.IDeviceRepository;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;
import com.evberex.communicationsuite.services.settings.devices.DeviceUsageReportService;
import com.evberex.communicationsuite.utilities.HeaderUtility;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import com.evberex.communicationsuite.models.reports.requests.PbxReportNuxtRequest;
import com.evberex.communicationsuite.models.settings.PbxDefinition;
import com.evberex.communicationsuite.repositories.settings.SettingsPbxDefinitionNuxtRepository;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import javax.sql.DataSource;
import org.mockito.ArgumentCaptor;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * PBX settings; a device model renamed into another group by an administrator, the
 * other models left as they were.
 */
class PbxSettingsJobTest extends JobTestSupport {

    @Autowired
    private DeviceModelController deviceModelController;

    @Autowired
    private PbxDefinitionController pbxDefinitionController;

    /**
     * Handed, together with the header utility and report options service below, to the
     * DeviceUsageReportService that the usage test builds by hand around a mocked device
     * repository.
     */
    @Autowired
    private IPermissionsRepository permissionsRepository;

    @Autowired
    private HeaderUtility headerUtility;

    @Autowired
    private IReportOptionsService reportOptionsService;

    @Test
    void administratorMovesDeviceModelToAnotherGroup() {
        signIn("pbxAdmin41", 4101);
        grant(4101, "settings.devices.list", 6, 6);
        jdbcTemplate.update("INSERT INTO DeviceModels (DEVICEMODELNAME, DEVICEMODELGROUP) VALUES ('Cisco 7821', 'SIP')");
        // MAX(ID) is read right after the first insert, so it picks this model. The second model
        // gets a higher id and stays in group SIP as the untouched control.
        Integer modelId = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM DeviceModels", Integer.class);
        jdbcTemplate.update("INSERT INTO DeviceModels (DEVICEMODELNAME, DEVICEMODELGROUP) VALUES ('Cisco 8841', 'SIP')");
        DeviceModelController controller = AopTestUtils.getTargetObject(deviceModelController);

        // The request carries a blank name and a new group. The assertions below expect the stored
        // name to be kept and only the group to change.
        ResponseEntity<?> response = controller.update(DeviceModelEntity.builder().group("SCCP").name(" ").build(), modelId.toString());

        assertEquals(200, response.getStatusCodeValue());
        assertEquals("Cisco 7821|SCCP", jdbcTemplate.queryForObject("SELECT DEVICEMODELNAME + '|' + DEVICEMODELGROUP FROM DeviceModels WHERE ID = ?", String.class, modelId));
        // One SIP row remaining, the other model, shows that the update reached no row besides the
        // one whose id was passed.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM DeviceModels WHERE DEVICEMODELGROUP = 'SIP'", Integer.class));
    }

    @Test
    void updateWithOnlyCdrPatternsIsSavedAndInvalidStatusIsRefused() {
        signIn("pbxAdmin41b", 4102);
        grant(4102, "settings.pbx.list", 6, 6);
        jdbcTemplate.update("INSERT INTO Pbxs (NAME, STATUS) VALUES ('Job41 PBX', 1)");
        Integer pbxId = jdbcTemplate.queryForObject("SELECT MAX(ID) FROM Pbxs", Integer.class);
        PbxDefinitionController controller = AopTestUtils.getTargetObject(pbxDefinitionController);
        // The request holds nothing but one added CDR pattern, with no name or status, so the test
        // checks that a partial request is accepted and the pattern stored against this PBX.
        PbxRequest patternsOnly = PbxRequest.builder().addedCdrPatterns(List.of(CDRPatterns.builder().type(1).regexStr("^9\\d+$").build())).build();

        assertEquals(200, controller.update(pbxId, patternsOnly, null).getStatusCodeValue());
        assertEquals(List.of("^9\\d+$"), jdbcTemplate.queryForList("SELECT REGEXSTR FROM CDRPatterns WHERE PBXID = ?", String.class, pbxId));
        // Status 5 is answered with 400. The next check reads back status 1, which shows that a
        // refused update leaves the row as it was.
        assertEquals(400, controller.update(pbxId, PbxRequest.builder().status(5).build(), null).getStatusCodeValue());
        assertEquals(1, jdbcTemplate.queryForObject("SELECT STATUS FROM Pbxs WHERE ID = ?", Integer.class, pbxId));
    }

    @Autowired
    private IUserExtensionRepository userExtensionRepository;

    @Test
    @SuppressWarnings("deprecation")
    void extensionAddedInsideAnotherUsersEndedRangeStaysActive() {
        User user = signIn("extensionTaker41", 4104);
        // A different user (id + 1) holds extension 4100 with status 0 over a closed date range.
        // The new extension below starts inside that range.
        jdbcTemplate.update("INSERT INTO Userextension (USERID, EXTENSION, SITEID, DEPARTMENTID, STATUS, TYPE, STARTDATE, ENDDATE, PBXID) "
                + "VALUES (?, '4100', ?, ?, 0, 1, '2026-01-01 00:00:00', '2026-06-01 00:00:00', 41)", user.getUserId() + 1, user.getSiteId(), user.getDepartmentId());

        userExtensionRepository.addExtension(ExtensionRequest.builder().userId(user.getUserId().longValue()).extension("4100").siteId(user.getSiteId())
                .departmentId(user.getDepartmentId()).pbxId(41).dateRange(DateRange.builder().startDate("2026-03-01 10:00:00").build()).build());

        // The newly added row for the signed-in user is expected to have status 1.
        assertEquals(List.of(1), jdbcTemplate.queryForList("SELECT STATUS FROM Userextension WHERE USERID = ?", Integer.class, user.getUserId()));
        // The other user's row keeps status 0, and its end date is expected to be cut back to
        // exactly the new extension's start time.
        assertEquals(List.of("0|2026-03-01 10:00:00"), jdbcTemplate.queryForList("SELECT CAST(STATUS AS varchar) + '|' + CAST(ENDDATE AS varchar) FROM Userextension WHERE USERID = ?",
                String.class, user.getUserId() + 1));
    }

    @Test
    void deviceUsageReportSortedByTheActionColumnStillListsTheDevicesOfEachGroup() {
        User user = signIn("deviceReader41", 4103);
        grant(4103, "settings.devices.list.usage", 6, 6);
        IDeviceRepository devices = Mockito.mock(IDeviceRepository.class);
        // Both devices fall in the same last-seen group, with id 1, so a correct grouping yields
        // one group of two.
        Mockito.when(devices.list(Mockito.any(), Mockito.any())).thenReturn(List.of(
                DevicesEntity.builder().name("SEP001").lastSeenGroup("Today").lastSeenGroupId((short) 1).build(),
                DevicesEntity.builder().name("SEP002").lastSeenGroup("Today").lastSeenGroupId((short) 1).build()));
        DeviceListReportRequest request = new DeviceListReportRequest();
        request.setViewerUserId(user.getUserId());
        request.setStart(0);
        request.setLength(10);
        // Column index 9 with ascending order. Whatever that sort does, the first row detail must
        // still list both devices.
        request.setOrderColumnIndex(9);
        request.setOrderSortKeyword("asc");

        ReportResponse response = new DeviceUsageReportService(permissionsRepository, devices, headerUtility, reportOptionsService).listByUsage(request, user);

        assertEquals(2, ((List<?>) response.getRowDetail().get(0)).size());
    }

    @Test
    void deviceListWithAnEmptyModelListAddsNoModelFilter() {
        DeviceListReportRequest request = new DeviceListReportRequest();
        request.setDeviceModels(List.of());

        // An empty model list is treated like no list: the where clause stays empty rather than
        // holding a condition with nothing to match.
        assertEquals("", DeviceListFilter.whereClause(request).toString());
    }

    /**
     * Gives a connection separate from jdbcTemplate's, used to create and drop the procedure
     * alias.
     */
    @Autowired
    private DataSource dataSource;

    @Test
    void aRefusedExtensionStoreIsNotTakenForAStoredOne() throws Exception {
        User user = signIn("extensionStorer41", 4105);
        ExtensionRequest request = ExtensionRequest.builder().userId(user.getUserId().longValue()).extension("4105")
                .siteId(user.getSiteId()).departmentId(user.getDepartmentId()).build();

        // The stand-in has no StoreExtension procedure; this one refuses the store as a RAISERROR
        // in it does on SQL Server. It is made and dropped on a connection of its own, outside
        // the test's transaction.
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // Binds the StoreExtension name to refuseExtension below. The class name comes from
            // the class itself, so a rename does not break the binding.
            statement.execute("CREATE ALIAS StoreExtension FOR '" + PbxSettingsJobTest.class.getName() + ".refuseExtension'");
            try {
                // The two-argument addExtension must let the procedure's failure reach the caller
                // as an exception instead of returning as if the extension were stored.
                assertThrows(UncategorizedSQLException.class, () -> userExtensionRepository.addExtension(request, user.getUserId()));
            } finally {
                // Dropped in finally so the alias does not linger for later tests, even when the
                // assertion fails.
                statement.execute("DROP ALIAS StoreExtension");
            }
        }
    }

    // The stand-in reads no procedure parameters, so the call it gets carries none.
    public static void refuseExtension() throws SQLException {
        // Throwing here makes the procedure call fail with this message, SQL state and vendor
        // code. The test above expects it to surface as UncategorizedSQLException.
        throw new SQLException("The extension is held by another user", "S0001", 50000);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aPbxWhoseLastCallIsOlderThanItsIntervalShowsAsDelayed() {
        // LASTCDRDATETIME is 90 minutes before now against a CONTROLINTERVAL of 60, so the last
        // call is older than the interval.
        jdbcTemplate.update("INSERT INTO Pbxs (NAME, STATUS, CONTROLINTERVAL, LASTCDRDATETIME) VALUES ('Job41 delayed PBX', 1, 60, DATEADD(MINUTE, -90, GETDATE()))");
        NamedParameterJdbcTemplate sqlServer = Mockito.mock(NamedParameterJdbcTemplate.class);
        PbxReportNuxtRequest request = new PbxReportNuxtRequest();
        request.setPage(1);
        request.setPerPage(10);

        // The template is a mock, so nothing runs here; the call only builds the SQL and hands it
        // to the mock.
        new SettingsPbxDefinitionNuxtRepository(sqlServer).getPbxSummary(request, true);

        // The batch opens with an UPDATE ... FROM ... OUTER APPLY that only SQL Server runs, so
        // the summary select after it is run alone.
        ArgumentCaptor<String> sql = ArgumentCaptor.forClass(String.class);
        ArgumentCaptor<RowMapper<PbxDefinition>> rowMapper = ArgumentCaptor.forClass(RowMapper.class);
        // Verifies exactly one query call and captures both the SQL text and the repository's own
        // row mapper.
        Mockito.verify(sqlServer).query(sql.capture(), Mockito.any(SqlParameterSource.class), rowMapper.capture());
        // Keeps the text after the first semicolon and runs it on the test database with the
        // captured mapper. This assumes the leading UPDATE contains no semicolon of its own.
        List<PbxDefinition> pbxs = jdbcTemplate.query(sql.getValue().substring(sql.getValue().indexOf(';') + 1), rowMapper.getValue());

        // Exactly one mapped row is expected for this PBX, with status 3.
        assertEquals(List.of(3), pbxs.stream().filter(pbx -> "Job41 delayed PBX".equals(pbx.getPbxName())).map(PbxDefinition::getStatus).toList());
    }
}
