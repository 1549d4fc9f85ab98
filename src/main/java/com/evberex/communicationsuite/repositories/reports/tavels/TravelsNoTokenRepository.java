/*
 * Stores and checks travel records for GSM lines through Spring's NamedParameterJdbcTemplate,
 * using a permission service for access decisions. The class finds company ids by email domain and
 * decides whether a requesting user may act on a GSM line. It also tests a requested date range
 * against existing travels for overlap, full coverage, partial overlap and a change of country on
 * the start day. It then inserts or updates the travel row and offers lookups of user ids by name,
 * by email and of a user's GSM numbers. controlGsmOnUser may set createUserId on the entity it is
 * given, and the one-argument insertTravels reads that field to choose CREATUSERID and STATUS, so
 * the order of calls on a shared entity changes what gets stored.
 */
package com.evberex.communicationsuite.repositories.reports.tavels;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.entities.reports.TravelsNoTokenEntity;
import com.evberex.communicationsuite.models.reports.AllGsmLines;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.reports.travels.ITravelsNoTokenRepository;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * getLogger and getParameterString, used for debug logging of each query and its bound values,
 * come from the implemented interfaces.
 */
@Repository
public class TravelsNoTokenRepository implements ITravelsNoTokenRepository, LoggerSupport {

    /**
     * Runs every query in the class and is assigned only by the constructor.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;
    /**
     * Looked up for the page key "report.travels.all", both to grant access in controlGsmOnUser
     * and to pick the stored status in insertTravels.
     */
    private IPermissionsService permissionsService;


    @Override
    public List<Integer> getCompanyIdsByEmailDomain(String domain) {

        String query = "SELECT distinct COMPANYID FROM Sites WHERE SITEID IN (SELECT DEFAULTSITEID FROM Users WHERE EMAIL like :domain AND STATUS=1)";
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("domain", "%" + domain);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(parameters));
        try {
            return parameterJdbcTemplate.queryForList(query, parameters, Integer.class);
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public AllGsmLines controlGsmOnUser(User requestUser, String gsm, List<Integer> companyIds,
                                        TravelsNoTokenEntity travelsNoTokenEntity) {

        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("gsm", gsm);

        //language=sql
        String query = "select top 1 * from AllGSMLines WITH (NOLOCK) where GSMNO = :gsm";
        getLogger().debug("QUERY:: {}", query);
        getLogger().debug(getParameterString(param));
        AllGsmLines line;
        try {
            // rs.getInt returns 0 for SQL NULL, so USERID is read through getObject first to keep
            // an unassigned line as null in the model.
            line = parameterJdbcTemplate.queryForObject(query, param, (rs, rowNum) -> AllGsmLines.builder()
                    .gsmNo(rs.getString("GSMNO"))
                    .companyId(rs.getInt("COMPANYID"))
                    .userId(Objects.nonNull(rs.getObject("USERID")) ? rs.getInt("USERID") : null)
                    .lineType(rs.getString("LINETYPE"))
                    .build());
        } catch (EmptyResultDataAccessException e) {
            return null;
        }

        if (Objects.isNull(line))
            return null;

        // This branch is for a requester whose user id and profile id are both non-zero. Everyone
        // else, including a null requester, falls through to the company-list check below.
        if (Objects.nonNull(requestUser) && !requestUser.getUserId().equals(0) && !requestUser.getProfileId().equals(0)) {

            // a line without an assigned user is handled like one with user id 0
            if (Objects.nonNull(line.getUserId()) && !line.getUserId().equals(0)
                    && line.getUserId().equals(requestUser.getUserId())) {
                // The requester owns the line, so no permission lookup is made. For example,
                // requester 42 and line user 42 return the line with createUserId "42".
                travelsNoTokenEntity.setCreateUserId(requestUser.getUserId().toString());
                return line;
            }

            // A user who does not own the line needs a permission on "report.travels.all". No
            // permission record at all means no access.
            Permission permission = permissionsService.userPermissionByUserIdAndPageId(requestUser.getUserId(), "report.travels.all");

            if (permission == null)
                return null;

            int write = permission.getWrite();

            // ADMINISTRATOR write access allows any line. COMPANY write access allows the line
            // only when its company is in companyIds. Any other write level gets null.
            if (write == PermissionTypeEnums.ADMINISTRATOR.getValue() ||
                (write == PermissionTypeEnums.COMPANY.getValue() && companyIds.contains(line.getCompanyId()))){
                travelsNoTokenEntity.setCreateUserId(requestUser.getUserId().toString());
                return line;
            }

            return null;

        } else if (!CollectionUtils.isEmpty(companyIds) && companyIds.contains(line.getCompanyId())) {

            // createUserId is set only when a requester with a non-zero user id and profile id 0
            // owns the line. Otherwise the line is returned and the entity's createUserId is left
            // as it was. An unassigned line (null user id) never matches here.
            if (Objects.nonNull(requestUser) && !requestUser.getUserId().equals(0) &&
                    requestUser.getProfileId().equals(0) && requestUser.getUserId().equals(line.getUserId()))
                travelsNoTokenEntity.setCreateUserId(requestUser.getUserId().toString());

            return line;
        }

        // No ownership or permission rule applied and the line's company is not in the list, or
        // the list is null or empty.
        return null;
    }

    /**
     * Returns true when no travel for the GSM overlaps the requested range. A travel counts if it
     * starts inside the range, ends inside it, or covers all of it. BETWEEN is inclusive, so
     * ranges that only touch count too. For example, an existing travel from day 10 to day 20
     * blocks a request from day 20 to day 25.
     */
    @Override
    public boolean hasNoTravel(TravelsNoTokenEntity request) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("gsm", request.getGsm());
        param.addValue("startDate", request.getStartDate());
        param.addValue("endDate", request.getEndDate());
        Integer count = parameterJdbcTemplate.queryForObject(
                //language=sql
                        "SELECT COUNT(*) FROM Travels t " +
                        "WHERE t.GSMNO = :gsm " +
                        "AND ((STARTDATE BETWEEN :startDate AND :endDate) OR (ENDDATE BETWEEN :startDate AND :endDate) OR (STARTDATE <= :startDate AND ENDDATE >= :endDate))",
                param, Integer.class);

        // A null count is treated as "has travel".
        return Objects.nonNull(count) && count == 0;
    }

