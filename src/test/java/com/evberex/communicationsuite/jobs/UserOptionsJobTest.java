package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.users.OptionsUsersController;
import com.evberex.communicationsuite.models.entities.UserTypeEntity;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 3: the signed-in user's options, the user types of the shared company 0 and of the user's
 * own company, for a company-level reader.
 */
class UserOptionsJobTest extends JobTestSupport {

    private static final int PROFILE = 9103;

    @Autowired
    private OptionsUsersController optionsUsersController;

    @Test
    void listsTheUserTypesOfTheSharedAndOwnCompany() {
        User user = signIn("options-user", PROFILE);
        grant("settings.personnel.users.list", 5, 5);
        jdbcTemplate.update("INSERT INTO Company (COMPANYNAME, STATUS) VALUES ('Elsewhere', 1)");
        Integer otherCompany = jdbcTemplate.queryForObject("SELECT MAX(COMPANYID) FROM Company", Integer.class);
        jdbcTemplate.update("INSERT INTO UserTypes (TYPENAME, COMPANYID, VIEWTYPE) VALUES ('Staff', 0, 0)");
        jdbcTemplate.update("INSERT INTO UserTypes (TYPENAME, COMPANYID, VIEWTYPE) VALUES ('Intern', ?, 1)", user.getCompanyId());
        jdbcTemplate.update("INSERT INTO UserTypes (TYPENAME, COMPANYID, VIEWTYPE) VALUES ('Contractor', ?, 1)", otherCompany);
        OptionsUsersController controller = AopTestUtils.getTargetObject(optionsUsersController);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/option/user/view/type/get");
        request.setServletPath("/option/user/view/type/get");

        Map<String, List<UserTypeEntity>> body = controller.index(request, null, null).getBody();

        List<String> names = body.get("data").stream().map(UserTypeEntity::getTypeName).collect(Collectors.toList());
        assertEquals(List.of("Intern", "Staff"), names);
    }

    private void grant(String pageId, int read, int write) {
        jdbcTemplate.update("INSERT INTO Pages (PAGEID, URL) VALUES (?, ?)", pageId, pageId);
        Integer urlId = jdbcTemplate.queryForObject("SELECT MAX(URLID) FROM Pages", Integer.class);
        jdbcTemplate.update("INSERT INTO Rights (URL, READF, WRITEF, PAGEID, URLID) VALUES (?, ?, ?, ?, ?)", pageId, read, write, pageId, urlId);
        Integer rightId = jdbcTemplate.queryForObject("SELECT MAX(RIGHTID) FROM Rights", Integer.class);
        jdbcTemplate.update("INSERT INTO Profileright (PROFILEID, RIGHTID) VALUES (?, ?)", PROFILE, rightId);
    }
}
