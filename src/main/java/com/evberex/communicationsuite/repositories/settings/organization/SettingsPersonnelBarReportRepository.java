/*
 * Builds and runs SQL Server bar-chart queries over active users, keyed in three ways: on each
 * user's UPDATEDON, on each user's latest login, and on the creation source held in UPDATETYPE
 * against CREATEDATETIME. Each public method gets the locale from the context user, binds
 * localized labels as named parameters and picks a time bucket (hour, weekday, month, year or day)
 * from the request's date type and range length. It then asks its private builder for the SQL and
 * maps each row with the column set of that bucket. Builder and mapper repeat the same bucket
 * tests in the same order, so each mapper reads the columns its builder branch selects. All three
 * queries wrap one derived table, A, made from the static fragments plus the filter clause from
 * the selector.
 */
package com.evberex.communicationsuite.repositories.settings.organization;

import com.evberex.communicationsuite.models.entities.reports.bar.BarChartReportEntity;
import com.evberex.communicationsuite.models.filters.reports.PersonnelListFilterSelector;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsPersonnelBarReportRepository;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.DateTimeUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring registers this as a repository bean; apart from the shared static SQL fragments it holds
 * only the three collaborators set in the constructor, and keeps no per-request state.
 */
@Repository
public class SettingsPersonnelBarReportRepository implements ISettingsPersonnelBarReportRepository, LoggerSupport {

    /**
     * Measures a relative date range with minDfiff; that result plus one, called min below,
     * decides which time bucket a chart uses.
     */
    private DateTimeUtility dateTimeUtility;

    /**
     * Runs every chart query, resolving named parameters such as :isExport from the
     * MapSqlParameterSource built per call.
     */
    private NamedParameterJdbcTemplate jdbcTemplateNamed;

    /**
     * Turns the request's filters into SQL text that is placed inside derived table A, right after
     * the active-status condition.
     */
    private PersonnelListFilterSelector filterSelector;

    /**
     * Separator placed between each SELECT list and the opening parenthesis of derived table A.
     */
    private static final StringBuilder FROM= new StringBuilder(" FROM ");

   /**
    * Column list of derived table A. It ends in a comma, so DETAIL_QUERY_PART must be appended
    * directly after it to finish the list.
    */
   public static final StringBuilder QUERY_BEGIN=new StringBuilder(" SELECT DISTINCT  U.FIRSTNAME, U.CREATEDATETIME,   H.HUNTID,  U.UPDATETYPE AS UPDATETYPE, ");
    /**
     * Adds UPDATEDON and a correlated subquery giving each user's most recent LOGINDATETIME as
     * LOGINDATE, which the login chart matches against UserLogin rows.
     */
    public static final StringBuilder DETAIL_QUERY_PART=new StringBuilder(" U.UPDATEDON, (SELECT MAX(LOGINDATETIME) FROM UserLogin WHERE U.USERID = UserLogin.USERID ) AS LOGINDATE ");
   /**
    * The LEFT JOIN keeps users with no matching HuntMembers row, giving them a NULL HUNTID; a user
    * in several hunts with nonzero status yields one row per hunt, which SELECT DISTINCT keeps
    * apart because HUNTID differs.
    */
   public static final StringBuilder COMMON_JOINS=new StringBuilder(" FROM Users U LEFT JOIN HuntMembers H ON H.USERID = U.USERID AND H.STATUS != 0 ");
    /**
     * Restricts A to users whose STATUS is 1. The filter clause is appended right after this
     * condition, so that clause must be text that can follow it inside the derived table.
     */
    public static final StringBuilder QUERY_END=new StringBuilder(" WHERE U.STATUS=1 ");

