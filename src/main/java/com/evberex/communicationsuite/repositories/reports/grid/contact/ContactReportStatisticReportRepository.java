/*
 * Builds and runs one SQL Server batch that lists a viewer's incoming, outgoing and internal calls
 * as a single page of rows. getCallList asks queryCreator for the SQL text, which joins the fixed
 * fragments held in fields with filter clauses from FilterSelector, permission conditions from
 * getAuthorisationStringForCalleeSide and the viewer id, then binds groupId into six placeholders.
 * The batch first stores every matching row in a temporary table, numbered from the newest start
 * time, then selects only the requested row range. Permission conditions depend on the viewer's
 * read right for the call list page and on id lists fetched from the settings repositories.
 */
package com.evberex.communicationsuite.repositories.reports.grid.contact;

import com.evberex.communicationsuite.models.entities.reports.grid.contact.ContactReportStatisticEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact.IContactReportStatisticReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsDepartmentRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsSiteRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository; its collaborators arrive through the constructor and are never reassigned, so
 * the same instance serves every request.
 */
@Repository
public class ContactReportStatisticReportRepository implements IContactReportStatisticReportRepository, LoggerSupport {
    private JdbcTemplate jdbcTemplate;
    private ISettingsSiteRepository siteRepository;
    private ISettingsDepartmentRepository departmentRepository;
    private ISettingsCompanyRepository companyRepository;
    private IPermissionsRepository permissionsRepository;

