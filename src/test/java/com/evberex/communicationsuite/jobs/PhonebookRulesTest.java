/*
 * Tests phone book rules in two ways. Some sign in a user through the JobTestSupport helpers,
 * grant it a phonebook right and call the unproxied TelNumbersController with a form from
 * number(), then read the status and body. Others build PhoneBookRepository on a mocked
 * NamedParameterJdbcTemplate and capture the SQL or parameters it sends. They check that text, or
 * run a slice of it against the test database through jdbcTemplate. The columns helper reads a
 * select list so that two UNION ALL branches can be compared column by column.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.controllers.telnumbers.TelNumbersController;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.phonebook.PhoneBookRequestEntity;
import com.evberex.communicationsuite.models.entities.phonebook.PhoneNumberFieldsEntity;
import com.evberex.communicationsuite.models.telnumbers.TelNumberDirectory;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.telnumbers.PhoneBookRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.AopTestUtils;
import org.springframework.util.LinkedMultiValueMap;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Rules of adding a phone book number (the insert itself is a T-SQL batch that only SQL Server
 * runs): the write right it needs, the number it checks, a running import that blocks it; and the
 * directories of a user in no company.
 */
class PhonebookRulesTest extends JobTestSupport {

    @Autowired
    private TelNumbersController telNumbersController;

    @Test
    void addingNeedsCompanyWriteRight() {
        signIn("phonebookUnitWriter", 821);
        // A level of 4 makes save throw AuthorizedException, while the tests below grant 6 and get
        // past the right check to the number rules.
        grant(821, "phonebook", 4, 4);

        assertThrows(AuthorizedException.class, () -> controller().save(number("+90 212 555 12 34")));
    }

    @Test
    void refusesAMissingOrUnknownNumber() {
        User user = signIn("phonebookWriter", 822);
        grant(822, "phonebook", 6, 6);
        // The user's default site gets country code 90, the code the numbers of these tests start
        // with.
        jdbcTemplate.update("UPDATE Sites SET SITECOUNTRYCODE = '90' WHERE SITEID = (SELECT DEFAULTSITEID FROM Users WHERE USERID = ?)", user.getUserId());

        // number(null) leaves the formatted_number field out of the form rather than sending it
        // empty, so this call takes the missing-field path.
        ResponseEntity<?> missing = controller().save(number(null));
        ResponseEntity<?> unknown = controller().save(number("12"));

        assertEquals(HttpStatus.UNPROCESSABLE_ENTITY, missing.getStatusCode());
        assertThat(missing.getBody().toString()).contains("Insufficient parameters");
        assertEquals(HttpStatus.UNPROCESSABLE_ENTITY, unknown.getStatusCode());
        assertThat(unknown.getBody().toString()).contains("Unknown telno");
    }

    @Test
    void aRunningImportBlocksAdding() {
        signIn("phonebookImporter", 823);
        grant(823, "phonebook", 6, 6);
        // An ImportHistory row with TYPE 4 and a NULL STATUS, created five minutes before now, is
        // enough to turn the save into a 400 whose body flags continuing_import.
        jdbcTemplate.update("INSERT INTO ImportHistory (CREATEDATETIME, TYPE, STATUS) VALUES (DATEADD(MINUTE, -5, GETDATE()), 4, NULL)");

        ResponseEntity<?> blocked = controller().save(number("+90 212 555 12 34"));

        assertEquals(HttpStatus.BAD_REQUEST, blocked.getStatusCode());
        assertThat(blocked.getBody().toString()).contains("\"continuing_import\":true");
    }

    @Test
    void aUserInNoCompanyGetsOnlyTheCommonDirectory() {
        signIn("phonebookLoner", 824);
        grant(824, "phonebook", 6, 6);

        // index answers with a map whose data entry holds the directories; both casts are
        // unchecked, so a different body shape fails here with a ClassCastException.
        @SuppressWarnings("unchecked")
        List<TelNumberDirectory> directories = (List<TelNumberDirectory>) ((Map<String, Object>) controller()
                .index(new LinkedMultiValueMap<>(), new MockHttpServletRequest()).getBody()).get("data");

        // Exactly one directory comes back, the one with value -1.
        assertThat(directories).extracting(TelNumberDirectory::getValue).containsExactly(-1);
    }

    /**
     * Unwraps the Spring proxy so the tests call the controller object itself, without any advice
     * the proxy would run around it.
     */
    private TelNumbersController controller() {
        return AopTestUtils.getTargetObject(telNumbersController);
    }

    /**
     * Builds the save form for company 0; a null argument omits formatted_number entirely, which
     * is how the missing-number case is made.
     */
    private static LinkedMultiValueMap<String, String> number(String formatted) {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("company_id", "0");
        form.add("description", "Head office");
        if (formatted != null) {
            form.add("formatted_number", formatted);
        }
        return form;
    }

