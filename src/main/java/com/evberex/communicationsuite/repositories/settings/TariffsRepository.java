/*
 * Builds and runs SQL Server queries through a NamedParameterJdbcTemplate to read, filter and
 * update tariffs, their detail lines, their fee history and company discounts. The richer reads
 * start from a chain of common table expressions assembled from the final StringBuilder fields in
 * a fixed order: a label per detail row, then label adjustment, ordering, aggregation into one
 * CONTENT string per tariff, and optionally a company discount join. The filtered reads start a
 * fresh StringBuilder and parameter source, append fragments and WHERE clauses, log the query at
 * debug level, and map rows onto builder-made models. The write methods run several statements in
 * sequence, for example renaming a tariff in line tables before updating the tariff row, or
 * closing the open fee history row before inserting new ones.
 */
package com.evberex.communicationsuite.repositories.settings;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.settings.AddedTariffFee;
import com.evberex.communicationsuite.models.settings.TariffDetails;
import com.evberex.communicationsuite.models.settings.TariffFeeHistory;
import com.evberex.communicationsuite.models.settings.TariffTooltipData;
import com.evberex.communicationsuite.models.settings.Tariffs;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.ITariffsRepository;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean; the SQL fragment fields below are only read and appended onto per-call
 * builders, never modified in the shown code, so calls share them without carrying state between
 * each other.
 */
@Repository
public class TariffsRepository implements ITariffsRepository, LoggerSupport {
    /**
     * Set once by the constructor and used by every query and update in the class.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    /**
     * Ends partway through a SELECT list with a trailing ", ", so it must be followed directly by
     * content, which supplies the CONTENT and TYPE columns, the FROM/JOIN/WHERE and the closing
     * "), " of the TariffsTable CTE.
     */
    private final StringBuilder withAsTariffs = new StringBuilder("WITH TariffsTable AS (" +
            "SELECT NAME,STATUS,LASTSEEN,LINETYPE,FEE,PACKAGETYPE,VALIDPERIOD,VALIDFOR,T.ID,DAYSABROAD, ");

    /**
     * Produces one row per tariff/detail pair through the LEFT JOIN, turning TYPE and VOLUME into
     * a display label. VOLUME -1 gives the unlimited label, while VOLUME 0, NULL or an unlisted
     * TYPE gives NULL. For TYPE 10, 500 becomes '500 MB.', 2048 becomes '2 GB.' (exact division),
     * and 1536 becomes STR(1.5, 10, 1), right-justified in 10 characters, followed by ' GB.'. The
     * operator filter uses :opName, so every query that includes this fragment must bind opName.
     */
    private final StringBuilder content = new StringBuilder(
            "CASE WHEN td.TYPE = 0 THEN CASE WHEN td.VOLUME = -1 THEN 'Şirket İçi: Sınırsız' " +
            "WHEN td.VOLUME IS NOT NULL AND VOLUME != 0 AND VOLUME != -1 THEN CONCAT('Şirket İçi: ' , td.Volume , ' dk.') " +
            " END  " +
            "WHEN td.TYPE = 1 THEN CASE WHEN td.VOLUME = -1 THEN 'Turkcelllilerle: Sınırsız' " +
            "WHEN td.VOLUME IS NOT NULL AND VOLUME != 0 AND VOLUME != -1  " +
            " THEN CONCAT('Turkcelllilerle: ' , td.Volume , ' dk.') END  " +
            "WHEN td.TYPE = 2 THEN CASE WHEN td.VOLUME = -1 THEN 'Heryöne: Sınırsız' " +
            "WHEN td.VOLUME IS NOT NULL AND VOLUME != 0 AND VOLUME != -1  " +
            " THEN CONCAT('Heryöne: ' , td.Volume , ' dk.') END  " +
            "WHEN td.TYPE = 10 THEN CASE  WHEN td.VOLUME = -1 THEN 'Internet: Sınırsız' " +
            "WHEN td.VOLUME IS NOT NULL AND VOLUME != 0 AND VOLUME != -1  " +
            " AND td.Volume < 1024 THEN CONCAT(td.Volume , ' MB.')  " +
            "WHEN td.VOLUME IS NOT NULL AND VOLUME != 0 AND VOLUME != -1  " +
            "AND td.Volume >= 1024 THEN CONCAT(CASE WHEN td.Volume % 1024 = 0 THEN CAST(td.Volume / 1024 AS " +
            "VARCHAR(10)) ELSE STR(td.Volume / 1024.0, 10, 1) END, ' GB.') END " +
            " WHEN td.TYPE = 20 THEN CASE WHEN td.VOLUME = -1 THEN 'Sınırsız SMS' " +
            "WHEN td.VOLUME IS NOT NULL AND VOLUME != 0 AND VOLUME != -1 THEN CONCAT(td.Volume, ' SMS') END " +
            " WHEN td.TYPE = 4 THEN CASE WHEN td.VOLUME = -1 THEN 'Sabit Hatlar: Sınırsız' " +
            "WHEN td.VOLUME IS NOT NULL AND VOLUME != 0 AND VOLUME != -1 THEN CONCAT('Sabit Hatlar: ', td.Volume, ' dk.') END " +
            " WHEN td.TYPE = 110 THEN CASE WHEN td.VOLUME = -1 THEN 'TR->Yurtdışı: Sınırsız' " +
            "WHEN td.VOLUME IS NOT NULL AND VOLUME != 0 AND VOLUME != -1 THEN CONCAT('TR->Yurtdışı: ', td.Volume, ' dk.') END " +
            " END AS CONTENT, TD.TYPE " +
            "FROM Tariffs T  " +
            "LEFT JOIN TariffDetails TD ON T.ID = TD.TARIFFID " +
            "WHERE T.OPERATORID=(SELECT TOP 1 OPERATORID FROM Operator WHERE TYPE=2 and NAME=:opName) " +
            "), ");

    /**
     * Removes the prefix from a TYPE 2 label only when the same tariff has no TYPE 1 row in
     * TariffsTable. Every other label passes through unchanged.
     */
    private final StringBuilder tariffsTableAdjusted = new StringBuilder(" TariffsTableAdjusted AS (" +
            "SELECT NAME, STATUS,LASTSEEN, LINETYPE,FEE,PACKAGETYPE, VALIDPERIOD,VALIDFOR, ID, DAYSABROAD, CASE " +
            "WHEN CONTENT LIKE 'Heryöne:%' AND NOT EXISTS (SELECT 1 FROM TariffsTable WHERE TYPE = 1 AND " +
            "TariffsTable.ID = T.ID) THEN REPLACE(CONTENT, 'Heryöne: ', '') ELSE CONTENT END AS CONTENT FROM  TariffsTable T),");

