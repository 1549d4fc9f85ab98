/*
 * Checks organization rules in three ways. Some tests write through the work-time, hunt and
 * personnel repositories and read the rows back. Others run a generated filter clause inside a
 * jdbcTemplate query over seeded users. The rest only compare the SQL text produced by the filters
 * and statement builders, with flat collapsing whitespace so the text can be matched with
 * contains. Work-time tests seed Worktimes by column position and then read the site row by UNITID
 * with UNITTYPE 3.
 */
package com.evberex.communicationsuite.jobs;

import com.evberex.communicationsuite.JobTestSupport;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.models.filters.reports.AllGsmLinesFilter;
import com.evberex.communicationsuite.models.filters.reports.PersonnelListFilterSelector;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.options.settings.OrganizationPersonnelResponse;
import com.evberex.communicationsuite.models.reports.DateRange;
import com.evberex.communicationsuite.models.reports.requests.AllGsmLinesRequest;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.persistence.statements.settings.DepartmentSqlStatements;
import com.evberex.communicationsuite.persistence.statements.settings.SiteSqlStatements;
import com.evberex.communicationsuite.repositories.interfaces.settings.IWorkTimeRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsPersonnelRepository;
import com.evberex.communicationsuite.repositories.settings.organization.SettingsUserRepository;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsCompanyService;

/**
 * Rules of the organization settings: a site whose work times are defined on the site itself
 * (define type 2) keeps its own hours, days and time-out; the GSM line list's search and company filters;
 * the personnel list filters; the site and department list SQL.
 */
class OrganizationRulesTest extends JobTestSupport {

    @Autowired
    private IWorkTimeRepository workTimeRepository;

    @Autowired
    private PersonnelListFilterSelector personnelListFilterSelector;

    @Autowired
    private ISettingsPersonnelRepository personnelRepository;

    @Autowired
    private SettingsUserRepository settingsUserRepository;

    @Test
    void siteWithOwnWorkTimesKeepsThem() {
        // Company 3901 already has a work-time row with other hours, weekdays and a 30 time-out,
        // and the site below must not take them.
        jdbcTemplate.update("INSERT INTO Worktimes VALUES (3901, '08:00', '17:00', '1,2,3,4,5', 30, 4, 0, 0, 0)");
        // Define type 2 marks these hours, days and time-out as the site's own.
        SiteEntity site = SiteEntity.builder().companyId(3901).workDaysDefineType((short) 2)
                .startWorkHour("07:30").endWorkHour("15:30").workDays("1,2,3,4").timeout(45).build();

        // 39011 is the id of the site being written.
        workTimeRepository.insertRecordForSite(39011, site);

        Map<String, Object> row = jdbcTemplate.queryForMap("SELECT STARTTIME, ENDTIME, WORKDAYS, TIMEOUT, SOURCESITEID FROM Worktimes WHERE UNITID = 39011 AND UNITTYPE = 3");
        // Every value must come from the site (07:30, 15:30, 1,2,3,4 and 45), and SOURCESITEID
        // must point at the site itself, 39011, rather than at company 3901.
        assertEquals("07:30|15:30|1,2,3,4|45|39011", row.get("STARTTIME") + "|" + row.get("ENDTIME") + "|" + row.get("WORKDAYS") + "|" + row.get("TIMEOUT") + "|" + row.get("SOURCESITEID"));
    }

    @Test
    void gsmLineFiltersSkipABarePrefixSearchAndExcludeANegatedBillDay() {
        AllGsmLinesRequest request = new AllGsmLinesRequest();
        // A search of just 0 must add no search term, so the WHERE clause keeps only the company
        // filter.
        request.setSearchText("0");
        request.setCompanies(List.of(4));

        assertEquals(" WHERE (agl.COMPANYID IN (4)) ", new AllGsmLinesFilter().getWhereClause(request, false, false).toString());
        request = new AllGsmLinesRequest();
        // A leading ! negates the entry and 28 is read as the bill day, which gives NOT
        // (TCELLBILLDAY = 28) inside a company subquery; lines with a null or 0 company are still
        // kept.
        request.setCompanySrc(List.of("!28 şirket"));
        assertEquals(" WHERE (agl.COMPANYID IN ( SELECT COMPANYID FROM COMPANY WHERE ( ( NOT (TCELLBILLDAY = 28) )))  OR agl.COMPANYID IS NULL OR agl.COMPANYID=0 ) ",
                new AllGsmLinesFilter().getWhereClause(request, false, false).toString());
    }

