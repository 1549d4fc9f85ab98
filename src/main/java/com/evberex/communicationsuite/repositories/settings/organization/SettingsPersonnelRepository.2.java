package com.evberex.communicationsuite.repositories.settings.organization;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.filters.reports.PersonnelListFilterSelector;
import com.evberex.communicationsuite.models.options.settings.OrganizationPersonnelResponse;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsPersonnelRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Builds and runs the personnel list SQL with named parameters. The static SQL fragments below are
 * shared by every call, and the methods here only append them.
 */
@Repository
public class SettingsPersonnelRepository implements ISettingsPersonnelRepository, LoggerSupport {
    private NamedParameterJdbcTemplate jdbcTemplateNamed;
    private IPermissionsRepository permissionsRepository;
    private PersonnelListFilterSelector filterSelector;
    public static final StringBuilder FROM_USERS = new StringBuilder(
            " FROM Users U LEFT JOIN UserTypes UT ON U.USERTYPE = UT.ID ");
    /**
     * These are the joins for the detailed bill view. TYPE 3 phone numbers are pivoted per user by
     * TMPTYPE into comma-joined lists: 10 business, 11 home, 12 other, 14 personal and 15 direct.
     * Business numbers get a line-type suffix from the newest bill (TOP 1 by BILLDATE DESC), or "
     * (?)" when no line matches. For country code 90 with TELNO under 7 digits, the Lines lookup
     * left-pads TELNO with zeros to 7. For example, area 212 with TELNO 12345 looks up 2120012345
     * and displays as +90 (212) 012345. Hunt names longer than 10 characters are cut to 10 plus a
     * dot when :isExport is 0, so any query using this fragment must bind :isExport.
     */
    public static final StringBuilder DETAIL_JOINS_BILL = new StringBuilder(
            " LEFT JOIN UserTypes UT ON U.USERTYPE=UT.ID LEFT JOIN (SELECT MAX(BUSSINESSNUMBERS) BUSSINESSNUMBERS, MAX(HOMENUMBERS) HOMENUMBERS, MAX(OTHERNUMBERS) OTHERNUMBERS, MAX(PERSONALNUMBERS) PERSONALNUMBERS, MAX(DIRECTNUMBERS) DIRECTNUMBERS, USERID FROM (SELECT CASE WHEN TMPTYPE = 10 THEN STRING_AGG(CASE WHEN LEN(TELNO) < 7 AND COUNTRYCODE = '90' THEN CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') 0', TELNO)  ELSE CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO) END + CASE WHEN LINETYPE = 1 THEN ' (S)' WHEN LINETYPE = 2 THEN ' (D)' WHEN LINETYPE = 3 THEN ' (M2M)' WHEN LINETYPE = 4 THEN ' (P)' WHEN LINETYPE = 5 THEN ' (FCT)' ELSE ' (?)' END, ',') END AS BUSSINESSNUMBERS, CASE WHEN TMPTYPE = 11 THEN STRING_AGG(CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO), ',') END AS HOMENUMBERS, CASE WHEN TMPTYPE = 12 THEN STRING_AGG(CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO), ',') END AS OTHERNUMBERS, CASE WHEN TMPTYPE = 14 THEN STRING_AGG(CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO), ',') END AS PERSONALNUMBERS, CASE WHEN TMPTYPE = 15 THEN STRING_AGG(CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO), ',') END AS DIRECTNUMBERS, Telnumbers.USERID FROM Telnumbers LEFT JOIN Lines ON ID IN (SELECT TOP 1 ID FROM Lines WHERE Lines.GSMNO = (CASE WHEN LEN(TELNO) < 7 AND COUNTRYCODE = '90' THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ELSE CONCAT(AREACODE, TELNO) END) AND Telnumbers.USERID = USERID ORDER BY BILLDATE DESC) WHERE TYPE = 3 GROUP BY Telnumbers.USERID, TMPTYPE) NUMS GROUP BY USERID) AS TELNUMBERS ON U.USERID = TELNUMBERS.USERID LEFT JOIN Users BOSS ON U.DEFAULTBOSSID=BOSS.USERID LEFT JOIN (SELECT MAX(LOGINDATETIME) MAXLOGINDATETIME, USERID FROM UserLogin GROUP BY USERID) AS LOGINDATETIME ON LOGINDATETIME.USERID = U.USERID LEFT JOIN (SELECT USERID, COUNT(*) LOGINCOUNT FROM UserLogin WHERE LOGOUTDATETIME IS NULL GROUP BY USERID) AS LOGGEDIN ON LOGGEDIN.USERID = U.USERID LEFT JOIN (SELECT STRING_AGG(CASE WHEN :isExport = 0 AND LEN(U2.FIRSTNAME) > 10 THEN CONCAT(LEFT(U2.FIRSTNAME, 10), '.') ELSE U2.FIRSTNAME END, ',') AS HUNTNAME, hm.USERID FROM HuntMembers hm LEFT JOIN Users U2 on hm.HUNTID = U2.USERID WHERE hm.STATUS != 0 GROUP BY hm.USERID) HMEMBER ON HMEMBER.USERID = U.USERID ");
    /**
     * This is the same number pivot as DETAIL_JOINS_BILL, without the boss, login and hunt joins.
     * Its Lines lookup inserts a single '0' instead of padding to 7 digits. Area 212 with TELNO
     * 12345 looks up 212012345, not 2120012345, so the two fragments can pick different lines for
     * short numbers.
     */
    public static final StringBuilder TEL_NUMBERS_JOIN_BILL = new StringBuilder(
            " LEFT JOIN (SELECT MAX(BUSSINESSNUMBERS) BUSSINESSNUMBERS, MAX(HOMENUMBERS) HOMENUMBERS,MAX(OTHERNUMBERS) OTHERNUMBERS, MAX(PERSONALNUMBERS) PERSONALNUMBERS, MAX(DIRECTNUMBERS) DIRECTNUMBERS, USERID FROM (SELECT CASE WHEN TMPTYPE = 10 THEN STRING_AGG(CASE WHEN LEN(TELNO) < 7 AND COUNTRYCODE = '90' THEN CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') 0', TELNO)  ELSE CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO) END + CASE WHEN LINETYPE = 1 THEN ' (S)' WHEN LINETYPE = 2 THEN ' (D)' WHEN LINETYPE = 3 THEN ' (M2M)' WHEN LINETYPE = 4 THEN ' (P)' WHEN LINETYPE = 5 THEN ' (FCT)' ELSE ' (?)' END, ',') END AS BUSSINESSNUMBERS, CASE WHEN TMPTYPE = 11 THEN STRING_AGG(CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO), ',') END AS HOMENUMBERS, CASE WHEN TMPTYPE = 12 THEN STRING_AGG(CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO), ',') END AS OTHERNUMBERS, CASE WHEN TMPTYPE = 14 THEN STRING_AGG(CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO), ',') END AS PERSONALNUMBERS, CASE WHEN TMPTYPE = 15 THEN STRING_AGG(CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO), ',') END AS DIRECTNUMBERS, Telnumbers.USERID FROM Telnumbers LEFT JOIN Lines ON ID IN (SELECT TOP 1 ID FROM Lines WHERE Lines.GSMNO = (CASE WHEN LEN(TELNO) < 7 AND COUNTRYCODE = '90' THEN CONCAT(AREACODE, '0', TELNO) ELSE CONCAT(AREACODE, TELNO) END) AND Telnumbers.USERID = USERID ORDER BY BILLDATE DESC) WHERE TYPE = 3 GROUP BY Telnumbers.USERID, TMPTYPE) NUMS GROUP BY USERID) AS TELNUMBERS ON U.USERID = TELNUMBERS.USERID ");
    public static final StringBuilder FILTER_ACTIVE_USERS = new StringBuilder(" WHERE U.STATUS=1 ");
    /**
     * Bill logins also drop the Hunt Group and Auto Attendant user types. This filter reads UT, so
     * the UserTypes join in FROM_USERS must come before it.
     */
    public static final StringBuilder FILTER_ACTIVE_USERS_BILL = new StringBuilder(" WHERE U.STATUS=1 AND UT.TYPENAME NOT IN ('Hunt Group', 'Auto Attendant') ");
    /**
     * Summary views skip users whose UPDATETYPE is 0.
     */
    public static final StringBuilder EXCLUDE_AUTOMATICALLY_CREATED_USERS = new StringBuilder(" AND U.UPDATETYPE != 0 ");
    /**
     * DISTINCT counts each user once even when a joined table yields several rows for them.
     */
    public static final StringBuilder COUNT_QUERY = new StringBuilder("SELECT COUNT(DISTINCT U.USERID) ");
    private static final String UNION_ALL = " UNION ALL ";

