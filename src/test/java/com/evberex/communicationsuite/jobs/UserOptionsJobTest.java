/*
 * Checks, against the application's beans and database, two reads for the signed-in user. The
 * first seeds user types for company 0, the user's own company and a second company, then calls
 * the user-type options controller directly; only the company 0 and own-company types may come
 * back. The second sets a company note, an updater job and a mobile number, then reads them back
 * through the user service. Each test signs in and grants rights through JobTestSupport, then
 * writes its rows with jdbcTemplate before the call under test.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.users.OptionsUsersController;
import com.evberex.communicationsuite.models.entities.UserTypeEntity;
import com.evberex.communicationsuite.models.settings.responses.users.UserDataResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The signed-in user's options, the user types of the shared company 0 and of the user's
 * own company, for a company-level reader; and the user's own data (profile and numbers).
 */
class UserOptionsJobTest extends JobTestSupport {

    /**
     * Both signIn and grant take this value in each test, so the rights given by grant are tied to
     * the signed-in user's profile number.
     */
    private static final int PROFILE = 9103;

    @Autowired
    private OptionsUsersController optionsUsersController;

    @Autowired
    private IUserService userService;

    @Test
    void listsTheUserTypesOfTheSharedAndOwnCompany() {
        User user = signIn("options-user", PROFILE);
        // Read level 5 stands for the company-level reader of the class comment.
        grant(PROFILE, "settings.personnel.users.list", 5, 5);
        jdbcTemplate.update("INSERT INTO Company (COMPANYNAME, STATUS) VALUES ('Elsewhere', 1)");
        // Takes the largest id as the new company's id, which holds only while ids are handed out
        // in increasing order.
        Integer otherCompany = jdbcTemplate.queryForObject("SELECT MAX(COMPANYID) FROM Company", Integer.class);
        jdbcTemplate.update("INSERT INTO UserTypes (TYPENAME, COMPANYID, VIEWTYPE) VALUES ('Staff', 0, 0)");
        jdbcTemplate.update("INSERT INTO UserTypes (TYPENAME, COMPANYID, VIEWTYPE) VALUES ('Intern', ?, 1)", user.getCompanyId());
        jdbcTemplate.update("INSERT INTO UserTypes (TYPENAME, COMPANYID, VIEWTYPE) VALUES ('Contractor', ?, 1)", otherCompany);
        // Unwraps the Spring proxy so that index runs on the bare controller, without the advice
        // the proxy would add around the call.
        OptionsUsersController controller = AopTestUtils.getTargetObject(optionsUsersController);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/option/user/view/type/get");
        // The constructor fills only the request URI, so the servlet path is set separately for
        // code that reads it.
        request.setServletPath("/option/user/view/type/get");

        // The two nulls are the site id and user-count arguments; with no user count the type
        // names are expected plain, without counts.
        Map<String, List<UserTypeEntity>> body = controller.index(request, null, null).getBody();

        List<String> names = body.get("data").stream().map(UserTypeEntity::getTypeName).collect(Collectors.toList());
        // Contractor, the other company's type, must be missing, and Intern is expected ahead of
        // Staff.
        assertEquals(List.of("Intern", "Staff"), names);
    }

    @Test
    void showsTheUsersDataWithTheCompanyNoteTheUpdatingJobAndTheMobileNumber() {
        User user = signIn("profile-user", PROFILE);
        jdbcTemplate.update("UPDATE Company SET PROFILENOTE = 'Ask HR for changes' WHERE COMPANYID = ?", user.getCompanyId());
        jdbcTemplate.update("INSERT INTO AutoUpdaterJobs (NAME) VALUES ('hr-import')");
        // Ties the user to the job just inserted, again taking the largest id as the new row's id.
        jdbcTemplate.update("UPDATE Users SET UPDATETYPE = 2, AUTOUPDATERJOBID = (SELECT MAX(ID) FROM AutoUpdaterJobs) WHERE USERID = ?", user.getUserId());
        jdbcTemplate.update("INSERT INTO Telnumbers (COUNTRYCODE, AREACODE, TELNO, USERID, TYPE, TMPTYPE) VALUES (90, '532', '1234567', ?, 3, 10)", user.getUserId());

        // One call is expected to return the profile, with the company note and job name, together
        // with the user's phone numbers.
        UserDataResponse data = userService.findAll(user);

        assertEquals("Ask HR for changes", data.getProfile().getProfileNote());
        assertEquals("hr-import", data.getProfile().getJobName());
        assertEquals(List.of("1234567"), data.getTelNumbers().stream().map(number -> number.getTelNo()).collect(Collectors.toList()));
    }
}