    @Test
    void personnelListHuntAndNotLoggedInFiltersKeepTheMatchingUsers() {
        // The three users share the second signIn argument and differ only in hunt membership and
        // logins.
        int inHunt = signIn("hunt-member", 2).getUserId();
        int loggedOut = signIn("logged-out", 2).getUserId();
        int loggedIn = signIn("logged-in", 2).getUserId();
        // Only inHunt belongs to a hunt, 3902, with member status 1.
        jdbcTemplate.update("INSERT INTO HuntMembers (HUNTID, USERID, STATUS) VALUES (3902, ?, 1)", inHunt);
        jdbcTemplate.update("INSERT INTO UserLogin (USERID, LOGINDATETIME, LOGOUTDATETIME) VALUES (?, '2026-12-01 08:00:00', '2026-12-01 17:00:00')", loggedOut);
        jdbcTemplate.update("INSERT INTO UserLogin (USERID, LOGINDATETIME, LOGOUTDATETIME) VALUES (?, '2026-12-01 08:00:00', '2026-12-01 17:00:00')", loggedIn);
        // loggedIn has a closed session and then an open one with no logout time.
        jdbcTemplate.update("INSERT INTO UserLogin (USERID, LOGINDATETIME) VALUES (?, '2026-12-02 08:00:00')", loggedIn);

        PersonnelListReportRequest huntRequest = new PersonnelListReportRequest();
        huntRequest.setUsers(List.of(inHunt, loggedOut));
        huntRequest.setHunts(List.of(-1, 0));
        // With the hunt values -1 and 0, both the hunt member and the user with no hunt must be
        // kept.
        assertEquals(List.of(inHunt, loggedOut), personnelUserIds(huntRequest));

        PersonnelListReportRequest notLoggedInRequest = new PersonnelListReportRequest();
        notLoggedInRequest.setUsers(List.of(loggedOut, loggedIn));
        notLoggedInRequest.setIsLoggedIn(false);
        // Only loggedOut may remain: loggedIn also has a closed session, but its open session
        // keeps it out.
        assertEquals(List.of(loggedOut), personnelUserIds(notLoggedInRequest));
    }

    private List<Integer> personnelUserIds(PersonnelListReportRequest request) {
        // Appends the filter clause to a base query over active users and orders by id, so the
        // list comparison is stable.
        return jdbcTemplate.queryForList("SELECT U.USERID FROM Users U WHERE U.STATUS = 1 "
                + personnelListFilterSelector.getClauseString(request) + " ORDER BY U.USERID", Integer.class);
    }

    // The site and department lists use SELECT DISTINCT TOP, which the stand-in does not take, so
    // the SQL built is asserted.

    @Test
    void unitReaderScopeOfSitesAndDepartmentsIsBracketedBeforeTheFilters() {
        OrganizationFilterRequest request = OrganizationFilterRequest.builder().hideSelected(true).build();

        String sites = flat(SiteSqlStatements.getSiteByPermissionAndRequest(PermissionTypeEnums.UNIT, request, null));
        String departments = flat(DepartmentSqlStatements.getDepartmentByPermissionAndRequest(PermissionTypeEnums.UNIT, request, null));

        // The two OR branches, the default site and the sites of active extensions, sit inside one
        // bracket. Without it AND would bind first, and the SITEID and STATUS filters would apply
        // only to the second branch.
        assertThat(sites).contains(" WHERE (SITEID IN (SELECT DEFAULTSITEID FROM Users WHERE USERID = (:userId) ) OR Sites.SITEID IN "
                + "(SELECT DISTINCT SITEID FROM Userextension WHERE USERID =(:userId) AND Userextension.[Status] = 1)) AND Sites.SITEID != 0 AND Sites.STATUS = '1' ");
        // The department SQL must keep the same bracket around its two branches.
        assertThat(departments).contains(" WHERE (DEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE USERID= (:userId) ) OR DEPARTMENTID IN "
                + "(SELECT DISTINCT DEPARTMENTID FROM Userextension WHERE USERID =(:userId) AND Userextension.[Status] = 1)) AND Department.DEPARTMENTID!=0 AND Department.STATUS = '1' ");
    }