    /**
     * Numbers each tariff's labels by a priority bucket from 1 to 7, with ties broken
     * alphabetically by CONTENT. CASE takes the first matching branch, so any limited-minutes
     * label containing 'dk' (for example a TYPE 1 label ending in ': 5 dk.') already falls into
     * bucket 1. Only the unlimited labels reach buckets 2 and 3.
     */
    private final StringBuilder tariffsTableOrdered = new StringBuilder(" TariffsTableOrdered AS (" +
            "SELECT NAME, STATUS,LASTSEEN, LINETYPE,FEE,PACKAGETYPE, VALIDPERIOD,VALIDFOR, ID, DAYSABROAD, CONTENT, " +
            " ROW_NUMBER() OVER (PARTITION BY NAME, LASTSEEN, LINETYPE, FEE, PACKAGETYPE, VALIDPERIOD, VALIDFOR, ID, DAYSABROAD " +
            "  ORDER BY CASE " +
            "WHEN CONTENT LIKE 'Heryöne:%' OR (CONTENT LIKE '%dk%' AND CONTENT NOT LIKE '%Şirket İçi%') " +
            "THEN 1 WHEN CONTENT LIKE 'Turkcelllilerle:%' THEN 2  " +
            " WHEN CONTENT LIKE 'Sabit Hatlar:%' THEN 3 WHEN CONTENT LIKE '%GB%' OR CONTENT LIKE '%MB%' " +
            "OR CONTENT LIKE 'Internet: Sınırsız' " +
            " THEN 4  " +
            " WHEN CONTENT LIKE '%SMS%' THEN 5 " +
            " WHEN CONTENT LIKE 'Şirket İçi:%' THEN 6 ELSE 7 END, CONTENT ASC ) AS ContentOrder " +
            " FROM TariffsTableAdjusted), ");

    /**
     * Joins the labels with ' + ' in ContentOrder order. STRING_AGG skips NULL labels, so a tariff
     * whose details produce no label ends up with a NULL CONTENT.
     */
    private final StringBuilder concatenatedTariffs = new StringBuilder(" ConcatenatedTariffs AS (" +
            "SELECT NAME,STATUS, LASTSEEN, LINETYPE,FEE,PACKAGETYPE, VALIDPERIOD,VALIDFOR, ID, DAYSABROAD," +
            "STRING_AGG(CONTENT, ' + ') WITHIN GROUP (ORDER BY ContentOrder) AS CONTENT " +
            " FROM TariffsTableOrdered " +
            "GROUP BY NAME,STATUS, LASTSEEN, LINETYPE, FEE, PACKAGETYPE, VALIDPERIOD, VALIDFOR, ID, DAYSABROAD),");

    /**
     * Appends the free-days-abroad text to CONTENT when DAYSABROAD > 0. It has no trailing comma,
     * so the next fragment must start with its own comma (as selectDiscountedQuery and the tooltip
     * CTE do) or be a final SELECT.
     */
    private final StringBuilder selectQuery = new StringBuilder("AggregatedTariffs AS (" +
            "SELECT NAME,STATUS,ID,LASTSEEN,LINETYPE,FEE,PACKAGETYPE,VALIDPERIOD,VALIDFOR,  " +
            " CASE WHEN DAYSABROAD > 0 THEN " +
            "CONCAT(CONTENT,' + Yurtdışında ', DAYSABROAD, ' Gün Ücretsiz ') ELSE CONTENT END AS CONTENT   " +
            "FROM ConcatenatedTariffs)");

    /**
     * Adds a DISCOUNTED column from the company's FIXEDCOST for the tariff. Because of the LEFT
     * JOIN, it is NULL when the company has no discount row. Requires :companyId to be bound.
     */
    private final StringBuilder selectDiscountedQuery = new StringBuilder(", DiscountedTariffs AS (" +
            "SELECT AT.*,CTD.FIXEDCOST AS DISCOUNTED FROM AggregatedTariffs AT   " +
            "LEFT JOIN CompanyTariffDiscounts CTD ON CTD.TARIFFID = AT.ID AND CTD.COMPANYID = :companyId ) ");

    private final StringBuilder selectAll = new StringBuilder(" SELECT * FROM AggregatedTariffs ");

    private final StringBuilder selectAllDiscounted = new StringBuilder(" SELECT DISTINCT * FROM DiscountedTariffs ");

    private final StringBuilder selectTariffs =
            new StringBuilder(" SELECT NAME,ID,PACKAGETYPE FROM Tariffs ");

    /**
     * Lists only tariffs that have at least one detail row with a DAILYUSAGEITEM. Since the
     * fragment already ends in a WHERE clause, callers append further conditions with AND.
     */
    private final StringBuilder selectTariffsBilled = new StringBuilder(" SELECT DISTINCT NAME, TARIFFID AS ID , " +
            "PACKAGETYPE,FEE FROM Tariffs T  JOIN TariffDetails TD ON T.ID = TD.TARIFFID WHERE TD.DAILYUSAGEITEM IS NOT NULL");

    /**
     * Self-contained query with its own ORDER BY and no parameters. It takes detail rows with
     * TARIFFID 0 and a display name, keeps one row per display name (the lowest ID), and exposes
     * TYPE as PACKAGETYPE.
     */
    private final StringBuilder selectTariffsNonBilled = new StringBuilder(" WITH OrderedTariffDetails AS (" +
            "SELECT DISPLAYNAME AS NAME,ID,TYPE AS PACKAGETYPE,  " +
            "ROW_NUMBER() OVER (PARTITION BY DISPLAYNAME ORDER BY ID) AS RowNum " +
            "FROM  TariffDetails td  " +
            "WHERE  td.TARIFFID = 0 AND td.DISPLAYNAME IS NOT NULL)  " +
            "SELECT NAME,ID,PACKAGETYPE FROM  OrderedTariffDetails " +
            "WHERE RowNum = 1 ORDER BY PACKAGETYPE ");

    private final StringBuilder orderBy = new StringBuilder(" ORDER BY PACKAGETYPE ASC ,FEE ASC ");

    private final StringBuilder orderByName = new StringBuilder(" ORDER BY NAME ");

    /**
     * Starts by adding the operator match and closing the ValidTariffs CTE, so it must come after
     * tariffCostWith and any WHERE filters. A company FIXEDCOST replaces FEE. If today + 1 +
     * VALIDFORVALUE days passes BILLDATE, the fee is prorated as FEE/30 per day from tomorrow to
     * BILLDATE; for example, a fee of 90 with 10 days left gives 30. COSTAFTERBILL is FEE minus
     * that amount only for RECURRING = 0 rows, and NULL otherwise.
     */
    private final StringBuilder tariffCost = new StringBuilder(" AND G.OPERATORID = T.OPERATORID)," +
            "tariffCost AS (" +
            "SELECT DISTINCT T.NAME,T.ID,T.RECURRING,ISNULL(T.FIXEDCOST, T.FEE) AS FEE,PACKAGETYPE, " +
            " CASE WHEN DATEADD(DAY, (1 + T.VALIDFORVALUE), GETDATE()) > T.BILLDATE THEN " +
            " (ISNULL(T.FIXEDCOST, T.FEE) / 30) * DATEDIFF(DAY, CAST(DATEADD(DAY, 1, GETDATE()) AS DATE), BILLDATE) " +
            "ELSE ISNULL(T.FIXEDCOST, T.FEE) END AS COSTUNTILBILL FROM ValidTariffs T)  " +
            "SELECT NAME,ID,PACKAGETYPE,RECURRING, FEE, COSTUNTILBILL, CASE  WHEN RECURRING = 0 THEN " +
            "FEE - COSTUNTILBILL  END AS COSTAFTERBILL  FROM tariffCost ORDER BY COSTUNTILBILL; ");