    /**
     * Updated-on chart. The bar value comes from rank1 and USERNAME is the empty string the query
     * selects, so rows differ only by their date fields.
     */
    @Override
    public List<BarChartReportEntity> getBarChartOfUpdatedOnOrder(PersonnelListReportRequest barChartFilter, User user) {
        // The user argument is replaced by the user held in ContextManager, so the caller's value
        // is never read; its locale string picks the language of the bundle.
        user = ContextManager.get().getUser();
        // ResourceBundle falls back to the default messages bundle when no localized one exists
        // and throws MissingResourceException when none exists at all; getString throws the same
        // exception for a missing key.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        // One parameter map serves whichever of the five bucket queries runs below.
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("system", bundle.getString("Created_By_System"));
        params.addValue("ui", bundle.getString("Created_By_UI"));
        params.addValue("unknown", bundle.getString("Unknown_Source"));
        params.addValue("isExport",0);
        // flag marks a relative date type. Only then is min computed, so for other types min stays
        // 0 and every range test below is guarded by flag.
        boolean flag = Constants.Headers.RELATIVE_DATE_TYPES.contains(barChartFilter.getT1DateType());
        Long min = 0L;
        // Worked cases for a relative type other than 1, 2, 3, 4, 7 and 8: a min of 1000 gives the
        // hour bucket, 2000 the day bucket, 100000 the month bucket and 600000 the year bucket.
        if(Constants.Headers.RELATIVE_DATE_TYPES.contains(barChartFilter.getT1DateType()))
            min = dateTimeUtility.minDfiff(barChartFilter.getT1DateStart(), barChartFilter.getT1DateEnd())+1;
        // queryBuilderUpdatedOrder recomputes flag and min and runs the same tests, so the branch
        // chosen below matches the SELECT list it produced.
        StringBuilder str = queryBuilderUpdatedOrder(barChartFilter);
        // Logs the full SQL text at debug level.
        getLogger().debug("QUERYOFBAR :: "+str);
        // Hour bucket: absolute types 1 and 2, or any relative range with min up to 1441. This
        // test runs first, so it wins over every other bucket.
        if(barChartFilter.getT1DateType() == 1 || barChartFilter.getT1DateType() == 2 ||
                ((flag) && min<=1441))
            return jdbcTemplateNamed.query(str.toString(), params, (rs, rowMapper) -> {
                // The count comes from rank1, the per-bucket maximum computed in the outer query;
                // the inner COUNT column is not selected outward and so cannot be read here.
                return BarChartReportEntity.builder()
                        .userName(rs.getString("USERNAME"))
                        .count(rs.getInt("rank1"))
                        .year(rs.getInt("YEAR"))
                        .month(rs.getShort("MONTH"))
                        .day(rs.getShort("DAY"))
                        .hour(rs.getShort("HOUR"))
                        .build();
            });
        else if(barChartFilter.getT1DateType() == 3 || barChartFilter.getT1DateType() == 4)
            return jdbcTemplateNamed.query(str.toString(), params, (rs, rowMapper) -> {
                // Types 3 and 4 use the weekday bucket. DATEPART(dw) yields 1 to 7; 1 becomes 7
                // and the rest drop by one, so 2 becomes 1 and 7 becomes 6. Under SQL Server's
                // default DATEFIRST of 7 this turns a Sunday-first week into a Monday-first one.
                return BarChartReportEntity.builder()
                        .userName(rs.getString("USERNAME"))
                        .count(rs.getInt("rank1"))
                        .year(rs.getInt("YEAR"))
                        .dayOfWeek(rs.getShort("DAYOFWEEK")==1? (short)7: (short)(rs.getShort("DAYOFWEEK")-1))
                        .build();
            });
        else if(barChartFilter.getT1DateType() == 7 || ((flag) && min<=525601 && min>44641))
            return jdbcTemplateNamed.query(str.toString(), params, (rs, rowMapper) -> {
                // Month bucket: type 7, or a relative min above 44641 and up to 525601. Because
                // this test precedes the year test, a min of 525600 or 525601 lands here even
                // though the year test would also match.
                return BarChartReportEntity.builder()
                        .userName(rs.getString("USERNAME"))
                        .count(rs.getInt("rank1"))
                        .year(rs.getInt("YEAR"))
                        .month(rs.getShort("MONTH"))
                        .build();
            });
        else if(barChartFilter.getT1DateType() == 8 || ((flag) && min>=525600))
            return jdbcTemplateNamed.query(str.toString(), params, (rs, rowMapper) -> {
                // Year bucket: type 8, or a relative min of 525600 or more; through the relative
                // test, only values above 525601 actually reach it.
                return BarChartReportEntity.builder()
                        .userName(rs.getString("USERNAME"))
                        .count(rs.getInt("rank1"))
                        .year(rs.getInt("YEAR"))
                        .build();
            });
        else
            return jdbcTemplateNamed.query(str.toString(), params, (rs, rowMapper) -> {
                // Day bucket: every remaining case, such as a non-relative type outside 1, 2, 3,
                // 4, 7 and 8, or a relative min from 1442 to 44641 whose type is none of those.
                return BarChartReportEntity.builder()
                        .userName(rs.getString("USERNAME"))
                        .count(rs.getInt("rank1"))
                        .year(rs.getInt("YEAR"))
                        .month(rs.getShort("MONTH"))
                        .day(rs.getShort("DAY"))
                        .build();
            });
    }

    /**
     * Latest-login chart. It chooses the bucket exactly as the updated-on chart does, but from the
     * T2 date fields, and every row carries the fixed label 'date' as USERNAME.
     */
    @Override
    public List<BarChartReportEntity> getBarChartOfLoginDateOrder(PersonnelListReportRequest barChartFilter, User user) {
        user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("system", bundle.getString("Created_By_System"));
        params.addValue("ui", bundle.getString("Created_By_UI"));
        params.addValue("unknown", bundle.getString("Unknown_Source"));
        params.addValue("isExport", 0);
        // The T2 type, start and end read here are the same fields queryBuilderLoginDateOrder
        // reads; changing one side alone would make a mapper read columns the query lacks.
        boolean flag = Constants.Headers.RELATIVE_DATE_TYPES.contains(barChartFilter.getT2DateType());
        Long min = 0L;
        if(Constants.Headers.RELATIVE_DATE_TYPES.contains(barChartFilter.getT2DateType()))
            min = dateTimeUtility.minDfiff(barChartFilter.getT2DateStart(), barChartFilter.getT2DateEnd())+ 1;
        StringBuilder str = queryBuilderLoginDateOrder(barChartFilter);
        getLogger().debug("QUERYOFBAR :: "+str);
        // A relative range with min up to 1441 falls here even when the T2 type is 3 or 4, since
        // this test runs first.
        if(barChartFilter.getT2DateType() == 1|| barChartFilter.getT2DateType() == 2
                || ((flag) && min<=1441))
            return jdbcTemplateNamed.query(str.toString(), params, (rs, rowMapper) -> {
                // The hour is read under the name hours because the login query aliases it that
                // way, unlike the HOUR alias in the other two charts.
                return BarChartReportEntity.builder()
                        .userName(rs.getString("USERNAME"))
                        .count(rs.getInt("rank1"))
                        .year(rs.getInt("YEAR"))
                        .month(rs.getShort("MONTH"))
                        .day(rs.getShort("DAY"))
                        .hour(rs.getShort("hours"))
                        .build();
            });
        else if(barChartFilter.getT2DateType() == 3 || barChartFilter.getT2DateType() == 4)
            return jdbcTemplateNamed.query(str.toString(), params, (rs, rowMapper) -> {
                // Same weekday remapping as the updated-on chart; for instance a stored 3 reaches
                // the entity as 2.
                return BarChartReportEntity.builder()
                        .userName(rs.getString("USERNAME"))
                        .count(rs.getInt("rank1"))
                        .year(rs.getInt("YEAR"))
                        .dayOfWeek(rs.getShort("DAYOFWEEK")==1? (short)7: (short)(rs.getShort("DAYOFWEEK")-1))
                        .build();
            });
        else if(barChartFilter.getT2DateType() == 7 || ((flag) && min<=525601 && min>44641))
            return jdbcTemplateNamed.query(str.toString(), params, (rs, rowMapper) -> {
                // Month bucket, reached by type 7 or a relative min from 44642 to 525601.
                return BarChartReportEntity.builder()
                        .userName(rs.getString("USERNAME"))
                        .count(rs.getInt("rank1"))
                        .year(rs.getInt("YEAR"))
                        .month(rs.getShort("MONTH"))
                        .build();
            });
        else if(barChartFilter.getT2DateType() == 8 || ((flag) && min>=525600))
            return jdbcTemplateNamed.query(str.toString(), params, (rs, rowMapper) -> {
                // Year bucket; the query selects only YEAR among the date fields, so no month,
                // day, hour or weekday is set on these entities.
                return BarChartReportEntity.builder()
                        .userName(rs.getString("USERNAME"))
                        .count(rs.getInt("rank1"))
                        .year(rs.getInt("YEAR"))
                        .build();
            });
        else
        return jdbcTemplateNamed.query(str.toString(), params, (rs, rowMapper) -> {
            // Day bucket fallback; hour and weekday stay unset on the entity.
            return BarChartReportEntity.builder()
                    .userName(rs.getString("USERNAME"))
                    .count(rs.getInt("rank1"))
                    .year(rs.getInt("YEAR"))
                    .month(rs.getShort("MONTH"))
                    .day(rs.getShort("DAY"))
                    .build();
        });
    }