    @Test
    void siteListWithAnExcludedPbxKeepsSitesWithoutPbxOnce() {
        OrganizationFilterRequest request = OrganizationFilterRequest.builder().hideSelected(false).excludedPbxId(7).build();
        // kept lets through sites with no PBX link or a link to another PBX, and then drops any
        // site linked to PBX 7 at all. A site linked to 7 and to a second PBX therefore cannot
        // come back through its other link.
        String kept = "(ps.PBXID IS NULL OR ps.PBXID != 7) AND Sites.SITEID NOT IN (SELECT SITEID FROM Pbxsites where PBXID = 7)";

        String admin = flat(SiteSqlStatements.getSiteByPermissionAndRequest(PermissionTypeEnums.ADMINISTRATOR, request, null));
        String company = flat(SiteSqlStatements.getSiteByPermissionAndRequest(PermissionTypeEnums.COMPANY, request, null));
        String unit = flat(SiteSqlStatements.getSiteByPermissionAndRequest(PermissionTypeEnums.UNIT, request, null));

        assertThat(admin).contains(kept);
        // At company level the query is also capped with SELECT DISTINCT TOP (2000).
        assertThat(company).startsWith("SELECT DISTINCT TOP (2000) ").contains(kept);
        assertThat(unit).contains(kept);
    }

    private static String flat(Object sql) {
        // String.valueOf accepts a builder or a string, and each run of spaces, tabs or line
        // breaks becomes one space, so the assertions do not depend on how the SQL is laid out.
        return String.valueOf(sql).replaceAll("\\s+", " ");
    }

    @Test
    void personnelSummaryWithoutDetailKeepsNotesAndUpdateType() {
        int userId = signIn("noted-user", 2).getUserId();
        // Gives the user notes and update type 1, the two values the summary must return.
        jdbcTemplate.update("UPDATE Users SET NOTES = 'night shift', UPDATETYPE = 1 WHERE USERID = ?", userId);
        grant(2, "settings.personnel.summary.list", 6, 6);

        // This summary call, the one without detail, must still fill notes and update type: night
        // shift and 1.
        List<OrganizationPersonnelResponse> rows = personnelRepository.getPersonnelSummary(personnelRequest(userId), false, 0, true);

        assertEquals("night shift|1", rows.get(0).getNotes() + "|" + rows.get(0).getUpdateType());
    }

    @Test
    void personnelIdLookupSortedByNameFindsTheUsers() {
        int userId = signIn("bulk-user", 2).getUserId();
        jdbcTemplate.update("UPDATE Users SET UPDATETYPE = 1 WHERE USERID = ?", userId);
        PersonnelListReportRequest request = personnelRequest(userId);
        // Sorting by column 0 in ascending order runs the name-ordered path of the id lookup.
        request.setOrderColumnIndex(0);
        request.setOrderSortKeyword("asc");

        // The lookup must return only the one user the request names.
        assertEquals(List.of(userId), personnelRepository.getFilteredPersonnelIds(request, true));
    }

    private static PersonnelListReportRequest personnelRequest(int userId) {
        // Limits the list to one user and a first page of ten rows.
        PersonnelListReportRequest request = new PersonnelListReportRequest();
        request.setUsers(List.of(userId));
        request.setStart(0);
        request.setLength(10);
        return request;
    }

    @Test
    void loginReportOverExplicitRangesMatchesAnyOfThem() {
        PersonnelListReportRequest request = new PersonnelListReportRequest();
        // Date type 9 makes the clause use the explicit ranges given below.
        request.setDateType(9);
        request.setDateRanges(List.of(new DateRange("2026-01-01 00:00:00", "2026-01-31 23:59:59"),
                new DateRange("2026-03-01 00:00:00", "2026-03-31 23:59:59")));

        // Each range becomes one BETWEEN on UL.LOGINDATETIME; the two are joined by OR inside one
        // bracket after AND, so a login in either range matches.
        assertEquals(" AND ( UL.LOGINDATETIME BETWEEN '2026-01-01 00:00:00' AND '2026-01-31 23:59:59' OR "
                        + " UL.LOGINDATETIME BETWEEN '2026-03-01 00:00:00' AND '2026-03-31 23:59:59')",
                settingsUserRepository.getClauseDateString(request).toString());
    }

