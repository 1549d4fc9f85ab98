/*
 * Collects the distinct company IDs that appear on call records matching a call-list report
 * request, for use as a nested favourite filter. getList asks filterBuilder for the SQL, runs it
 * through the shared JdbcTemplate and wraps the integer IDs, together with the caller's
 * filterType, in a NestedFavFilterEntity. filterBuilder chooses which call tables to read from the
 * request direction and appends each table's WHERE text from FilterSelector. It wraps the union in
 * an outer DISTINCT, then passes the whole statement through ReportUtility.turnQueryIntoArchive
 * before returning it.
 */
package com.evberex.communicationsuite.repositories.filters;

import com.evberex.communicationsuite.models.entities.filters.NestedFavFilterEntity;
import com.evberex.communicationsuite.models.filters.reports.FilterSelector;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.repositories.interfaces.filter.INestedFavFilterRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class NestedOrgCompanyFavFilterRepository implements INestedFavFilterRepository<CallListReportRequest>, LoggerSupport {
    private JdbcTemplate jdbcTemplate;
    private ReportUtility reportUtility;

    /**
     * Direction codes compared against request.getDirection(); any other value falls to the
     * default branch.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;

    /**
     * UNION ALL keeps duplicates between branches and the outer SELECT DISTINCT removes them in
     * one pass, so a company seen in both outgoing and incoming calls is returned once.
     */
    private static final StringBuilder UNION = new StringBuilder(" UNION ALL ");
    private static final StringBuilder SELECT_DISTINCT = new StringBuilder(" SELECT DISTINCT COMPANYID FROM ( ");
    /**
     * Closes the derived table opened by SELECT_DISTINCT and gives it the alias UNI, which SQL
     * requires for a subquery in FROM.
     */
    private static final StringBuilder CLOSE_DISTINCT = new StringBuilder(" ) UNI ");
    /**
     * Each root selects c.COMPANYID through a LEFT JOIN, so a call whose COMPANYID has no Company
     * row yields NULL, which DISTINCT keeps as one NULL entry.
     */
    private static final StringBuilder INCOMING_ROOT = new StringBuilder(" SELECT c.COMPANYID FROM Incomingcalls ic LEFT JOIN Company c on ic.COMPANYID = c.COMPANYID ");
    private static final StringBuilder OUTGOING_ROOT = new StringBuilder(" SELECT c.COMPANYID FROM Outgoingcalls oc LEFT JOIN Company c on oc.COMPANYID = c.COMPANYID ");
    /**
     * Internal calls carry two company columns, so there are separate roots for the end side and
     * the starter side.
     */
    private static final StringBuilder INTERNAL_END_ROOT = new StringBuilder(" SELECT c.COMPANYID FROM Internalcalls inte LEFT JOIN Company c on inte.ENDCOMPANYID = c.COMPANYID ");
    private static final StringBuilder INTERNAL_STARTER_ROOT = new StringBuilder(" SELECT c.COMPANYID FROM Internalcalls ints LEFT JOIN Company c on ints.STARTERCOMPANYID = c.COMPANYID ");

    @Override
    public NestedFavFilterEntity getList(CallListReportRequest request, String url, Integer filterType) {
        StringBuilder query = filterBuilder(request);
        // queryForList with Integer.class expects exactly one column, which the outer SELECT
        // DISTINCT COMPANYID provides.
        List<Integer> companyIds = jdbcTemplate.queryForList(query.toString(), Integer.class);
        return NestedFavFilterEntity.builder()
                .companyId(companyIds)
                .filterType(filterType)
                .build();
    }

    /**
     * Returns the SQL without running it. Example: direction 1 with internal calls enabled gives
     * SELECT DISTINCT over outgoing rows UNION ALL internal rows where the company started the
     * call.
     */
    public StringBuilder filterBuilder(CallListReportRequest request) {
        CallReportWhereClauses clauses = FilterSelector.createWhereClause(request);

        StringBuilder query = new StringBuilder();
        // Internal calls are added only when the request asks for them and
        // ReportHelper.includeInternalForEntry also returns true; if either is false, only the
        // external tables are read.
        boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        switch (request.getDirection()) {
            case ALL:
                query.append(SELECT_DISTINCT).append(OUTGOING_ROOT).append(clauses.getOutgoing());
                query.append(UNION);
                query.append(INCOMING_ROOT).append(clauses.getIncoming());

                //If ALL include internal
                if (includeInternal) {
                    // For ALL, internal calls count on both sides: once where the company started
                    // the call and once where it ended it.
                    query.append(UNION);
                    query.append(INTERNAL_STARTER_ROOT).append(clauses.getInternalStarter());
                    query.append(UNION);
                    query.append(INTERNAL_END_ROOT).append(clauses.getInternalEnd());
                }
                // Every branch must end with CLOSE_DISTINCT, otherwise the derived table opened by
                // SELECT_DISTINCT stays unclosed.
                query.append(CLOSE_DISTINCT);
                break;
            case OUTGOING:
                query.append(SELECT_DISTINCT).append(OUTGOING_ROOT).append(clauses.getOutgoing());

                //If OUTGOING include internal should only check starter
                if (includeInternal) {
                    // Outgoing pairs only with the internal starter side, so a company that only
                    // ended internal calls is not returned here.
                    query.append(UNION);
                    query.append(INTERNAL_STARTER_ROOT).append(clauses.getInternalStarter());
                }
                query.append(CLOSE_DISTINCT);
                break;
            case INCOMING:
                query.append(SELECT_DISTINCT).append(INCOMING_ROOT).append(clauses.getIncoming());

                //If INCOMING include internal should only check end
                if (includeInternal) {
                    // Incoming pairs only with the internal end side.
                    query.append(UNION);
                    query.append(INTERNAL_END_ROOT).append(clauses.getInternalEnd());
                }
                query.append(CLOSE_DISTINCT);
                break;
            default:
                // An unknown direction leaves the builder empty; it still goes through
                // turnQueryIntoArchive and the debug log.
                query = new StringBuilder();
                break;
        }

        // The return value of turnQueryIntoArchive replaces query, so the log and the caller see
        // the statement after that step, not the one built above.
        query = reportUtility.turnQueryIntoArchive(query, request);
        // The level check skips formatting the full SQL when debug logging is off.
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("QUERY :: %s", query.toString()));
        }

        return query;
    }

    /**
     * Spring supplies both collaborators through this constructor: jdbcTemplate runs the query and
     * reportUtility post-processes it.
     */
    public NestedOrgCompanyFavFilterRepository(final JdbcTemplate jdbcTemplate,
                                               final ReportUtility reportUtility) {
        this.jdbcTemplate = jdbcTemplate;
        this.reportUtility = reportUtility;
    }
}
