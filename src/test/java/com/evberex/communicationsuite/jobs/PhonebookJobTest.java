/*
 * Builds a user with two extensions in departments of two different companies, then asks
 * TelNumbersController.index for the directories, first with an empty form and then with
 * page_id=phonebook. company() and extension() write rows straight through jdbcTemplate and read
 * back the new keys. Each extension gets its own department, which ties the user to that company.
 * directories() takes the list from the "data" entry of the response map.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.telnumbers.TelNumbersController;
import com.evberex.communicationsuite.models.telnumbers.TelNumberDirectory;
import com.evberex.communicationsuite.models.users.User;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;
import org.springframework.util.LinkedMultiValueMap;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The phone book directories a user may pick: the directories of the companies of the
 * user's extensions, the private one and the common one, as the phonebook rights allow.
 */
class PhonebookJobTest extends JobTestSupport {

    @Autowired
    private TelNumbersController telNumbersController;

    @Test
    void listsTheAuthorisedDirectories() {
        User user = signIn("phonebookReader", 801);
        // The user gets rights 5 and 5 on phonebook, which keeps it under the write right 6 that
        // the assertion comment relies on.
        grant(801, "phonebook", 5, 5);
        int north = company("North Ltd");
        int south = company("South Ltd");
        extension(user, north, "2001");
        extension(user, south, "2002");
        // getTargetObject unwraps the Spring proxy, so index runs on the bare controller without
        // whatever advice the proxy adds.
        TelNumbersController controller = AopTestUtils.getTargetObject(telNumbersController);

        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        List<TelNumberDirectory> all = directories(controller.index(form, new MockHttpServletRequest()).getBody());
        // The same form object is changed here, so only the second call sees page_id; the first
        // ran with no parameters.
        form.add("page_id", "phonebook");
        List<TelNumberDirectory> forPhonebook = directories(controller.index(form, new MockHttpServletRequest()).getBody());

        // Below write right 6 the common directory (-1) is left out; page_id=phonebook also drops the private one (0).
        assertThat(all).extracting(TelNumberDirectory::getValue).containsExactlyInAnyOrder(north, south, 0);
        assertThat(forPhonebook).extracting(TelNumberDirectory::getText)
                .containsExactlyInAnyOrder("North Ltd Company directory", "South Ltd Company directory");
    }

    @SuppressWarnings("unchecked")
    private List<TelNumberDirectory> directories(Object body) {
        // The casts are unchecked: a body that is not a map fails here with ClassCastException,
        // and a missing "data" entry gives null, which the assertions then reject.
        return (List<TelNumberDirectory>) ((Map<String, Object>) body).get("data");
    }

    private int company(String name) {
        jdbcTemplate.update("INSERT INTO Company (COMPANYNAME, STATUS) VALUES (?, 1)", name);
        // The highest COMPANYID is taken as the new row's key. This holds only while nothing else
        // inserts a company between the two statements.
        return jdbcTemplate.queryForObject("SELECT MAX(COMPANYID) FROM Company", Integer.class);
    }

    private void extension(User user, int companyId, String extension) {
        // Each extension gets its own Sales department, so the two extensions land under different
        // companies.
        jdbcTemplate.update("INSERT INTO Department (DEPARTMENTNAME, COMPANYID, STATUS) VALUES ('Sales', ?, 1)", companyId);
        Integer departmentId = jdbcTemplate.queryForObject("SELECT MAX(DEPARTMENTID) FROM Department", Integer.class);
        jdbcTemplate.update("INSERT INTO Userextension (USERID, EXTENSION, DEPARTMENTID, STATUS, TYPE) VALUES (?, ?, ?, 1, 1)",
                user.getUserId(), extension, departmentId);
    }
}