    /**
     * GSMCompany finds the company, operator and line type for :gsmNo and computes the next bill
     * date. With a bill day of 15, today being the 20th gives the 15th of next month, and the 3rd
     * gives the 15th of this month. ValidTariffs cross joins every tariff with that row and turns
     * VALIDFOR into days: VALIDPERIOD 1 means VALIDFOR * 30, so 2 becomes 60, while any other
     * period uses VALIDFOR as is.
     */
    private final StringBuilder tariffCostWith = new StringBuilder("WITH GSMCompany AS (" +
            "SELECT AL.COMPANYID, OPERATORID, LINETYPE, CASE WHEN DAY(GETDATE()) >= C.TCELLBILLDAY " +
            "THEN DATEFROMPARTS(YEAR(DATEADD(MONTH, 1, GETDATE())), MONTH(DATEADD(MONTH, 1, GETDATE())), C.TCELLBILLDAY) " +
            "ELSE DATEFROMPARTS(YEAR(GETDATE()), MONTH(GETDATE()),C.TCELLBILLDAY) " +
            " END AS BILLDATE FROM AllGSMLines AL WITH (NOLOCK) " +
            " JOIN Company C ON AL.COMPANYID = C.COMPANYID WHERE  AL.GSMNO = :gsmNo), " +
            "ValidTariffs AS (SELECT T.*, G.BILLDATE, CTD.FIXEDCOST, CASE WHEN T.VALIDPERIOD = 1 " +
            "THEN T.VALIDFOR * 30 ELSE T.VALIDFOR END AS VALIDFORVALUE FROM  " +
            "Tariffs T CROSS JOIN  GSMCompany G " +
            "LEFT JOIN CompanyTariffDiscounts CTD ON CTD.COMPANYID = G.COMPANYID AND CTD.TARIFFID = T.ID ");

    /**
     * Lists tariffs with aggregated CONTENT, filtered by the request fields. The caller's read and
     * write permission levels decide whether discounts are joined, whether LASTSEEN and STATUS
     * filters apply, and whether STATUS is returned.
     */
    @Override
    public List<Tariffs> getTariffs(Tariffs tariffs, PermissionEntity permissionEntity) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        User user = ContextManager.get().getUser();
        StringBuilder query = new StringBuilder();
        // isDiscount repeats exactly the two conditions below that append the DiscountedTariffs
        // CTE. The row mapper reads DISCOUNTED only when it is true, because that column exists
        // only in those query shapes, so the two must be changed together.
        boolean addAnd = false,
                isDiscount = permissionEntity.getReadF().intValue() == PermissionTypeEnums.ADMINISTRATOR.getValue() && Objects.nonNull(tariffs.getCompanyId())
                        || permissionEntity.getReadF().intValue() < PermissionTypeEnums.ADMINISTRATOR.getValue();

        query.append(withAsTariffs)
             .append(content)
             .append(tariffsTableAdjusted)
             .append(tariffsTableOrdered)
             .append(concatenatedTariffs)
             .append(selectQuery);
        // Administrators see discounts only for the company named in the request.
        if (permissionEntity.getReadF().intValue() == PermissionTypeEnums.ADMINISTRATOR.getValue() && Objects.nonNull(tariffs.getCompanyId())) {
            param.addValue("companyId", tariffs.getCompanyId());
            query.append(selectDiscountedQuery)
                 .append(selectAllDiscounted);
        } else if (permissionEntity.getReadF().intValue() < PermissionTypeEnums.ADMINISTRATOR.getValue()) {
            // Below administrator level, the discount is always taken from the current user's own
            // company in the context.
            param.addValue("companyId", user.getCompanyId());
            query.append(selectDiscountedQuery)
                 .append(selectAllDiscounted);
        } else {
            query.append(selectAll);
        }
        // The operator name feeds the :opName placeholder inside content; when the request has
        // none, a fixed default name is bound so the placeholder is never left unbound.
        if (Objects.nonNull(tariffs.getOperator())) {
            param.addValue("opName", tariffs.getOperator());
        } else {
            param.addValue("opName", "Turkcell");
        }
        // Limits results to tariffs seen in the last :last periods of 30 days plus 6 extra days;
        // for example, last = 2 keeps tariffs seen in the past 66 days. addAnd records whether a
        // WHERE clause has already been opened.
        if (permissionEntity.getWriteF().intValue() == PermissionTypeEnums.ADMINISTRATOR.getValue()) {
            param.addValue("last", tariffs.getLast());
            query.append(" WHERE LASTSEEN >= DATEADD(DAY, (-30 * :last) -6 , GETDATE()) ");
            addAnd = true;
        }

