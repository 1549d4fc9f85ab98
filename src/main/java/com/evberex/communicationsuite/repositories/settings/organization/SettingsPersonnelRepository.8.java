package com.evberex.communicationsuite.repositories.settings.organization;
import com.evberex.communicationsuite.models.filters.reports.PersonnelListFilterSelector;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsPersonnelRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import org.springframework.stereotype.Repository;

/**
 * Builds SQL text for a single user's activity lists: calls, mail queue entries, page access and
 * login sessions. Each query binds the :userId parameter and narrows results by site, company,
 * department and user filters.
 */
@Repository
public class SettingsPersonnelRepository implements ISettingsPersonnelRepository, LoggerSupport {

    private PersonnelListFilterSelector filterSelector;

    /**
     * Gelen, giden ve dahili arama betiklerini oluşturur.
     *
     * @param orgFiltered organizasyon bilgileri
     * @param top istenilen liste boyutu
     * @return query
     */
    private StringBuilder cdrQuery(Map<String, Map<String, List<Integer>>> orgFiltered, Integer top) {

        //ORGANIZATION FILTER DEFINITIONS
        StringBuilder filterCdrSite = new StringBuilder();
        StringBuilder filterCdrCompany = new StringBuilder();
        StringBuilder filterCdrDepartment = new StringBuilder();
        StringBuilder filterCdrUser = new StringBuilder();

        // The four builders go in as site, company, department, user. They are all empty when
        // passed, so the selector can tell them apart only by position. The clauses below read
        // them through their local names, so reordering this list moves a filled filter into the
        // wrong IN clause.
        List<StringBuilder> filterCdr = new ArrayList<StringBuilder>();

        filterCdr.add(filterCdrSite);
        filterCdr.add(filterCdrCompany);
        filterCdr.add(filterCdrDepartment);
        filterCdr.add(filterCdrUser);

        // The third argument is the key this query kind passes to the selector; each query method
        // passes its own key.
        filterSelector.prepareOrganizationFilters(orgFiltered, filterCdr, "cdrFiltered");

        StringBuilder cdrQuery = new StringBuilder("");

        // Every branch has its own TOP, defaulting to 50 when top is null. The combined result can
        // therefore hold up to four times top rows, for example 80 rows when top is 20. The outer
        // DISTINCT removes rows repeated across branches, which UNION ALL keeps. All branches must
        // return the same eight columns in the same order, with NULL filling the columns a branch
        // lacks. Each builder was created in this method, so the null checks always pass and only
        // emptiness decides whether a level is filtered. An empty builder adds no clause for that
        // level.
        cdrQuery.append(" SELECT DISTINCT * FROM ( ")
                .append("SELECT DISTINCT TOP ").append(Objects.isNull(top) ? 50 : top).append(" ")
                .append("'INCOMING' as ISLEM, ")
                .append(" CAST(GROUPID AS varchar) AS ACIKLAMA, ")
                .append("STARTDATETIME ZAMAN1, CAST(STARTDATETIME AS VARCHAR) ZAMAN , ")
                .append("AREACODE, COUNTRYCODE, TELNO, DURATION ")
                .append(" FROM Incomingcalls i ")
                .append("LEFT JOIN Userextension ux ON i.USERID = ux.USERID ")
                .append("LEFT JOIN Sites s on s.SITEID = ux.SITEID ")
                .append(" WHERE i.USERID = :userId ")
                .append(Objects.nonNull(filterCdrSite) && !filterCdrSite.isEmpty() ? " AND ux.SITEID IN (" + filterCdrSite + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrCompany) && !filterCdrCompany.isEmpty() ? " AND s.COMPANYID IN (" + filterCdrCompany + " ) AND s.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrDepartment) && !filterCdrDepartment.isEmpty() ? " AND ux.DEPARTMENTID IN (" + filterCdrDepartment + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrUser) && !filterCdrUser.isEmpty() ? " AND i.USERID IN ( " + filterCdrUser + " ) " : "")
                .append(" ORDER BY STARTDATETIME DESC )IC ")
                .append(" UNION ALL ")
                .append(" SELECT * FROM ( SELECT DISTINCT TOP ").append(Objects.isNull(top) ? 50 : top).append(" ")
                .append("'OUTGOING' as ISLEM, ")
                .append("CAST(GROUPID AS varchar) AS ACIKLAMA, ")
                .append("STARTDATETIME ZAMAN1, CAST(STARTDATETIME AS VARCHAR) ZAMAN, ")
                .append("AREACODE, COUNTRYCODE, TELNO, DURATION ")
                .append(" FROM Outgoingcalls o ")
                .append("LEFT JOIN Userextension ux ON o.USERID = ux.USERID ")
                .append("LEFT JOIN Sites s on s.SITEID = ux.SITEID ")
                .append(" WHERE o.USERID = :userId ")
                .append(Objects.nonNull(filterCdrSite) && !filterCdrSite.isEmpty() ? " AND ux.SITEID IN (" + filterCdrSite + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrCompany) && !filterCdrCompany.isEmpty() ? " AND s.COMPANYID IN (" + filterCdrCompany + " ) AND s.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrDepartment) && !filterCdrDepartment.isEmpty() ? " AND ux.DEPARTMENTID IN (" + filterCdrDepartment + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrUser) && !filterCdrUser.isEmpty() ? " AND o.USERID IN ( " + filterCdrUser + " ) " : "")
                .append(" ORDER BY STARTDATETIME DESC )OC ")
                .append(" UNION ALL ")
                .append(" SELECT * FROM ( SELECT DISTINCT TOP ").append(Objects.isNull(top) ? 50 : top).append(" ")
                .append("'STARTERINTERNALL' AS ISLEM, ")
                .append(" Users.FIRSTNAME AS ACIKLAMA, ")
                .append("STARTDATETIME ZAMAN1, CAST(STARTDATETIME AS VARCHAR) AS ZAMAN , ")
                .append("NULL AS AREACODE, NULL AS COUNTRYCODE, NULL AS TELNO, DURATION ")
                .append("FROM Internalcalls int ")
                .append("LEFT JOIN Userextension ux ON int.ENDUSERID = ux.USERID ")
                .append(" LEFT JOIN Users on int.STARTERUSERID = Users.USERID ")
                .append("LEFT JOIN Sites s on s.SITEID = ux.SITEID ")
                .append("WHERE int.ENDUSERID = :userId ")
                .append(Objects.nonNull(filterCdrSite) && !filterCdrSite.isEmpty() ? " AND ux.SITEID IN (" + filterCdrSite + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrCompany) && !filterCdrCompany.isEmpty() ? " AND s.COMPANYID IN (" + filterCdrCompany + " ) AND s.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrDepartment) && !filterCdrDepartment.isEmpty() ? " AND ux.DEPARTMENTID IN (" + filterCdrDepartment + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrUser) && !filterCdrUser.isEmpty() ? " AND int.STARTERUSERID IN ( " + filterCdrUser + " ) " : "")
                .append(" ORDER BY STARTDATETIME DESC ) STINT  ")
                .append(" UNION ALL ")
                .append(" SELECT * FROM ( SELECT DISTINCT TOP ").append(Objects.isNull(top) ? 50 : top).append(" ")
                .append("'ENDINTERNALL' AS ISLEM, ")
                .append("Users.FIRSTNAME AS ACIKLAMA, ")
                .append("STARTDATETIME ZAMAN1, CAST(STARTDATETIME AS VARCHAR) ZAMAN , ")
                .append("NULL AS AREACODE, NULL AS COUNTRYCODE, NULL AS TELNO, DURATION ")
                .append("FROM Internalcalls int ")
                .append("LEFT JOIN Userextension ux ON int.STARTERUSERID = ux.USERID ")
                .append(" LEFT JOIN Users on int.ENDUSERID = Users.USERID ")
                .append("LEFT JOIN Sites s on s.SITEID = ux.SITEID ")
                .append("WHERE int.STARTERUSERID = :userId")
                .append(Objects.nonNull(filterCdrSite) && !filterCdrSite.isEmpty() ? " AND ux.SITEID IN (" + filterCdrSite + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrCompany) && !filterCdrCompany.isEmpty() ? " AND s.COMPANYID IN (" + filterCdrCompany + " ) AND s.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrDepartment) && !filterCdrDepartment.isEmpty() ? " AND ux.DEPARTMENTID IN (" + filterCdrDepartment + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterCdrUser) && !filterCdrUser.isEmpty() ? " AND int.ENDUSERID IN ( " + filterCdrUser + " ) " : "")
                .append(" ORDER BY ZAMAN1 DESC ) EINT ");
        // The caller gets the builder itself, not a String, so it can append further clauses
        // before running the query.
        return cdrQuery;
    }

    /**
     * E-posta kuyruğu betiklerini oluşturur.
     *
     * @param orgFiltered organizasyon filtreleri
     * @param top istenilen liste boyutu
     * @return query
     */
    private StringBuilder mailQuery(Map<String, Map<String, List<Integer>>> orgFiltered, Integer top) {

        //LOCALIZATION DEFINITIONS
        User user = ContextManager.get().getUser();
        // Needs a user in the current context, and that user's locale picks the bundle. getString
        // throws MissingResourceException if one of the six keys below is absent. Each label is
        // inserted between single quotes inside the SQL text.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        //ORGANIZATION FILTER DEFINITIONS
        StringBuilder filterMailSite = new StringBuilder();
        StringBuilder filterMailCompany = new StringBuilder();
        StringBuilder filterMailDepartment = new StringBuilder();
        StringBuilder filterMailUser = new StringBuilder();

        List<StringBuilder> filterMail = new ArrayList<StringBuilder>();

        filterMail.add(filterMailSite);
        filterMail.add(filterMailCompany);
        filterMail.add(filterMailDepartment);
        filterMail.add(filterMailUser);

        filterSelector.prepareOrganizationFilters(orgFiltered, filterMail, "mailFiltered");

        StringBuilder mailQuery = new StringBuilder("");

        // Scheduled report ids are grouped: null gives -1; 1 to 6 and 24 give 1; 10 to 12 give 10;
        // 20 and 21 give 20. Any other id falls back to the report's schedule type. STATUS 3 and
        // any unlisted status show the subject without a suffix. For example, STATUS 5 with
        // subject Daily shows Daily followed by the File_too_big label in parentheses. The outer
        // SELECT has no DISTINCT, unlike the call and page queries.
        mailQuery.append(" SELECT * FROM ( ")
                .append("SELECT DISTINCT TOP ").append(Objects.isNull(top) ? 50 : top).append(" ")
                .append("CASE WHEN eq.SCHEDULEDREPORTID IS NULL THEN '-1' ")
                .append("WHEN eq.SCHEDULEDREPORTID = 1  OR eq.SCHEDULEDREPORTID = 2 OR eq.SCHEDULEDREPORTID = 24 OR eq.SCHEDULEDREPORTID = 3 OR eq.SCHEDULEDREPORTID = 4 OR eq.SCHEDULEDREPORTID = 5 OR eq.SCHEDULEDREPORTID = 6 THEN '1' ")
                .append("WHEN eq.SCHEDULEDREPORTID = 10 OR eq.SCHEDULEDREPORTID = 11 OR eq.SCHEDULEDREPORTID = 12 THEN '10' ")
                .append("WHEN eq.SCHEDULEDREPORTID = 20  OR eq.SCHEDULEDREPORTID = 21 THEN '20' ")
                .append("ELSE CAST(sr.SCHEDULETYPE as varchar) END AS ISLEM, ")
                .append("(CASE")
                .append(" WHEN eq.STATUS IS NULL THEN eq.SUBJECT + ' ").append("(").append(bundle.getString("Pending")).append(")").append("'")
                .append("WHEN eq.STATUS = 1 THEN eq.SUBJECT + ' ").append("(").append(bundle.getString("In_progress")).append(")").append("'")
                .append("WHEN eq.STATUS = 2 THEN eq.SUBJECT + ' ").append("(").append(bundle.getString("Try_again_later")).append(")").append("' ")
                .append("WHEN eq.STATUS = 4 THEN eq.SUBJECT + ' ").append("(").append(bundle.getString("No_data")).append(")").append("'")
                .append("WHEN eq.STATUS = 5 THEN eq.SUBJECT + ' ").append("(").append(bundle.getString("File_too_big")).append(")").append("'")
                .append("WHEN eq.STATUS = 6 OR eq.STATUS = 7 OR eq.STATUS = 8 OR eq.STATUS = -1 THEN eq.SUBJECT + ' ").append("(").append(bundle.getString("Error")).append(")").append("' ")
                .append("ELSE eq.SUBJECT END) as ACIKLAMA, ")
                .append("QUEUTIME ZAMAN1, CAST(QUEUTIME AS VARCHAR)  AS ZAMAN , NULL AS AREACODE, NULL AS COUNTRYCODE, NULL AS TELNO, NULL AS DURATION ")
                .append(" FROM EmailQueue eq ")
                .append("LEFT JOIN ScheduledReport sr ON eq.SCHEDULEDREPORTID = sr.ID ")
                .append("LEFT JOIN Userextension ux ON eq.USERID = ux.USERID ")
                .append("LEFT JOIN Sites s on s.SITEID = ux.SITEID ")
                .append(" WHERE  eq.USERID = :userId ")
                .append(Objects.nonNull(filterMailSite) && !filterMailSite.isEmpty() ? " AND ux.SITEID IN (" + filterMailSite + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterMailCompany) && !filterMailCompany.isEmpty() ? " AND s.COMPANYID IN (" + filterMailCompany + " ) AND s.STATUS = 1 " : "")
                .append(Objects.nonNull(filterMailDepartment) && !filterMailDepartment.isEmpty() ? " AND ux.DEPARTMENTID IN (" + filterMailDepartment + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterMailUser) && !filterMailUser.isEmpty() ? " AND eq.USERID IN ( " + filterMailUser + " ) " : "")
                .append(" ORDER BY QUEUTIME DESC )E ");

        return mailQuery;
    }

    /**
     * Sayfa erişimi betiklerini oluşturur.
     *
     * @param orgFiltered organizasyon filtreleri
     * @param top istenilen liste boyutu
     * @return query
     */
    private StringBuilder pageQuery(Map<String, Map<String, List<Integer>>> orgFiltered, Integer top) {

        //ORGANIZATION FILTER DEFINITIONS
        StringBuilder filterPageSite = new StringBuilder();
        StringBuilder filterPageCompany = new StringBuilder();
        StringBuilder filterPageDepartment = new StringBuilder();
        StringBuilder filterPageUser = new StringBuilder();

        List<StringBuilder> filterPage = new ArrayList<StringBuilder>();

        filterPage.add(filterPageSite);
        filterPage.add(filterPageCompany);
        filterPage.add(filterPageDepartment);
        filterPage.add(filterPageUser);

        filterSelector.prepareOrganizationFilters(orgFiltered, filterPage, "pageFiltered");

        StringBuilder pageQuery = new StringBuilder("");

        // A single branch. Its ISLEM value is a fixed literal, and URL fills ACIKLAMA.
        pageQuery.append(" SELECT DISTINCT * FROM ( ")
                .append("SELECT DISTINCT TOP ").append(Objects.isNull(top) ? 50 : top).append(" ")
                .append("'SAYFA ERISIMI' AS ISLEM, ")
                .append("URL ACIKLAMA, ")
                .append(" LOGDATE ZAMAN1, CAST(LOGDATE AS VARCHAR) ZAMAN , ")
                .append("NULL AS AREACODE, NULL AS COUNTRYCODE, NULL AS TELNO, NULL AS DURATION ")
                .append("FROM NewReportingLogs nw ")
                .append("LEFT JOIN Userextension ux ON nw.USERID = ux.USERID ")
                .append("   LEFT JOIN Sites s on s.SITEID = ux.SITEID ")
                .append(" WHERE nw.USERID = :userId ")
                .append(Objects.nonNull(filterPageSite) && !filterPageSite.isEmpty() ? " AND ux.SITEID IN (" + filterPageSite + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterPageCompany) && !filterPageCompany.isEmpty() ? " AND s.COMPANYID IN (" + filterPageCompany + " ) AND s.STATUS = 1 " : "")
                .append(Objects.nonNull(filterPageDepartment) && !filterPageDepartment.isEmpty() ? " AND ux.DEPARTMENTID IN (" + filterPageDepartment + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterPageUser) && !filterPageUser.isEmpty() ? " AND nw.USERID IN ( " + filterPageUser + " ) " : "")
                .append("ORDER BY LOGDATE DESC )P ");

        return pageQuery;
    }

