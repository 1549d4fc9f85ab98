package com.evberex.communicationsuite.repositories.reports.grid.detailed;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.UserColumns;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed.IDetailedSiteCallNuxtRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CallListUtil;
import java.util.Objects;
import org.springframework.stereotype.Repository;

@Repository
public class DetailedSiteCallNuxtRepository implements IDetailedSiteCallNuxtRepository, LoggerSupport {

    private ReportUtility utility;
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder all = new StringBuilder(" * ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder groupBy = new StringBuilder(" GROUP BY ");
    private final StringBuilder countEnd = new StringBuilder(" ) tmp2 ");
    private final StringBuilder countEnd2 = new StringBuilder(" GROUP BY tmp2.siteid) tmp");
    private final StringBuilder queryEnd = new StringBuilder(") sit GROUP BY sit.sitename, sit.siteid, sit.sitecode ");
    private final StringBuilder queryEnd2 = new StringBuilder(" )sites ");
    private final StringBuilder queryEnd3 = new StringBuilder(" ORDER BY ");
    private final StringBuilder innerGroupBy = new StringBuilder("GROUP BY si.SITENAME, si.SITEID, si.SITECODE ");
    private final StringBuilder from = new StringBuilder(" FROM ( ");

    private StringBuilder uniquePersonnelCountQueryBuilder(CallListReportNuxtRequest request) {

        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder countQuery = new StringBuilder();
        int isHide = clauses.getHideCallCount() ? 1 : 0;
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if(request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames.
                        append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customGrandTotalColumnNames.
                        append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }


        // build query that counts unique personnel at site level.
        {
            countQuery
                    .append(clauses.getWithData())
                    .append(uniquePersonnelCountQuery)
                    .append(customGrandTotalColumnNames)
                    .append(from)
                    .append(select)
                    .append(uniquePersonnelQueryStart)
                    .append(customColumnFormulasAndNames)
                    .append(from);

            switch (request.getDirection()) {
                case 1:
                    countQuery.append(select).append(uniquePersonnelOutgoingQuery).append(clauses.getOutgoing());
                    if(includeInternal) {
                        countQuery.append(union).append(select).append(uniquePersonnelInternalStarterQuery).append(clauses.getInternalStarter());
                    }
                    break;
                case 2:
                    countQuery.append(select).append(uniquePersonnelIncomingQuery).append(clauses.getIncoming());
                    if(includeInternal) {
                        countQuery.append(union).append(select).append(uniquePersonnelInternalEndQuery).append(clauses.getInternalEnd());
                    }
                    break;
                case 0:
                    countQuery.append(select)
                            .append(uniquePersonnelOutgoingQuery)
                            .append(clauses.getOutgoing())
                            .append(union).append(select)
                            .append(uniquePersonnelIncomingQuery).append(clauses.getIncoming());
                    if(includeInternal) {
                        countQuery.append(union).append(select).append(uniquePersonnelInternalStarterQuery).append(clauses.getInternalStarter())
                                .append(union).append(select).append(uniquePersonnelInternalEndQuery).append(clauses.getInternalEnd());
                    }
                    break;
                default:
                    countQuery = new StringBuilder();
            }

            countQuery
                    .append(countEnd)
                    .append(groupBy).append(" sitename, siteid, sitecode) tmp ")
                    .append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, true));

            countQuery = new StringBuilder(countQuery
                    .toString()
                    .replace(":hidecallcount", "" + isHide)
                    .replace(":busyCode", request.getBusyArrayStr())
            );

            countQuery = utility.turnQueryIntoArchive(countQuery, request);

            getLogger().debug("QUERY:: " + countQuery.toString());
        }

