/*
 * Exercises the organization import path against the database: rows are staged with jdbcTemplate
 * in ImportHistory and the Temporary tables, the new import id is read back with MAX(IMPORTID),
 * and then the controller, validators, repositories and import services are called and their
 * workbook, JSON or table counts are checked. signIn and grant from JobTestSupport set the acting
 * user and that user's page rights before the calls that depend on them. Several tests reach the
 * controller through AopTestUtils.getTargetObject, so only the controller's own logic runs and no
 * advice from the Spring proxy applies. Other tests build control entities with builders and call
 * one validator, repository or utility on its own.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.settings.organization.imports.SettingsImportExportController;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportDepartmentValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportVodafoneBillReportValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlDepartmentEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.settings.organization.imports.ImportDepartmentRepository;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportBillReportService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportDepartmentService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportPersonnelService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportSiteService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportUsageReportService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportVodafoneBillReportService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsImportVodafoneUsageReportService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.imports.ISettingsPackageUsageService;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities.IDepartmentValidator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.AopTestUtils;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlSiteEntity;
import com.evberex.communicationsuite.repositories.settings.organization.imports.ImportSiteRepository;
import com.evberex.communicationsuite.utilities.importOrganization.ImportGenericUtils;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportBillReportValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlBillReportEntity;
import com.evberex.communicationsuite.utilities.importOrganization.preparingOrganizations.PreparingImportBillReportControlResult;

/**
 * Organization imports and exports; the comparison results of a department import,
 * exported as a workbook with the import's mapped columns and each row's result.
 */
class OrganizationImportJobTest extends JobTestSupport {

    @Autowired
    private SettingsImportExportController importExportController;

    @Autowired
    private IDepartmentValidator departmentValidator;

    /**
     * Used directly to check how company names are taken from staged department rows when the
     * import has no company column.
     */
    @Autowired
    private ImportDepartmentRepository importDepartmentRepository;