    /**
     * Creation-source chart. Each row is labelled with a source name and its bar value comes from
     * the COUNT column, so every mapper here reads COUNT instead of rank1.
     */
    @Override
    public List<BarChartReportEntity> getBarChartOfCreatedByOrder(PersonnelListReportRequest barChartFilter, User user) {
        user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("system", bundle.getString("Created_By_System"));
        params.addValue("ui", bundle.getString("Created_By_UI"));
        params.addValue("unknown", bundle.getString("Unknown_Source"));
        params.addValue("isExport",0);
        // Uses the T3 fields, the same ones queryBuilderCreatedByOrder reads.
        boolean flag = Constants.Headers.RELATIVE_DATE_TYPES.contains(barChartFilter.getT3DateType());
        Long min = 0L;
        if(Constants.Headers.RELATIVE_DATE_TYPES.contains(barChartFilter.getT3DateType()))
            min = dateTimeUtility.minDfiff(barChartFilter.getT3DateStart(), barChartFilter.getT3DateEnd())+ 1;
        StringBuilder str = queryBuilderCreatedByOrder(barChartFilter);
        getLogger().debug("QUERYOFBAR :: "+str);
        // Tests run in the same order as in the other charts: hour, weekday, month, year, then
        // day.
        if( barChartFilter.getT3DateType() == 1 || barChartFilter.getT3DateType() == 2 ||
                ((flag) && min<=1441))
            return jdbcTemplateNamed.query(str.toString(), params, (rs, rowMapper) -> {
                // USERNAME holds the source label built from UPDATETYPE, so one time bucket can
                // yield several rows, one per label, including a NULL label for UPDATETYPE values
                // outside 0 to 2.
                return BarChartReportEntity.builder()
                        .userName(rs.getString("USERNAME"))
                        .count(rs.getInt("COUNT"))
                        .year(rs.getInt("YEAR"))
                        .month(rs.getShort("MONTH"))
                        .day(rs.getShort("DAY"))
                        .hour(rs.getShort("HOUR"))
                        .build();
            });
        else if( barChartFilter.getT3DateType() == 3 || barChartFilter.getT3DateType() == 4)
            return jdbcTemplateNamed.query(str.toString(), params, (rs, rowMapper) -> {
                // The weekday query also selects MONTH and DAY, but only YEAR and the remapped
                // weekday reach the entity.
                return BarChartReportEntity.builder()
                        .userName(rs.getString("USERNAME"))
                        .count(rs.getInt("COUNT"))
                        .year(rs.getInt("YEAR"))
                        .dayOfWeek(rs.getShort("DAYOFWEEK")==1? (short)7: (short)(rs.getShort("DAYOFWEEK")-1))
                        .build();
            });
        else if(barChartFilter.getT3DateType() == 7 || ((flag) && min<=525601 && min>44641))
            return jdbcTemplateNamed.query(str.toString(), params, (rs, rowMapper) -> {
                // Month bucket; the entity gets YEAR and MONTH but no day.
                return BarChartReportEntity.builder()
                        .userName(rs.getString("USERNAME"))
                        .count(rs.getInt("COUNT"))
                        .year(rs.getInt("YEAR"))
                        .month(rs.getShort("MONTH"))
                        .build();
            });
        else if(barChartFilter.getT3DateType() == 8 || ((flag) && min>=525600))
            return jdbcTemplateNamed.query(str.toString(), params, (rs, rowMapper) -> {
                // Year bucket; only the label, count and YEAR are mapped.
                return BarChartReportEntity.builder()
                        .userName(rs.getString("USERNAME"))
                        .count(rs.getInt("COUNT"))
                        .year(rs.getInt("YEAR"))
                        .build();
            });
        else
        return jdbcTemplateNamed.query(str.toString(), params, (rs, rowMapper) -> {
            // Day bucket fallback, mapping YEAR, MONTH and DAY.
            return BarChartReportEntity.builder()
                    .userName(rs.getString("USERNAME"))
                    .count(rs.getInt("COUNT"))
                    .year(rs.getInt("YEAR"))
                    .month(rs.getShort("MONTH"))
                    .day(rs.getShort("DAY"))
                    .build();
        });
    }




