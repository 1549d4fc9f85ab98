/*
 * Checks reads and writes of organization settings against the database: companies, departments,
 * personnel and the personnel table headers. Each test signs in a user through JobTestSupport,
 * grants page rights, and then calls a controller target, a service or a repository directly. The
 * company that belongs to the signed-in user is named after the user name followed by Company.
 * Controller calls go through AopTestUtils.getTargetObject, which bypasses proxy advice. Results
 * are checked on the returned body, or by reading the tables back with jdbcTemplate.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.settings.organization.SettingsCompanyController;
import com.evberex.communicationsuite.controllers.settings.organization.SettingsDepartmentController;
import com.evberex.communicationsuite.exceptions.services.RequestErrorResponse;
import com.evberex.communicationsuite.models.entities.settings.DepartmentEntity;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterResponse;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.models.settings.responses.users.UserListNuxtResponse;
import com.evberex.communicationsuite.models.settings.responses.users.UserProfileResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.settings.organization.SettingsUserRepository;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsDepartmentService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsPersonnelService;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionsService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Organization settings; the company list, which a company-level reader sees only for
 * the company of the user's own department; a company shown with its own work times; and the
 * department list under the departments page's rights.
 */
class OrganizationJobTest extends JobTestSupport {

    @Autowired
    private SettingsCompanyController companyController;

    @Autowired
    private SettingsDepartmentController departmentController;

    @Autowired
    private ISettingsDepartmentService departmentService;

    @Autowired
    private SettingsUserRepository settingsUserRepository;

    @Test
    void companyReaderListsOnlyOwnCompany() {
        User user = signIn("orgReader39", 3901);
        // Adds a second active company that this reader must not see.
        jdbcTemplate.update("INSERT INTO Company (COMPANYNAME, COMPANYCODE, STATUS) VALUES ('Other Company 39', 'OC39', 1)");
        // The company-level right granted here limits the list to the company of the user's own
        // department.
        grant(3901, "settings.companies", 5, 5);
        SettingsCompanyController controller = AopTestUtils.getTargetObject(companyController);

        // index answers with a map whose status and data keys carry the result.
        ResponseEntity<HashMap<String, ?>> response = controller.index();

        assertEquals(200, response.getBody().get("status"));
        List<?> companies = (List<?>) response.getBody().get("data");
        assertEquals(1, companies.size());
        // The only company listed must be the one created for the signed-in user, named after the
        // user name.
        assertEquals(user.getUserName() + " Company", ((Company) companies.get(0)).getName());
    }

    @Test
    void showsACompanyWithItsOwnWorkTimes() {
        signIn("orgAdmin39", 3902);
        // The company row carries its own days, hours, a TIMEOUT of 20 and an AUTODEFINEINTERVAL
        // of 7; no define-type column is inserted.
        jdbcTemplate.update("INSERT INTO Company (COMPANYNAME, STATUS, WORKDAYS, STARTWORKHOUR, ENDWORKHOUR, TIMEOUT, AUTODEFINEINTERVAL) "
                + "VALUES ('Shift Company 39', 1, '1,2,3,4,5', '08:30', '17:30', 20, 7)");
        Integer companyId = jdbcTemplate.queryForObject("SELECT MAX(COMPANYID) FROM Company", Integer.class);
        grant(3902, "settings.companies", 6, 6);

        ResponseEntity<HashMap<String, ?>> response = AopTestUtils.<SettingsCompanyController>getTargetObject(companyController)
                .getCompany(new HttpHeaders(), companyId.toString());

        Company company = (Company) response.getBody().get("entity");
        assertEquals(200, response.getStatusCodeValue());
        // Days, hours and time-out are joined into one string, so a single assertion checks all
        // four fields.
        assertEquals("1,2,3,4,5 08:30-17:30 20", company.getWork_days() + " " + company.getWork_hour_start() + "-" + company.getWork_hour_end() + " " + company.getTime_out());
        // The define type must read 1 even though the insert left it out.
        assertEquals(1, company.getWork_days_define_type());
        assertEquals(7, company.getAuto_define_interval());
    }

    @Test
    void departmentListFollowsTheDepartmentsPageRights() {
        signIn("deptReader39", 3903);
        // A user-level right on the departments page and none on the sites page.
        grant(3903, "settings.departments", 1, 1);

        // With a null first argument and an empty search string, the user-level right on
        // departments must still give status 200 but an empty list.
        OrganizationFilterResponse response = AopTestUtils.<SettingsDepartmentController>getTargetObject(departmentController)
                .index2(null, "").getBody();

        assertEquals(200, response.getStatus());
        assertEquals(List.of(), response.getData());
    }

