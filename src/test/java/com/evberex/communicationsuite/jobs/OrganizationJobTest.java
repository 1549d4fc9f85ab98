package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.settings.organization.SettingsCompanyController;
import com.evberex.communicationsuite.controllers.settings.organization.SettingsDepartmentController;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterResponse;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.models.users.User;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 39: organization settings; the company list, which a company-level reader sees only for
 * the company of the user's own department; a company shown with its own work times; and the
 * department list under the departments page's rights.
 */
class OrganizationJobTest extends JobTestSupport {

    @Autowired
    private SettingsCompanyController companyController;

    @Autowired
    private SettingsDepartmentController departmentController;

    @Test
    void companyReaderListsOnlyOwnCompany() {
        User user = signIn("orgReader39", 3901);
        jdbcTemplate.update("INSERT INTO Company (COMPANYNAME, COMPANYCODE, STATUS) VALUES ('Other Company 39', 'OC39', 1)");
        grant(3901, "settings.companies", 5, 5);
        SettingsCompanyController controller = AopTestUtils.getTargetObject(companyController);

        ResponseEntity<HashMap<String, ?>> response = controller.index();

        assertEquals(200, response.getBody().get("status"));
        List<?> companies = (List<?>) response.getBody().get("data");
        assertEquals(1, companies.size());
        assertEquals(user.getUserName() + " Company", ((Company) companies.get(0)).getName());
    }

    @Test
    void showsACompanyWithItsOwnWorkTimes() {
        signIn("orgAdmin39", 3902);
        jdbcTemplate.update("INSERT INTO Company (COMPANYNAME, STATUS, WORKDAYS, STARTWORKHOUR, ENDWORKHOUR, TIMEOUT, AUTODEFINEINTERVAL) "
                + "VALUES ('Shift Company 39', 1, '1,2,3,4,5', '08:30', '17:30', 20, 7)");
        Integer companyId = jdbcTemplate.queryForObject("SELECT MAX(COMPANYID) FROM Company", Integer.class);
        grant(3902, "settings.companies", 6, 6);

        ResponseEntity<HashMap<String, ?>> response = AopTestUtils.<SettingsCompanyController>getTargetObject(companyController)
                .getCompany(new HttpHeaders(), companyId.toString());

        Company company = (Company) response.getBody().get("entity");
        assertEquals(200, response.getStatusCodeValue());
        assertEquals("1,2,3,4,5 08:30-17:30 20", company.getWork_days() + " " + company.getWork_hour_start() + "-" + company.getWork_hour_end() + " " + company.getTime_out());
        assertEquals(1, company.getWork_days_define_type());
        assertEquals(7, company.getAuto_define_interval());
    }

    @Test
    void departmentListFollowsTheDepartmentsPageRights() {
        signIn("deptReader39", 3903);
        // A user-level right on the departments page and none on the sites page.
        grant(3903, "settings.departments", 1, 1);

        OrganizationFilterResponse response = AopTestUtils.<SettingsDepartmentController>getTargetObject(departmentController)
                .index2(null, "").getBody();

        assertEquals(200, response.getStatus());
        assertEquals(List.of(), response.getData());
    }
}
