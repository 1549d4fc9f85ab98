/*
 * Lists a company's active GSM lines with a line-type label translated into the current user's
 * language, and checks whether a company has lines with an unknown line type. getOrganizationGsm
 * assembles its SQL from the fixed fragments held in the fields. It places a localized label from
 * the 'messages' bundle between each pair of fragments, so each of the five numeric LINETYPE
 * values becomes readable text inside the query result. The company is given directly or resolved
 * from a site through a subquery.
 */
package com.evberex.communicationsuite.repositories.options;

import com.evberex.communicationsuite.models.settings.OrganizationGsm;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.options.IGsmRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import lombok.AllArgsConstructor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class GsmRepository implements IGsmRepository, LoggerSupport {

    /**
     * Runs both queries with named parameters; injected through the Lombok constructor.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Start of the SQL CASE; each fragment ends or begins with a single quote, so the label
     * appended between two fragments lands inside a string literal. append copies their content,
     * so these shared fields are only read and never change between calls.
     */
    private final StringBuilder selectGsmNo = new StringBuilder(
            "SELECT GSMNO , CASE WHEN AL.LINETYPE = 1 THEN '");
    private final StringBuilder lineType2 = new StringBuilder("' WHEN AL.LINETYPE=2 THEN '");
    private final StringBuilder lineType3 = new StringBuilder("' WHEN AL.LINETYPE=3 THEN '");
    private final StringBuilder lineType4 = new StringBuilder("' WHEN AL.LINETYPE=4 THEN '");
    private final StringBuilder lineType5 = new StringBuilder("' WHEN AL.LINETYPE=5 THEN '");
    private final StringBuilder closeLineTypes = new StringBuilder("' END AS LINETYPE ");
    /**
     * Ends in 'AND ', so a COMPANYID condition must always be appended right after it.
     */
    private final StringBuilder fromAllGsmLines = new StringBuilder(" FROM AllGSMLines AL WHERE STATUS = 0 AND ");
    /**
     * Leading 'AND' means it must follow the COMPANYID condition; it removes GSM numbers that
     * match a Telnumbers AREACODE plus TELNO concatenation with TYPE 3 and COUNTRYCODE 90.
     */
    private final StringBuilder gsmnoWhere = new StringBuilder("AND AL.GSMNO NOT IN (SELECT CONCAT(AREACODE, TELNO) AS GSMNO FROM Telnumbers WHERE TYPE = 3 AND COUNTRYCODE = 90) ");

    @Override
    public List<OrganizationGsm> getOrganizationGsm(OrganizationGsm request) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // The request's user supplies the locale; labels are therefore per user, not per company.
        User user = ContextManager.get().getUser();
        // getString on this bundle throws MissingResourceException if any of the five keys used
        // below is absent.
        ResourceBundle bundle=ResourceBundle.getBundle("messages",new Locale(user.getLocale()));
        StringBuilder sqlQuery = new StringBuilder();
        // Both parameters are bound every time; only the one the chosen branch references is
        // actually used.
        mapParams.addValue("companyId", request.getCompanyId());
        mapParams.addValue("siteId", request.getSiteId());
        sqlQuery.append(selectGsmNo)
                .append(bundle.getString("Voice"))
                .append(lineType2)
                .append(bundle.getString("Data_Line"))
                .append(lineType3)
                .append(bundle.getString("M2M"))
                .append(lineType4)
                .append(bundle.getString("Pos_Line"))
                .append(lineType5)
                .append(bundle.getString("FCT_Line"))
                .append(closeLineTypes)
                .append(fromAllGsmLines);
        // Only when companyId is null and siteId is set is the company looked up from the site; in
        // every other case, including both being set, companyId wins.
        if (Objects.isNull(request.getCompanyId()) && Objects.nonNull(request.getSiteId())) {
            sqlQuery.append(" COMPANYID= (SELECT COMPANYID FROM Sites WHERE SITEID = :siteId) ");
        } else {
            sqlQuery.append(" COMPANYID= :companyId ");
        }
        sqlQuery.append(gsmnoWhere);
        this.getLogger().debug("QUERY:: " + sqlQuery);
        this.getLogger().debug(this.getParameterString(mapParams));
        // LINETYPE already holds the translated label, so callers get display text rather than the
        // numeric type.
        return namedParameterJdbcTemplate.query(sqlQuery.toString(), mapParams,
                (resultSet, rowNum) -> OrganizationGsm.builder()
                        .gsmNo(resultSet.getString("GSMNO"))
                        .lineTypeValue(resultSet.getString("LINETYPE"))
                        .build());
    }

    /**
     * Reports whether the company has any row in Lines whose LINETYPE falls outside the five
     * values getOrganizationGsm can label.
     */
    @Override
    public Boolean checkInvalidLineType(Integer companyId) {
        String query = "SELECT COUNT(*) FROM Lines WHERE COMPANYID = :companyId AND LINETYPE NOT BETWEEN 1 AND 5";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("companyId", companyId);
        this.getLogger().debug("QUERY:: " + query);
        this.getLogger().debug(this.getParameterString(param));
        Integer count = namedParameterJdbcTemplate.queryForObject(query, param, Integer.class);
        // Guards against a null count; any positive count means at least one unlabelled line
        // exists.
        return count != null && count.intValue() > 0;
    }

}