        return countQuery;
    }

    private StringBuilder uniquePersonnelQueryBuilder(CallListReportNuxtRequest request, boolean isUniquePersonnelHidden) {
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        String tempSort = request.getSort();
        String tempOffset;

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        tempOffset = String.valueOf((request.getPage() - 1) * request.getPerPage());
        int isHide = clauses.getHideCallCount() ? 1 : 0;
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if(request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames.
                        append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customGrandTotalColumnNames.
                        append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }

        // build query that selects unique personnel at site level.
        {
            StringBuilder userColumn = new StringBuilder();

            if(Objects.nonNull(request.getUserColumns())) {
                userColumn
                        .append(clauses.getWithData().isEmpty() ? " WITH " : " , ")
                        .append(userColumns)
                        .append("SELECT sites.*,");

                if(Objects.nonNull(request.getUserColumns())) {
                    int index = 1;

                    for (UserColumns column : request.getUserColumns()) {
                        String columnName = "optional" + index++;
                        String filterCondition = "";
                        String countCondition = "";

                        if(column.getTitle() != null) {
                            filterCondition = "UL2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '" +
                                    CallListUtil.replaceParams(column.getTitle()) + "'";
                            countCondition = "UL.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '" +
                                    CallListUtil.replaceParams(column.getTitle()) + "'";
                        } else if(column.getUserType() != null) {
                            filterCondition = "UL2.USERTYPE = " + column.getUserType();
                            countCondition = "UL.USERTYPE = " + column.getUserType();
                        } else if(column.getProfileId() != null) {
                            filterCondition = "UL2.PROFILEID = " + column.getProfileId();
                            countCondition = "UL.PROFILEID = " + column.getProfileId();
                        }

                        userColumn.append(
                                " CASE WHEN (SELECT COUNT(DISTINCT UL.FIRSTNAME) FROM UserList UL " +
                                        "WHERE UL.SITEID = sites.siteid AND " + countCondition + ") <= 3 THEN " +
                                        "STUFF((SELECT DISTINCT ',' + UL2.FIRSTNAME FROM UserList UL2 " +
                                        "WHERE UL2.SITEID = sites.siteid AND " + filterCondition + " " +
                                        "ORDER BY ',' + UL2.FIRSTNAME FOR XML PATH(''), TYPE).value('.', 'NVARCHAR(MAX)'), 1, 1, '') " +
                                        "ELSE CAST((SELECT COUNT(DISTINCT UL2.FIRSTNAME) FROM UserList UL2 " +
                                        "WHERE UL2.SITEID = sites.siteid AND " + filterCondition + ") AS NVARCHAR) + ' kişi' END AS '" +
                                        columnName + "',"
                        );

                    }
                }
            }

            query
                    .append(clauses.getWithData());

            if(Objects.nonNull(request.getUserColumns())) {
                userColumn.setLength(userColumn.length() - 1);
                query.append(userColumn).append(from);
            } else {
                query.append(select).append(all).append(from);
            }

            query
                    .append(select).append(uniquePersonnelQueryStart)
                    .append(customColumnFormulasAndNames)
                    .append(from);

            switch (request.getDirection()) {
                case 1:
                    query.append(select).append(uniquePersonnelOutgoingQuery).append(clauses.getOutgoing());
                    if(includeInternal) {
                        query.append(union).append(select).append(uniquePersonnelInternalStarterQuery).append(clauses.getInternalStarter());
                    }
                    query
                            .append(queryEnd)
                            .append(queryEnd2);
                    break;
                case 2:
                    query
                            .append(select)
                            .append(uniquePersonnelIncomingQuery).append(clauses.getIncoming());
                    if(includeInternal) {
                        query.append(union).append(select).append(uniquePersonnelInternalEndQuery).append(clauses.getInternalEnd());
                    }
                    query
                            .append(queryEnd)
                            .append(queryEnd2);
                    break;
                case 0:
                    query.append(select)
                            .append(uniquePersonnelOutgoingQuery).append(clauses.getOutgoing())
                            .append(union).append(select)
                            .append(uniquePersonnelIncomingQuery).append(clauses.getIncoming());
                    if(includeInternal) {
                        query.append(union).append(select).append(uniquePersonnelInternalStarterQuery).append(clauses.getInternalStarter())
                                .append(union).append(select).append(uniquePersonnelInternalEndQuery).append(clauses.getInternalEnd());
                    }
                    query
                            .append(queryEnd)
                            .append(queryEnd2);
                    break;
                default:
                    query = new StringBuilder();
            }

            long sizeOfReports = ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());
            boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) &&
                    (request.getPerPage() * request.getPage()) > request.getTop();

            query
                    .append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, false))
                    .append(queryEnd3)
                    .append(setOrderAndSort(request, tempSort, isUniquePersonnelHidden))
                    .append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS")
                    .append(" FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");

            query = new StringBuilder(query
                    .toString()
                    .replace(":hidecallcount", "" + isHide)
                    .replace(":busyCode", request.getBusyArrayStr())
            );

            query = utility.turnQueryIntoArchive(query, request);

            getLogger().debug("QUERY:: " + query.toString());
        }

        return query;
    }



    private StringBuilder reportCountDirectionQueryDelegator(CallListReportNuxtRequest request) {

        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder countQuery = new StringBuilder();
        int isHide = clauses.getHideCallCount() ? 1 : 0;
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if(request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames.
                        append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customGrandTotalColumnNames.
                        append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }


        // build query that counts call report rows at site level.
        {
            countQuery
                    .append(clauses.getWithData())
                    .append(countStart)
                    .append(customGrandTotalColumnNames)
                    .append(from)
                    .append(countThen)
                    .append(customColumnFormulasAndNames)
                    .append(from);

            switch (request.getDirection()) {
                case 1:
                    countQuery
                            .append(countOutgoing)
                            .append(clauses.getOutgoing())
                            .append(groupBy).append("oc.STARTERSITEID ");
                    if(includeInternal) {
                        countQuery
                                .append(union)
                                .append(countInts)
                                .append(clauses.getInternalStarter())
                                .append(groupBy).append("ints.STARTERSITEID ");
                    }
                    countQuery
                            .append(countEnd)
                            .append(countEnd2)
                            .append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, true));
                    break;
                case 2:
                    countQuery
                            .append(countIncoming)
                            .append(clauses.getIncoming())
                            .append(groupBy).append("ic.STARTERSITEID ");
                    if(includeInternal) {
                        countQuery
                                .append(union)
                                .append(countInte)
                                .append(clauses.getInternalEnd())
                                .append(groupBy).append("inte.ENDSITEID ");
                    }
                    countQuery
                            .append(countEnd)
                            .append(countEnd2)
                            .append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, true));
                    break;
                case 0:
                    countQuery
                            .append(countOutgoing)
                            .append(clauses.getOutgoing())
                            .append(groupBy).append("oc.STARTERSITEID ")
                            .append(union)
                            .append(countIncoming)
                            .append(clauses.getIncoming())
                            .append(groupBy).append("ic.STARTERSITEID ");
                    if(includeInternal) {
                        countQuery
                                .append(union)
                                .append(countInts)
                                .append(clauses.getInternalStarter())
                                .append(groupBy).append("ints.STARTERSITEID ")
                                .append(union)
                                .append(countInte)
                                .append(clauses.getInternalEnd())
                                .append(groupBy).append("inte.ENDSITEID ");
                    }
                    countQuery
                            .append(countEnd)
                            .append(countEnd2)
                            .append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, true));
                    break;
                default:
                    countQuery = new StringBuilder();
            }

            countQuery = new StringBuilder(countQuery
                    .toString()
                    .replace(":hidecallcount", "" + isHide)
                    .replace(":busyCode", request.getBusyArrayStr())
            );

            countQuery = utility.turnQueryIntoArchive(countQuery, request);

            getLogger().debug("QUERY:: " + countQuery.toString());
        }

        return countQuery;
    }

    private StringBuilder reportDirectionQueryDelegator(CallListReportNuxtRequest request, boolean isUniquePersonnelHidden) {

        String tempSort = request.getSort();
        String tempOffset;

        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }

        tempOffset = String.valueOf((request.getPage() - 1) * request.getPerPage());

        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        StringBuilder query = new StringBuilder();
        int isHide = clauses.getHideCallCount() ? 1 : 0;
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();

        if(request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames
                        .append(", ")
                        .append(customColumnDefinition.getColumnFormula())
                        .append(" ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customColumnNames.
                        append(", ")
                        .append(customColumnDefinition.getColumnPlaceholderName());

                customGrandTotalColumnNames.
                        append(", ")
                        .append(customColumnDefinition.getGrandTotalColumnFormula())
                        .append(" GRANDTOTAL")
                        .append(customColumnDefinition.getColumnPlaceholderName());
            }
        }



        // build query that selects call report rows at site level.
        {
            StringBuilder userColumn = new StringBuilder();

            if(Objects.nonNull(request.getUserColumns())) {
                userColumn
                        .append(clauses.getWithData().isEmpty() ? " WITH " : " , ")
                        .append(userColumns)
                        .append("SELECT sites.*,");

                if(Objects.nonNull(request.getUserColumns())) {
                    int index = 1;

                    for (UserColumns column : request.getUserColumns()) {
                        String columnName = "optional" + index++;
                        String filterCondition = "";
                        String countCondition = "";

                        if(column.getTitle() != null) {
                            filterCondition = "UL2.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '" +
                                    CallListUtil.replaceParams(column.getTitle()) + "'";
                            countCondition = "UL.TITLE COLLATE SQL_Latin1_General_CP1_CI_AI LIKE '" +
                                    CallListUtil.replaceParams(column.getTitle()) + "'";
                        } else if(column.getUserType() != null) {
                            filterCondition = "UL2.USERTYPE = " + column.getUserType();
                            countCondition = "UL.USERTYPE = " + column.getUserType();
                        } else if(column.getProfileId() != null) {
                            filterCondition = "UL2.PROFILEID = " + column.getProfileId();
                            countCondition = "UL.PROFILEID = " + column.getProfileId();
                        }

                        userColumn.append(
                                " CASE WHEN (SELECT COUNT(DISTINCT UL.FIRSTNAME) FROM UserList UL " +
                                        "WHERE UL.SITEID = sites.siteid AND " + countCondition + ") <= 3 THEN " +
                                        "STUFF((SELECT DISTINCT ',' + UL2.FIRSTNAME FROM UserList UL2 " +
                                        "WHERE UL2.SITEID = sites.siteid AND " + filterCondition + " " +
                                        "ORDER BY ',' + UL2.FIRSTNAME FOR XML PATH(''), TYPE).value('.', 'NVARCHAR(MAX)'), 1, 1, '') " +
                                        "ELSE CAST((SELECT COUNT(DISTINCT UL2.FIRSTNAME) FROM UserList UL2 " +
                                        "WHERE UL2.SITEID = sites.siteid AND " + filterCondition + ") AS NVARCHAR) + ' kişi' END AS '" +
                                        columnName + "',"
                        );

                    }
                }
            }

            query
                    .append(clauses.getWithData());

            if(Objects.nonNull(request.getUserColumns())) {
                userColumn.setLength(userColumn.length() - 1);
                query.append(userColumn).append(from);
            } else {
                query.append(select).append(all).append(from);
            }

            query
                    .append(select);

            query.append(queryStart)
                    .append(customColumnFormulasAndNames)
                    .append(from);

            switch (request.getDirection()) {
                case 1:
                    query.append(select);
                    query.append(outgoingQuery).append(clauses.getOutgoing()).append(innerGroupBy);
                    if(includeInternal) {
                        query.append(union).append(select);
                        query.append(intsQuery).append(clauses.getInternalStarter()).append(innerGroupBy);

                    }
                    query.append(queryEnd);
                    query.append(queryEnd2);
                    break;
                case 2:
                    query.append(select);
                    query.append(incomingQuery).append(clauses.getIncoming()).append(innerGroupBy);
                    if(includeInternal) {
                        query.append(union).append(select);
                        query.append(inteQuery).append(clauses.getInternalEnd()).append(innerGroupBy);
                    }
                    query.append(queryEnd);
                    query.append(queryEnd2);
                    break;
                case 0:
                    query.append(select);
                    query.append(outgoingQuery).append(clauses.getOutgoing()).append(innerGroupBy);
                    query.append(union).append(select);
                    query.append(incomingQuery).append(clauses.getIncoming()).append(innerGroupBy);
                    if(includeInternal) {
                        query.append(union).append(select);
                        query.append(intsQuery).append(clauses.getInternalStarter()).append(innerGroupBy);
                        query.append(union).append(select);
                        query.append(inteQuery).append(clauses.getInternalEnd()).append(innerGroupBy);
                    }
                    query.append(queryEnd);
                    query.append(queryEnd2);
                    break;
                default:
                    query = new StringBuilder();
            }

            long sizeOfReports = ReportHelper.delegateSizeOfReports(request.getPerPage().longValue(), request.getTop());
            boolean existsTop = !request.getPage().equals(1) && Objects.nonNull(request.getTop()) &&
                    (request.getPerPage() * request.getPage()) > request.getTop();

            query
                    .append(CallListUtil.callDetailsOrgValueFilterWhereClause(request, false))
                    .append(queryEnd3)
                    .append(setOrderAndSort(request, tempSort, isUniquePersonnelHidden))
                    .append(" OFFSET ").append(ReportHelper.resolveOffset(request)).append(" ROWS")
                    .append(" FETCH NEXT ").append(ReportHelper.resolveFetch(request)).append(" ROWS ONLY");

            query = new StringBuilder(query
                    .toString()
                    .replace(":hidecallcount", "" + isHide)
                    .replace(":busyCode", request.getBusyArrayStr())
            );

            query = utility.turnQueryIntoArchive(query, request);

            getLogger().debug("QUERY:: " + query.toString());
        }

        return query;
    }

}