    /**
     * Oturum açma ve kapama betiklerini oluşturur.
     *
     * @param top istenilen liste boyutu
     * @param orgFiltered organizasyon filtreleri
     * @param date tarih
     * @return query
     */
    private StringBuilder loginQuery(Map<String, Map<String, List<Integer>>> orgFiltered, Integer top, String date) {

        //ORGANIZATION FILTER DEFINITIONS
        StringBuilder filterLoginSite = new StringBuilder();
        StringBuilder filterLoginCompany = new StringBuilder();
        StringBuilder filterLoginDepartment = new StringBuilder();
        StringBuilder filterLoginUser = new StringBuilder();

        List<StringBuilder> filterLogin = new ArrayList<StringBuilder>();

        filterLogin.add(filterLoginSite);
        filterLogin.add(filterLoginCompany);
        filterLogin.add(filterLoginDepartment);
        filterLogin.add(filterLoginUser);

        filterSelector.prepareOrganizationFilters(orgFiltered, filterLogin, "loginFiltered");

        StringBuilder loginQuery = new StringBuilder("");

        // Without a date the derived table takes TOP and keeps its ORDER BY. With a date both are
        // dropped, because SQL Server rejects ORDER BY inside a derived table that has no TOP. A
        // null top still becomes 50 here.
        loginQuery.append(" SELECT * FROM ( SELECT ")
                .append(Objects.isNull(date) ? " TOP " : "").append(Objects.isNull(date) ? Objects.isNull(top) ? 50 : top : "").append(" ")
                .append("'OTAC' as ISLEM, ")
                .append(" CASE WHEN LOGOUTDATETIME IS NULL THEN CONCAT(APPLICATION,CAST(DATEDIFF(MINUTE,LOGINDATETIME,GETDATE()) AS varchar)) ELSE APPLICATION END AS 'ACIKLAMA', ")
                .append(" CONVERT(VARCHAR(30), LOGINDATETIME, 120) ZAMAN1 , CAST(LOGINDATETIME AS VARCHAR) AS ZAMAN, ")
                .append("NULL AS AREACODE, NULL AS COUNTRYCODE, NULL AS TELNO, NULL AS DURATION ")
                .append("FROM UserLogin ul ")
                .append("LEFT JOIN Userextension ux ON ul.USERID = ux.USERID ")
                .append(" LEFT JOIN Sites s on s.SITEID = ux.SITEID ")
                .append(" WHERE ul.USERID = :userId ")
                .append(Objects.nonNull(filterLoginSite) && !filterLoginSite.isEmpty() ? " AND ux.SITEID IN (" + filterLoginSite + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterLoginCompany) && !filterLoginCompany.isEmpty() ? " AND s.COMPANYID IN (" + filterLoginCompany + " ) AND s.STATUS = 1 " : "")
                .append(Objects.nonNull(filterLoginDepartment) && !filterLoginDepartment.isEmpty() ? " AND ux.DEPARTMENTID IN (" + filterLoginDepartment + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterLoginUser) && !filterLoginUser.isEmpty() ? " AND ul.USERID IN ( " + filterLoginUser + " ) " : "");
        // The day window runs from 00:00:00 to 23:59:59 on the given date string, so the string
        // must be a date form SQL Server accepts before a time part. The time part is added here,
        // so callers pass the date alone.
        if (Objects.nonNull(date)) {
            // doubled quotes keep the date inside the SQL string literal
            String escapedDate = date.replace("'", "''");
            loginQuery.append(" AND LOGINDATETIME BETWEEN ").append("'" + escapedDate.concat(" ").concat("00:00:00") + "'")
                    .append(" AND ").append("'" + escapedDate.concat(" ").concat("23:59:59") + "'")
                    .append(" ");
        }

        // This must mirror the TOP choice above: ORDER BY only when there is no date. The LI alias
        // is required for the derived table.
        loginQuery.append(Objects.nonNull(date) ? " )LI " : " ORDER BY LOGINDATETIME DESC )LI ")
                .append(" UNION ")
                .append(" SELECT * FROM( SELECT ")
                .append(Objects.isNull(date) ? " TOP " : "").append(Objects.isNull(date) ? Objects.isNull(top) ? 50 : top : "").append(" ")
                .append("'OTKAP' AS ISLEM, ")
                .append("CONCAT(APPLICATION, ' (',CAST(DURATION AS varchar), ' dk)') AS ACIKLAMA ,  "
                        + "CONVERT(VARCHAR(30), LOGOUTDATETIME, 120) ZAMAN1, CAST(LOGOUTDATETIME AS VARCHAR) ZAMAN, ")
                .append("NULL AS AREACODE, NULL AS COUNTRYCODE, NULL AS TELNO, NULL AS DURATION ")
                .append("FROM UserLogin ul ")
                .append("LEFT JOIN Userextension ux ON ul.USERID = ux.USERID ")
                .append("LEFT JOIN Sites s on s.SITEID = ux.SITEID ")
                .append(" WHERE ul.USERID = :userId ")
                .append(Objects.nonNull(filterLoginSite) && !filterLoginSite.isEmpty() ? " AND ux.SITEID IN (" + filterLoginSite + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterLoginCompany) && !filterLoginCompany.isEmpty() ? " AND s.COMPANYID IN (" + filterLoginCompany + " ) AND s.STATUS = 1 " : "")
                .append(Objects.nonNull(filterLoginDepartment) && !filterLoginDepartment.isEmpty() ? " AND ux.DEPARTMENTID IN (" + filterLoginDepartment + " ) AND ux.STATUS = 1 " : "")
                .append(Objects.nonNull(filterLoginUser) && !filterLoginUser.isEmpty() ? " AND ul.USERID IN ( " + filterLoginUser + " ) " : "");
        if (Objects.nonNull(date)) {
            // doubled quotes keep the date inside the SQL string literal
            String escapedDate = date.replace("'", "''");
            loginQuery.append(" AND LOGOUTDATETIME BETWEEN ").append("'" + escapedDate.concat(" ").concat("00:00:00") + "'")
                    .append(" AND ").append("'" + escapedDate.concat(" ").concat("23:59:59") + "'")
                    .append(" ");
        }

        // Same rule as the login half: the ORDER BY is kept only on the branch that has TOP.
        loginQuery.append(Objects.nonNull(date) ? " ) LO " : " ORDER BY LOGOUTDATETIME DESC )LO ");
        return loginQuery;
    }
}