    @Test
    void theUserRowsOfTheListingFillTheColumnsOfTheSameName() {
        NamedParameterJdbcTemplate sqlServer = Mockito.mock(NamedParameterJdbcTemplate.class);

        // The mock returns defaults for every call, so the result is ignored and only the SQL text
        // it was asked to run is read.
        new PhoneBookRepository(sqlServer, null).getEntityList(null, 0, null);

        // The listing is a T-SQL batch (FOR XML) that only SQL Server runs. UNION ALL matches by
        // position, so the user rows must list their columns in the order of the number rows.
        ArgumentCaptor<String> sql = ArgumentCaptor.forClass(String.class);
        // Two queries are sent; getValue gives the later one, the listing that holds the united
        // CTE.
        Mockito.verify(sqlServer, Mockito.times(2)).query(sql.capture(), Mockito.any(SqlParameterSource.class), Mockito.any(RowMapper.class));
        // Everything after this marker starts with the select list of the number rows; splitting
        // once on the next UNION ALL SELECT leaves the user rows' select list at the head of the
        // second piece, with any later branches kept behind it.
        String numberRows = "united AS (SELECT * FROM (SELECT ";
        String united = sql.getValue().substring(sql.getValue().indexOf(numberRows) + numberRows.length());
        String[] branches = united.split("UNION ALL SELECT ", 2);
        assertEquals(columns(branches[0]), columns(branches[1]));
    }

    /** The names of a select list, up to its own FROM. */
    private static List<String> columns(String select) {
        List<String> names = new ArrayList<>();
        // Depth counts open parentheses, so commas and FROMs inside subqueries or function calls
        // never end an item; only those at depth 0 do. For "a.X, (SELECT Y FROM T) AS Z FROM U"
        // the names are X and Z.
        int depth = 0;
        int start = 0;
        // The loop has no bound: a list with no top-level " FROM " runs off the end and charAt
        // throws StringIndexOutOfBoundsException.
        for (int i = 0; ; i++) {
            char c = select.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            boolean end = depth == 0 && select.startsWith(" FROM ", i);
            if (end || depth == 0 && c == ',') {
                String item = select.substring(start, i).trim();
                // The name is what follows the later of the last space and the last dot, so an
                // alias wins over a qualified column; when neither occurs the max is -1 and the
                // whole item is kept.
                names.add(item.substring(Math.max(item.lastIndexOf(' '), item.lastIndexOf('.')) + 1));
                // Skips the comma so the next item starts after it.
                start = i + 1;
            }
            if (end) {
                return names;
            }
        }
    }

    @Test
    void aLabelOnlyEditRebuildsTheSearchColumnWhenALaterNumberHasLabels() {
        NamedParameterJdbcTemplate sqlServer = Mockito.mock(NamedParameterJdbcTemplate.class);
        // Two edited numbers in one group; only the later one has a non-empty second field.
        PhoneBookRequestEntity edit = PhoneBookRequestEntity.builder()
                .editedNumber(new ArrayList<>(List.of(
                        new PhoneNumberFieldsEntity("+90 212 555 12 34", "", 31),
                        new PhoneNumberFieldsEntity("+90 212 555 12 35", "Office", 32))))
                .build();

        new PhoneBookRepository(sqlServer, null).editRecords(7, edit);

        // The rebuild is a T-SQL batch (EXEC) that only SQL Server runs; the second number's
        // labels changed, so the search column of the group is rebuilt.
        ArgumentCaptor<SqlParameterSource> params = ArgumentCaptor.forClass(SqlParameterSource.class);
        // The update must run once with the EXEC text, and its parameters are captured so the
        // bound group id can be read.
        Mockito.verify(sqlServer).update(Mockito.contains("EXEC SP_TELNUMBERSSEARCHCOLUMN @GROUPID = :groupId"), params.capture());
        // groupId must carry the 7 given to editRecords.
        assertEquals(7, params.getValue().getValue("groupId"));
    }

    @Test
    void theListingNamesEachUsersOwnBoss() {
        // All three users are signed in with 825; the first becomes the boss of the other two.
        int boss = signIn("phonebookBoss", 825).getUserId();
        int first = signIn("phonebookStaff1", 825).getUserId();
        int second = signIn("phonebookStaff2", 825).getUserId();
        jdbcTemplate.update("UPDATE Users SET DEFAULTBOSSID = ? WHERE USERID IN (?, ?)", boss, first, second);
        NamedParameterJdbcTemplate sqlServer = Mockito.mock(NamedParameterJdbcTemplate.class);

        new PhoneBookRepository(sqlServer, null).getEntityList(null, 0, null);

        // The listing is a T-SQL batch that only SQL Server runs, so its boss column is run alone
        // over the same userTable and bossIds.
        ArgumentCaptor<String> sql = ArgumentCaptor.forClass(String.class);
        Mockito.verify(sqlServer, Mockito.times(2)).query(sql.capture(), Mockito.any(SqlParameterSource.class), Mockito.any(RowMapper.class));
        String listing = sql.getValue();
        // Cuts the bossIds CTE from its name up to the start of united, so it can follow a
        // userTable CTE written here.
        String bossIds = listing.substring(listing.indexOf("bossIds AS ("), listing.indexOf(", united AS ("));
        int bossStart = listing.indexOf("(SELECT FIRSTNAME FROM Users WHERE USERID IN (SELECT DEFAULTBOSSID FROM bossIds");
        // The boss column expression, from its subquery up to its alias, is run as the only
        // selected column.
        String bossColumn = listing.substring(bossStart, listing.indexOf(" AS BOSS,", bossStart));

        // One row per staff user, ordered by USERID; each must name the boss.
        List<String> bosses = jdbcTemplate.queryForList("WITH userTable AS (SELECT USERID FROM Users WHERE USERID IN (?, ?)), " + bossIds
                + " SELECT " + bossColumn + " FROM userTable ORDER BY USERID", String.class, first, second);

        assertEquals(List.of("phonebookBoss", "phonebookBoss"), bosses);
    }
}