    /**
     * Counts active users matching the request filters. The active-user rule depends on the login
     * type.
     */
    @Override
    public Integer getRowCount(PersonnelListReportRequest request, boolean isSummary, int isExport) {
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource params = new MapSqlParameterSource();
        query.append(COUNT_QUERY)
             .append(FROM_USERS);

        // A missing context or login type falls back to the plain active-user filter.
        if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType())
                && ContextManager.get().getLoginType().equals("bill")) {
            query.append(FILTER_ACTIVE_USERS_BILL);
        } else {
            query.append(FILTER_ACTIVE_USERS);
        }

        // The cast gives both branches the type CharSequence, so append(CharSequence) is chosen.
        // The empty string adds nothing.
        query.append(isSummary ? (CharSequence) EXCLUDE_AUTOMATICALLY_CREATED_USERS : "")
             .append(filterSelector.getClauseString(request));

        // This is bound so that an :isExport placeholder in the filter clause resolves. Named
        // values the SQL does not use are ignored.
        params.addValue("isExport", isExport);
        // COUNT always returns exactly one row, so queryForObject never meets an empty result
        // here.
        return jdbcTemplateNamed.queryForObject(query.toString(), params, Integer.class);
    }

    /**
     * Returns matching user IDs only. Unlike the list methods, it tolerates a missing context or
     * user and then reads the English messages.
     */
    @Override
    public List<Integer> getFilteredPersonnelIds(PersonnelListReportRequest request, boolean isSummary) {
        User user = null;

        if (Objects.nonNull(ContextManager.get())) {
            user = ContextManager.get().getUser();
        }

        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages",
                new Locale(Objects.nonNull(user) ? user.getLocale() : "en"));

        MapSqlParameterSource params = new MapSqlParameterSource();
        // Localized source labels are bound as :system, :ui and :unknown. getString throws
        // MissingResourceException if a key is absent from the bundle.
        params.addValue("system", resourceBundle.getString("Created_By_System"));
        params.addValue("ui", resourceBundle.getString("Created_By_UI"));
        params.addValue("unknown", resourceBundle.getString("Unknown_Source"));
        // ID lookups always run in non-export mode.
        params.addValue("isExport", 0);

        StringBuilder query = queryBuilder(request, isSummary, true, true, false);

        getLogger().debug("QUERY:: " + query);
        return jdbcTemplateNamed.queryForList(query.toString(), params, Integer.class);
    }

    /**
     * Detailed list. It requires a context with a user, and that user's locale selects the message
     * bundle.
     */
    @Override
    public List<OrganizationPersonnelResponse> getPersonnelDetailList(PersonnelListReportRequest request, int isExport) {
        User user = ContextManager.get().getUser();
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("system", resourceBundle.getString("Created_By_System"));
        params.addValue("ui", resourceBundle.getString("Created_By_UI"));
        params.addValue("unknown", resourceBundle.getString("Unknown_Source"));
        params.addValue("isExport", isExport);

        StringBuilder query = queryBuilder(request, false, false, true, false);
        // The write level on the details page decides, per row, whether the ID is returned a
        // second time in userId.
        Integer write = this.permissionsRepository.getUserPermissionByUserIdAndPageId(
                user.getUserId(), "settings.personnel.details.list").getWriteF();

        getLogger().debug("QUERY:: " + query);

        // The second element of userId repeats USERID only for UPDATETYPE "1" when the write level
        // is ADMINISTRATOR or COMPANY; otherwise it is null. With companyNameTrim TRUE, SITE and
        // DEPARTMENT keep only the trimmed text after the first comma, so "HQ, Sales" becomes
        // "Sales". A null or FALSE companyNameTrim leaves them unchanged. getInt and getShort read
        // SQL NULL as 0, a missing login date becomes "", and LOCALE is upper-cased.
        List<OrganizationPersonnelResponse> list = jdbcTemplateNamed.query(query.toString(), params,
                (rs, rowNum) -> OrganizationPersonnelResponse.builder()
                        .userId(Arrays.asList(
                                rs.getInt("USERID"),
                                (rs.getString("UPDATETYPE").equals("1")
                                        && (write.equals(PermissionTypeEnums.ADMINISTRATOR.getValue())
                                        || write.equals(PermissionTypeEnums.COMPANY.getValue()))) ?
                                        rs.getInt("USERID") : null))
                        .name(rs.getString("FIRSTNAME"))
                        .recordNumber(rs.getString("EMPLOYEERECORDNUMBER"))
                        .title(rs.getString("TITLE"))
                        .email(rs.getString("EMAIL"))
                        .site(Boolean.TRUE.equals(request.getCompanyNameTrim())
                                && rs.getString("SITE") != null && rs.getString("SITE").contains(",") ?
                                rs.getString("SITE").substring(rs.getString("SITE").indexOf(",") + 1).trim() :
                                rs.getString("SITE"))
                        .department(Boolean.TRUE.equals(request.getCompanyNameTrim())
                                && rs.getString("DEPARTMENT") != null && rs.getString("DEPARTMENT").contains(",") ?
                                rs.getString("DEPARTMENT").substring(rs.getString("DEPARTMENT").indexOf(",") + 1).trim() :
                                rs.getString("DEPARTMENT"))
                        .profile(rs.getString("PROFILE"))
                        .extension(rs.getString("EXTENSIONS"))
                        .huntGroup(rs.getString("HUNT"))
                        .businessNumber(rs.getString("BUSSINESSNUMBERS"))
                        .personnelNumber(rs.getString("PERSONALNUMBERS"))
                        .directNumber(rs.getString("DIRECTNUMBERS"))
                        .homeNumber(rs.getString("HOMENUMBERS"))
                        .otherNumber(rs.getString("OTHERNUMBERS"))
                        .updateDate(rs.getString("UPDATEDON"))
                        .updateType(rs.getString("UPDATETYPE"))
                        .dataSource(rs.getString("DATASOURCE"))
                        .language(rs.getString("LOCALE") != null ? rs.getString("LOCALE").toUpperCase() : null)
                        .createdDateTime(rs.getString("CREATEDATETIME"))
                        .type(rs.getString("USERTYPE"))
                        .siteId(rs.getInt("DEFAULTSITEID"))
                        .departmentId(rs.getInt("DEFAULTDEPARTMENTID"))
                        .companyId(rs.getInt("COMPANYID"))
                        .boss(rs.getString("BOSS"))
                        .loginDate(Objects.isNull(rs.getObject("LOGINDATE")) ? "" :
                                rs.getString("LOGINDATE"))
                        .isLoogedIn(rs.getShort("ISLOGGEDIN"))
                        .notes(rs.getString("NOTES"))
                        .build());
        // The rows are copied so callers always receive a modifiable ArrayList.
        return new ArrayList<>(list);
    }

    /**
     * Summary list. It needs a context with a user, and a missing login type counts as "cs".
     */
    @Override
    public List<OrganizationPersonnelResponse> getPersonnelSummary(PersonnelListReportRequest request,
                                                                   boolean showDetail, int isExport, boolean isNuxt) {
        Context context = ContextManager.get();
        User user = context.getUser();
        String app = Objects.nonNull(context.getLoginType()) ? context.getLoginType() : "cs";
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("system", resourceBundle.getString("Created_By_System"));
        params.addValue("ui", resourceBundle.getString("Created_By_UI"));
        params.addValue("unknown", resourceBundle.getString("Unknown_Source"));
        params.addValue("isExport", isExport);

        StringBuilder query = queryBuilder(request, true, false, showDetail, isNuxt);
        // The permission is read from the summary page, not the details page.
        Integer write = this.permissionsRepository.getUserPermissionByUserIdAndPageId(
                user.getUserId(), "settings.personnel.summary.list").getWriteF();

        getLogger().debug("QUERY:: " + query);

        // The Nuxt mapper fills detail columns only when showDetail is set. The exception is
        // business numbers, which bill logins always receive. The other mapper reads only the base
        // columns. Every column named in either mapper must be present in the generated query, or
        // reading it fails.
        List<OrganizationPersonnelResponse> list = isNuxt
                ? jdbcTemplateNamed.query(query.toString(), params,
                (rs, rowNum) -> OrganizationPersonnelResponse.builder()
                        .userId(Arrays.asList(
                                rs.getInt("USERID"),
                                (rs.getString("UPDATETYPE").equals("1")
                                        && (write.equals(PermissionTypeEnums.ADMINISTRATOR.getValue())
                                        || write.equals(PermissionTypeEnums.COMPANY.getValue()))) ?
                                        rs.getInt("USERID") : null))
                        .name(rs.getString("FIRSTNAME"))
                        .updateType(rs.getString("UPDATETYPE"))
                        .recordNumber(rs.getString("EMPLOYEERECORDNUMBER"))
                        .title(rs.getString("TITLE"))
                        .email(rs.getString("EMAIL"))
                        .notes(rs.getString("NOTES"))
                        .site(Boolean.TRUE.equals(request.getCompanyNameTrim())
                                && Objects.nonNull(rs.getString("SITE")) && rs.getString("SITE").contains(",") ?
                                rs.getString("SITE").substring(rs.getString("SITE").indexOf(",") + 1).trim() :
                                rs.getString("SITE"))
                        .department(Boolean.TRUE.equals(request.getCompanyNameTrim())
                                && Objects.nonNull(rs.getString("DEPARTMENT"))
                                && rs.getString("DEPARTMENT").contains(",") ?
                                rs.getString("DEPARTMENT").substring(rs.getString("DEPARTMENT").indexOf(",") + 1).trim() :
                                rs.getString("DEPARTMENT"))
                        .profile(showDetail ? rs.getString("PROFILE") : null)
                        .extension(rs.getString("EXTENSIONS"))
                        .dataSource(showDetail ? rs.getString("DATASOURCE") : null)
                        .huntGroup(showDetail ? rs.getString("HUNT") : null)
                        .businessNumber(showDetail ? rs.getString("BUSSINESSNUMBERS") :
                                (app.equals("bill") ? rs.getString("BUSSINESSNUMBERS") : null))
                        .personnelNumber(showDetail ? rs.getString("PERSONALNUMBERS") : null)
                        .directNumber(showDetail ? rs.getString("DIRECTNUMBERS") : null)
                        .homeNumber(showDetail ? rs.getString("HOMENUMBERS") : null)
                        .otherNumber(showDetail ? rs.getString("OTHERNUMBERS") : null)
                        .updateDate(showDetail ? rs.getString("UPDATEDON") : null)
                        .updateType(showDetail ? rs.getString("UPDATETYPE") : null)
                        .dataSource(showDetail ? rs.getString("DATASOURCE") : null)
                        .language(showDetail ? rs.getString("LOCALE") != null ?
                                rs.getString("LOCALE").toUpperCase() : null : null)
                        .createdDateTime(showDetail ? rs.getString("CREATEDATETIME") : null)
                        .type(showDetail ? rs.getString("USERTYPE") : null)
                        .siteId(showDetail ? rs.getInt("DEFAULTSITEID") : null)
                        .departmentId(showDetail ? rs.getInt("DEFAULTDEPARTMENTID") : null)
                        .companyId(showDetail ? rs.getInt("COMPANYID") : null)
                        .boss(showDetail ? rs.getString("BOSS") : null)
                        .loginDate(showDetail ? (Objects.isNull(rs.getObject("LOGINDATE")) ? "" :
                                rs.getString("LOGINDATE")) : null)
                        .isLoogedIn(showDetail ? rs.getShort("ISLOGGEDIN") : null)
                        .notes(showDetail ? rs.getString("NOTES") : null)
                        .build())
                : jdbcTemplateNamed.query(query.toString(), params,
                (rs, rowNum) -> OrganizationPersonnelResponse.builder()
                        .userId(Arrays.asList(
                                rs.getInt("USERID"),
                                (rs.getString("UPDATETYPE").equals("1")
                                        && (write.equals(PermissionTypeEnums.ADMINISTRATOR.getValue())
                                        || write.equals(PermissionTypeEnums.COMPANY.getValue()))) ?
                                        rs.getInt("USERID") : null))
                        .name(rs.getString("FIRSTNAME"))
                        .updateType(rs.getString("UPDATETYPE"))
                        .recordNumber(rs.getString("EMPLOYEERECORDNUMBER"))
                        .title(rs.getString("TITLE"))
                        .email(rs.getString("EMAIL"))
                        .notes(rs.getString("NOTES"))
                        .site(Boolean.TRUE.equals(request.getCompanyNameTrim())
                                && Objects.nonNull(rs.getString("SITE")) && rs.getString("SITE").contains(",") ?
                                rs.getString("SITE").substring(rs.getString("SITE").indexOf(",") + 1).trim() :
                                rs.getString("SITE"))
                        .department(Boolean.TRUE.equals(request.getCompanyNameTrim())
                                && Objects.nonNull(rs.getString("DEPARTMENT"))
                                && rs.getString("DEPARTMENT").contains(",") ?
                                rs.getString("DEPARTMENT").substring(rs.getString("DEPARTMENT").indexOf(",") + 1).trim() :
                                rs.getString("DEPARTMENT"))
                        .profile(rs.getString("PROFILE"))
                        .extension(rs.getString("EXTENSIONS"))
                        .dataSource(rs.getString("DATASOURCE"))
                        .build());
        // Returned as a modifiable copy, the same as the detail list.
        return new ArrayList<>(list);
    }

}