    /**
     * Drops any leftover temporary table first so that SELECT INTO can create it again; ROW_NUMBER
     * over STARTDATETIME descending runs across all union branches, so row 1 is the newest call.
     */
    private final StringBuilder query1 = new StringBuilder("IF OBJECT_ID('tempdb.dbo.#relatedCallListTable', 'U') IS NOT NULL DROP TABLE #relatedCallListTable "+//deleting temporary call list
            "SELECT *, ROW_NUMBER() over (ORDER BY STARTDATETIME DESC) AS row "+ //row number
            "INTO #relatedCallListTable FROM (SELECT CONCAT(dbo.getUserDefinitionString(USERID, 3), ' ( ', EXT, ')') AS personel, CONCAT('+', COUNTRYCODE, " +
            "' (', AREACODE, ')', ' ', TELNO) AS customerPhoneNumber, DURATION, STARTDATETIME, 'ic' AS direction FROM Incomingcalls WITH (NOLOCK) ");
    /**
     * The placeholder appended after this fragment is one of the six that getCallList binds to
     * groupId.
     */
    private final StringBuilder query2 = new StringBuilder(" AND DEPARTMENTID != 0 AND GROUPID = ");
    /**
     * Outgoing branch; its columns must match the incoming branch in number and order for the
     * UNION to work, and UNION also merges rows that come out identical in two branches.
     */
    private final StringBuilder query3 = new StringBuilder(" UNION SELECT CONCAT(dbo.getUserDefinitionString(USERID, 3), ' ( ', EXT, ')') AS personel, " +
            "CONCAT('+', COUNTRYCODE, ' (', AREACODE, ')', ' ', TELNO) AS customerPhoneNumber, DURATION, STARTDATETIME, 'oc' AS direction FROM Outgoingcalls " +
            "WITH (NOLOCK) ");
    private final StringBuilder query4 = new StringBuilder(" AND DEPARTMENTID != 0 AND GROUPID = ");
    /**
     * Internal calls seen from the starter side: personel shows the starting user and extension,
     * and the called extension fills customerPhoneNumber, tagged inte.
     */
    private final StringBuilder query5 = new StringBuilder(" UNION SELECT CONCAT(dbo.getUserDefinitionString(STARTERUSERID, 3), ' ( ', STARTEREXT, ')') AS personel, " +
            "ENDEXT AS customerPhoneNumber, DURATION, STARTDATETIME, 'inte' AS direction FROM Internalcalls WITH (NOLOCK) ");
    private final StringBuilder query6 = new StringBuilder(" AND ENDDEPTID != 0 AND ENDUSERID = ");
    /**
     * The same internal calls seen from the other end: the ending user becomes personel and the
     * starter extension is the number, tagged ints.
     */
    private final StringBuilder query7 = new StringBuilder(" UNION SELECT CONCAT(dbo.getUserDefinitionString(ENDUSERID, 3), ' ( ', ENDEXT, ')') AS personel, " +
            "STARTEREXT AS customerPhoneNumber, DURATION, STARTDATETIME, 'ints' AS direction FROM Internalcalls WITH (NOLOCK)");
    private final StringBuilder query8 = new StringBuilder(" AND ENDDEPTID != 0 AND STARTERUSERID = ");
    private final StringBuilder query9 = new StringBuilder(" UNION SELECT CONCAT(dbo.getUserDefinitionString(USERID, 3), ' ( ', EXT, ')') AS personel, " +
            "CONCAT('+', COUNTRYCODE, ' (', AREACODE, ')', ' ', TELNO) AS customerPhoneNumber, DURATION, STARTDATETIME, 'ic' AS direction FROM Incomingcalls " +
            "WITH (NOLOCK) ");
    private final StringBuilder query10 = new StringBuilder(" AND DEPARTMENTID != 0 AND GROUPID = ");
    /**
     * From here the second incoming branch is limited by sharing instead of the permission string:
     * a row qualifies when its user has SHAREDINDEX 2 and a default department listed for the
     * viewer in Userextension.
     */
    private final StringBuilder query11 = new StringBuilder(" AND (USERID IN (SELECT USERID FROM Users WITH (NOLOCK) WHERE SHAREDINDEX = 2 AND " +
            "DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM Userextension WITH (NOLOCK) WHERE USERID = ");
    /**
     * Or when the user has SHAREDINDEX 3 and a default site listed for the viewer; the viewer id
     * is appended right after each of these fragments.
     */
    private final StringBuilder query12 = new StringBuilder(" )) OR USERID IN (SELECT USERID FROM Users WITH (NOLOCK) WHERE SHAREDINDEX = 3 AND " +
            "DEFAULTSITEID IN (SELECT SITEID FROM Userextension WITH (NOLOCK) WHERE USERID = ");
    /**
     * Closes both subqueries and the OR group, then opens an internal branch tagged inte whose
     * personel is the ending user.
     */
    private final StringBuilder query13 = new StringBuilder(" ))) UNION SELECT CONCAT(dbo.getUserDefinitionString(ENDUSERID, 3), ' ( ', ENDEXT, ')') AS personel, " +
            "STARTEREXT AS customerPhoneNumber, DURATION, STARTDATETIME, 'inte' AS direction FROM Internalcalls WITH (NOLOCK) ");
    private final StringBuilder query14 = new StringBuilder(" AND ENDDEPTID != 0 AND STARTERUSERID =  ");
    /**
     * The same two sharing tests as for incoming calls, applied to ENDUSERID.
     */
    private final StringBuilder query15 = new StringBuilder(" AND (ENDUSERID IN (SELECT USERID FROM Users WITH (NOLOCK) WHERE SHAREDINDEX = 2 " +
            "AND DEFAULTDEPARTMENTID IN (SELECT DEPARTMENTID FROM Userextension WITH (NOLOCK) WHERE USERID = ");
    private final StringBuilder query16 = new StringBuilder(" )) OR ENDUSERID IN (SELECT USERID FROM Users WITH (NOLOCK) WHERE SHAREDINDEX = 3 AND " +
            "DEFAULTSITEID IN (SELECT SITEID FROM Userextension WITH (NOLOCK) WHERE USERID = ");
    /**
     * Closes the derived table tb, then reads the page back from the temporary table; the lower
     * row bound is appended right after.
     */
    private final StringBuilder query17 = new StringBuilder(" )))) tb SELECT * FROM #relatedCallListTable WHERE row >=  ");