    @Test
    void departmentUpdateWithNegativeTimeoutKeepsTheStoredTimeout() {
        User user = signIn("deptEditor39", 3904);
        grant(3904, "settings.departments", 6, 6);
        // Only the timeout is set, and it is negative.
        DepartmentEntity department = DepartmentEntity.builder().timeout(-5).build();

        Map<String, Object> result = departmentService.updateDepartment(department, user.getDepartmentId(), "settings.departments");

        // The negative timeout is refused with status 422 instead of being written.
        assertEquals(422, result.get("status"));
        // The signed-in user's department had no timeout, so the column must still be null after
        // the refused update.
        assertEquals(null, jdbcTemplate.queryForObject("SELECT TIMEOUT FROM Department WHERE DEPARTMENTID = ?", Integer.class, user.getDepartmentId()));
    }

    @Test
    void departmentShowsAnImportRunningOverSeveralCompanies() {
        User user = signIn("deptViewer39", 3905);
        grant(3905, "settings.departments", 6, 6);
        // COMPANIES is a comma list in which the user's company comes second, after 999, so the
        // lookup must find the id anywhere in the list and not only as the whole value.
        jdbcTemplate.update("INSERT INTO ImportHistory (USERID, CREATEDATETIME, TYPE, MOD, ISAVAIBLENOW, COMPANIES) VALUES (?, GETDATE(), 3, 1, 0, ?)",
                user.getUserId(), "999," + user.getCompanyId());

        ResponseEntity<?> response = AopTestUtils.<SettingsDepartmentController>getTargetObject(departmentController)
                .getDepartment(user.getDepartmentId().toString());

        // continuing_import must be true for a department whose company appears in the running
        // import's list.
        assertEquals(true, ((Map<?, ?>) response.getBody()).get("continuing_import"));
    }

    @Test
    void userListShowsAUserWithoutProfile() {
        User user = signIn("userLister39", 3906);
        // Clearing PROFILEID leaves the user with no profile, and UPDATETYPE is set to 1.
        jdbcTemplate.update("UPDATE Users SET PROFILEID = NULL, UPDATETYPE = 1 WHERE USERID = ?", user.getUserId());
        PersonnelListReportRequest request = new PersonnelListReportRequest();
        request.setUsers(List.of(user.getUserId()));
        request.setStart(0);
        request.setLength(10);

        // The request names only this user and asks for the first page of ten rows.
        List<UserListNuxtResponse> users = settingsUserRepository.getUserNuxtList(request, false);

        assertEquals(1, users.size());
        // For a user without a profile, the profile map must hold an empty string as its profileId
        // instead of the user being left out.
        assertEquals("", ((Map<?, ?>) users.get(0).getProfile()).get("profileId"));
    }

    @Autowired
    private ISettingsPersonnelService personnelService;

    @Test
    void rejectedPersonnelUpdateKeepsTheAuthorizations() {
        User user = signIn("personnelEditor39", 3907);
        grant(3907, "settings.personnel.summary.list", 6, 6);
        // The update pairs the invalid email no-address with one authorized site, the user's own
        // site.
        UserProfileResponse update = UserProfileResponse.builder().userId(user.getUserId().longValue()).email("no-address")
                .authorizedSites(List.of(Map.<String, Object>of("value", user.getSiteId()))).build();

        // The invalid email makes the service throw RequestErrorResponse.
        assertThrows(RequestErrorResponse.class, () -> personnelService.updatePersonnel(update));

        // No Userextension row with EXTENSION -1 may exist for the user after the refused update,
        // so the authorized site was not written.
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM Userextension WHERE USERID = ? AND EXTENSION = '-1'", Integer.class, user.getUserId()));
    }

    @Autowired
    private IReportOptionsService reportOptionsService;

    @Test
    void personnelTablesShowTheDepartmentNameAsText() {
        signIn("personnelHeader39", 3908);

        // The same rule must hold on all three personnel list pages.
        for (String page : List.of("settings-personnel-details-list", "settings-personnel-summary-list", "settings-personnel-users-list")) {
            JSONArray header = reportOptionsService.getNuxtDefaultVisibility(page);
            // The header is an array of column objects, and orElseThrow fails the test if no
            // column has the value department.
            JSONObject department = IntStream.range(0, header.length()).mapToObj(header::getJSONObject)
                    .filter(column -> column.get("value").equals("department")).findFirst().orElseThrow();

            // With no format key the department is shown as plain text; the page and the column
            // object form the failure message.
            assertFalse(department.has("format"), page + ": " + department);
        }
    }
}

