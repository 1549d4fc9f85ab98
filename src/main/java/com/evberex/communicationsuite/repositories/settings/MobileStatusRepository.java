/*
 * Queries per-user mobile app token status with SQL built by MobileStatusFilterSelector from a
 * MobileStatusRequest. findAll maps each row to a full MobileStatus for listing. getList keeps
 * only the user IDs and wraps them, together with the filter type, in a NestedFavFilterEntity.
 * getRecordCount counts matches using its own FROM and join clause plus the selector's WHERE
 * clause. Every query is a plain JdbcTemplate call on SQL text that the selector builds in full.
 */
package com.evberex.communicationsuite.repositories.settings;

import com.evberex.communicationsuite.models.entities.filters.NestedFavFilterEntity;
import com.evberex.communicationsuite.models.settings.MobileStatus;
import com.evberex.communicationsuite.models.settings.MobileStatusFilterSelector;
import com.evberex.communicationsuite.models.settings.requests.MobileStatusRequest;
import com.evberex.communicationsuite.repositories.interfaces.filter.INestedFavFilterRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IMobileStatusRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class MobileStatusRepository implements INestedFavFilterRepository<MobileStatusRequest>, IMobileStatusRepository, LoggerSupport {
    private JdbcTemplate jdbcTemplate;

    /**
     * Runs the selector's query but reads only USERID, so that query must return that column. The
     * IDs keep the row order and are not de-duplicated. toList() gives an unmodifiable list.
     */
    @Override
    public NestedFavFilterEntity getList(MobileStatusRequest request, String url, Integer filterType) {
        StringBuilder query = MobileStatusFilterSelector.createQuery(request);
        List<MobileStatus> mobiles = jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> MobileStatus.builder()
                .userId(resultSet.getInt("USERID"))
                .build());
        return NestedFavFilterEntity.builder()
                .userId(mobiles.stream().mapToInt(MobileStatus::getUserId).boxed().toList())
                .filterType(filterType)
                .build();
    }

    @Override
    public List<MobileStatus> findAll(MobileStatusRequest parameters) {
        StringBuilder query = MobileStatusFilterSelector.createQuery(parameters);
        // Only the SQL is logged, because the selector builds the full statement text with no
        // bound parameters.
        getLogger().debug("QUERY:: " + query.toString());
        return jdbcTemplate.query(query.toString(), (resultSet, rowNum) -> MobileStatus.builder()
                .userId(resultSet.getInt("USERID"))
                .userExtension(resultSet.getString("EXTENSION"))
                .userName(resultSet.getString("FIRSTNAME"))
                .siteName(resultSet.getString("SITENAME"))
                .departmentName(resultSet.getString("DEPARTMENTNAME"))
                .tokenDatetime(resultSet.getString("TOKENGETDATETIME"))
                .lastSeen(resultSet.getString("LASTSEENDATESTRING"))
                .battery(resultSet.getString("BATTERY"))
                .ringLevel(resultSet.getInt("RINGLEVEL"))
                .version(resultSet.getString("VERSION"))
                .backGroundEnabled(resultSet.getInt("BACKGROUNDENABLED"))
                .cdrEnabled(resultSet.getInt("CDRENABLED"))
                .build());
    }

    /**
     * Status 1 maps to the bundle's Active text, and any other value maps to Passive. A null
     * status throws NullPointerException at intValue, and a missing bundle key throws
     * MissingResourceException.
     */
    @Override
    public String convertKeyToValues(Integer status, ResourceBundle bundle) {
        if (status.intValue() == 1) {
            return bundle.getString("Active");
        } else {
            return bundle.getString("Passive");
        }
    }

    @Override
    public Long getRecordCount(MobileStatusRequest form) {
        StringBuilder where = MobileStatusFilterSelector.createWhereClause(form);
        // Joins only extensions with STATUS 1, casting MobileToken.EXTENSION to VARCHAR so it can
        // be compared with Userextension.EXTENSION. The clause from createWhereClause is appended
        // unchanged right after the joins, so it may refer only to the tables joined here.
        StringBuilder query = new StringBuilder(" SELECT COUNT(*) FROM MobileToken " +
                "inner join Userextension on Userextension.EXTENSION = CAST(MobileToken.EXTENSION as VARCHAR) and Userextension.STATUS = 1 " +
                "inner join Department on Department.DEPARTMENTID = Userextension.DEPARTMENTID " +
                "inner join sites on sites.SITEID = Userextension.SITEID " +
                "inner join users on users.USERID = Userextension.USERID " +
                "INNER JOIN Company ON Company.COMPANYID = Department.COMPANYID ");
        query.append(where);
            getLogger().debug("QUERY:: " + query);
        return jdbcTemplate.queryForObject(query.toString(), Long.class);
    }

    /**
     * Constructor injection of the JdbcTemplate used by every query.
     */
    public MobileStatusRepository(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }
}