    /**
     * Returns true when one existing travel for the same GSM and the same country fully covers the
     * requested range. For example, an existing travel from day 1 to day 10 to country X makes a
     * request from day 3 to day 5 to X repeated, but not one to country Y.
     */
    @Override
    public boolean isRepeatedTravelRequest(TravelsNoTokenEntity request) {
        MapSqlParameterSource param = new MapSqlParameterSource();

        param.addValue("gsm", request.getGsm());
        param.addValue("startDate", request.getStartDate());
        param.addValue("endDate", request.getEndDate());
        param.addValue("countryCode", request.getCountryCode());

        Integer count = parameterJdbcTemplate.queryForObject(
                //language=sql
                        "SELECT COUNT(*) FROM Travels t " +
                        "WHERE t.GSMNO = :gsm " +
                        "AND (STARTDATE <= :startDate AND ENDDATE >= :endDate) " +
                        "AND COUNTRYCODE = :countryCode",
                param, Integer.class);


        return Objects.nonNull(count) && count > 0;
    }

    /**
     * Looks for a same-country travel that the request overlaps partly, meaning exactly one of the
     * requested start and end falls inside it. The NOT EXISTS rejects the case where any
     * other-country travel is overlapped in the same partial way. For example, an existing travel
     * from day 10 to day 20 and a request from day 15 to day 25 match. The result includes ID, so
     * it can drive the UPDATE branch of insertTravels.
     */
    @Override
    public TravelsNoTokenEntity hasEditableTravel(TravelsNoTokenEntity request) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("gsm", request.getGsm());
        param.addValue("startDate", request.getStartDate());
        param.addValue("endDate", request.getEndDate());
        param.addValue("countryCode", request.getCountryCode());