    /**
     * Builds the updated-on SQL in three layers: A, the filtered active users; B, one row per
     * first name and UPDATEDON bucket, with rank1 numbering those rows; and an outer SELECT
     * DISTINCT keeping the largest rank1 per bucket. The nested ifs negate the caller's tests in
     * the same order, so the innermost branch builds the day query and the else branches, from
     * inside out, build the year, month, weekday and hour queries.
     */
    private StringBuilder queryBuilderUpdatedOrder(PersonnelListReportRequest barChartFilter){
        StringBuilder forColumns = new StringBuilder();
        // flag and min are recomputed from the T1 fields exactly as the caller computes them; the
        // two copies must stay identical.
        boolean flag = Constants.Headers.RELATIVE_DATE_TYPES.contains(barChartFilter.getT1DateType());
        Long min = 0L;
        if(Constants.Headers.RELATIVE_DATE_TYPES.contains(barChartFilter.getT1DateType()))
            min = dateTimeUtility.minDfiff(barChartFilter.getT1DateStart(), barChartFilter.getT1DateEnd())+ 1;
        // Entered unless the hour bucket applies; the outermost else builds the hour query.
        if(barChartFilter.getT1DateType() != 1 && barChartFilter.getT1DateType()  != 2 &&
                (!(flag) || min>1441)) {
            // Entered unless the type is 3 or 4, which get the weekday query.
            if(barChartFilter.getT1DateType() != 3 && barChartFilter.getT1DateType()  != 4)  {
                // Entered unless the month bucket applies, using the same condition the caller
                // uses.
                if(barChartFilter.getT1DateType() != 7 && (!(flag) || min>525601 || min<=44641)) {
                    // Entered unless the year bucket applies; what remains is the day bucket.
                    if(barChartFilter.getT1DateType() != 8 && (!(flag) || min<525600) ) {
                        // rank1 numbers the per-name groups that share a calendar date. The
                        // outer max per bucket, together with DISTINCT, leaves one row per day,
                        // carrying the top number. For example, within one month, three first
                        // names updated on the 5th give rank1 values 1, 2 and 3 and a bar of 3.
                        forColumns.append(" SELECT distinct '' as username, max(rank1) over (partition by YEAR, MONTH, DAY) as rank1,  YEAR, MONTH, DAY " +
                                " FROM( SELECT FIRSTNAME, count(*) as COUNT,  row_number() over (partition by DATEPART(yy, A.UPDATEDON), DATEPART(mm, A.UPDATEDON), DATEPART(dd, A.UPDATEDON)" +
                                " order by DATEPART(dd, A.UPDATEDON) ASC) as rank1,  DATEPART(yy, A.UPDATEDON) as YEAR, DATEPART(mm, A.UPDATEDON) as MONTH, " +
                                " DATEPART(dd, A.UPDATEDON) as DAY ");
                        // Opens derived table A. The fragments must keep this order: QUERY_BEGIN's
                        // trailing comma is completed by DETAIL_QUERY_PART, and QUERY_END's WHERE
                        // is continued by the filter clause.
                        forColumns.append(FROM).append(" ( ");
                        forColumns.append(QUERY_BEGIN);
                        forColumns.append(DETAIL_QUERY_PART);
                        forColumns.append(COMMON_JOINS);
                        forColumns.append(QUERY_END);
                        // The filter text lands inside A, so it narrows which users are counted
                        // before any grouping happens.
                        forColumns.append(filterSelector.getClauseString(barChartFilter));
                        forColumns.append(" )A ");
                        // Grouping on FIRSTNAME means users who share a first name and an update
                        // date form one B row and add only one to rank1.
                        forColumns.append(" GROUP BY DATEPART(yy, A.UPDATEDON), DATEPART(mm, A.UPDATEDON), " +
                                " DATEPART(dd, A.UPDATEDON), FIRSTNAME ) B " +
                                " ORDER BY YEAR ASC , MONTH ASC, DAY ASC, rank1 desc");
                    }else{
                        // Year bucket: rank1 numbers first-name groups within each UPDATEDON year
                        // and the outer maximum per YEAR is the bar; four first names updated
                        // during one year give a bar of 4.
                        forColumns.append(" SELECT distinct '' as username, max(rank1) over (partition by YEAR) as rank1,  YEAR " +
                                " FROM( SELECT FIRSTNAME, count(*) as COUNT,  row_number() over (partition by DATEPART(yy, A.UPDATEDON)" +
                                " order by DATEPART(yy, A.UPDATEDON) ASC) as rank1,  DATEPART(yy, A.UPDATEDON) as YEAR ");
                        forColumns.append(FROM).append(" ( ");
                        forColumns.append(QUERY_BEGIN);
                        forColumns.append(DETAIL_QUERY_PART);
                        forColumns.append(COMMON_JOINS);
                        forColumns.append(QUERY_END);
                        forColumns.append(filterSelector.getClauseString(barChartFilter));
                        forColumns.append(" )A ");
                        forColumns.append(" GROUP BY DATEPART(yy, A.UPDATEDON),  FIRSTNAME ) B " +
                                " ORDER BY YEAR ASC, rank1 desc ");
                    }
                } else {
                    // Month bucket: B holds one row per year, month and first name, and the outer
                    // query keeps the largest rank1 for each YEAR and MONTH pair.
                    forColumns.append(" SELECT distinct '' as username, max(rank1) over (partition by YEAR, MONTH) as rank1,  " +
                            " YEAR, MONTH " +
                            " FROM( SELECT FIRSTNAME, count(*) as COUNT,  row_number() over (partition by DATEPART(mm, A.UPDATEDON)" +
                            " order by DATEPART(mm, A.UPDATEDON) ASC) as rank1,  DATEPART(yy, A.UPDATEDON) as YEAR, DATEPART(mm, A.UPDATEDON) as MONTH ");
                    forColumns.append(FROM).append(" ( ");
                    forColumns.append(QUERY_BEGIN);
                    forColumns.append(DETAIL_QUERY_PART);
                    forColumns.append(COMMON_JOINS);
                    forColumns.append(QUERY_END);
                    forColumns.append(filterSelector.getClauseString(barChartFilter));
                    forColumns.append(" )A ");
                    forColumns.append(" GROUP BY DATEPART(yy, A.UPDATEDON), DATEPART(mm, A.UPDATEDON), " +
                            "  FIRSTNAME ) B " +
                            " ORDER BY YEAR ASC , MONTH ASC, rank1 desc ");
                }
            } else {
                // Weekday bucket: B also groups on year, month and day, so each calendar date
                // stays a separate output row carrying its own DAYOFWEEK.
                forColumns.append(" SELECT distinct '' as username, max(rank1) over (partition by YEAR, MONTH, DAY, DAYOFWEEK) as rank1, " +
                        "YEAR, MONTH, DAY, DAYOFWEEK " +
                        "FROM( SELECT FIRSTNAME, count(*) as COUNT,  row_number() over (partition by DATEPART(dw, A.UPDATEDON)" +
                        " order by DATEPART(dw, A.UPDATEDON) ASC) as rank1,  DATEPART(yy, A.UPDATEDON) as YEAR, DATEPART(mm, A.UPDATEDON) as MONTH, " +
                        " DATEPART(dd, A.UPDATEDON) as DAY, " +
                        " DATEPART(dw, A.UPDATEDON) AS DAYOFWEEK ");
                forColumns.append(FROM).append(" ( ");
                forColumns.append(QUERY_BEGIN);
                forColumns.append(DETAIL_QUERY_PART);
                forColumns.append(COMMON_JOINS);
                forColumns.append(QUERY_END);
                forColumns.append(filterSelector.getClauseString(barChartFilter));
                forColumns.append(" )A ");
                forColumns.append(" GROUP BY DATEPART(yy, A.UPDATEDON), DATEPART(mm, A.UPDATEDON), " +
                        " DATEPART(dd, A.UPDATEDON), DATEPART(dw, A.UPDATEDON), FIRSTNAME ) B " +
                        " ORDER BY YEAR ASC , MONTH ASC, DAY ASC, DAYOFWEEK ASC, rank1 desc ");
            }
        }else {
            // Hour bucket: rows stay separate per date and hour, and the SELECT list gives YEAR,
            // MONTH, DAY and HOUR, the columns the hour mapper reads.
            forColumns.append(" SELECT  distinct '' as username, max(rank1) over (partition by YEAR, MONTH, DAY, HOUR) as rank1, " +
                    " YEAR, MONTH, DAY, HOUR " +
                    "FROM( SELECT FIRSTNAME, count(*) as COUNT,  row_number() over (partition by DATEPART(hh, A.UPDATEDON)" +
                    " order by DATEPART(hh, A.UPDATEDON) ASC) as rank1,  DATEPART(yy, A.UPDATEDON) as YEAR, DATEPART(mm, A.UPDATEDON) as MONTH, " +
                    " DATEPART(dd, A.UPDATEDON) as DAY, " +
                    " DATEPART(hh, A.UPDATEDON) as HOUR ");
            forColumns.append(FROM).append(" ( ");
            forColumns.append(QUERY_BEGIN);
            forColumns.append(DETAIL_QUERY_PART);
            forColumns.append(COMMON_JOINS);
            forColumns.append(QUERY_END);
            forColumns.append(filterSelector.getClauseString(barChartFilter));
            forColumns.append(" )A ");
            forColumns.append(" GROUP BY DATEPART(yy, A.UPDATEDON), DATEPART(mm, A.UPDATEDON), " +
                    " DATEPART(dd, A.UPDATEDON), DATEPART(hh, A.UPDATEDON), FIRSTNAME ) B " +
                    "  ORDER BY YEAR ASC , MONTH ASC, DAY ASC, HOUR ASC, rank1 desc ");
        }
        // Returns the builder itself; the caller converts it with toString before running it.
        return forColumns;
    }