    @Test
    void exportsDepartmentImportResults() throws Exception {
        User user = signIn("importer40", 4001);
        // HEADERS maps each database column to a sheet column letter, so DEPARTMENTNAME becomes
        // the first exported column and WORKHOURS the second; TYPE 3 pairs with the
        // TemporaryDepartment rows below.
        jdbcTemplate.update("INSERT INTO ImportHistory (USERID, CREATEDATETIME, HEADERS, TYPE, MOD, ISAVAIBLENOW) VALUES (?, GETDATE(), ?, 3, 0, 0)",
                user.getUserId(), "{\"db_column\":[{\"DEPARTMENTNAME\":\"A\"},{\"WORKHOURS\":\"B\"}]}");
        // MAX(IMPORTID) returns the row inserted just above only while nothing else inserts into
        // ImportHistory between the two statements; the later tests rely on the same pattern.
        Long importId = jdbcTemplate.queryForObject("SELECT MAX(IMPORTID) FROM ImportHistory", Long.class);
        // Sales carries start and end hours with seconds and status 1, while Support below has
        // status 3 and no hours at all.
        jdbcTemplate.update("INSERT INTO TemporaryDepartment (IMPORTID, DEPARTMENTNAME, STARTWORKHOUR, ENDWORKHOUR, RESULT, IMPORTSTATUS) VALUES (?, 'Sales', '08:30:00', '17:30:00', 'eligible to insert.', 1)", importId);
        jdbcTemplate.update("INSERT INTO TemporaryDepartment (IMPORTID, DEPARTMENTNAME, RESULT, IMPORTSTATUS) VALUES (?, 'Support', 'not find any update record', 3)", importId);
        // Calling the target object skips advice applied through the Spring proxy, so this call
        // needs no grant.
        SettingsImportExportController controller = AopTestUtils.getTargetObject(importExportController);
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        // The controller finds the import to export through the import_id form field.
        form.add("import_id", importId.toString());

        ResponseEntity<?> response = controller.importExport(form);

        assertEquals(200, response.getStatusCodeValue());
        // The body is raw xlsx bytes, and XSSFWorkbook fails while parsing if the response is not
        // a valid workbook.
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream((byte[]) response.getBody()))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("Department name", sheet.getRow(0).getCell(0).getStringCellValue());
            // The sheet has one header row plus the two staged rows, and the next assertions
            // expect Support, the status 3 row, on row 1 and Sales on row 2.
            assertEquals(3, sheet.getPhysicalNumberOfRows());
            assertEquals("Support", sheet.getRow(1).getCell(0).getStringCellValue());
            // Column 1 holds the mapped WORKHOURS value: 08:30:00 and 17:30:00 lose their seconds
            // and are joined with a slash.
            assertEquals("08:30/17:30", sheet.getRow(2).getCell(1).getStringCellValue());
        }
    }

    @Test
    void departmentImportRefusesNegativeTimeout() {
        signIn("importer40b", 4002);
        grant(4002, "settings.departments", 6, 6);
        TemporaryControlDepartmentEntity row = TemporaryControlDepartmentEntity.builder().departmentName("Sales")
                .companyName("importer40b Company").timeoutAsString("-5").workDays("1,2,3,4,5").workHours("08:00-17:00").build();

        // The validator takes a LinkedList of rows. The timeout string -5 must put the row in the
        // incorrect-timeout list and keep it out of the list of departments to be written.
        ImportDepartmentValidatorEntity result = (ImportDepartmentValidatorEntity) departmentValidator.runValidate(new LinkedList<>(List.of(row)), 1, 1);

        assertEquals(List.of(row), result.getIncorrectTimeout());
        assertEquals(List.of(), result.getDepartmentEntityList());
    }

    @Test
    void personnelImportResultsShowTheFailureText() throws Exception {
        User user = signIn("importer40c", 4003);
        // TYPE 1 pairs with the TemporaryPersonnel row below. Only FIRSTNAME is mapped, so the
        // result text is expected in column 1.
        jdbcTemplate.update("INSERT INTO ImportHistory (USERID, CREATEDATETIME, HEADERS, TYPE, MOD, ISAVAIBLENOW) VALUES (?, GETDATE(), ?, 1, 0, 0)",
                user.getUserId(), "{\"db_column\":[{\"FIRSTNAME\":\"A\"}]}");
        Long importId = jdbcTemplate.queryForObject("SELECT MAX(IMPORTID) FROM ImportHistory", Long.class);
        jdbcTemplate.update("INSERT INTO TemporaryPersonnel (IMPORTID, FIRSTNAME, RESULT, IMPORTSTATUS) VALUES (?, 'Ada', 'incorrect email', 3)", importId);
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("import_id", importId.toString());

        ResponseEntity<?> response = AopTestUtils.<SettingsImportExportController>getTargetObject(importExportController).importExport(form);

        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream((byte[]) response.getBody()))) {
            // The stored result text, incorrect email, comes back with its first letter
            // upper-cased.
            assertEquals("Incorrect email", workbook.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
        }
    }

    @Test
    void departmentImportWithoutCompanyColumnTakesTheCompanyFromTheName() {
        // No companyName is set, so the company is expected from the part of the department name
        // before the comma, lower-cased: Acme, Sales gives acme.
        TemporaryControlDepartmentEntity row = TemporaryControlDepartmentEntity.builder().departmentName("Acme, Sales").build();

        assertEquals(List.of("acme"), importDepartmentRepository.getCompanyListInImportData(new LinkedList<>(List.of(row))));
    }

    @Autowired
    private ImportSiteRepository importSiteRepository;

    @Test
    void siteImportWithoutCompanyColumnSkipsRowsWithoutSiteName() {
        TemporaryControlSiteEntity named = TemporaryControlSiteEntity.builder().siteName("Acme, HQ").build();
        // A row with no site name must be skipped rather than fail, which leaves only acme from
        // Acme, HQ.
        TemporaryControlSiteEntity unnamed = TemporaryControlSiteEntity.builder().build();

        assertEquals(List.of("acme"), importSiteRepository.getCompanyListInImportData(new LinkedList<>(List.of(named, unnamed))));
    }

    @Test
    void vodafoneBillImportErrorsShowTheFailedRows() {
        User user = signIn("importer40e", 4005);
        grant(4005, "settings.import.comparison-results", 6, 6);
        // TYPE 8 pairs with TemporaryVodafoneBillReport, the same number the archiving test below
        // gives that table, and no HEADERS are stored for this import.
        jdbcTemplate.update("INSERT INTO ImportHistory (USERID, CREATEDATETIME, TYPE, MOD, ISAVAIBLENOW) VALUES (?, GETDATE(), 8, 0, 0)", user.getUserId());
        Long importId = jdbcTemplate.queryForObject("SELECT MAX(IMPORTID) FROM ImportHistory", Long.class);
        jdbcTemplate.update("INSERT INTO TemporaryVodafoneBillReport (IMPORTID, COMPANYNAME, GSMNO, RESULT, IMPORTSTATUS) VALUES (?, 'Acme', '5321234567', 'missing line', 3)", importId);
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("import_id", importId.toString());

        // The show action answers with a JSON string that holds a header array and a rows array
        // instead of workbook bytes.
        ResponseEntity<?> response = AopTestUtils.<SettingsImportExportController>getTargetObject(importExportController).importExportWithAuth("show", form);

        JSONObject body = new JSONObject((String) response.getBody());
        assertEquals(1, body.getJSONArray("rows").length());
        // Index 1 of the only failed row must carry its GSM number.
        assertEquals("5321234567", body.getJSONArray("rows").getJSONArray(0).getString(1));
        // Each row must have one cell per header entry so that columns line up with their titles.
        assertEquals(body.getJSONArray("header").length(), body.getJSONArray("rows").getJSONArray(0).length());
    }

    @Test
    void importColumnWithAnEqualityConditionTakesTheTrueValue() throws Exception {
        signIn("importer40f", 4006);
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("Type");
            sheet.getRow(0).createCell(1).setCellValue("No");
            sheet.createRow(1).createCell(0).setCellValue("GSM");
            sheet.getRow(1).createCell(1).setCellValue("5321");

            // Names in angle brackets refer to columns of the given header list. The Type cell of
            // sheet row 1 is GSM, so the condition holds and the THEN branch yields that row's No
            // cell, 5321, rather than the ELSE literal none.
            assertEquals("5321", ImportGenericUtils.findColumnValueWithConditionAndRegex("<Type>='GSM' THEN <No> ELSE 'none'", List.of("Type", "No"), sheet, 1));
        }
    }

    @Autowired
    private ISettingsImportPersonnelService personnelImportService;

    @Autowired
    private ISettingsImportDepartmentService departmentImportService;

    @Autowired
    private ISettingsImportSiteService siteImportService;

    /**
     * Builds a control request for the given import id with columnMatched and progressType both 1
     * and an empty db_column mapping.
     */
    private static ImportOrganizationRequest controlRequest(int importId) {
        return ImportOrganizationRequest.builder().importId(importId).columnMatched(1).progressType(1).columnJson("{\"db_column\":[]}").build();
    }

    @Test
    void importControlChecksTheRightsOfASignedInUserNamedLikeTheUpdater() {
        // The display name looks like the updater's, but no grant is made, so the rights check
        // must go by granted rights and not by the name.
        signIn("Ada (Organization Updater)", 4008);

        // All three control entry points, for personnel, departments and sites, must raise
        // AuthorizedException for this user.
        assertThrows(AuthorizedException.class, () -> personnelImportService.control(controlRequest(940801)));
        assertThrows(AuthorizedException.class, () -> departmentImportService.controlDepartment(controlRequest(940802)));
        assertThrows(AuthorizedException.class, () -> siteImportService.controlSite(controlRequest(940803)));
    }

    @Test
    void siteImportControlRefusesAUserWithoutRightsBeforeClearingTheStagedRows() {
        signIn("importer40h", 4009);
        // Stages one site row for import 940901, which a control run would otherwise clear.
        jdbcTemplate.update("INSERT INTO TemporarySite (IMPORTID, SITENAME) VALUES (940901, 'HQ')");

        assertThrows(AuthorizedException.class, () -> siteImportService.controlSite(controlRequest(940901)));
        // The staged row is still present, which shows the rights check came before the clearing
        // step.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM TemporarySite WHERE IMPORTID = 940901", Integer.class));
    }

    @Autowired
    private ISettingsImportBillReportService billReportImportService;

    @Autowired
    private ISettingsImportUsageReportService usageReportImportService;

    @Autowired
    private ISettingsPackageUsageService packageUsageImportService;

    @Autowired
    private ISettingsImportVodafoneBillReportService vodafoneBillReportImportService;

    @Autowired
    private ISettingsImportVodafoneUsageReportService vodafoneUsageReportImportService;

    @Test
    void importArchivingNeedsCompanyOrAdministratorWriteRights() {
        User user = signIn("importer40i", 4010);
        // The retention property is added only when the key is missing, so running the test again
        // does not create a duplicate key.
        jdbcTemplate.update("INSERT INTO Properties (PKEY, PVALUE) SELECT 'DeleteImportLogsAfter', '30' WHERE NOT EXISTS (SELECT 1 FROM Properties WHERE PKEY = 'DeleteImportLogsAfter')");
        List<String> tables = List.of("TemporaryBillReport", "TemporaryUsageReport", "TemporaryCurrentUsage", "TemporaryVodafoneBillReport", "TemporaryVodafoneUsageReport");
        // Each pass creates a history row of type i + 5, from 5 for TemporaryBillReport up to 9
        // for TemporaryVodafoneUsageReport, plus one staged row pointing at it.
        for (int i = 0; i < tables.size(); i++) {
            jdbcTemplate.update("INSERT INTO ImportHistory (USERID, CREATEDATETIME, TYPE, MOD, ISAVAIBLENOW) VALUES (?, GETDATE(), ?, 0, 0)", user.getUserId(), i + 5);
            // INSERT with SELECT MAX(IMPORTID) ties the staged row to the history row created on
            // the line above.
            jdbcTemplate.update("INSERT INTO " + tables.get(i) + " (IMPORTID) SELECT MAX(IMPORTID) FROM ImportHistory");
        }
        // A user-level caller holds neither company nor administrator rights.
        int userLevel = PermissionTypeEnums.USER.getValue();

        // Each service is asked to archive with 0 as its first argument and the user level; none
        // of them may remove its staged row.
        billReportImportService.arvdelete(0, userLevel);
        usageReportImportService.arvdelete(0, userLevel);
        packageUsageImportService.arvdelete(0, userLevel);
        vodafoneBillReportImportService.arvdelete(0, userLevel);
        vodafoneUsageReportImportService.arvdelete(0, userLevel);

        for (String table : tables) {
            // COUNT(*) covers the whole table and expects exactly the one staged row, so each
            // table must start empty; the table name serves as the failure message.
            assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + table, Integer.class), table);
        }
    }

    @Test
    void vodafoneBillValidationWithDatabaseResultsCanBeSerialized() throws Exception {
        // The validator holds a list of database results. ObjectOutputStream throws
        // NotSerializableException if any object it reaches is not Serializable, so completing the
        // write is the assertion.
        ImportVodafoneBillReportValidatorEntity validator = ImportVodafoneBillReportValidatorEntity.builder()
                .resultFromDb(List.of(OrganizationControlResultEntity.builder().insertedTotal(2).build())).build();

        try (ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream())) {
            out.writeObject(validator);
        }
    }

    @Test
    void billImportRowsWithAnIncorrectVatAreReportedAsSuch() {
        signIn("importer41v", 4161);
        ImportBillReportValidatorEntity validator = ImportBillReportValidatorEntity.builder()
                .incorrectVATList(List.of(TemporaryControlBillReportEntity.builder().build())).build();

        JSONObject result = PreparingImportBillReportControlResult.prepareErrorAsJson(validator);

        // The fail array must hold a single message whose count matches the size of
        // incorrectVATList, here 1.
        assertEquals("[\"Bill report import count incorrect VAT: 1\"]", result.getJSONObject("result").getJSONArray("fail").toString());
    }
}
