package com.evberex.communicationsuite.repositories.settings.organization;

import com.evberex.communicationsuite.models.filters.reports.PersonnelListFilterSelector;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.settings.SummaryPersonPieEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsPersonnelRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Builds the SQL text for the personnel list and pie chart. Every list query is assembled in a
 * fixed order: select head, joins, active-user WHERE, optional AND filters, request filter clause,
 * ORDER BY, then OFFSET/FETCH. Each later fragment relies on the ones before it.
 */
@Repository
public class SettingsPersonnelRepository implements ISettingsPersonnelRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplateNamed;

    private PersonnelListFilterSelector filterSelector;


    @Override
    public List<SummaryPersonPieEntity> getPersonnelPieChart(PersonnelListReportRequest request, boolean isSummary) {
        // Assumes the context holds a user. Its locale picks which translation of the source
        // labels is used.
        User user = ContextManager.get().getUser();
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));


        MapSqlParameterSource params = new MapSqlParameterSource();
        // getString throws MissingResourceException if a key is absent from the bundle. The labels
        // are bound as named parameters :system, :ui and :unknown rather than spliced into the
        // SQL.
        params.addValue("system", resourceBundle.getString("Created_By_System"));
        params.addValue("ui", resourceBundle.getString("Created_By_UI"));
        params.addValue("unknown", resourceBundle.getString("Unknown_Source"));
        StringBuilder sql = queryBuilderPie(request, isSummary);
        getLogger().debug(String.format("QUERY:: %s", sql));

        // Each row becomes one pie slice. The query must alias its columns COLUMNNAME and
        // COUNTCOLUMNNAME for this mapper to read them.
        return jdbcTemplateNamed.query(sql.toString(), params,
                (RowMapper<SummaryPersonPieEntity>) (rs, rowNum) -> SummaryPersonPieEntity.builder()
                        .columnName(rs.getString("COLUMNNAME"))
                        .countColumnName(rs.getInt("COUNTCOLUMNNAME"))
                        .build());
    }



    /**
     * These shared builders must never be modified. Every query appends their current content, so
     * a change would leak into all later queries.
     */
    public static final StringBuilder QUERY_BEGIN_ONLY_USER_IDS = new StringBuilder("SELECT DISTINCT U.USERID ");

    public static final StringBuilder FILTER_ACTIVE_USERS = new StringBuilder(" WHERE U.STATUS=1 ");

    /**
     * Excludes hunt group and auto attendant user types. This needs the UserTypes table joined as
     * UT earlier in the query.
     */
    public static final StringBuilder FILTER_ACTIVE_USERS_BILL = new StringBuilder(" WHERE U.STATUS=1 AND UT.TYPENAME NOT IN ('Hunt Group', 'Auto Attendant') ");

    /**
     * Starts with AND, so it must follow one of the active-user WHERE fragments. It is appended
     * only in summary mode.
     */
    public static final StringBuilder EXCLUDE_AUTOMATICALLY_CREATED_USERS = new StringBuilder(" AND U.UPDATETYPE != 0 ");


    private StringBuilder queryBuilder(PersonnelListReportRequest request, boolean isSummary, boolean onlyUserIds, boolean showDetail, boolean isNuxt) {
        StringBuilder query = new StringBuilder();
        // The new UI path builds its own query, so the builder allocated above is discarded.
        if (isNuxt) {
            return newUiQueryBuilder(request, isSummary, onlyUserIds, showDetail);
        }
        query.append(onlyUserIds ? QUERY_BEGIN_ONLY_USER_IDS : QUERY_BEGIN);
        if (isSummary) {
            query.append(COMMON_JOINS);
            if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) && ContextManager.get().getLoginType().equals("bill"))
                query.append(" LEFT JOIN UserTypes UT ON U.USERTYPE = UT.ID ").append(FILTER_ACTIVE_USERS_BILL);
            else
                query.append(FILTER_ACTIVE_USERS);
            // Summary mode also drops rows with UPDATETYPE 0. Detail mode keeps them.
            query.append(EXCLUDE_AUTOMATICALLY_CREATED_USERS);
        } else {
            query.append(DETAIL_QUERY_PART);
            query.append(COMMON_JOINS);
            query.append(ContextManager.get().getLoginType().equalsIgnoreCase("bill") ? DETAIL_JOINS_BILL : DETAIL_JOINS);

            if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) && ContextManager.get().getLoginType().equals("bill"))
                query.append(FILTER_ACTIVE_USERS_BILL);
            else
                query.append(FILTER_ACTIVE_USERS);
        }
        // This comes after the active-user WHERE, so whatever it returns is added to an existing
        // WHERE clause and before the ORDER BY.
        query.append(filterSelector.getClauseString(request));
        query.append(createOrderByClause(request, isSummary));
        // OFFSET/FETCH is only valid after an ORDER BY, which is why every path through
        // createOrderByClause appends one. For example, start 20 and length 10 give " OFFSET 20
        // ROWS FETCH NEXT 10 ROWS ONLY", which is rows 21 to 30.
        query.append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");
        return query;
    }

    private StringBuilder newUiQueryBuilder(PersonnelListReportRequest request, boolean isSummary, boolean onlyUserIds, boolean showDetail) {
        // Bill mode is chosen only when a context and login type exist and the type equals "bill"
        // exactly (case-sensitive). Everything else is treated as "cs".
        String app = Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) && ContextManager.get().getLoginType().equals("bill") ? "bill" : "cs";
        StringBuilder query = new StringBuilder();
        // onlyUserIds wins over showDetail when choosing the select head.
        query.append(onlyUserIds ? QUERY_BEGIN_ONLY_USER_IDS : showDetail ? QUERY_BEGIN : QUERY_BEGIN_DO_NOT_SHOW_DETAIL);
        if (isSummary) {
            if (showDetail) {
                query.append(DETAIL_QUERY_PART).append(COMMON_JOINS).append(app.equals("bill") ? DETAIL_JOINS_BILL : DETAIL_JOINS);
            } else {
                // Adds a column to the select list before the joins. The spelling BUSSINESSNUMBERS
                // must match the ORDER BY target used for "businessnumber" in bill mode.
                query.append(app.equals("bill") ? " ,BUSSINESSNUMBERS" : "");
                query.append(COMMON_JOINS_DO_NOT_SHOW_DETAIL).append(app.equals("bill") ? (CharSequence) TEL_NUMBERS_JOIN_BILL : "");
            }
            if (app.equals("bill")) {
                // The bill filter references UT.TYPENAME, so the UT alias must be joined before
                // it. Only the no-detail path adds the UserTypes join here. The detail path adds
                // no UT join, so UT must come from the joins appended above.
                query.append(showDetail ? " " : " LEFT JOIN UserTypes UT ON U.USERTYPE = UT.ID ").append(FILTER_ACTIVE_USERS_BILL);
            } else
                query.append(FILTER_ACTIVE_USERS);
            query.append(EXCLUDE_AUTOMATICALLY_CREATED_USERS);
        } else {
            query.append(DETAIL_QUERY_PART);
            query.append(COMMON_JOINS);
            query.append(app.equals("bill") ? DETAIL_JOINS_BILL : DETAIL_JOINS);

            if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) && ContextManager.get().getLoginType().equals("bill"))
                query.append(FILTER_ACTIVE_USERS_BILL);
            else
                query.append(FILTER_ACTIVE_USERS);
        }
        query.append(filterSelector.getClauseString(request));
        query.append(createOrderByClauseSummary(request, showDetail, app));
        // Same paging tail as the legacy builder. It depends on createOrderByClauseSummary always
        // emitting an ORDER BY.
        query.append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY");
        return query;
    }

    // Only ASC or DESC is ever written into the SQL text.
    private static String sortDirection(Object keyword) {
        // String.valueOf turns a null keyword into "null", which sorts ascending. For example, "
        // Desc " gives DESC, and anything else gives ASC.
        return "desc".equalsIgnoreCase(String.valueOf(keyword).trim()) ? "DESC" : "ASC";
    }

    private static StringBuilder createOrderByClauseSummary(PersonnelListReportRequest request, boolean showDetail, String app) {
        StringBuilder condition = new StringBuilder();
        // Both the column name and the direction keyword are required for a requested sort.
        if (request.getOrderSortKeyword() != null && request.getOrderColumnName() != null) {
            switch (request.getOrderColumnName().toLowerCase()) {
                case "name":
                    // Sorting by name uses FIRSTNAME only.
                    condition.append(" ORDER BY FIRSTNAME ").append(sortDirection(request.getOrderSortKeyword()));
                    break;
                case "recordnumber":
                    condition.append(" ORDER BY EMPLOYEERECORDNUMBER ").append(sortDirection(request.getOrderSortKeyword()));
                    break;
                case "title":
                    condition.append(" ORDER BY TITLE ").append(sortDirection(request.getOrderSortKeyword()));
                    break;
                case "email":
                    condition.append(" ORDER BY EMAIL ").append(sortDirection(request.getOrderSortKeyword()));
                    break;
                case "site":
                    condition.append(" ORDER BY SITE ").append(sortDirection(request.getOrderSortKeyword()));
                    break;
                case "department":
                    condition.append(" ORDER BY DEPARTMENT ").append(sortDirection(request.getOrderSortKeyword()));
                    break;
                case "extension":
                    condition.append(" ORDER BY EXTENSIONS ").append(sortDirection(request.getOrderSortKeyword()));
                    break;
                case "businessnumber":
                    // Outside bill mode the business number sort falls back to U.USERID and keeps
                    // the requested direction.
                    condition.append(app.equals("bill") ? " ORDER BY BUSSINESSNUMBERS " : " ORDER BY U.USERID ").append(sortDirection(request.getOrderSortKeyword()));
                    break;
                default:
                    if (showDetail) {
                        switch (request.getOrderColumnName().toLowerCase()) {
                            case "profile":
                                condition.append(" ORDER BY PROFILE ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "huntgroup":
                                condition.append(" ORDER BY HUNT ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "businessnumber":
                                condition.append(" ORDER BY BUSSINESSNUMBERS ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "personnelnumber":
                                condition.append(" ORDER BY PERSONALNUMBERS ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "directnumber":
                                condition.append(" ORDER BY DIRECTNUMBERS ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "homenumber":
                                condition.append(" ORDER BY HOMENUMBERS ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "othernumber":
                                condition.append(" ORDER BY OTHERNUMBERS ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "language":
                                condition.append(" ORDER BY LOCALE ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "createddatetime":
                                condition.append(" ORDER BY CREATEDATETIME ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "updatedate":
                                condition.append(" ORDER BY UPDATEDON ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "logindate":
                                condition.append(" ORDER BY LOGINDATE ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "datasource":
                                condition.append(" ORDER BY DATASOURCE ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "type":
                                condition.append(" ORDER BY USERTYPE ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "boss":
                                condition.append(" ORDER BY BOSS ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            case "notes":
                                condition.append(" ORDER BY NOTES ").append(sortDirection(request.getOrderSortKeyword()));
                                break;
                            default:
                                // Unknown column names ignore the requested direction and always
                                // sort FIRSTNAME ascending.
                                condition.append(" ORDER BY FIRSTNAME ASC");
                                break;
                        }
                    } else
                        condition.append(" ORDER BY FIRSTNAME ASC");
            }

        } else {
            // Same default as createOrderByClause: order by U.USERID when either sort field is
            // missing.
            condition.append(" ORDER BY U.USERID ");
        }
        return condition;
    }

    private static StringBuilder createOrderByClause(PersonnelListReportRequest form, boolean isSummary) {
        StringBuilder condition = new StringBuilder();
        // A column index takes precedence over a column name. The name is only consulted when the
        // index is null.
        if (form.getOrderSortKeyword() != null && form.getOrderColumnIndex() != null) {
            switch (form.getOrderColumnIndex()) {

                case 0 -> condition.append(" ORDER BY FIRSTNAME ").append(sortDirection(form.getOrderSortKeyword()));
                case 1 -> condition.append(" ORDER BY EMPLOYEERECORDNUMBER ").append(sortDirection(form.getOrderSortKeyword()));
                case 2 -> condition.append(" ORDER BY TITLE ").append(sortDirection(form.getOrderSortKeyword()));
                case 3 -> condition.append(" ORDER BY EMAIL ").append(sortDirection(form.getOrderSortKeyword()));
                case 4 -> condition.append(" ORDER BY SITE ").append(sortDirection(form.getOrderSortKeyword()));
                case 5 -> condition.append(" ORDER BY DEPARTMENT ").append(sortDirection(form.getOrderSortKeyword()));
                case 6 -> condition.append(" ORDER BY PROFILE ").append(sortDirection(form.getOrderSortKeyword()));
                case 7 -> condition.append(" ORDER BY EXTENSIONS ").append(sortDirection(form.getOrderSortKeyword()));
                // In summary mode the hunt group column sorts by DATASOURCE instead of HUNT. The
                // summary query never appends DETAIL_QUERY_PART.
                case 8 -> {
                    if (isSummary) {
                        condition.append(" ORDER BY DATASOURCE ").append(sortDirection(form.getOrderSortKeyword()));
                    } else {
                        condition.append(" ORDER BY HUNT ").append(sortDirection(form.getOrderSortKeyword()));
                    }
                }
                case 9 -> condition.append(" ORDER BY BUSSINESSNUMBERS ").append(sortDirection(form.getOrderSortKeyword()));
                case 10 -> condition.append(" ORDER BY PERSONALNUMBERS ").append(sortDirection(form.getOrderSortKeyword()));
                case 11 -> condition.append(" ORDER BY DIRECTNUMBERS ").append(sortDirection(form.getOrderSortKeyword()));
                case 12 -> condition.append(" ORDER BY HOMENUMBERS ").append(sortDirection(form.getOrderSortKeyword()));
                case 13 -> condition.append(" ORDER BY OTHERNUMBERS ").append(sortDirection(form.getOrderSortKeyword()));
                case 14 -> condition.append(" ORDER BY LOCALE ").append(sortDirection(form.getOrderSortKeyword()));
                case 15 -> condition.append(" ORDER BY CREATEDATETIME ").append(sortDirection(form.getOrderSortKeyword()));
                case 16 -> condition.append(" ORDER BY UPDATEDON ").append(sortDirection(form.getOrderSortKeyword()));
                case 17 -> condition.append(" ORDER BY LOGINDATE ").append(sortDirection(form.getOrderSortKeyword()));
                case 18 -> condition.append(" ORDER BY DATASOURCE ").append(sortDirection(form.getOrderSortKeyword()));
                case 19 -> condition.append(" ORDER BY USERTYPE ").append(sortDirection(form.getOrderSortKeyword()));
                case 20 -> condition.append(" ORDER BY BOSS ").append(sortDirection(form.getOrderSortKeyword()));
                case 21 -> condition.append(" ORDER BY NOTES ").append(sortDirection(form.getOrderSortKeyword()));
                // An out-of-range index ignores the requested direction and always sorts FIRSTNAME
                // ascending.
                default -> condition.append(" ORDER BY FIRSTNAME ASC");
            }

        } else if (form.getOrderSortKeyword() != null && form.getOrderColumnName() != null) {
            switch (form.getOrderColumnName().toLowerCase()) {
                case "name" -> condition.append(" ORDER BY FIRSTNAME ").append(sortDirection(form.getOrderSortKeyword()));
                case "recordnumber" ->
                        condition.append(" ORDER BY EMPLOYEERECORDNUMBER ").append(sortDirection(form.getOrderSortKeyword()));
                case "title" -> condition.append(" ORDER BY TITLE ").append(sortDirection(form.getOrderSortKeyword()));
                case "email" -> condition.append(" ORDER BY EMAIL ").append(sortDirection(form.getOrderSortKeyword()));
                case "site" -> condition.append(" ORDER BY SITE ").append(sortDirection(form.getOrderSortKeyword()));
                case "department" -> condition.append(" ORDER BY DEPARTMENT ").append(sortDirection(form.getOrderSortKeyword()));
                case "profile" -> condition.append(" ORDER BY PROFILE ").append(sortDirection(form.getOrderSortKeyword()));
                case "extension" -> condition.append(" ORDER BY EXTENSIONS ").append(sortDirection(form.getOrderSortKeyword()));
                // Mirrors index 8: in summary mode the hunt group sort uses DATASOURCE.
                case "huntgroup" -> {
                    if (isSummary) {
                        condition.append(" ORDER BY DATASOURCE ").append(sortDirection(form.getOrderSortKeyword()));
                    } else {
                        condition.append(" ORDER BY HUNT ").append(sortDirection(form.getOrderSortKeyword()));
                    }
                }
                case "businessnumber" ->
                        condition.append(" ORDER BY BUSSINESSNUMBERS ").append(sortDirection(form.getOrderSortKeyword()));
                case "personnelnumber" ->
                        condition.append(" ORDER BY PERSONALNUMBERS ").append(sortDirection(form.getOrderSortKeyword()));
                case "directnumber" -> condition.append(" ORDER BY DIRECTNUMBERS ").append(sortDirection(form.getOrderSortKeyword()));
                case "homenumber" -> condition.append(" ORDER BY HOMENUMBERS ").append(sortDirection(form.getOrderSortKeyword()));
                case "othernumber" -> condition.append(" ORDER BY OTHERNUMBERS ").append(sortDirection(form.getOrderSortKeyword()));
                case "language" -> condition.append(" ORDER BY LOCALE ").append(sortDirection(form.getOrderSortKeyword()));
                case "createddatetime" ->
                        condition.append(" ORDER BY CREATEDATETIME ").append(sortDirection(form.getOrderSortKeyword()));
                case "updatedate" -> condition.append(" ORDER BY UPDATEDON ").append(sortDirection(form.getOrderSortKeyword()));
                case "logindate" -> condition.append(" ORDER BY LOGINDATE ").append(sortDirection(form.getOrderSortKeyword()));
                case "datasource" -> condition.append(" ORDER BY DATASOURCE ").append(sortDirection(form.getOrderSortKeyword()));
                case "type" -> condition.append(" ORDER BY USERTYPE ").append(sortDirection(form.getOrderSortKeyword()));
                case "boss" -> condition.append(" ORDER BY BOSS ").append(sortDirection(form.getOrderSortKeyword()));
                case "notes" -> condition.append(" ORDER BY NOTES ").append(sortDirection(form.getOrderSortKeyword()));
                default -> condition.append(" ORDER BY FIRSTNAME ASC");
            }

        } else {
            // With no sort requested, rows are ordered by U.USERID with no direction, so
            // ascending. This keeps paging deterministic.
            condition.append(" ORDER BY U.USERID ");
        }
        return condition;
    }


}