    /**
     * Builds the latest-login SQL. A serves only as an IN list: UserLogin rows whose LOGINDATETIME
     * equals some filtered user's LOGINDATE are joined to Users, grouped by login date parts and
     * first name, numbered by rank1 within each bucket and reduced to the largest rank1 per
     * bucket.
     */
    private StringBuilder queryBuilderLoginDateOrder(PersonnelListReportRequest barChartFilter){
        StringBuilder forColumns = new StringBuilder();
        // Uses the T2 fields, mirroring getBarChartOfLoginDateOrder; the branch order below
        // matches its tests.
        boolean flag = Constants.Headers.RELATIVE_DATE_TYPES.contains(barChartFilter.getT2DateType());
        Long min = 0L;
        if(Constants.Headers.RELATIVE_DATE_TYPES.contains(barChartFilter.getT2DateType()))
            min = dateTimeUtility.minDfiff(barChartFilter.getT2DateStart(), barChartFilter.getT2DateEnd())+ 1;
        // Entered unless the hour bucket applies; the outermost else builds the hour query.
        if(barChartFilter.getT2DateType() != 1 && barChartFilter.getT2DateType()  != 2 &&
                (!(flag) || min>1441)) {
            // Types 3 and 4 skip this block and get the weekday query.
            if(barChartFilter.getT2DateType() != 3 && barChartFilter.getT2DateType()  != 4)  {
                // Entered unless the month bucket applies.
                if(barChartFilter.getT2DateType() != 7 && (!(flag) || min>525601 || min<=44641)) {
                    // Entered unless the year bucket applies, leaving the day bucket.
                    if(barChartFilter.getT2DateType() != 8 && (!(flag) || min<525600) ) {
                        // Day bucket; 'date' is a fixed label written into USERNAME for every row.
                        forColumns.append(" SELECT distinct 'date' as username, max(rank1) over (partition by YEAR, MONTH, DAY) as rank1, " +
                                " YEAR, MONTH, DAY" +
                                " FROM ( ");
                        // The LEFT JOIN keeps login rows with no matching user; their first name
                        // is NULL and they group together as one name.
                        forColumns.append(" SELECT DATEPART(yy, LOGINDATETIME) YEAR,  DATEPART(mm,LOGINDATETIME) MONTH, " +
                                "  DATEPART(dd,LOGINDATETIME) DAY , " +
                                " COUNT(*) AS COUNT, u2.FIRSTNAME AS USERNAME, " +
                                " row_number() over (partition by DATEPART(yy, LOGINDATETIME), DATEPART(mm, LOGINDATETIME), DATEPART(dd, LOGINDATETIME)" +
                                " order by DATEPART(dd, LOGINDATETIME) ASC) as rank1 " +
                                " FROM UserLogin u1 LEFT JOIN Users u2 ON u1.USERID = u2.USERID " +
                                " WHERE u1.LOGINDATETIME in (SELECT LOGINDATE");
                        // A is opened inside the IN subquery, so the closing text appended after
                        // the filter must end both A and the IN list.
                        forColumns.append(FROM).append(" ( ");
                        forColumns.append(QUERY_BEGIN);
                        forColumns.append(DETAIL_QUERY_PART);
                        forColumns.append(COMMON_JOINS);
                        forColumns.append(QUERY_END);
                        forColumns.append(filterSelector.getClauseString(barChartFilter));
                        // Closes A and then the IN list; the GROUP BY that follows belongs to the
                        // middle query.
                        forColumns.append(" )A )");
                        // After DISTINCT each bucket has one row, so ordering by rank1 ascending
                        // only matters after the date columns.
                        forColumns.append(" GROUP BY DATEPART(yy, LOGINDATETIME), DATEPART(mm, LOGINDATETIME), " +
                                " DATEPART(dd, LOGINDATETIME), " +
                                " FIRSTNAME " +
                                " ) B ORDER BY YEAR, MONTH, DAY, rank1 ");
                    }else{
                        // Year bucket: rank1 numbers first-name groups within each login year, and
                        // the outer maximum per year is the bar.
                        forColumns.append(" SELECT distinct 'date' as username, max(rank1) over (partition by year) as rank1, " +
                                " YEAR" +
                                " FROM ( ");
                        forColumns.append(" SELECT DATEPART(yy, LOGINDATETIME) YEAR, " +
                                " COUNT(*) AS COUNT, u2.FIRSTNAME AS USERNAME, " +
                                " row_number() over (partition by DATEPART(yy, LOGINDATETIME)" +
                                " order by DATEPART(yy, LOGINDATETIME) ASC) as rank1 " +
                                " FROM UserLogin u1 LEFT JOIN Users u2 ON u1.USERID = u2.USERID " +
                                " WHERE u1.LOGINDATETIME in (SELECT LOGINDATE");
                        forColumns.append(FROM).append(" ( ");
                        forColumns.append(QUERY_BEGIN);
                        forColumns.append(DETAIL_QUERY_PART);
                        forColumns.append(COMMON_JOINS);
                        forColumns.append(QUERY_END);
                        forColumns.append(filterSelector.getClauseString(barChartFilter));
                        forColumns.append(" )A )");
                        forColumns.append(" GROUP BY DATEPART(yy, LOGINDATETIME)," +
                                " FIRSTNAME " +
                                " ) B ORDER BY YEAR, rank1 ");
                    }
                } else {
                    // Month bucket: B groups by login year, month and first name, and the outer
                    // query keeps the largest rank1 per YEAR and MONTH.
                    forColumns.append(" SELECT distinct 'date' as username, max(rank1) over (partition by YEAR, MONTH) as rank1,  " +
                            " YEAR, MONTH" +
                            " FROM ( ");
                    forColumns.append(" SELECT DATEPART(yy, LOGINDATETIME) YEAR,  DATEPART(mm,LOGINDATETIME) MONTH,  " +
                            " COUNT(*) AS COUNT, u2.FIRSTNAME AS USERNAME, " +
                            " row_number() over (partition by DATEPART(mm, LOGINDATETIME)" +
                            " order by DATEPART(mm, LOGINDATETIME) ASC) as rank1 " +
                            " FROM UserLogin u1 LEFT JOIN Users u2 ON u1.USERID = u2.USERID " +
                            " WHERE u1.LOGINDATETIME in (SELECT LOGINDATE");
                    forColumns.append(FROM).append(" ( ");
                    forColumns.append(QUERY_BEGIN);
                    forColumns.append(DETAIL_QUERY_PART);
                    forColumns.append(COMMON_JOINS);
                    forColumns.append(QUERY_END);
                    forColumns.append(filterSelector.getClauseString(barChartFilter));
                    forColumns.append(" )A )");
                    forColumns.append(" GROUP BY DATEPART(yy, LOGINDATETIME), DATEPART(mm, LOGINDATETIME), " +
                            " FIRSTNAME " +
                            " ) B ORDER BY YEAR, MONTH, rank1 ");
                }
            } else {
                // Weekday bucket: the middle query also groups on year, month and day, so each
                // login date stays its own row with its DAYOFWEEK.
                forColumns.append(" SELECT   distinct 'date' as username, max(rank1) over (partition by YEAR, MONTH, DAY, DAYOFWEEK) as rank1, " +
                        " YEAR, MONTH, DAY, DAYOFWEEK" +
                        " FROM ( ");
                forColumns.append(" SELECT DATEPART(yy, LOGINDATETIME) YEAR,  DATEPART(mm,LOGINDATETIME) MONTH, " +
                        "  DATEPART(dd,LOGINDATETIME) DAY , " +
                        " DATEPART(dw,LOGINDATETIME) DAYOFWEEK , " +
                        " COUNT(*) AS COUNT, u2.FIRSTNAME AS USERNAME, " +
                        " row_number() over (partition by DATEPART(dw, LOGINDATETIME)" +
                        " order by DATEPART(dw, LOGINDATETIME) ASC) as rank1 " +
                        " FROM UserLogin u1 LEFT JOIN Users u2 ON u1.USERID = u2.USERID " +
                        " WHERE u1.LOGINDATETIME in (SELECT LOGINDATE");
                forColumns.append(FROM).append(" ( ");
                forColumns.append(QUERY_BEGIN);
                forColumns.append(DETAIL_QUERY_PART);
                forColumns.append(COMMON_JOINS);
                forColumns.append(QUERY_END);
                forColumns.append(filterSelector.getClauseString(barChartFilter));
                forColumns.append(" )A )");
                forColumns.append(" GROUP BY DATEPART(yy, LOGINDATETIME), DATEPART(mm, LOGINDATETIME), " +
                        " DATEPART(dd, LOGINDATETIME), DATEPART(dw, LOGINDATETIME), FIRSTNAME " +
                        " ) B ORDER BY YEAR, MONTH, DAY, DAYOFWEEK, rank1 ");
            }
        }else {
            // Hour bucket, aliasing the hour as hours, the exact name the caller's hour mapper
            // reads.
            forColumns.append(" SELECT distinct 'date' as username, max(rank1) over (partition by YEAR, MONTH, DAY, hours) as rank1, " +
                    " YEAR, MONTH, DAY, hours " +
                    "FROM ( ");
            forColumns.append(" SELECT DATEPART(yy, LOGINDATETIME) YEAR,  DATEPART(mm,LOGINDATETIME) MONTH, " +
                    "  DATEPART(dd,LOGINDATETIME) DAY , " +
                    " DATEPART(hh,LOGINDATETIME) hours , " +
                    " COUNT(*) AS COUNT, u2.FIRSTNAME AS USERNAME, " +
                    " row_number() over (partition by DATEPART(hh, LOGINDATETIME)" +
                    " order by DATEPART(hh, LOGINDATETIME) ASC) as rank1 " +
                    " FROM UserLogin u1 LEFT JOIN Users u2 ON u1.USERID = u2.USERID " +
                    " WHERE u1.LOGINDATETIME in (SELECT LOGINDATE");
            forColumns.append(FROM).append(" ( ");
            forColumns.append(QUERY_BEGIN);
            forColumns.append(DETAIL_QUERY_PART);
            forColumns.append(COMMON_JOINS);
            forColumns.append(QUERY_END);
            forColumns.append(filterSelector.getClauseString(barChartFilter));
            forColumns.append(" )A )");
            forColumns.append(" GROUP BY DATEPART(yy, LOGINDATETIME), DATEPART(mm, LOGINDATETIME), " +
                    " DATEPART(dd, LOGINDATETIME), DATEPART(hh, LOGINDATETIME), FIRSTNAME " +
                    " ) B ORDER BY YEAR, MONTH, DAY, hours, rank1 ");
        }
        // Returns the builder for the caller to convert and run.
        return forColumns;
    }