        // Non-administrator readers only get tariffs with STATUS = 1.
        if (permissionEntity.getReadF().intValue() < PermissionTypeEnums.ADMINISTRATOR.getValue()) {
            query.append(addAnd ? " AND " : " WHERE ")
                    .append(" STATUS = 1 ");
            addAnd = true;
        }
        // A name without ';' or ',' becomes a single accent- and case-insensitive contains match.
        // Otherwise the name is split on runs of those characters, trimmed, and blank parts are
        // dropped. For example, "Gold; Silver,," yields name0 = %Gold% and name1 = %Silver%,
        // combined with OR inside one set of parentheses. If every part is blank, no name clause
        // is appended.
        if (!StringUtils.isEmpty(tariffs.getName())) {
            if (!tariffs.getName().contains(";") && !tariffs.getName().contains(",")) {
                param.addValue("name", "%" + tariffs.getName() + "%");
                query.append(addAnd ? " AND " : " WHERE ")
                        .append("NAME LIKE :name COLLATE SQL_Latin1_General_CP1_CI_AI ");
            } else {
                List<String> names = List.of(tariffs.getName().split("[;,]+")).stream()
                        .map(String::trim)
                        .filter(StringUtils::isNotBlank)
                        .collect(Collectors.toList());
                if (names.stream().anyMatch(StringUtils::isNotBlank)) {
                    query.append(addAnd ? " AND " : " WHERE ")
                            .append(" ( ");
                    for (int i = 0 ; i < names.size() ; ++i) {
                        String name = names.get(i);
                        if (i > 0) {
                            query.append(" OR ");
                        }
                        param.addValue("name" + i, "%" + name + "%");
                        query.append("NAME LIKE :name")
                                .append(i)
                                .append(" COLLATE SQL_Latin1_General_CP1_CI_AI ");
                    }
                    query.append(") ");
                }
            }
            addAnd = true;
        }
        // Matches against the aggregated CONTENT text, including the days-abroad suffix, not
        // against the raw detail rows.
        if (!StringUtils.isEmpty(tariffs.getContent())) {
            param.addValue("content", "%" + tariffs.getContent() + "%");
            query.append(addAnd ? " AND " : " WHERE ")
                    .append("  CONTENT LIKE :content COLLATE SQL_Latin1_General_CP1_CI_AI ");
            addAnd = true;
        }
        if (Objects.nonNull(tariffs.getLineType())) {
            param.addValue("lineType", tariffs.getLineType());
            query.append(addAnd ? " AND " : " WHERE ")
                    .append("  LINETYPE=:lineType ");
            addAnd = true;
        }
        if (Objects.nonNull(tariffs.getPackageType())) {
            param.addValue("packageType", tariffs.getPackageType());
            query.append(addAnd ? " AND " : " WHERE ")
                    .append("  PACKAGETYPE=:packageType ");
            addAnd = true;
        }
        if (Objects.nonNull(tariffs.getValidPeriod())) {
            param.addValue("validPeriod", tariffs.getValidPeriod());
            query.append(addAnd ? " AND " : " WHERE ")
                    .append("  VALIDPERIOD=:validPeriod ");
            addAnd = true;
        }
        // The fee range is applied only when fee is set; its min and max bounds are then checked
        // independently in clauseFee.
        if (Objects.nonNull(tariffs.getFee())) {
             clauseFee(tariffs, query, addAnd);
        }
        query.append(orderByName);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug("Parameters: " + getParameterString(param));
        // FEE and DISCOUNTED are passed as strings to Formatter.formatFloatingPoint with argument
        // 2. A NULL DISCOUNTED stays null instead of being formatted. STATUS is exposed only to
        // administrator readers.
        return parameterJdbcTemplate.query(query.toString(), param, (rs, rowNum) -> Tariffs.builder()
                .id(rs.getInt("ID"))
                .name(rs.getString("NAME"))
                .lineType(rs.getInt("LINETYPE"))
                .fee(Formatter.formatFloatingPoint(String.valueOf(rs.getString("FEE")), 2))
                .packageType(rs.getInt("PACKAGETYPE"))
                .validPeriod(rs.getInt("VALIDPERIOD"))
                .discounted(isDiscount ? rs.getString("DISCOUNTED") == null ? null : Formatter.formatFloatingPoint(String.valueOf(rs.getString("DISCOUNTED")), 2) : null)
                .validFor(rs.getInt("VALIDFOR"))
                .content(rs.getString("CONTENT"))
                .status(permissionEntity.getReadF().intValue() == PermissionTypeEnums.ADMINISTRATOR.getValue() ? rs.getInt("STATUS") : null)
                .build());
    }

    /**
     * Returns a light list of name, ID and package type in one of three shapes, chosen by current:
     * "billed", "nonbilled", or any other value including null.
     */
    @Override
    public List<Tariffs> getTariffsList(Tariffs tariffs) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        StringBuilder query = new StringBuilder();
        // A line type of 0 counts as no filter. A non-zero value keeps tariffs of that line type
        // plus those with LINETYPE 0.
        boolean lineTypeControl = Objects.nonNull(tariffs.getLineType()) && !tariffs.getLineType().equals(0);

        if (Objects.nonNull(tariffs.getCurrent()) && tariffs.getCurrent().equals("billed")) {
            query.append(selectTariffsBilled);

            // When last is null it defaults to 1, giving a window of 36 days.
            param.addValue("last", Objects.nonNull(tariffs.getLast()) ? tariffs.getLast() : 1);
            query.append(" AND LASTSEEN >= DATEADD(DAY, (-30 * :last) -6 , GETDATE()) ");

            if (Objects.nonNull(tariffs.getStatus()) && tariffs.getStatus() == 1) {
                query.append(" AND STATUS = 1 ");
            }
            if (lineTypeControl) {
                param.addValue("lineType", tariffs.getLineType());
                query.append(" AND (T.LINETYPE = 0 OR T.LINETYPE = :lineType) ");
            }

            if (Objects.nonNull(tariffs.getFilters()) && tariffs.getFilters().contains("recurring")) {
                query.append(" AND T.RECURRING = 1 ");
            }
            query.append(orderBy);

        } else if (Objects.nonNull(tariffs.getCurrent()) && tariffs.getCurrent().equals("nonbilled")) {
            // The non-billed shape ignores last, status, line type and filters and binds no
            // parameters.
            query.append(selectTariffsNonBilled);
        } else {

            // Same filters as the billed branch, but this fragment has no WHERE clause yet, so the
            // LASTSEEN clause opens one.
            query.append(selectTariffs);
            param.addValue("last", Objects.nonNull(tariffs.getLast()) ? tariffs.getLast() : 1);
            query.append(" WHERE LASTSEEN >= DATEADD(DAY, (-30 * :last) -6 , GETDATE()) ");

            if (Objects.nonNull(tariffs.getStatus()) && tariffs.getStatus() == 1) {
                query.append(" AND STATUS = 1 ");
            }
            if (lineTypeControl) {
                param.addValue("lineType", tariffs.getLineType());
                query.append(" AND (LINETYPE = 0 OR LINETYPE = :lineType) ");
            }
            if (Objects.nonNull(tariffs.getFilters()) && tariffs.getFilters().contains("recurring")) {
                query.append(" AND RECURRING = 1 ");
            }
            query.append(orderBy);
        }
        getLogger().debug("QUERY:: " + query);
        getLogger().debug("Parameters: " + getParameterString(param));
        return parameterJdbcTemplate.query(query.toString(), param, (rs, rowNum) -> Tariffs.builder()
                .name(rs.getString("NAME"))
                .id(rs.getInt("ID"))
                .packageType(rs.getInt("PACKAGETYPE"))
                .build());
    }

    /**
     * Prices the tariffs that fit the line identified by gsmNo against its next bill date, ordered
     * by cost until the bill date.
     */
    @Override
    public List<Tariffs> getTariffsCostList(Tariffs tariffs) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        // GSMCompany is cross joined into every tariff row, so a gsmNo that matches no line gives
        // an empty result.
        param.addValue("gsmNo", tariffs.getGsmNo());
        StringBuilder query = new StringBuilder();
        boolean lineTypeControl = Objects.nonNull(tariffs.getLineType()) && !tariffs.getLineType().equals(0);

        query.append(tariffCostWith);
        param.addValue("last", Objects.nonNull(tariffs.getLast()) ? tariffs.getLast() : 1);
        query.append(" WHERE T.LASTSEEN >= DATEADD(DAY, (-30 * :last) -6 , GETDATE()) AND T.LINETYPE = G.LINETYPE ");

        if (lineTypeControl) {
            param.addValue("lineType", tariffs.getLineType());
            query.append(" AND (T.LINETYPE = 0 OR T.LINETYPE = :lineType) ");
        }

        if (Objects.nonNull(tariffs.getFilters()) && tariffs.getFilters().contains("recurring")) {
            query.append(" AND T.RECURRING = 1 ");
        }

        if (Objects.nonNull(tariffs.getStatus()) && tariffs.getStatus() == 1) {
            query.append(" AND T.STATUS = 1 ");
        }

        // Adds an optional PACKAGETYPE filter.
        if (Objects.nonNull(tariffs.getType())) {
            param.addValue("type", tariffs.getType());
            query.append(" AND PACKAGETYPE = :type ");
        }
        // Must be appended last, after all the WHERE conditions on ValidTariffs.
        query.append(tariffCost);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug("Parameters: " + getParameterString(param));
        // The getObject checks keep NULL costs as null, because getDouble would return 0.
        // COSTAFTERBILL is therefore null for recurring tariffs. All three amounts go through
        // Formatter.formatFloatingPoint with argument 1.
        return parameterJdbcTemplate.query(query.toString(), param, (rs, rowNum) -> Tariffs.builder()
                .name(rs.getString("NAME"))
                .id(rs.getInt("ID"))
                .packageType(rs.getInt("PACKAGETYPE"))
                .recurring(rs.getInt("RECURRING"))
                .packageFee(Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("FEE")), 1)))
                .costAfterBill(rs.getObject("COSTAFTERBILL") == null ? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("COSTAFTERBILL")), 1)))
                .costUntilBill(rs.getObject("COSTUNTILBILL") == null? null : Double.valueOf(Formatter.formatFloatingPoint(String.valueOf(rs.getDouble("COSTUNTILBILL")),1)))
                .build());
    }

    /**
     * Counts active tariffs whose names match after tabs, line feeds, carriage returns and spaces
     * are removed, using an accent- and case-insensitive collation. Both an exact-match query and
     * a contains query are run on every call.
     */
    @Override
    public Integer countTariffExistenceByName(String tariffName) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("name", tariffName);
        String query2 = "SELECT COUNT(*) FROM Tariffs " +
                "WHERE REPLACE(REPLACE(REPLACE(REPLACE(NAME, CHAR(9), ''), CHAR(10), ''), CHAR(13), ''), ' ', '') = REPLACE(REPLACE(REPLACE(REPLACE(:name, CHAR(9), ''), CHAR(10), ''), CHAR(13), ''), ' ', '') collate Latin1_General_CI_AI and STATUS = 1";
        Integer count = parameterJdbcTemplate.queryForObject(query2, param, Integer.class);
        param.addValue("tariffName", "%" + tariffName + "%");
        String query = "SELECT COUNT(*) FROM Tariffs " +
                "WHERE REPLACE(REPLACE(REPLACE(REPLACE(NAME, CHAR(9), ''), CHAR(10), ''), CHAR(13), ''), ' ', '') " +
                "like REPLACE(REPLACE(REPLACE(REPLACE(:tariffName, CHAR(9), ''), CHAR(10), ''), CHAR(13), ''), ' ', '') collate Latin1_General_CI_AI and STATUS = 1";
        Integer wildCardCount = parameterJdbcTemplate.queryForObject(query, param, Integer.class);

        // The exact count is returned unless it is 0, in which case the wildcard count is
        // returned. For example, "Gold Plus" exactly matches "GoldPlus", giving 1. "Gold" has no
        // exact match, so the result is the number of active names that contain "Gold".
        if (Objects.nonNull(count) && count.equals(0)) {
            return wildCardCount;
        }

        return count;
    }

    /**
     * Looks up one active tariff by name with the same whitespace-stripped, accent- and
     * case-insensitive comparison. It tries an exact match first and then a contains match, and
     * returns null when neither finds a row.
     */
    @Override
    public Tariffs getTariffByName(String tariffName) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("name", tariffName);
        param.addValue("tariffName", "%" + tariffName + "%");
        String query = "SELECT TOP 1 * FROM Tariffs " +
                "WHERE REPLACE(REPLACE(REPLACE(REPLACE(NAME, CHAR(9), ''), CHAR(10), ''), CHAR(13), ''), ' ', '') = " +
                "REPLACE(REPLACE(REPLACE(REPLACE(:name, CHAR(9), ''), CHAR(10), ''), CHAR(13), ''), ' ', '') collate Latin1_General_CI_AI and STATUS=1";
        // Both parameters are bound up front so the same source serves both queries.
        Tariffs tariffs = buildTariffByName(query, param);
        if (Objects.isNull(tariffs)) {
            query = "SELECT TOP 1 * FROM Tariffs " +
                    "WHERE REPLACE(REPLACE(REPLACE(REPLACE(NAME, CHAR(9), ''), CHAR(10), ''), CHAR(13), ''), ' ', '') " +
                    "like REPLACE(REPLACE(REPLACE(REPLACE(:tariffName, CHAR(9), ''), CHAR(10), ''), CHAR(13), ''), ' ', '') " +
                    "collate Latin1_General_CI_AI and STATUS=1";
            tariffs = buildTariffByName(query, param);
        }
        return tariffs;
    }

    /**
     * Maps a single row. queryForObject throws EmptyResultDataAccessException when no row matches,
     * and that case is turned into null so callers can fall back to another query.
     */
    private Tariffs buildTariffByName(String query, MapSqlParameterSource param) {
        try {
            return parameterJdbcTemplate.queryForObject(query, param, (rs, rowNum) -> Tariffs.builder()
                    .id(rs.getInt("ID"))
                    .name(rs.getString("NAME"))
                    .lineType(rs.getInt("LINETYPE"))
                    .packageType(rs.getInt("PACKAGETYPE"))
                    .recurring(rs.getInt("RECURRING"))
                    .validFor(rs.getInt("VALIDFOR"))
                    .validPeriod(rs.getInt("VALIDPERIOD"))
                    .contractDuration(rs.getInt("CONTRACTDURATION"))
                    .daysAbroad(rs.getInt("DAYSABROAD"))
                    .status(rs.getInt("STATUS"))
                    .operatorId(rs.getInt("OPERATORID"))
                    .build());
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }


    /**
     * Loads one tariff with its details, overage charges and fee history in a single joined query.
     * Results are restricted by the caller's read permission.
     */
    @Override
    public Tariffs getTariff(Integer id, PermissionEntity permissionEntity) {
        String query =
                "SELECT " +
                    "t.*, " +
                    "(select NAME from Operator where TYPE=2 and OPERATORID=t.OPERATORID) AS OPERATORNAME, " +
                    "tfh.STARTDATE, " +
                    "tfh.ENDDATE, " +
                    "tfh.FEE tfhFee, " +
                    "td.ID TARIFFDETAILID, " +
                    "td.TYPE, " +
                    "td.VOLUME, " +
                    "td.BILLITEM, " +
                    "td.DAILYUSAGEITEM, " +
                    "td.DISPLAYNAME, " +
                    "td.SCOPE, " +
                    "oc.VOLUME AS OVERAGEVOLUME, " +
                    "oc.PRICE AS OVERAGEPRICE " +
                "FROM " +
                    "Tariffs t " +
                "LEFT JOIN " +
                    "TariffFeeHistory tfh ON tfh.TARIFFID = t.ID " +
                "LEFT JOIN " +
                    "TariffDetails td ON td.TARIFFID = t.ID " +
                "LEFT JOIN " +
                    "OverageCharges oc ON td.OVERAGEID = oc.ID "+
                "WHERE " +
                    "t.ID = :id";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("id", id);
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("QUERY: {}", query);
            getLogger().debug("Parameters: {}", getParameterString(param));
        }
        // Bill item, daily usage item and display name are filled only for administrator readers.
        boolean isAuth = permissionEntity.getReadF().equals(PermissionTypeEnums.ADMINISTRATOR.getValue());
        try {
            // The joins repeat each detail once per fee history row, and each history row once per
            // detail. The extractor therefore walks every row and rebuilds both lists from them.
            return parameterJdbcTemplate.query(query, param, (ResultSetExtractor<Tariffs>) rs -> {
                Tariffs tariff = null;
                List<TariffDetails> tariffDetails = new ArrayList<>();
                List<TariffFeeHistory> tariffFeeHistories = new ArrayList<>();
                while (rs.next()) {
                    // The tariff header is built from the first row only. The two lists are
                    // attached by reference and filled as later rows are read. With no rows at
                    // all, the extractor returns null.
                    if (tariff == null) {
                        tariff = Tariffs.builder()
                                .id(rs.getInt("ID"))
                                .name(rs.getString("NAME"))
                                .lineType(rs.getInt("LINETYPE"))
                                .packageType(rs.getInt("PACKAGETYPE"))
                                .recurring(rs.getInt("RECURRING"))
                                .validFor(rs.getInt("VALIDFOR"))
                                .validPeriod(rs.getInt("VALIDPERIOD"))
                                .contractDuration(rs.getInt("CONTRACTDURATION"))
                                .daysAbroad(rs.getInt("DAYSABROAD"))
                                .status(rs.getInt("STATUS"))
                                .tariffDetails(tariffDetails)
                                .tariffFeeHistories(tariffFeeHistories)
                                .operator(rs.getString("OPERATORNAME"))
                                .build();
                    }

                    // OVERAGEVOLUME is read through getObject so that a missing overage stays null
                    // instead of 0.
                    TariffDetails tariffDetail = TariffDetails.builder()
                            .id(rs.getInt("TARIFFDETAILID"))
                            .type(rs.getInt("TYPE"))
                            .volume(rs.getInt("VOLUME"))
                            .billItem(isAuth ? rs.getString("BILLITEM") : null)
                            .dailyUsageItem(isAuth ? rs.getString("DAILYUSAGEITEM") : null)
                            .displayName(isAuth ? rs.getString("DISPLAYNAME") : null)
                            .scope(rs.getInt("SCOPE"))
                            .overageVolume(Objects.nonNull(rs.getObject("OVERAGEVOLUME")) ? rs.getInt("OVERAGEVOLUME") : null)
                            .overagePrice(rs.getBigDecimal("OVERAGEPRICE"))
                            .build();

                    // Duplicates from the join product are removed with List.contains, which
                    // relies on the equals method of TariffDetails and TariffFeeHistory.
                    if (!tariffDetails.contains(tariffDetail)) {
                        tariffDetails.add(tariffDetail);
                    }

                    TariffFeeHistory tariffFeeHistory = TariffFeeHistory.builder().startDate(rs.getString("STARTDATE")).endDate(rs.getString("ENDDATE")).fee(Formatter.formatFloatingPoint(rs.getString("tfhFee"), 2)).build();

                    if (!tariffFeeHistories.contains(tariffFeeHistory)) {
                        tariffFeeHistories.add(tariffFeeHistory);
                    }
                }
                return tariff;
            });
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Appends inclusive bounds: for example, feeMin 10 and feeMax 50 gives FEE <= 50 AND FEE >=
     * 10. Each clause opens WHERE or continues with AND depending on addAnd.
     */
    private static void clauseFee(Tariffs request, StringBuilder query, boolean addAnd) {
        if (Objects.nonNull(request.getFeeMax())) {
            query
                .append(addAnd ? " AND " : " WHERE ")
                .append("(")
                .append("FEE <= ").append(request.getFeeMax())
                .append(") ");
            // addAnd is a local copy of the caller's flag, so this assignment only makes the
            // feeMin clause below use AND.
            addAnd = true;
        }

        if (Objects.nonNull(request.getFeeMin())) {
            query
                .append(addAnd ? " AND " : " WHERE ")
                .append("(")
                .append("FEE >= ").append(request.getFeeMin())
                .append(") ");
            addAnd = true;
        }
    }

    /**
     * Returns the latest STARTDATE in the tariff's fee history as a string. MAX yields one row
     * even with no history, so in that case the result is null.
     */
    @Override
    public String getMaxStartDateByTariffId(Integer tariffId) {
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        query.append("SELECT MAX(STARTDATE) FROM TariffFeeHistory WHERE TARIFFID = :tariffId");
        mapParams.addValue("tariffId", tariffId);
        getLogger().debug("QUERY:: " + query);
        return parameterJdbcTemplate.queryForObject(query.toString(), mapParams, String.class);
    }

    /**
     * Sorts the list in place by start date, so it must be mutable and non-empty; an empty list
     * makes get(0) throw IndexOutOfBoundsException. The tariff's FEE becomes the fee of the latest
     * entry. The open history row with the greatest STARTDATE is closed at the earliest new start
     * date. Then each entry is inserted with ENDDATE set to the next entry's start date, and the
     * last entry is left open. For example, entries starting A < B < C are stored as A–B, B–C and
     * C–(open).
     */
    @Override
    public void updateTariffAndFeeHistory(List<AddedTariffFee> addedTariffFee, Integer tariffId) {
        String updateTariffsQuery = "UPDATE Tariffs SET FEE = :fee WHERE ID = :tariffId";
        String updateEndDateQuery = "UPDATE TariffFeeHistory SET ENDDATE = :endDate " +
                "WHERE TARIFFID = :tariffId AND STARTDATE = (SELECT MAX(STARTDATE) FROM " +
                "TariffFeeHistory WHERE TARIFFID = :tariffId AND ENDDATE IS NULL)";
        String insertTariffFeeHistoryQuery = "INSERT INTO TariffFeeHistory (TARIFFID, FEE, STARTDATE, ENDDATE) " +
                "VALUES (:tariffId, :fee, :startDate, :endDate)";
        // Start dates are compared as strings, so their order follows lexicographic ordering of
        // the values passed in.
        addedTariffFee.sort(Comparator.comparing(AddedTariffFee::getStartDate));
        String maxFee = addedTariffFee.get(addedTariffFee.size() - 1).getFee();
        String minStartDate = addedTariffFee.get(0).getStartDate();

        MapSqlParameterSource tariffsParams = new MapSqlParameterSource();
        tariffsParams.addValue("fee", maxFee);
        tariffsParams.addValue("tariffId", tariffId);

        parameterJdbcTemplate.update(updateTariffsQuery, tariffsParams);

        MapSqlParameterSource endDateParams = new MapSqlParameterSource();
        endDateParams.addValue("endDate", minStartDate);
        endDateParams.addValue("tariffId", tariffId);

        parameterJdbcTemplate.update(updateEndDateQuery, endDateParams);

        for (int i = 0; i < addedTariffFee.size(); i++) {
            AddedTariffFee feeData = addedTariffFee.get(i);
            String fee = feeData.getFee();
            String startDate = feeData.getStartDate();
            String endDate = (i < addedTariffFee.size() - 1) ? addedTariffFee.get(i + 1).getStartDate() : null;

            MapSqlParameterSource insertParams = new MapSqlParameterSource();
            insertParams.addValue("tariffId", tariffId);
            insertParams.addValue("fee", fee);
            insertParams.addValue("startDate", startDate);
            insertParams.addValue("endDate", endDate);

           parameterJdbcTemplate.update(insertTariffFeeHistoryQuery, insertParams);
        }
    }

    /**
     * Applies only the non-null fields as a partial UPDATE, then deletes and inserts detail rows.
     * Returns a message listing the added details that were skipped, or an empty string.
     */
    @Override
    public String updateTariffs(Integer id, Tariffs tariffs) {
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource params = new MapSqlParameterSource();
        // The current name is read before any change, because it is needed to rewrite the
        // denormalised name lists. queryForObject throws if no tariff has this id.
        String oldTariffName = parameterJdbcTemplate.queryForObject(" SELECT NAME FROM Tariffs WHERE ID = :id ", new MapSqlParameterSource("id", id), String.class);

        query.append("UPDATE Tariffs SET ");
        if (Objects.nonNull(tariffs.getName())) {
            String newTariffName = tariffs.getName();
            params.addValue("oldName", oldTariffName);
            params.addValue("newName", newTariffName);
            params.addValue("id", id);

            // Only rows whose TARIFFIDS contain ",id," are touched; for example, id 7 matches
            // ",3,7,9," but not ",17,". Every occurrence of the old name in TARIFFNAMES is
            // replaced.
            parameterJdbcTemplate.update("UPDATE Lines SET TARIFFNAMES = REPLACE(TARIFFNAMES, :oldName, :newName) WHERE TARIFFIDS LIKE CONCAT('%,', :id, ',%') ", params);
            parameterJdbcTemplate.update("UPDATE CurrentTariffs SET TARIFFNAMES = REPLACE(TARIFFNAMES, :oldName, :newName) WHERE TARIFFIDS LIKE CONCAT('%,', :id, ',%') ", params);

            // Each SET item ends with a comma; the last comma is removed before the WHERE clause
            // is added.
            query.append(" NAME = :name,");
            params.addValue("name", newTariffName);
        }
        if (Objects.nonNull(tariffs.getDaysAbroad())) {
            query.append(" DAYSABROAD= :daysAbroad,");
            params.addValue("daysAbroad", tariffs.getDaysAbroad());
        }
        if (Objects.nonNull(tariffs.getContractDuration())) {
            query.append(" CONTRACTDURATION = :contractDuration,");
            params.addValue("contractDuration", tariffs.getContractDuration());
        }
        if (Objects.nonNull(tariffs.getLineType())) {
            query.append(" LINETYPE= :lineType,");
            params.addValue("lineType", tariffs.getLineType());
        }
        if (Objects.nonNull(tariffs.getPackageType())) {
            query.append(" PACKAGETYPE= :packageType,");
            params.addValue("packageType", tariffs.getPackageType());
        }
        if (Objects.nonNull(tariffs.getRecurring())) {
            query.append(" RECURRING= :recurring,");
            params.addValue("recurring", tariffs.getRecurring());
        }
        if (Objects.nonNull(tariffs.getValidPeriod())) {
            query.append(" VALIDPERIOD= :validPeriod,");
            params.addValue("validPeriod", tariffs.getValidPeriod());
        }
        if (Objects.nonNull(tariffs.getValidFor())) {
            query.append(" VALIDFOR= :validFor,");
            params.addValue("validFor", tariffs.getValidFor());
        }
        if (Objects.nonNull(tariffs.getOperator())) {
            Integer operatorId = null;
            try {
                operatorId = parameterJdbcTemplate.queryForObject(" SELECT TOP 1 OPERATORID FROM Operator WHERE TYPE=2 and NAME= :name ", new MapSqlParameterSource("name", tariffs.getOperator()), Integer.class);
            } catch (Exception e) {
                // unknown operator: leave OPERATORID unchanged
            }
            if (Objects.nonNull(operatorId)) {
                query.append(" OPERATORID= :operatorId,");
                params.addValue("operatorId", operatorId);
            }
        }

        // If no field was set, the query text is unchanged and the UPDATE is skipped entirely.
        if (!query.toString().equals("UPDATE Tariffs SET ")) {
            query.setLength(query.length() - 1);
            query.append(" WHERE ID= :id");
            params.addValue("id", id);

            parameterJdbcTemplate.update(query.toString(), params);
        }

        List<Integer> deletedTariffDetails = tariffs.getDeletedTariffDetails();
        // The ID list is expanded by NamedParameterJdbcTemplate into the IN clause. The empty
        // check avoids running with an empty list.
        if (Objects.nonNull(deletedTariffDetails) && !deletedTariffDetails.isEmpty()) {
            String deletedDetailsQuery = "DELETE FROM TariffDetails where ID IN (:detailId)";

            MapSqlParameterSource deletedDetailParams = new MapSqlParameterSource();
            deletedDetailParams.addValue("detailId", deletedTariffDetails);

            parameterJdbcTemplate.update(deletedDetailsQuery, deletedDetailParams);
        }

        List<TariffDetails> addedTariffDetails = tariffs.getAddedTariffDetails();
        StringBuilder errorMessage = new StringBuilder();
        // The header is written first and cleared at the end if no detail was reported.
        if (Objects.nonNull(addedTariffDetails) && !addedTariffDetails.isEmpty()) {
            errorMessage.append("Insert skipped for given details because given BILLITEM or DAILYUSAGEITEM has already in use:\n");
            addedTariffDetails.forEach(detail -> {
                MapSqlParameterSource addedDetailParams = new MapSqlParameterSource();
                // The IF NOT EXISTS guard checks BILLITEM and DAILYUSAGEITEM across all tariffs,
                // not just this one, so a value already used anywhere prevents the insert.
                String addedDetailsQuery = "IF NOT EXISTS (SELECT 1 FROM TariffDetails WHERE BILLITEM = :billItem OR DAILYUSAGEITEM = :dailyUsageItem) " +
                        "BEGIN " +
                        "   INSERT INTO TariffDetails ([TARIFFID], [TYPE], [VOLUME], [BILLITEM], [DAILYUSAGEITEM], [DISPLAYNAME], [SCOPE]) " +
                        "   VALUES (:tariffId, :type, :volume, :billItem, :dailyUsageItem, :displayName, :scope) " +
                        "END";

                addedDetailParams.addValue("tariffId", id);
                addedDetailParams.addValue("type", detail.getType());
                addedDetailParams.addValue("volume", detail.getVolume());
                addedDetailParams.addValue("billItem", detail.getBillItem());
                addedDetailParams.addValue("dailyUsageItem", detail.getDailyUsageItem());
                addedDetailParams.addValue("displayName", detail.getDisplayName());
                addedDetailParams.addValue("scope", detail.getScope());

                int rows = parameterJdbcTemplate.update(addedDetailsQuery, addedDetailParams);
                // An update count of 0 or -1 is treated as a skipped insert, and the detail's
                // items are added to the message.
                if (rows==0 || rows==-1) {
                    errorMessage.append("BILLITEM: ").append(detail.getBillItem()).append(", DAILYUSAGEITEM: ").append(detail.getDailyUsageItem()).append("\n");
                }
            });

            if (errorMessage.toString().equals("Insert skipped for given details because given BILLITEM or DAILYUSAGEITEM has already in use:\n")) {
                errorMessage.setLength(0);
            }
        }

        return errorMessage.toString();
    }

    /**
     * Turns user wildcards into SQL LIKE wildcards after trimming: for example, " go*d? " becomes
     * "go%d_". Null gives an empty string.
     */
    protected static String replaceParams(String value) {
        String newValue = "";
        if (Objects.nonNull(value)) {
            newValue = value.trim().replace("*", "%").replace("?", "_");
        }
        return newValue;
    }

    /**
     * Returns tooltip rows for the given tariffs with aggregated CONTENT, the company discount
     * columns and the discount definition types, using the same CTE chain as getTariffs under the
     * given operator name.
     */
    @Override
    public List<TariffTooltipData> getTariffDetailsForTooltip(Set<Integer> tariffIds, Set<Integer> companyIds, String opName) {
        // With no tariff IDs, an empty list is returned without running a query, since the IN
        // clause would otherwise be empty.
        if (tariffIds.isEmpty()) {
            return Collections.emptyList();
        }
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("opName", opName);
        param.addValue("tariffIds", tariffIds);
        // -1 keeps the company IN list non-empty when no company IDs are given.
        param.addValue("companyIds", companyIds.isEmpty() ? Collections.singletonList(-1) : companyIds);
        StringBuilder query = new StringBuilder();
        // Because of the LEFT JOIN, a tariff yields one row per matching company discount, or a
        // single row with NULL discount columns when no company matches.
        query.append(withAsTariffs)
                .append(content)
                .append(tariffsTableAdjusted)
                .append(tariffsTableOrdered)
                .append(concatenatedTariffs)
                .append(selectQuery)
                .append(", TariffTooltipData AS (")
                .append("SELECT AT.ID, AT.NAME, AT.FEE, AT.CONTENT, T.VALIDPERIOD, T.VALIDFOR, T.DAYSABROAD, T.RECURRING, ")
                .append("CTD.COMPANYID, CTD.FIXEDCOST, CTD.DISCOUNTTYPE AS CTD_DISCOUNTTYPE, CTD.DISCOUNTID, ")
                .append("DD.TYPE1 AS DD_TYPE1, DD.TYPE2 AS DD_TYPE2 ")
                .append("FROM AggregatedTariffs AT ")
                .append("JOIN Tariffs T ON T.ID = AT.ID ")
                .append("LEFT JOIN CompanyTariffDiscounts CTD ON CTD.TARIFFID = AT.ID AND CTD.COMPANYID IN (:companyIds) ")
                .append("LEFT JOIN DiscountDefinitions DD ON DD.ID = CTD.DISCOUNTID ")
                .append("WHERE AT.ID IN (:tariffIds)")
                .append(") SELECT * FROM TariffTooltipData");
        getLogger().debug("QUERY:: " + query);
        getLogger().debug("Parameters: " + getParameterString(param));
        // Each nullable column is checked with getObject first, because getInt and getDouble would
        // turn NULL into 0.
        return parameterJdbcTemplate.query(query.toString(), param, (rs, rowNum) -> TariffTooltipData.builder()
                .id(rs.getInt("ID"))
                .name(rs.getString("NAME"))
                .fee(rs.getObject("FEE") == null? null :rs.getDouble("FEE"))
                .content(rs.getString("CONTENT"))
                .validPeriod(rs.getObject("VALIDPERIOD") == null?  null : rs.getInt("VALIDPERIOD"))
                .validFor(rs.getObject("VALIDFOR") == null ? null :rs.getInt("VALIDFOR"))
                .daysAbroad(rs.getObject("DAYSABROAD") == null ? null :rs.getInt("DAYSABROAD"))
                .recurring(rs.getObject("RECURRING") == null ? null :rs.getInt("RECURRING"))
                .companyId(rs.getObject("COMPANYID") == null ? null :rs.getInt("COMPANYID"))
                .fixedCost(rs.getObject("FIXEDCOST") == null ? null :rs.getDouble("FIXEDCOST"))
                .ctdDiscountType(rs.getObject("CTD_DISCOUNTTYPE") == null ? null :rs.getInt("CTD_DISCOUNTTYPE"))
                .discountId(rs.getObject("DISCOUNTID") == null ? null :rs.getInt("DISCOUNTID"))
                .ddType1(rs.getObject("DD_TYPE1") == null ? null :rs.getInt("DD_TYPE1"))
                .ddType2(rs.getObject("DD_TYPE2") == null ? null :rs.getInt("DD_TYPE2"))
                .build());
    }

    /**
     * Constructor injection of the JDBC template used by all methods.
     */
    public TariffsRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate) { this.parameterJdbcTemplate = parameterJdbcTemplate;}
}