    /**
     * Maps each row to an entity; a null customerPhoneNumber becomes "-" and others are trimmed,
     * duration is read as an int and start time as text.
     */
    @Override
    public List<ContactReportStatisticEntity> getCallList(CallListReportRequest request, String groupId) {
        StringBuilder query = queryCreator(request);

        // groupId is bound once for each of the six placeholders in the query
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> ContactReportStatisticEntity.builder()
                .direction(resultSet.getString("direction"))
                .duration(resultSet.getInt("DURATION"))
                .startDateTime(resultSet.getString("STARTDATETIME"))
                .phoneNumber((resultSet.getString("customerPhoneNumber") == null) ? "-" : resultSet
                        .getString("customerPhoneNumber").trim())
                .personel(resultSet.getString("personel"))
                .build(), groupId, groupId, groupId, groupId, groupId, groupId);
    }

    /**
     * Joins the seventeen fragments in a fixed order with filters, permission strings,
     * placeholders and the viewer id; the order matters because each fragment ends mid-clause and
     * the next piece completes it.
     */
    private StringBuilder queryCreator(CallListReportRequest request) {
        // The filter clauses carry table aliases (ic., oc., ints.); these are stripped below
        // because the branches name their tables without aliases.
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);
        StringBuilder query = new StringBuilder();

        // Paging treats start as the number of rows to skip: start 20 with length 10 keeps rows 21
        // through 30. The permission strings use full table names such as Incomingcalls.USERID,
        // which match the unaliased FROM clauses.
        query.append(query1).append(clauses.getIncoming().toString().replace("ic.", ""))
                .append(getAuthorisationStringForCalleeSide(request, "Incomingcalls")).append(query2)
                .append("?").append(query3).append(clauses.getOutgoing().toString().replace("oc.", ""))
                .append(getAuthorisationStringForCalleeSide(request, "Outgoingcalls")).append(query4).append("?")
                .append(query5).append(clauses.getInternalStarter().toString().replace("ints.", ""))
                .append(getAuthorisationStringForCalleeSide(request, "Internalcalls")).append(query6).append("?")
                .append(query7).append(clauses.getInternalStarter().toString().replace("ints.", ""))
                .append(getAuthorisationStringForCalleeSide(request, "Internalcalls")).append(query8).append("?")
                .append(query9).append(clauses.getIncoming().toString().replace("ic.", ""))
                .append(query10).append("?").append(query11).append(request.getViewerUserId()).append(query12)
                .append(request.getViewerUserId()).append(query13)
                .append(clauses.getInternalStarter().toString().replace("ints.", ""))
                .append(query14).append("?").append(query15).append(request.getViewerUserId())
                .append(query16).append(request.getViewerUserId())
                .append(query17).append(request.getStart() + 1).append("AND ROW <=")
                .append(request.getStart() + request.getLength());

        // Logs the whole SQL text at debug level, with the viewer id and permission lists already
        // inlined.
        getLogger().debug("QUERY:: " + query.toString());

        return query;
    }

    /**
     * Returns an extra AND condition that limits the callee-side user, department, site or company
     * to what the viewer may read, or an empty string for full access.
     */
    private String getAuthorisationStringForCalleeSide(CallListReportRequest request, String table) {
        String sql = new String();
        // Read right for the call list person modal page; its value picks the branch of the switch
        // below. Each call repeats this lookup, so one query build performs it four times.
        Integer readRight = permissionsRepository.findReadPermissionByUserIdAndPageId(request.getViewerUserId(),
                "report.call.list.person.modal");
        StringBuilder departmentList = new StringBuilder();
        StringBuilder siteList = new StringBuilder();
        StringBuilder companyList = new StringBuilder();
        String prefix = "END";
        String userIdString = "";
        String departmentIdString = "";
        String siteIdString = "";
        String companyIdString = "";

        // Internal calls keep the callee in END-prefixed columns, such as Internalcalls.ENDDEPTID;
        // incoming and outgoing calls both take the site from STARTERSITEID. Any other table name
        // leaves all four column strings empty.
        if (table.equals("Internalcalls")) {
            userIdString = table + ".".concat(prefix + "USERID");
            departmentIdString = table + ".".concat(prefix + "DEPTID");
            siteIdString = table + ".".concat(prefix + "SITEID");
            companyIdString = table + ".".concat(prefix + "COMPANYID");
        } else if (table.equals("Incomingcalls") || table.equals("Outgoingcalls")) {
            userIdString = table + ".".concat("USERID");
            departmentIdString = table + ".".concat("DEPARTMENTID");
            siteIdString = table + ".".concat("STARTERSITEID");
            companyIdString = table + ".".concat("COMPANYID");
        }

        // Right 6 needs no lists, so the three repository lookups are skipped and the builders
        // stay empty.
        if (readRight != 6) {
            companyList = getAuthorisedCompanyList(request.getViewerUserId(), readRight);
            departmentList = getAuthorisedDepartmentList(request);
            siteList = getAuthorisedSiteList(request);
        }

        String departmentListString = departmentList.toString();
        String siteListString = siteList.toString();
        String companyListString = companyList.toString();

        // 1 limits to own calls, 2 to authorised departments, 3 to sites, 4 to both, 5 to
        // companies, 6 to nothing; right 2 with departments 4 and 7 gives " AND
        // Incomingcalls.DEPARTMENTID IN (4,7)".
        switch (readRight) {
            case 1:
                sql = " AND " + userIdString + " = " + request.getViewerUserId();
                break;

            case 2:
                sql = " AND " + departmentIdString + " IN (" + departmentListString + ")";
                break;

            case 3:
                sql = " AND " + siteIdString + " IN (" + siteListString + ")";
                break;

            case 4:
                sql = " AND " + siteIdString + " IN (" + siteListString + ") AND " + departmentIdString + " IN (" + departmentListString + ")";
                break;

            case 5:
                sql = " AND " + companyIdString + " IN (" + companyListString + ") ";
                break;

            case 6:
                sql = "";
                break;

            // Any unlisted right falls back to the narrowest filter, the viewer's own user id.
            default:
                sql = " AND " + userIdString + " = " + request.getViewerUserId();
                break;
        }
        return sql;
    }

    /**
     * Joins the viewer's authorised department ids with commas for an IN list; an empty result
     * yields an empty builder.
     */
    private StringBuilder getAuthorisedDepartmentList(CallListReportRequest request) {
        StringBuilder departmentList = new StringBuilder();
        List<Integer> departments = departmentRepository.getUserAuthorizedDepartments(request.getViewerUserId());

        for (int i = 0; i < departments.size(); i++) {
            departmentList.append(departments.get(i)).append(",");
        }

        // Drops the trailing comma left by the loop, so ids 3 and 5 become "3,5"; skipped when
        // nothing was appended.
        if (departmentList.length() > 0) {
            departmentList = departmentList.deleteCharAt(departmentList.length() - 1);
        }

        return departmentList;
    }

    /**
     * Same comma join for the viewer's authorised site ids.
     */
    private StringBuilder getAuthorisedSiteList(CallListReportRequest request) {
        StringBuilder siteList = new StringBuilder();
        List<Integer> sites = siteRepository.getUserAuthorizedSites(request.getViewerUserId());

        for (int i = 0; i < sites.size(); i++) {
            siteList.append(sites.get(i)).append(",");
        }

        if (siteList.length() > 0)
            siteList = siteList.deleteCharAt(siteList.length() - 1);

        return siteList;
    }

    /**
     * Same comma join for company ids; unlike the other two lookups, this one also takes the page
     * right, here the read right from the permission check.
     */
    private StringBuilder getAuthorisedCompanyList(Integer userId, Integer pageRight) {
        StringBuilder companyList = new StringBuilder();
        List<Integer> companies = companyRepository.getAuthorisedCompanyList(userId, pageRight);

        for (int i = 0; i < companies.size(); i++) {
            companyList.append(companies.get(i)).append(",");
        }

        if (companyList.length() > 0)
            companyList = companyList.deleteCharAt(companyList.length() - 1);

        return companyList;
    }

    /**
     * Constructor injection; Spring supplies the JdbcTemplate and the four repositories.
     */
    public ContactReportStatisticReportRepository(final JdbcTemplate jdbcTemplate,
                                                  final ISettingsSiteRepository siteRepository,
                                                  final ISettingsDepartmentRepository departmentRepository,
                                                  final ISettingsCompanyRepository companyRepository,
                                                  final IPermissionsRepository permissionsRepository) {
        this.jdbcTemplate = jdbcTemplate;
        this.siteRepository = siteRepository;
        this.departmentRepository = departmentRepository;
        this.companyRepository = companyRepository;
        this.permissionsRepository = permissionsRepository;
    }
}