    /**
     * Builds the creation-source SQL. B turns UPDATETYPE 0, 1 and 2 into fixed English labels, and
     * any other value into NULL. It groups on CREATEDATETIME parts, A's first name and UPDATETYPE.
     * The outer COUNT(FIRSTNAME) window counts B rows that share a label and the window's other
     * columns, and SELECT DISTINCT drops repeated rows; COUNT skips NULL labels, so those rows
     * count 0.
     */
    private StringBuilder queryBuilderCreatedByOrder(PersonnelListReportRequest barChartFilter){
        StringBuilder forColumns = new StringBuilder();
        // Uses the T3 fields, mirroring getBarChartOfCreatedByOrder.
        boolean flag = Constants.Headers.RELATIVE_DATE_TYPES.contains(barChartFilter.getT3DateType());
        Long min = 0L;
        if(Constants.Headers.RELATIVE_DATE_TYPES.contains(barChartFilter.getT3DateType()))
            min = dateTimeUtility.minDfiff(barChartFilter.getT3DateStart(), barChartFilter.getT3DateEnd())+ 1;
        // Entered unless the hour bucket applies; the outermost else builds the hour query.
        if(barChartFilter.getT3DateType() != 1 && barChartFilter.getT3DateType()  != 2 &&
                (!(flag) || min>1441)) {
            // Types 3 and 4 skip this block and get the weekday query.
            if(barChartFilter.getT3DateType() != 3 && barChartFilter.getT3DateType()  != 4)  {
                // Entered unless the month bucket applies.
                if(barChartFilter.getT3DateType() != 7 && (!(flag) || min>525601 || min<=44641)) {
                    // Entered unless the year bucket applies, leaving the day bucket.
                    if(barChartFilter.getT3DateType() != 8 && (!(flag) || min<525600) ) {
                        // Day bucket. The unqualified FIRSTNAME in B's GROUP BY is A's first-name
                        // column, not the CASE alias, so B keeps one row per date, first name and
                        // source. The window therefore counts distinct first names per source and
                        // day: two users sharing a first name plus one with another, all created
                        // through the same source on one day, give two B rows and a count of 2.
                        forColumns.append(" SELECT DISTINCT FIRSTNAME as USERNAME,  COUNT(FIRSTNAME) over (partition by FIRSTNAME, YEAR, MONTH, DAY) as COUNT, " +
                                " YEAR, MONTH, DAY " +
                                " FROM(SELECT case when UPDATETYPE = 0 then 'Created by System' " +
                                " when UPDATETYPE = 1 then 'User Interface'" +
                                " when UPDATETYPE = 2 then 'AutoUpdate' end as FIRSTNAME, " +
                                " UPDATETYPE, " +
                                " DATEPART(yy, A.CREATEDATETIME) as YEAR, DATEPART(mm, A.CREATEDATETIME) as MONTH, " +
                                " DATEPART(dd, A.CREATEDATETIME) as DAY ");
                        forColumns.append(FROM).append(" ( ");
                        forColumns.append(QUERY_BEGIN);
                        forColumns.append(DETAIL_QUERY_PART);
                        forColumns.append(COMMON_JOINS);
                        forColumns.append(QUERY_END);
                        forColumns.append(filterSelector.getClauseString(barChartFilter));
                        forColumns.append(" )A ");
                        // UPDATETYPE must be grouped because the CASE label in B's SELECT list is
                        // computed from it.
                        forColumns.append(" GROUP BY DATEPART(yy, A.CREATEDATETIME), DATEPART(mm, A.CREATEDATETIME), " +
                                " DATEPART(dd, A.CREATEDATETIME), FIRSTNAME, UPDATETYPE ) B " +
                                " ORDER BY YEAR ASC , MONTH ASC, DAY ASC");
                    }else{
                        // Year bucket: the window partitions on label and YEAR, counting distinct
                        // first names created through that source in each year.
                        forColumns.append(" SELECT DISTINCT FIRSTNAME as USERNAME,  COUNT(FIRSTNAME) over (partition by FIRSTNAME, YEAR) as COUNT, " +
                                " YEAR " +
                                " FROM(SELECT case when UPDATETYPE = 0 then 'Created by System' " +
                                " when UPDATETYPE = 1 then 'User Interface'" +
                                " when UPDATETYPE = 2 then 'AutoUpdate' end as FIRSTNAME, " +
                                " UPDATETYPE, " +
                                " DATEPART(yy, A.CREATEDATETIME) as YEAR ");
                        forColumns.append(FROM).append(" ( ");
                        forColumns.append(QUERY_BEGIN);
                        forColumns.append(DETAIL_QUERY_PART);
                        forColumns.append(COMMON_JOINS);
                        forColumns.append(QUERY_END);
                        forColumns.append(filterSelector.getClauseString(barChartFilter));
                        forColumns.append(" )A ");
                        forColumns.append(" GROUP BY DATEPART(yy, A.CREATEDATETIME), " +
                                " FIRSTNAME, UPDATETYPE ) B " +
                                " ORDER BY YEAR ASC ");
                    }
                } else {
                    // Month bucket: the window partitions on the label and MONTH alone, so B rows
                    // with the same month number in different years are counted together.
                    forColumns.append(" SELECT DISTINCT FIRSTNAME as USERNAME,  COUNT(FIRSTNAME) over (partition by FIRSTNAME, MONTH ) as COUNT, " +
                            " YEAR, MONTH " +
                            " FROM(SELECT case when UPDATETYPE = 0 then 'Created by System' " +
                            " when UPDATETYPE = 1 then 'User Interface'" +
                            " when UPDATETYPE = 2 then 'AutoUpdate' end as FIRSTNAME, " +
                            " UPDATETYPE, " +
                            " DATEPART(yy, A.CREATEDATETIME) as YEAR, DATEPART(mm, A.CREATEDATETIME) as MONTH ");
                    forColumns.append(FROM).append(" ( ");
                    forColumns.append(QUERY_BEGIN);
                    forColumns.append(DETAIL_QUERY_PART);
                    forColumns.append(COMMON_JOINS);
                    forColumns.append(QUERY_END);
                    forColumns.append(filterSelector.getClauseString(barChartFilter));
                    forColumns.append(" )A ");
                    forColumns.append(" GROUP BY DATEPART(yy, A.CREATEDATETIME), DATEPART(mm, A.CREATEDATETIME), " +
                            "  FIRSTNAME, UPDATETYPE ) B " +
                            " ORDER BY YEAR ASC , MONTH ASC");
                }
            } else {
                // Weekday bucket: the window partitions on label and DAYOFWEEK, counting B rows
                // for that weekday over the whole range, while each output row still carries its
                // own YEAR, MONTH and DAY.
                forColumns.append(" SELECT DISTINCT FIRSTNAME as USERNAME,  COUNT(FIRSTNAME) over (partition by FIRSTNAME, DAYOFWEEK) as COUNT, " +
                        " YEAR, MONTH, DAY, DAYOFWEEK " +
                        " FROM(SELECT case when UPDATETYPE = 0 then 'Created by System' " +
                        " when UPDATETYPE = 1 then 'User Interface'" +
                        " when UPDATETYPE = 2 then 'AutoUpdate' end as FIRSTNAME, " +
                        " UPDATETYPE, " +
                        " DATEPART(yy, A.CREATEDATETIME) as YEAR, DATEPART(mm, A.CREATEDATETIME) as MONTH, " +
                        " DATEPART(dd, A.CREATEDATETIME) as DAY, " +
                        " DATEPART(dw, A.CREATEDATETIME) AS DAYOFWEEK ");
                forColumns.append(FROM).append(" ( ");
                forColumns.append(QUERY_BEGIN);
                forColumns.append(DETAIL_QUERY_PART);
                forColumns.append(COMMON_JOINS);
                forColumns.append(QUERY_END);
                forColumns.append(filterSelector.getClauseString(barChartFilter));
                forColumns.append(" )A ");
                forColumns.append(" GROUP BY DATEPART(yy, A.CREATEDATETIME), DATEPART(mm, A.CREATEDATETIME), " +
                        " DATEPART(dd, A.CREATEDATETIME), DATEPART(dw, A.CREATEDATETIME), " +
                        " FIRSTNAME, UPDATETYPE ) B " +
                        " ORDER BY YEAR ASC , MONTH ASC, DAY ASC, DAYOFWEEK ASC ");
            }
        }else {
            // Hour bucket: the window partitions on label and HOUR, counting B rows for that hour
            // across all dates, while DISTINCT still keeps one row per date and hour.
            forColumns.append(" SELECT DISTINCT FIRSTNAME as USERNAME,  COUNT(FIRSTNAME) over (partition by FIRSTNAME, HOUR ) as COUNT, " +
                    " YEAR, MONTH, DAY, HOUR " +
                    " FROM(SELECT case when UPDATETYPE = 0 then 'Created by System' " +
                    " when UPDATETYPE = 1 then 'User Interface'" +
                    " when UPDATETYPE = 2 then 'AutoUpdate' end as FIRSTNAME, " +
                    " UPDATETYPE, " +
                    " DATEPART(yy, A.CREATEDATETIME) as YEAR, DATEPART(mm, A.CREATEDATETIME) as MONTH, " +
                    " DATEPART(dd, A.CREATEDATETIME) as DAY, " +
                    " DATEPART(hh, A.CREATEDATETIME) as HOUR ");
            forColumns.append(FROM).append(" ( ");
            forColumns.append(QUERY_BEGIN);
            forColumns.append(DETAIL_QUERY_PART);
            forColumns.append(COMMON_JOINS);
            forColumns.append(QUERY_END);
            forColumns.append(filterSelector.getClauseString(barChartFilter));
            forColumns.append(" )A ");
            forColumns.append(" GROUP BY DATEPART(yy, A.CREATEDATETIME), DATEPART(mm, A.CREATEDATETIME), " +
                    " DATEPART(dd, A.CREATEDATETIME), DATEPART(hh, A.CREATEDATETIME), FIRSTNAME, UPDATETYPE ) B " +
                    " ORDER BY YEAR ASC , MONTH ASC, DAY ASC, HOUR ASC ");
        }
        return forColumns;
    }

    /**
     * Spring supplies the three collaborators through this constructor; the fields are assigned
     * nowhere else.
     */
    public SettingsPersonnelBarReportRepository(final DateTimeUtility dateTimeUtility,
                                                final NamedParameterJdbcTemplate jdbcTemplateNamed,
                                                final PersonnelListFilterSelector filterSelector) {
        this.dateTimeUtility = dateTimeUtility;
        this.jdbcTemplateNamed = jdbcTemplateNamed;
        this.filterSelector = filterSelector;
    }
}
