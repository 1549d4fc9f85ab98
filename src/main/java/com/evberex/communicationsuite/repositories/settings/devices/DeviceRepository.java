/*
 * Serves the device list report and a few single-device lookups and edits on the Devices table,
 * all through a NamedParameterJdbcTemplate. list calls queryCreator, which puts two repair UPDATE
 * statements first and then wraps the fixed base SELECT held in the query field with the request's
 * filter, sort, paging and optional TOP. The row mapper in list then turns NULL columns into "-".
 * orderByClauseForListReport turns a column index and a direction into an ordinal ORDER BY, used
 * both inside and outside the paging subquery. deleteUserById soft-deletes a device by clearing
 * STATUS, and the list query and doesDeviceExist both respect that.
 */
package com.evberex.communicationsuite.repositories.settings.devices;

import com.evberex.communicationsuite.models.entities.reports.DevicesEntity;
import com.evberex.communicationsuite.models.filters.reports.DeviceListFilter;
import com.evberex.communicationsuite.models.reports.requests.DeviceListReportRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.devices.IDeviceRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class DeviceRepository implements IDeviceRepository, LoggerSupport {

    private NamedParameterJdbcTemplate parameterJdbcTemplate;
    /**
     * This base SELECT is shared and only ever appended to a fresh builder, so it never changes.
     * It ends with "WHERE Devices.STATUS = 1", which is why queryCreator turns the filter's WHERE
     * into AND. For device model 1, description, extension and userid are '-'. Organization is the
     * site name joined to '-' and the department name, keeping what follows ", " when there is a
     * comma, so site "S" and department "A, B" give "S-B". LASTSEENGROUP buckets the last-seen
     * time into today and the past 7, 30 and 90 days. BETWEEN is inclusive, so a boundary moment
     * lands in the earlier WHEN.
     */
    private final StringBuilder query = new StringBuilder(
            "SELECT DISTINCT " +
                    "CASE " +
                    "WHEN Devices.DEVICEMODELID = 1 " +
                    "then '-' " +
                    "WHEN Devices.LASTID IS NULL " +
                    "THEN (SELECT FIRSTNAME FROM Users WHERE USERID = Devices.FIRSTUSERID) " +
                    "ELSE (SELECT FIRSTNAME FROM Users WHERE USERID =  ue.USERID) " +
                    "END AS description, " +
                    "CASE WHEN Devices.DEVICENAME = inte.STARTERDEVICE THEN " +
                    "(SELECT CONCAT((SELECT SITENAME FROM Sites WHERE SITEID = inte.STARTERSITEID)," +
                    " (SELECT " +
                    "CASE " +
                    "WHEN CHARINDEX(',', DEPARTMENTNAME) !=0 THEN '-'+SUBSTRING(DEPARTMENTNAME,CHARINDEX(',',DEPARTMENTNAME)+2,LEN(DEPARTMENTNAME)) " +
                    "ELSE '-' + DEPARTMENTNAME " +
                    "END " +
                    "FROM Department WHERE DEPARTMENTID = inte.STARTERDEPTID))" +
                    ")" +
                    "ELSE (SELECT CONCAT((SELECT SITENAME FROM Sites WHERE SITEID = inte.ENDSITEID)," +
                    " (SELECT " +
                    "CASE " +
                    "WHEN CHARINDEX(',', DEPARTMENTNAME) !=0 THEN '-'+SUBSTRING(DEPARTMENTNAME,CHARINDEX(',',DEPARTMENTNAME)+2,LEN(DEPARTMENTNAME)) " +
                    "ELSE '-' + DEPARTMENTNAME " +
                    "END " +
                    "FROM Department WHERE DEPARTMENTID = inte.ENDDEPTID))" +
                    ")" +
                    "END AS organization, " +
                    "CASE " +
                    "WHEN Devices.LASTSITEID IS NULL " +
                    "THEN '-' " +
                    "ELSE (SELECT TOP 1 CITYNAME FROM City WHERE CITYCODE IN (SELECT TOP 1 SITEAREACODE FROM Sites WHERE Sites.SITEID= Devices.LASTSITEID ) AND COUNTRYCODE IN (SELECT TOP 1  SITECOUNTRYCODE FROM Sites WHERE Sites.SITEID = Devices.LASTSITEID )) END AS location, " +
                    "Devices.DEVICENAME, " +
                    "CASE WHEN Devices.CONDITION=0 THEN :idle WHEN Devices.CONDITION=1 THEN :use ELSE '-' end as CONDITIONSTR, " +
                    "Devices.CONDITION, " +
                    "CASE WHEN " +
                    "LASTSEENDATETIME BETWEEN CONVERT(DATE, GETDATE()) AND GETDATE() " +
                    "THEN 'Today' " +
                    "WHEN LASTSEENDATETIME BETWEEN CONVERT(DATE, DATEADD(DAY,-7 ,GETDATE())) AND CONVERT(DATE, GETDATE()) " +
                    "THEN 'This_week' " +
                    "WHEN LASTSEENDATETIME BETWEEN CONVERT(DATE, DATEADD(DAY,-30 ,GETDATE())) AND CONVERT(DATE, DATEADD(DAY,-7 ,GETDATE())) " +
                    "THEN 'This_month' " +
                    "WHEN LASTSEENDATETIME BETWEEN CONVERT(DATE, DATEADD(DAY,-90 ,GETDATE())) AND CONVERT(DATE, DATEADD(DAY,-30 ,GETDATE())) " +
                    "THEN 'Last_3_months' " +
                    "ELSE 'Before_3_months' " +
                    "END AS LASTSEENGROUP " +

                    ",CASE " +
                    "WHEN LASTSEENDATETIME BETWEEN CONVERT(DATE, GETDATE()) AND GETDATE() " +
                    "THEN 1 " +
                    "WHEN LASTSEENDATETIME BETWEEN CONVERT(DATE, DATEADD(DAY,-7 ,GETDATE())) AND CONVERT(DATE, GETDATE()) " +
                    "THEN 2 " +
                    "WHEN LASTSEENDATETIME BETWEEN CONVERT(DATE, DATEADD(DAY,-30 ,GETDATE())) AND CONVERT(DATE, DATEADD(DAY,-7 ,GETDATE())) " +
                    "THEN 3 " +
                    "WHEN LASTSEENDATETIME BETWEEN CONVERT(DATE, DATEADD(DAY,-90 ,GETDATE())) AND CONVERT(DATE, DATEADD(DAY,-30 ,GETDATE())) " +
                    "THEN 4 " +
                    "ELSE 5 " +
                    "END AS LASTSEENGROUPID " +
                    ",CASE WHEN Devices.DEVICEMODELID = 1 THEN '-' ELSE TRIM(Devices.LASTEXT) END AS extension, " +
                    "CASE WHEN DeviceModels.DEVICEMODELNAME IS NULL THEN '-' ELSE CONCAT(DeviceModels.DEVICEMODELNAME, ' ', DeviceModels.DEVICEMODELGROUP) END AS model, " +
                    "CASE " +
                    "WHEN Devices.LASTID IS NULL " +
                    "THEN '-' " +
                    "ELSE (CONVERT(varchar(150), (inte.STARTDATETIME), 20)) " +
                    "END AS lastDate, " +
                    "Devices.FIRSTDATETIME AS firstDate, " +
                    "Devices.LASTID AS lastId, " +
                    "(DENSE_RANK() OVER (ORDER BY Devices.ID) + DENSE_RANK() OVER (ORDER BY Devices.ID DESC) - 1) AS 'Count', " +
                    "Devices.ID AS ID, " +
                    "Devices.DEVICEMODELID AS DEVICEMODELID, " +
                    "CASE " +
                    "WHEN Devices.DEVICEMODELID = 1 THEN '-' " +
                    "WHEN Devices.LASTID IS NULL THEN Devices.FIRSTUSERID ELSE ue.USERID " +
                    "END AS userid " +
                    "FROM Devices " +
                    "LEFT JOIN DeviceModels ON Devices.DEVICEMODELID = DeviceModels.ID " +
                    "LEFT JOIN Internalcalls inte ON Devices.LASTID = inte.ID " +
                    "LEFT JOIN Userextension ue ON Devices.LASTUSERID = ue.USERID AND ue.STATUS=1 " +
                    "WHERE Devices.STATUS = 1 ");

    /**
     * Soft delete: sets STATUS to 0 and stamps the edit time and the editing user, taken from the
     * current context, which must hold a user. The row stays in the table but drops out of list
     * and doesDeviceExist, which both filter on STATUS = 1.
     */
    @Override
    public void deleteUserById(String id) {
        User user = ContextManager.get().getUser();
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("userId", id);
        // The edit time comes from the application server's clock, while the list query buckets
        // last-seen times against the database's GETDATE().
        params.addValue("editTime", LocalDateTime.now());
        params.addValue("editUser", user.getUserId());
        params.addValue("id", id);
        final String deleteQuery = " UPDATE Devices SET STATUS = 0 , LASTEDITDATETIME= :editTime , LASTEEDITUSERID = :editUser WHERE ID= :id ";
        getLogger().debug("QUERY:: " + deleteQuery);
        getLogger().debug(getParameterString(params));
        parameterJdbcTemplate.update(deleteQuery, params);
    }

    @Override
    public List<DevicesEntity> list(final DeviceListReportRequest request, ResourceBundle bundle) {
        // The built text holds the two repair UPDATE statements followed by the SELECT, all sent
        // as one batch. Only :idle and :use are bound here, so the filter text from
        // DeviceListFilter must not use other named parameters.
        StringBuilder listQuery = queryCreator(request);
        MapSqlParameterSource params = new MapSqlParameterSource();
        // The localized labels for CONDITION 0 and 1 come from the bundle, and any other condition
        // shows '-'.
        params.addValue("idle", bundle.getString("Idle"));
        params.addValue("use", bundle.getString("In_use"));
        getLogger().debug("QUERY:: " + listQuery.toString());
        // Each NULL text column becomes "-", and getLong on a NULL lastId yields 0 per JDBC. When
        // getCompanyNameTrim is set, organization keeps what follows its first comma, trimmed;
        // with no comma, indexOf gives -1, so the whole string is kept. Count is the number of
        // distinct device IDs across all filtered rows, not just the fetched page, repeated on
        // every row. For example, with 3 devices the first row gets 1+3-1=3.
        return parameterJdbcTemplate.query(listQuery.toString(), params, (resultSet, rowNum) -> DevicesEntity.builder()
                        .description(resultSet.getObject("description") == null ? "-" : resultSet.getString("description"))
                        .organization(resultSet.getObject("organization") == null ? "-" : (request.getCompanyNameTrim() ? resultSet.getString("organization").substring(resultSet.getString("organization").indexOf(",") + 1).trim() : resultSet.getString("organization")))
                        .location(resultSet.getObject("location") == null ? "-" : resultSet.getString("location"))
                        .name(resultSet.getObject("DEVICENAME") == null ? "-" : resultSet.getString("DEVICENAME"))
                        .extension(resultSet.getObject("extension") == null ? "-" : resultSet.getString("extension"))
                        .modal(resultSet.getObject("model") == null ? "-" : resultSet.getString("model"))
                        .lastDate(resultSet.getObject("lastDate") == null ? "-" : resultSet.getString("lastDate"))
                        .firstDate(resultSet.getObject("firstDate") == null ? "-" : resultSet.getString("firstDate"))
                        .lastId(resultSet.getLong("lastId"))
                        .condition(resultSet.getShort("CONDITION"))
                        .conditionStr(resultSet.getString("CONDITIONSTR"))
                        .rowNumber(resultSet.getInt("ROW_NUMBER"))
                        .count(resultSet.getLong("Count"))
                        .id(resultSet.getLong("ID"))
                        .modalId(resultSet.getInt("DEVICEMODELID"))
                        .userId(resultSet.getInt("userid"))
                        .lastSeenGroup(resultSet.getString("LASTSEENGROUP"))
                        .lastSeenGroupId(resultSet.getShort("LASTSEENGROUPID"))
                        .build()
        );
    }

    /**
     * Builds the SQL text in this order: the repair UPDATEs, then "SELECT [TOP n] *, ROW_NUMBER()
     * ... FROM (", the base query, the filter, an inner ORDER BY with OFFSET/FETCH paging, ") a",
     * and the same ORDER BY again outside. Because "*" expands to the inner columns in the same
     * order, the ordinals mean the same columns in both ORDER BY clauses.
     */
    private StringBuilder queryCreator(DeviceListReportRequest request) {
        StringBuilder clause = DeviceListFilter.whereClause(request);
        // Both UPDATEs look at each device whose LASTUSERID is missing from Users and pick
        // Userextension rows on the same extension whose STARTDATE to ENDDATE span covers
        // LASTSEENDATETIME. DENSE_RANK by extension, ordered by USERID descending, with C=1 keeps
        // the highest USERID. The OFFSET 0 ROWS lines let the derived tables carry ORDER BY, which
        // SQL Server otherwise rejects there. Meetings rows are matched on the old user ID, not on
        // the device ID.
        StringBuilder listQuery = new StringBuilder();
        // Reassign devices and meetings whose last user no longer exists to the extension's current user before listing
        listQuery.append(
                " UPDATE Devices " +
                        " SET LASTUSERID = D.newuser " +
                        "FROM (SELECT * " +
                        "from( " +
                        "SELECT DENSE_RANK() OVER(PARTITION BY EXTENSION ORDER BY ue.USERID desc) AS C, A.ID,ue.USERID as newuser, A.LASTUSERID as olduser, ue.STATUS " +
                        "from Userextension ue " +
                        " JOIN " +
                        "(Select * from Devices where LASTUSERID not in (Select USERID from Users))A" +
                        " ON A.LASTEXT = ue.EXTENSION " +
                        "AND A.LASTSEENDATETIME BETWEEN ue.STARTDATE AND ue.ENDDATE " +
                        " ORDER BY ue.STATUS DESC " +
                        "OFFSET 0 ROWS " +
                        ")B " +
                        "where C=1 " +
                        "order by B.STATUS desc " +
                        "OFFSET 0 ROWS) AS D " +
                        "WHERE D.ID = Devices.ID " +

                        "UPDATE Meetings " +
                        " SET STARTERUSERID = D.newuser " +
                        "FROM (SELECT * " +
                        "from( " +
                        "SELECT DENSE_RANK() OVER(PARTITION BY EXTENSION ORDER BY ue.USERID desc) AS C, A.ID,ue.USERID as newuser, A.LASTUSERID as olduser, ue.STATUS " +
                        "from Userextension ue " +
                        " JOIN " +
                        "(Select * from Devices where LASTUSERID not in (Select USERID from Users))A" +
                        " ON A.LASTEXT = ue.EXTENSION " +
                        "AND A.LASTSEENDATETIME BETWEEN ue.STARTDATE AND ue.ENDDATE " +
                        " ORDER BY ue.STATUS DESC " +
                        "OFFSET 0 ROWS " +
                        ")B " +
                        "where C=1 " +
                        "order by B.STATUS desc " +
                        "OFFSET 0 ROWS) AS D " +
                        "WHERE D.olduser = Meetings.STARTERUSERID "
        )
                .append(" SELECT ")
                .append((request.getTop() == null || request.getTop() <= 0) ? "" : (" TOP " + request.getTop().toString()))
                .append(" *, ROW_NUMBER() OVER(ORDER BY a.DEVICENAME DESC ) AS ROW_NUMBER FROM ( ")
                .append(query);

        // The filter is expected to start with "WHERE". Its first occurrence becomes "AND" so that
        // it extends the base query's STATUS condition, and an empty or one-character clause adds
        // nothing.
        if (clause.length() > 1) {
            listQuery.append(clause.toString().replaceFirst("WHERE", "AND"));
        }
        // OFFSET/FETCH requires an ORDER BY, so the sort clause is always present. For example,
        // start 20 and length 10 return rows 21 to 30 of the sorted, filtered set. A positive TOP
        // then caps how many of those rows the outer query returns.
        listQuery.append(" ORDER BY ").append(orderByClauseForListReport(request.getOrderColumnIndex(), request.getOrderSortKeyword()))
                .append(" OFFSET ").append(request.getStart()).append(" ROWS FETCH NEXT ").append(request.getLength()).append(" ROWS ONLY")
                .append(" )a ")
                .append(" ORDER BY ").append(orderByClauseForListReport(request.getOrderColumnIndex(),
                                request.getOrderSortKeyword())
                );
        return listQuery;
    }

    /**
     * Maps the requested column index to an ordinal of the base SELECT. Ordinals 1 to 9 are
     * description, organization, location, DEVICENAME, CONDITIONSTR, CONDITION, LASTSEENGROUP,
     * LASTSEENGROUPID and extension, so index 7 maps to 9 and index 8 maps to 8. The direction is
     * appended only after it matches asc or desc in any case. A missing index, an unknown index or
     * any other direction falls back to " 1 asc".
     */
    private static StringBuilder orderByClauseForListReport(final Integer orderColumnIndex, final String orderSortKeyword) {
        StringBuilder orderByBuild = new StringBuilder();
        if (Objects.isNull(orderColumnIndex)) {
            orderByBuild.append(" 1 asc");
        } else {
            if (Objects.nonNull(orderSortKeyword) && (orderSortKeyword.equalsIgnoreCase("asc") || orderSortKeyword.equalsIgnoreCase("desc"))) {
                switch (orderColumnIndex) {
                    case 0:
                        orderByBuild.append(" 1 ").append(orderSortKeyword);
                        break;
                    case 1:
                        orderByBuild.append(" 2 ").append(orderSortKeyword);
                        break;
                    case 2:
                        orderByBuild.append(" 3 ").append(orderSortKeyword);
                        break;
                    case 3:
                        orderByBuild.append(" 4 ").append(orderSortKeyword);
                        break;
                    case 4:
                        orderByBuild.append(" 5 ").append(orderSortKeyword);
                        break;
                    case 5:
                        orderByBuild.append(" 6 ").append(orderSortKeyword);
                        break;
                    case 6:
                        orderByBuild.append(" 7 ").append(orderSortKeyword);
                        break;
                    case 7:
                        orderByBuild.append(" 9 ").append(orderSortKeyword);
                        break;
                    case 8:
                        orderByBuild.append(" 8 ").append(orderSortKeyword);
                        break;
                    default:
                        orderByBuild.append(" 1 asc");
                        break;
                }
            } else {
                orderByBuild.append(" 1 asc");
            }
        }
        return orderByBuild;
    }

    @Override
    public DevicesEntity getDeviceByDeviceName(final String deviceName) {
        String deviceQuery = "SELECT * FROM Devices WHERE DEVICENAME= :deviceName";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("deviceName", deviceName);
        getLogger().debug("QUERY:: " + deviceQuery);
        getLogger().debug(getParameterString(map));
        // queryForObject expects exactly one row: Spring throws EmptyResultDataAccessException
        // when none match and IncorrectResultSizeDataAccessException on duplicates. STATUS is not
        // checked, so soft-deleted devices are found too, and the model field receives
        // DEVICEMODELID as text.
        return parameterJdbcTemplate.queryForObject(deviceQuery, map, (rs, rowNum) -> DevicesEntity.builder()
                .id(rs.getLong("ID"))
                .name(rs.getString("DEVICENAME"))
                .lastId(rs.getLong("LASTID"))
                .type(rs.getString("LASTXXCALLSTTYPE"))
                .condition(rs.getShort("CONDITION"))
                .modal(rs.getString("DEVICEMODELID"))
                .build());
    }

    @Override
    public Boolean doesDeviceExist(Integer deviceId) {
        // Only active devices, those with STATUS = 1, count as existing.
        String deviceQuery = "SELECT COUNT(*) FROM Devices WHERE ID = :deviceId AND STATUS = 1";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("deviceId", deviceId);
        getLogger().debug("QUERY:: " + deviceQuery);
        getLogger().debug(getParameterString(map));
        return parameterJdbcTemplate.queryForObject(deviceQuery, map, Integer.class) > 0 ? true : false;
    }

    @Override
    public Integer updateDeviceModel(DeviceListReportRequest request) {
        String deviceQuery = "UPDATE Devices SET DEVICEMODELID=:deviceModelId WHERE ID = :deviceId";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("deviceId", request.getDeviceId());
        map.addValue("deviceModelId", request.getDeviceModelId());
        getLogger().debug("QUERY:: " + deviceQuery);
        getLogger().debug(getParameterString(map));
        // Returns the number of rows changed, which is 0 when the device ID is unknown; STATUS is
        // not checked.
        return parameterJdbcTemplate.update(deviceQuery, map);
    }

    public DeviceRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }
}