    @Autowired
    private IUserRepository userRepository;

    @Test
    void huntMembersOffTheHuntsPbxAreDroppedFromThatHuntOnly() {
        // Gives id 3903 an extension on PBX 1, the only PBX among the hunt 3903 members that the
        // expected result keeps.
        jdbcTemplate.update("INSERT INTO Userextension (USERID, EXTENSION, STATUS, PBXID) VALUES (3903, '3903', 1, 1)");
        // Hunt 3903 has user 1 on PBX 2 and user 4 on PBX 1; hunt 3904 has user 2 on PBX 2 and
        // user 3 with no PBX.
        jdbcTemplate.update("INSERT INTO HuntMembers (HUNTID, USERID, STATUS, PBXID) VALUES (3903, 1, 1, 2)");
        jdbcTemplate.update("INSERT INTO HuntMembers (HUNTID, USERID, STATUS, PBXID) VALUES (3903, 4, 1, 1)");
        jdbcTemplate.update("INSERT INTO HuntMembers (HUNTID, USERID, STATUS, PBXID) VALUES (3904, 2, 1, 2)");
        jdbcTemplate.update("INSERT INTO HuntMembers (HUNTID, USERID, STATUS, PBXID) VALUES (3904, 3, 1, NULL)");

        // Removes members of hunt 3903 whose PBX differs from the hunt's own.
        userRepository.deleteFromPbxByhuntId(3903L);

        // User 1 is gone, while user 2, on the same PBX 2, stays because it belongs to hunt 3904.
        assertEquals(List.of(2, 3, 4), jdbcTemplate.queryForList("SELECT USERID FROM HuntMembers WHERE HUNTID IN (3903, 3904) ORDER BY USERID", Integer.class));
    }

    @Test
    void aSiteThatFollowedItsCompanyAndGetsItsOwnTimesIsNoLongerFedByTheCompany() {
        // The company update is an UPDATE ... FROM, which H2 cannot run, so the source columns it selects by are checked.
        jdbcTemplate.update("INSERT INTO Worktimes VALUES (39021, '08:00', '17:00', '1,2,3,4,5', 30, 3, 3902, 0, 0)");
        // The seeded row for site 39021 names 3902 as its source company, and define type 2
        // switches the site to its own times.
        SiteEntity site = SiteEntity.builder().companyId(3902).workDaysDefineType((short) 2)
                .startWorkHour("07:30").endWorkHour("15:30").workDays("1,2,3,4").timeout(45).build();

        workTimeRepository.updateSiteWorkTimes(39021L, site);

        Map<String, Object> row = jdbcTemplate.queryForMap("SELECT STARTTIME, SOURCECOMPANYID, SOURCESITEID FROM Worktimes WHERE UNITID = 39021 AND UNITTYPE = 3");
        // SOURCECOMPANYID must drop to 0 so that company updates no longer select this site, and
        // SOURCESITEID must become the site's own id.
        assertEquals("07:30|0|39021", row.get("STARTTIME") + "|" + row.get("SOURCECOMPANYID") + "|" + row.get("SOURCESITEID"));
    }

    @Autowired
    private ISettingsCompanyService companyService;

    @Test
    void aCompanyReaderWithoutWriteRightSeesTheCompany() {
        signIn("companyReader41", 4161);
        // The last two grant arguments differ, 6 and 4, which the test name treats as a read right
        // without a write right on the companies page.
        grant(4161, "settings.companies", 6, 4);
        // Finds the company created for this signed-in user by its name.
        Integer companyId = jdbcTemplate.queryForObject("SELECT COMPANYID FROM Company WHERE COMPANYNAME = 'companyReader41 Company'", Integer.class);

        Map<String, ?> result = companyService.getCompany(null, companyId);

        // Status 200 means the read right alone is enough to view the company.
        assertEquals(200, result.get("status"));
    }
}
