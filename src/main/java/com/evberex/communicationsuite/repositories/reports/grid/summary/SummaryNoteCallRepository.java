/*
 * Builds and runs one SQL Server query that summarizes call legs by call-note header, and maps
 * each result row to a SummaryNotesCallEntity. getCallNotesList asks queryDelegator for the SQL
 * text, runs it through the JdbcTemplate, and turns each row into an entity, translating the
 * no-note key and cutting custom columns down to five. queryDelegator joins the fixed SQL fragment
 * fields with the where clauses and custom-column definitions from the request. It picks outgoing,
 * incoming and internal parts by direction, then appends filtering, ordering from setOrderAndSort,
 * and paging. The fragment fields are only read, so every call starts from the same text.
 */
package com.evberex.communicationsuite.repositories.reports.grid.summary;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.evberex.communicationsuite.models.entities.reports.grid.summary.SummaryNotesCallEntity;
import com.evberex.communicationsuite.models.filters.reports.CallListFilterSelectorNuxt;
import com.evberex.communicationsuite.models.reports.CallReportWhereClauses;
import com.evberex.communicationsuite.models.reports.CustomColumnDefinition;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.grid.summary.ISummaryNoteCallRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.reports.CustomColumnBuilder;
import com.evberex.communicationsuite.utilities.reports.NotesCallReportsUtility;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SummaryNoteCallRepository implements ISummaryNoteCallRepository, LoggerSupport {
    /**
     * Direction codes matched against request.getDirection() in queryDelegator's switch; any other
     * value takes the default branch.
     */
    private static final int ALL = 0;
    private static final int OUTGOING = 1;
    private static final int INCOMING = 2;
    /**
     * Set once by the constructor; all SQL runs through this template.
     */
    private JdbcTemplate jdbcTemplate;
    private ReportUtility utility;
    private IPropertiesRepository propertiesRepository;
    private final StringBuilder select = new StringBuilder(" SELECT ");
    private final StringBuilder all = new StringBuilder(" * ");
    private final StringBuilder from = new StringBuilder(" FROM ( ");
    private final StringBuilder union = new StringBuilder(" UNION ALL ");
    private final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
    /**
     * Outermost level C: the window functions run over the whole result after any WHERE that
     * follows C, but before OFFSET/FETCH. Every row on a page therefore carries the total row
     * count (RCOUNT) and grand totals for all matching rows, not only the page.
     */
    private final StringBuilder grandTotalQuery = new StringBuilder("SELECT *, " +
            "COUNT(*) OVER ()       AS RCOUNT, " +
            "SUM(LEGCOUNT) OVER ()  AS GRANDTOTALLEGCOUNT, " +
            "SUM(CALLCOUNT) OVER () AS GRANDTOTALCALLCOUNT, " +
            "SUM(COST) OVER ()      AS GRANDTOTALCOST, " +
            "SUM(DURATION) OVER ()  AS GRANDTOTALDURATION ");
    /**
     * Level A regroups the union of the per-table subqueries, so a header that shows up in both
     * outgoing and incoming calls becomes one row with summed counts. Ends with "FROM ( ", which
     * groupBy later closes as ") A".
     */
    private final StringBuilder queryStart = new StringBuilder(" NOTE, " +
            "SUM(A.LEGCOUNT) AS LEGCOUNT, " +
            "SUM(A.DURATION) AS DURATION, " +
            "SUM(A.COST) AS COST, " +
            "A.NOTEID AS NOTEID, " +
            "SUM(A.CALLCOUNT)  AS CALLCOUNT " +
            "FROM ( ");
    /**
     * Per-table subquery that groups legs by note header. CALLCOUNT counts only legs with LEGORDER
     * 1, while LEGCOUNT counts every leg. NOTEID is 0 both when the header is missing and when its
     * ID is 0, because NULL != 0 is not true and falls to ELSE 0. Those rows get the key
     * 'without_call_note', which the row mapper translates.
     */
    private final StringBuilder outgoingQuery = new StringBuilder(" CASE WHEN nh.ID IS NULL OR nh.ID = 0 THEN 'without_call_note' ELSE nh.HEADER END AS NOTE, " +
            "SUM(CASE WHEN oc.LEGORDER = 1 THEN 1 ELSE 0 END) AS CALLCOUNT, " +
            "SUM(oc.DURATION) AS DURATION, " +
            "SUM(oc.COST) AS COST, " +
            "CASE WHEN nh.ID != 0 THEN ISNULL(nh.ID, 0) ELSE 0 END  AS NOTEID, " +
            "COUNT(*) AS LEGCOUNT " +
            "FROM Outgoingcalls oc WITH (NOLOCK) " +
            "LEFT JOIN NewNotes nn ON nn.NOTEID = oc.NOTEID " +
            "LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ");
    private final StringBuilder incomingQuery = new StringBuilder(" CASE WHEN nh.ID IS NULL OR nh.ID = 0 THEN 'without_call_note' ELSE nh.HEADER END AS NOTE, " +
            "SUM(CASE WHEN ic.LEGORDER = 1 THEN 1 ELSE 0 END) AS CALLCOUNT, " +
            "SUM(ic.DURATION) AS DURATION, " +
            "SUM(ic.COST) AS COST, " +
            "CASE WHEN nh.ID != 0 THEN ISNULL(nh.ID, 0) ELSE 0 END  AS NOTEID, " +
            "COUNT(*) AS LEGCOUNT " +
            "FROM Incomingcalls ic WITH (NOLOCK) " +
            "LEFT JOIN NewNotes nn ON nn.NOTEID = ic.NOTEID " +
            "LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ");
    /**
     * Same shape as outgoingQuery, but over Internalcalls; queryDelegator pairs it with
     * clauses.getInternalStarter().
     */
    private final StringBuilder intsQuery = new StringBuilder(" CASE WHEN nh.ID IS NULL OR nh.ID = 0 THEN 'without_call_note' ELSE nh.HEADER END AS NOTE, " +
            " SUM(CASE WHEN ints.LEGORDER = 1 THEN 1 ELSE 0 END)   AS CALLCOUNT, " +
            "SUM(ints.DURATION) AS DURATION, " +
            "SUM(ints.COST) AS COST, " +
            "CASE WHEN nh.ID != 0 THEN ISNULL(nh.ID, 0) ELSE 0 END  AS NOTEID, " +
            "COUNT(*)  AS LEGCOUNT " +
            "FROM Internalcalls ints WITH (NOLOCK) " +
            "LEFT JOIN NewNotes nn ON nn.NOTEID = ints.NOTEID " +
            "LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ");
    /**
     * Also reads Internalcalls, but is paired with clauses.getInternalEnd(). Its LEGCOUNT is
     * always 0, so these rows add to call count, duration and cost but never to the leg total.
     */
    private final StringBuilder inteQuery = new StringBuilder(" CASE WHEN nh.ID IS NULL OR nh.ID = 0 THEN 'without_call_note' ELSE nh.HEADER END AS NOTE, " +
            "SUM(CASE WHEN inte.LEGORDER = 1 THEN 1 ELSE 0 END)  AS CALLCOUNT, " +
            "SUM(inte.DURATION) AS DURATION, " +
            "SUM(inte.COST) AS COST, " +
            "CASE WHEN nh.ID != 0 THEN ISNULL(nh.ID, 0) ELSE 0 END  AS NOTEID,  " +
            "SUM(CAST( 0 AS int)) AS LEGCOUNT " +
            "FROM Internalcalls inte WITH (NOLOCK) " +
            "LEFT JOIN NewNotes nn ON nn.NOTEID = inte.NOTEID " +
            "LEFT JOIN CallNoteHeaders nh ON nh.ID = CAST(nn.TITLE AS BIGINT) ");
    /**
     * Starts with AND, so each where clause appended before it must already have opened a WHERE
     * condition.
     */
    private final StringBuilder innerGroupBy = new StringBuilder(" AND CALLTYPE!=6 GROUP BY nh.ID, nh.HEADER ");
    /**
     * Closes three levels at once: the union becomes A and is regrouped by note, the custom-column
     * level becomes B, and the windowed level becomes C.
     */
    private final StringBuilder groupBy = new StringBuilder(" ) A GROUP BY A.NOTEID, A.NOTE) B) C ");

    /**
     * Builds the localized bundle once per request, outside the row mapper, so the no-note key is
     * translated the same way for every row.
     */
    @Override
    public List<SummaryNotesCallEntity> getCallNotesList(CallListReportNuxtRequest request) {
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        StringBuilder query = queryDelegator(request);
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> {
            // getObject is checked first because getInt returns 0 for SQL NULL, which would hide
            // the difference between a missing ID and a real 0.
            Integer noteId = resultSet.getObject("NOTEID") == null ? null : resultSet.getInt("NOTEID");
            // Only the exact key (compared ignoring case) is replaced by the bundle's
            // "without_call_note" text; any other header passes through as stored.
            String note = resultSet.getObject("NOTE") == null ? null : resultSet.getString("NOTE").equalsIgnoreCase("without_call_note")
                    ? bundle.getString("without_call_note") : resultSet.getString("NOTE");
            // At most five custom columns are mapped, because the entity has only five optional
            // slots. Example: seven definitions give 5, and two definitions fill optional1 and
            // optional2 and leave the rest null.
            int numOptionalColumns = !request.isHasCustomColumnDefinitions() ? 0 : Math.min(request.getCustomColumnDefinitions().size(), 5);
            ReportModel tmp = new ReportModel();
            // Fills the temporary model's optional and grand-total collectors from the current
            // row; the builder below reads only the first numOptionalColumns entries.
            CustomColumnBuilder.resolveOptionalColumnValues(request, tmp, resultSet, true, false);
            return SummaryNotesCallEntity
                    .builder()
                    .note(ActionableData
                            .builder()
                            .text(note)
                            .values(ReportUtility.buildActionableDataValue("content", "noteHeader", noteId))
                            .build())
                    .cost(Formatter.formatFloatingPoint(resultSet.getString("COST"), request.getDigitsAfterFloatPoint()))
                    .callCount(resultSet.getInt("CALLCOUNT"))
                    .legCount(resultSet.getInt("LEGCOUNT"))
                    .duration(DateTimeUtility.setDurationOfReports((long) resultSet.getInt("DURATION"), request.getDurationType(), request.getDigitsAfterFloatPoint()))
                    .optional1(numOptionalColumns >= 1 ? tmp.getOptionalValueCollector()[0] : null)
                    .optional2(numOptionalColumns >= 2 ? tmp.getOptionalValueCollector()[1] : null)
                    .optional3(numOptionalColumns >= 3 ? tmp.getOptionalValueCollector()[2] : null)
                    .optional4(numOptionalColumns >= 4 ? tmp.getOptionalValueCollector()[3] : null)
                    .optional5(numOptionalColumns >= 5 ? tmp.getOptionalValueCollector()[4] : null)
                    .grandTotalCallCount(resultSet.getInt("GRANDTOTALCALLCOUNT"))
                    .grandTotalLegCount(resultSet.getInt("GRANDTOTALLEGCOUNT"))
                    .grandTotalCost(resultSet.getString("GRANDTOTALCOST"))
                    .grandTotalDuration(resultSet.getLong("GRANDTOTALDURATION"))
                    .grandTotalOptional1(numOptionalColumns >= 1 ? tmp.getGrandTotalOptionalValueCollector()[0] : null)
                    .grandTotalOptional2(numOptionalColumns >= 2 ? tmp.getGrandTotalOptionalValueCollector()[1] : null)
                    .grandTotalOptional3(numOptionalColumns >= 3 ? tmp.getGrandTotalOptionalValueCollector()[2] : null)
                    .grandTotalOptional4(numOptionalColumns >= 4 ? tmp.getGrandTotalOptionalValueCollector()[3] : null)
                    .grandTotalOptional5(numOptionalColumns >= 5 ? tmp.getGrandTotalOptionalValueCollector()[4] : null)
                    .rCount(resultSet.getLong("RCOUNT"))
                    .build();
        });
    }

    private StringBuilder queryDelegator(CallListReportNuxtRequest request) {
        // A leading "-" marks descending order. It is stripped here so setOrderAndSort can match
        // the bare key, for example "-cost" becomes "cost", while the original sort string still
        // decides DESC.
        String tempSort = request.getSort();
        if (Objects.nonNull(request.getSort()) && request.getSort().startsWith("-")) {
            tempSort = request.getSort().substring(1);
        }
        int topNumber = Objects.nonNull(request.getTop()) ?
                request.getTop() :
                request.getPerPage() * request.getPage();
        StringBuilder top = new StringBuilder("TOP ").append(topNumber);
        // Internal parts are added only when the request asks for them and ReportHelper also
        // allows internal calls for this entry.
        final boolean includeInternal = request.isShowInternalCalls() && ReportHelper.includeInternalForEntry(request);
        CallReportWhereClauses clauses = CallListFilterSelectorNuxt.createWhereClause(request);
        // Becomes the value that replaces every ":hidecallcount" token in the finished SQL: 1 when
        // the where clauses report hidden call counts, otherwise 0.
        int isHide = 0;
        if (clauses.getHideCallCount()) {
            isHide = 1;
        }
        StringBuilder customColumnFormulasAndNames = new StringBuilder();
        StringBuilder customColumnNames = new StringBuilder();
        StringBuilder customGrandTotalColumnNames = new StringBuilder();
        // Each definition adds a formula aliased by its placeholder at level B, and a grand-total
        // formula aliased "GRANDTOTAL" plus the placeholder at level C. Example: placeholder
        // optional1 yields columns optional1 and GRANDTOTALoptional1, which the row mapper's
        // column builder can then read.
        if (request.isHasCustomColumnDefinitions()) {
            for (CustomColumnDefinition customColumnDefinition : request.getCustomColumnDefinitions()) {
                customColumnFormulasAndNames.append(", ").append(customColumnDefinition.getColumnFormula()).append(" ").append(customColumnDefinition.getColumnPlaceholderName());
                customColumnNames.append(", ").append(customColumnDefinition.getColumnPlaceholderName());
                customGrandTotalColumnNames.append(", ").append(customColumnDefinition.getGrandTotalColumnFormula()).append(" GRANDTOTAL").append(customColumnDefinition.getColumnPlaceholderName());
            }
        }
        StringBuilder query = new StringBuilder();
        String skip = String.valueOf((request.getPage() - 1) * request.getPerPage());
        // All three directions share the same outer wrapper and differ only in which per-table
        // subqueries are joined by UNION ALL before groupBy closes the nesting. The order of
        // appends must keep the opening and closing parentheses matched.
        switch (request.getDirection()) {
            case ALL:
                // ALL unions outgoing and incoming, plus both internal parts when includeInternal
                // is true.
                query.append(clauses.getWithData())
                        .append(this.grandTotalQuery)
                        .append(customGrandTotalColumnNames)
                        .append(this.from)
                        .append(this.select)
                        .append(this.all)
                        .append(customColumnFormulasAndNames)
                        .append(this.from)
                        .append(this.select)
                        .append(this.queryStart)
                        .append(this.select)
                        .append(this.outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(this.innerGroupBy)
                        .append(this.union)
                        .append(this.select)
                        .append(this.incomingQuery)
                        .append(clauses.getIncoming())
                        .append(this.innerGroupBy);
                if (includeInternal) {
                    query
                            .append(this.union)
                            .append(this.select)
                            .append(this.intsQuery)
                            .append(clauses.getInternalStarter())
                            .append(this.innerGroupBy)
                            .append(this.union)
                            .append(this.select)
                            .append(this.inteQuery)
                            .append(clauses.getInternalEnd())
                            .append(this.innerGroupBy);
                }
                query
                        .append(this.groupBy);
                break;
            case INCOMING:
                // INCOMING adds only the inteQuery internal part alongside incoming calls.
                query.append(clauses.getWithData())
                        .append(this.grandTotalQuery)
                        .append(customGrandTotalColumnNames)
                        .append(this.from)
                        .append(this.select)
                        .append(this.all)
                        .append(customColumnFormulasAndNames)
                        .append(this.from)
                        .append(this.select)
                        .append(this.queryStart)
                        .append(this.select)
                        .append(this.incomingQuery)
                        .append(clauses.getIncoming())
                        .append(this.innerGroupBy);
                if (includeInternal) {
                    query.append(this.union)
                            .append(this.select)
                            .append(this.inteQuery)
                            .append(clauses.getInternalEnd())
                            .append(this.innerGroupBy);
                }
                query.append(this.groupBy);
                break;
            case OUTGOING:
                // OUTGOING adds only the intsQuery internal part alongside outgoing calls.
                query.append(clauses.getWithData())
                        .append(this.grandTotalQuery)
                        .append(customGrandTotalColumnNames)
                        .append(this.from)
                        .append(this.select)
                        .append(this.all)
                        .append(customColumnFormulasAndNames)
                        .append(this.from)
                        .append(this.select)
                        .append(this.queryStart)
                        .append(this.select)
                        .append(this.outgoingQuery)
                        .append(clauses.getOutgoing())
                        .append(this.innerGroupBy);
                if (includeInternal) {
                    query
                            .append(this.union)
                            .append(this.select)
                            .append(this.intsQuery)
                            .append(clauses.getInternalStarter())
                            .append(this.innerGroupBy);
                }
                query
                        .append(this.groupBy);
                break;
            default:
                query = new StringBuilder();
        }
        long sizeOfReports = ReportHelper.delegateSizeOfReports((long) request.getPerPage(), request.getTop());
        boolean existsTop;
        if (request.getPage().equals(1) || !Objects.nonNull(request.getTop())) {
            existsTop = false;
        } else {
            existsTop = request.getPerPage() * request.getPage() > request.getTop();
        }
        // Appended after the closing "C" alias, so any condition from the min/max filter applies
        // to the summarized rows before the window totals are computed. SQL Server requires the
        // ORDER BY for OFFSET/FETCH, and setOrderAndSort always returns at least " NOTE ".
        query
                .append(NotesCallReportsUtility.unitMinMaxValueFilterWhereClause(request))
                .append(this.orderBy)
                .append(setOrderAndSort(request, tempSort))
                .append(" OFFSET ")
                .append(ReportHelper.resolveOffset(request))
                .append(" ROWS FETCH NEXT ")
                .append(ReportHelper.resolveFetch(request))
                .append(" ROWS ONLY");

        // The replacement runs on the fully assembled text, so the placeholder is resolved
        // wherever it appears, including in the where clauses and the min/max filter.
        query = new StringBuilder(query.toString().replace(":hidecallcount", "" + isHide));
        getLogger().debug("QUERY :: " + query.toString());
        return query;
    }

    /**
     * Maps the stripped sort key to a column of level C. The direction comes from the original
     * request sort: a leading "-" gives DESC, anything else gives ASC.
     */
    private StringBuilder setOrderAndSort(CallListReportNuxtRequest request, String tempSort) {
        StringBuilder orderKey = new StringBuilder();
        // A null sort becomes "" and falls through to the default, giving " NOTE " with no
        // direction keyword, which SQL Server treats as ascending.
        switch (Objects.requireNonNullElse(tempSort, "")) {
            case "note":
                orderKey.append(" NOTE ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "callCount":
                orderKey.append("CALLCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "legCount":
                orderKey.append("LEGCOUNT ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "duration":
                orderKey.append("DURATION ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            case "cost":
                orderKey.append("COST ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                break;
            default:
                // A custom column is used for sorting only when some definition actually declares
                // that placeholder. For example, "optional3" with definitions for optional1 and
                // optional2 falls through to NOTE. Each break inside these branches leaves the
                // whole switch.
                if (request.isHasCustomColumnDefinitions()) {
                    if ("optional1".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional1"))) {
                        orderKey.append(" ").append("optional1").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                        break;
                    } else if ("optional2".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional2"))) {
                        orderKey.append(" ").append("optional2").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                        break;
                    } else if ("optional3".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional3"))) {
                        orderKey.append(" ").append("optional3").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                        break;
                    } else if ("optional4".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional4"))) {
                        orderKey.append(" ").append("optional4").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                        break;
                    } else if ("optional5".equals(tempSort) && request.getCustomColumnDefinitions()
                            .stream()
                            .map(CustomColumnDefinition::getColumnPlaceholderName)
                            .anyMatch(placeHolder -> placeHolder.equals("optional5"))) {
                        orderKey.append(" ").append("optional5").append(" ").append(request.getSort().startsWith("-") ? "DESC" : "ASC");
                        break;
                    }
                }
                // Reached for unknown keys and for optional keys with no matching definition, so
                // ORDER BY is never empty.
                orderKey.append(" NOTE ");
        }
        return orderKey;
    }

    /**
     * Spring passes all three collaborators through this constructor.
     */
    public SummaryNoteCallRepository(final JdbcTemplate jdbcTemplate,
                                     final ReportUtility utility,
                                     final IPropertiesRepository propertiesRepository) {
        this.jdbcTemplate = jdbcTemplate;
        this.utility = utility;
        this.propertiesRepository = propertiesRepository;
    }
}