        try {
            return parameterJdbcTemplate.queryForObject(
                    //language=sql
                            "SELECT * FROM Travels t " +
                            "WHERE t.GSMNO = :gsm " +
                            "AND ((:startDate BETWEEN STARTDATE AND ENDDATE AND :endDate NOT BETWEEN STARTDATE AND ENDDATE) OR (:endDate BETWEEN STARTDATE AND ENDDATE AND :startDate NOT BETWEEN STARTDATE AND ENDDATE)) " +
                            "AND COUNTRYCODE = :countryCode " +
                            " AND NOT EXISTS(SELECT * FROM Travels t " +
                            "WHERE t.GSMNO = :gsm " +
                            "  AND ((:startDate BETWEEN STARTDATE AND ENDDATE AND :endDate NOT BETWEEN STARTDATE AND ENDDATE) OR " +
                            "       (:endDate BETWEEN STARTDATE AND ENDDATE AND " +
                            "        :startDate NOT BETWEEN STARTDATE AND ENDDATE)) " +
                            "  AND COUNTRYCODE != :countryCode)",
                    param, (rs, rowNum) -> TravelsNoTokenEntity.builder()
                    .id(rs.getInt("ID"))
                    .gsm(rs.getString("GSMNO"))
                    .startDate(rs.getString("STARTDATE"))
                    .endDate(rs.getString("ENDDATE"))
                    .countryCode(rs.getInt("COUNTRYCODE"))
                    .build());
        } catch (Exception e) {
            // queryForObject throws both when nothing matches and when more than one travel
            // matches, and both cases end here as null.
            return null;
        }
    }


    /**
     * Returns true when some travel to a different country ends exactly on the requested start
     * date, and every travel touching the requested range is one of those.
     */
    @Override
    public boolean hasTravelOnTheStartDate(TravelsNoTokenEntity request) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("gsm", request.getGsm());
        param.addValue("startDate", request.getStartDate());
        param.addValue("endDate", request.getEndDate());
        param.addValue("countryCode", request.getCountryCode());

        List<TravelsNoTokenEntity> travelOnStart = parameterJdbcTemplate.query(
                //language=sql
                        "SELECT * FROM Travels t " +
                        "WHERE t.GSMNO = :gsm " +
                        "AND ENDDATE = :startDate AND " +
                        "COUNTRYCODE != :countryCode",
                param, (rs, rowNum) -> TravelsNoTokenEntity.builder()
                        .gsm(rs.getString("GSMNO"))
                        .startDate(rs.getString("STARTDATE"))
                        .endDate(rs.getString("ENDDATE"))
                        .countryCode(rs.getInt("COUNTRYCODE"))
                        .build());

        // The upper bound is the start shifted by the count of day boundaries between start and
        // end. For date-only values this equals the end date.
        List<TravelsNoTokenEntity> blockingTravel = parameterJdbcTemplate.query(
                //language=sql
                        "SELECT * FROM Travels t " +
                        "WHERE t.GSMNO = :gsm " +
                        "AND (STARTDATE BETWEEN :startDate AND DATEADD(DD, DATEDIFF(DD, :startDate, :endDate), :startDate) " +
                        "OR ENDDATE BETWEEN :startDate AND DATEADD(DD, DATEDIFF(DD, :startDate, :endDate), :startDate))",
                param, (rs, rowNum) -> TravelsNoTokenEntity.builder()
                        .gsm(rs.getString("GSMNO"))
                        .startDate(rs.getString("STARTDATE"))
                        .endDate(rs.getString("ENDDATE"))
                        .countryCode(rs.getInt("COUNTRYCODE"))
                        .build());

        // A travel ending on the start date also shows up in blockingTravel, because its ENDDATE
        // equals the start. It is removed by matching start and end strings, not id or country.
        // For example, A from day 1 to day 10 to X and a request from day 10 to day 15 to Y leave
        // no blockers, so the method returns true. Adding B from day 12 to day 14 leaves B as a
        // blocker, so it returns false.
        List<TravelsNoTokenEntity> blockers = blockingTravel.stream().filter(
                blocking -> travelOnStart.stream().noneMatch(
                        tOnStart -> blocking.getStartDate().equals(tOnStart.getStartDate()) &&
                                blocking.getEndDate().equals(tOnStart.getEndDate()))
        ).toList();

        // Without any different-country travel ending on the start date, the answer is false even
        // when nothing blocks.
        return !CollectionUtils.isEmpty(travelOnStart) && blockers.isEmpty();
    }

    /**
     * Chooses STATUS from the creator's permission. Integer.valueOf throws NumberFormatException
     * if createUserId is not numeric.
     */
    @Override
    public void insertTravels(TravelsNoTokenEntity entity) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        boolean isUnauthorized = false;

        if (StringUtils.hasLength(entity.getCreateUserId())) {
            Permission permission = permissionsService.userPermissionByUserIdAndPageId(Integer.valueOf(entity.getCreateUserId()), "report.travels.all");
            // Unauthorized means a creator is present but has no permission record or has
            // UNAUTHORIZED write access.
            isUnauthorized = permission == null || permission.getWrite() == PermissionTypeEnums.UNAUTHORIZED.getValue();
        }

        //language=SQL
        String sql = entity.isEdit()
                ? "UPDATE Travels " +
                "SET STARTDATE = :startDate, " +
                "ENDDATE = :endDate " +
                "WHERE ID = :id "

                : "INSERT INTO Travels (GSMNO, COMPANYID, SITEID, DEPARTMENTID, USERID, STARTDATE, ENDDATE, COUNTRYCODE, CREATUSERID, CREATEDATETIME, APPROVERUSERID, APPROVERDATETIME, STATUS, NOTES, LINETYPE)" +
                " SELECT DISTINCT GSMNO AS GSMNO, COMPANYID, SITEID, DEPARTMENTID, USERID, " +
                " :startDate AS STARTDATE, :endDate AS ENDDATE, :countryCode AS COUNTRYCODE, isnull(:userId, 0) AS CREATUSERID, GETDATE() AS CREATEDATETIME, "
                + " NULL AS APPROVERUSERID, NULL AS APPROVERDATETIME, :status AS STATUS, :note AS NOTES, " +
                "CASE WHEN LINETYPE IS NULL THEN 1 ELSE LINETYPE END AS LINETYPE " +
                " FROM( SELECT GSMNO, AL.COMPANYID AS COMPANYID,u.DEFAULTSITEID AS SITEID, " +
                " U.DEFAULTDEPARTMENTID AS DEPARTMENTID,LINETYPE, AL.USERID AS USERID " +
                " FROM  AllGSMLines AL " +
                "   LEFT JOIN Users U ON U.USERID=AL.USERID " +
                " LEFT JOIN Company co ON CO.COMPANYID = AL.COMPANYID " +
                " LEFT JOIN Sites S ON S.SITEID=u.DEFAULTSITEID " +
                " LEFT JOIN Department D ON D.DEPARTMENTID=u.DEFAULTDEPARTMENTID" +
                " WHERE (U.STATUS = 1 OR AL.USERID IS NULL OR AL.USERID = 0) and GSMNO=:gsm) A ";

        param.addValue("gsm", entity.getGsm());
        param.addValue("startDate", entity.getStartDate());
        param.addValue("endDate", entity.getEndDate());
        param.addValue("countryCode", entity.getCountryCode());
        // Only the UPDATE uses :id. The insert ignores it, which NamedParameterJdbcTemplate
        // allows.
        param.addValue("id", Objects.nonNull(entity.getId()) ? entity.getId() : null);

        String note = entity.getNote();

        // A note is stored as a one-element JSON array, so "late" becomes [{"note":"late"}]. An
        // empty note or the literal text "null" stores SQL NULL.
        if (Objects.nonNull(note) && !note.isEmpty() && !note.equals("null")) {
            JSONObject noteJson = new JSONObject();
            noteJson.put("note", note);
            List<JSONObject> noteList = new ArrayList<>();
            noteList.add(noteJson);
            param.addValue("note", noteList.toString());
        } else param.addValue("note", null);

        // A missing creator becomes CREATUSERID 0 through isnull in the SQL.
        param.addValue("userId", StringUtils.hasLength(entity.getCreateUserId()) ? entity.getCreateUserId() : null);
        // Status is "4" only for a creator who is not unauthorized. With no creator, or with a
        // creator lacking permission, it is "1".
        param.addValue("status", StringUtils.hasLength(entity.getCreateUserId()) && !isUnauthorized ? "4" : "1");

        getLogger().debug("QUERY:: {}", sql);
        getLogger().debug(getParameterString(param));

        parameterJdbcTemplate.update(sql, param);
    }

    /**
     * Same SQL as the overload above, but the caller supplies STATUS verbatim and no permission
     * lookup is made.
     */
    @Override
    public void insertTravels(TravelsNoTokenEntity entity, String status) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        //language=SQL
        String sql = entity.isEdit()
                ? "UPDATE Travels " +
                "SET STARTDATE = :startDate, " +
                "ENDDATE = :endDate " +
                "WHERE ID = :id "

                : "INSERT INTO Travels (GSMNO, COMPANYID, SITEID, DEPARTMENTID, USERID, STARTDATE, ENDDATE, COUNTRYCODE, CREATUSERID, CREATEDATETIME, APPROVERUSERID, APPROVERDATETIME, STATUS, NOTES, LINETYPE)" +
                " SELECT DISTINCT GSMNO AS GSMNO, COMPANYID, SITEID, DEPARTMENTID, USERID, " +
                " :startDate AS STARTDATE, :endDate AS ENDDATE, :countryCode AS COUNTRYCODE, isnull(:userId, 0) AS CREATUSERID, GETDATE() AS CREATEDATETIME, "
                + " NULL AS APPROVERUSERID, NULL AS APPROVERDATETIME, :status AS STATUS, :note AS NOTES, " +
                "CASE WHEN LINETYPE IS NULL THEN 1 ELSE LINETYPE END AS LINETYPE " +
                " FROM( SELECT GSMNO, AL.COMPANYID AS COMPANYID,u.DEFAULTSITEID AS SITEID, " +
                " U.DEFAULTDEPARTMENTID AS DEPARTMENTID,LINETYPE, AL.USERID AS USERID " +
                " FROM  AllGSMLines AL " +
                "   LEFT JOIN Users U ON U.USERID=AL.USERID " +
                " LEFT JOIN Company co ON CO.COMPANYID = AL.COMPANYID " +
                " LEFT JOIN Sites S ON S.SITEID=u.DEFAULTSITEID " +
                " LEFT JOIN Department D ON D.DEPARTMENTID=u.DEFAULTDEPARTMENTID" +
                " WHERE (U.STATUS = 1 OR AL.USERID IS NULL OR AL.USERID = 0) and GSMNO=:gsm) A ";

        param.addValue("gsm", entity.getGsm());
        param.addValue("startDate", entity.getStartDate());
        param.addValue("endDate", entity.getEndDate());
        param.addValue("countryCode", entity.getCountryCode());
        param.addValue("id", Objects.nonNull(entity.getId()) ? entity.getId() : null);

        String note = entity.getNote();

        if (Objects.nonNull(note) && !note.isEmpty() && !note.equals("null")) {
            JSONObject noteJson = new JSONObject();
            noteJson.put("note", note);
            List<JSONObject> noteList = new ArrayList<>();
            noteList.add(noteJson);
            param.addValue("note", noteList.toString());
        } else param.addValue("note", null);

        param.addValue("userId", StringUtils.hasLength(entity.getCreateUserId()) ? entity.getCreateUserId() : null);
        param.addValue("status", status);

        getLogger().debug("QUERY:: {}", sql);
        getLogger().debug(getParameterString(param));

        parameterJdbcTemplate.update(sql, param);

    }

    public List<Integer> getUserByNameInGivenCompanyList(String firstName, List<Integer> companyList) {
        // Only these uppercase letters are folded to ASCII, and the same mapping is applied to
        // FIRSTNAME in SQL, so "ŞEN" and a stored "SEN" compare equal. Lowercase forms are not
        // mapped, and any other case handling depends on the column collation. firstName must not
        // be null.
        String normalizedFirstName = firstName.replace("İ", "I")
                .replace("Ş", "S")
                .replace("Ğ", "G")
                .replace("Ü", "U")
                .replace("Ö", "O")
                .replace("Ç", "C");

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("normalizedFirstName", normalizedFirstName);

        StringBuilder query = new StringBuilder();
        query.append("SELECT USERID FROM USERS WHERE ");
        query.append("REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(FIRSTNAME, 'İ', 'I'), 'Ş', 'S'), 'Ğ', 'G'), 'Ü', 'U'), 'Ö', 'O'), 'Ç', 'C') = :normalizedFirstName ");
        query.append("AND STATUS = 1");

        // With a null or empty company list the filter is dropped, and every active user with that
        // name is returned.
        if (Objects.nonNull(companyList) && !companyList.isEmpty()) {
            // NamedParameterJdbcTemplate expands :companyList into one placeholder per element.
            query.append(" AND DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (:companyList)) ");
            parameters.addValue("companyList", companyList);
        }

        try {
            // Several active users with the same normalized name all have their ids returned.
            return parameterJdbcTemplate.queryForList(query.toString(), parameters, Integer.class);
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }


    /**
     * Returns the user's GSM numbers from lines of LINETYPE 1 only. A null userId matches no row,
     * because USERID = NULL is never true in SQL.
     */
    public List<String> getGsmNoFromAllGsmLines(Integer userId) {
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("userId", userId);

        String query = "SELECT GSMNO FROM AllGSMLines WHERE USERID = :userId AND LINETYPE = 1";

        try {
            return parameterJdbcTemplate.queryForList(query, parameters, String.class);
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    public List<Integer> getUserByEmail(String email, List<Integer> companyList) {
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("email", email);

        // Returns only active users. An email shared by several active users returns all of their
        // ids. As in the name lookup, a null or empty company list drops the company filter.
        String query = "SELECT USERID FROM USERS WHERE EMAIL = :email AND STATUS = 1";
        if (Objects.nonNull(companyList) && !companyList.isEmpty()) {
            query += " AND DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (:companyList)) ";
            parameters.addValue("companyList", companyList);
        }

        try {
            return parameterJdbcTemplate.queryForList(query, parameters, Integer.class);
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Constructor injection. These are the only assignments of both fields.
     */
    public TravelsNoTokenRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate, final IPermissionsService permissionsService) {
        this.parameterJdbcTemplate = parameterJdbcTemplate;
        this.permissionsService = permissionsService;
    }

}
