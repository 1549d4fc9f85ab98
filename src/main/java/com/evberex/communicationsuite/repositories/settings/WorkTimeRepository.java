/*
 * Reads and writes the WorkTimes table, where each row holds a start hour, end hour, work days and
 * timeout for one unit, and UnitType marks the unit kind as the queries here use it: 1 for
 * personal entries, 2 for departments, 3 for sites and 4 for companies. The SOURCECOMPANYID,
 * SOURCESITEID and SOURCEDEPARTMENTID columns record where a row's values came from, and the
 * update methods use them to pick which rows inherit a change. updateCompany rewrites every row
 * still sourced from the company, while department and site updates push their values down to the
 * personal rows that point at them. When a unit has no company row to copy, the insert and lookup
 * methods fall back to the system-wide values in the Properties table.
 */
package com.evberex.communicationsuite.repositories.settings;

import com.evberex.communicationsuite.models.entities.settings.DepartmentEntity;
import com.evberex.communicationsuite.models.entities.settings.SiteEntity;
import com.evberex.communicationsuite.models.entities.settings.WorkTime;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.models.settings.Properties;
import com.evberex.communicationsuite.repositories.interfaces.settings.IWorkTimeRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean whose only state is the two templates set in the constructor, so calls
 * share nothing but the database.
 */
@Repository
public class WorkTimeRepository implements IWorkTimeRepository, LoggerSupport {
    /**
     * Used only for statements built with positional ? markers: the department update and the
     * system-defaults read.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Runs every statement written with :name placeholders; the MapSqlParameterSource passed with
     * it must hold a value for each name in the SQL, or the call fails before reaching the
     * database.
     */
    private NamedParameterJdbcTemplate namedJdbcTemplate;

    /**
     * Removes only the company's own row (UnitType 4); site, department and personal rows that
     * copied its values stay in the table unchanged.
     */
    @Override
    public void deleteCompany(final Integer companyId) {
        final String query = "DELETE FROM WorkTimes WHERE UnitType = 4 AND UNITID = :companyId";
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("companyId", companyId);

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        namedJdbcTemplate.update(query, mapParams);
    }

    /**
     * Writes the company's new start hour, end hour, work days and timeout to its own row and to
     * every row that still inherits from it, then clears SEARCH on the company's sites; both
     * statements are sent in one string through a single update call.
     */
    @Override
    public void updateCompany(final Company company, final Integer companyId) {
        // Rows matched: personal rows whose SOURCEDEPARTMENTID is a department row sourced from
        // this company, department and site rows with SOURCEDEPARTMENTID 0 and this
        // SOURCECOMPANYID, and the company row itself. A department or site that set its own times
        // has SOURCECOMPANYID 0, so it is skipped, and so are the personal rows under such a
        // department. Only the company row gets SOURCECOMPANYID set, marking its times as the
        // company's own so the getWorkTimeDefinition lookups accept it.
        final String query =
                "UPDATE worktimes SET "
                        + "STARTTIME = :startTime, "
                        + "ENDTIME = :endTime, "
                        + "WORKDAYS = :workDays, "
                        + "TIMEOUT = :timeOut, "
                        + "SOURCECOMPANYID = CASE WHEN UnitType = 4 THEN :companyId ELSE SOURCECOMPANYID END "
                        + "FROM Worktimes " +
                        "WHERE " +
                        "(UnitType = 1 AND SOURCEDEPARTMENTID IN (SELECT UNITID FROM worktimes WHERE UnitType = 2 AND SOURCECOMPANYID = :companyId)) OR " +
                        "(UnitType = 2 AND SOURCEDEPARTMENTID = 0 AND SOURCECOMPANYID = :companyId)  OR " +
                        "(UnitType = 3 AND SOURCEDEPARTMENTID = 0 AND SOURCECOMPANYID = :companyId) OR " +
                        "(UnitType = 4 AND UNITID = :companyId); " +
                        "UPDATE Sites SET SEARCH = NULL WHERE COMPANYID = :companyId;  ";

        // The company fields are bound as they are; a null field writes NULL into every matched
        // row.
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("startTime", company.getWork_hour_start());
        mapParams.addValue("endTime", company.getWork_hour_end());
        mapParams.addValue("workDays", company.getWork_days());
        mapParams.addValue("timeOut", company.getTime_out());
        mapParams.addValue("companyId", companyId);

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        namedJdbcTemplate.update(query, mapParams);
    }

    /**
     * Inserts the company's row (UnitType 4). A company without work days gets the system defaults
     * and SOURCECOMPANYID 0; one with work days gets its own four values and SOURCECOMPANYID equal
     * to its id. That source column matters later: getWorkTimeDefinitionOfSite and
     * getWorkTimeDefinitionOfDepartment accept only a company row whose SOURCECOMPANYID equals the
     * company id, so a defaults-only company still resolves through Properties there.
     */
    @Override
    public void addCompany(final Company company, final Integer companyId) {
        // The list must hold all four properties, or the indexed reads below throw
        // IndexOutOfBoundsException and nothing is inserted.
        final ArrayList<String> systemWorkTimes = getSystemWorkTimes();

        final String query =
                "INSERT INTO WorkTimes(UNITID, STARTTIME, ENDTIME, WORKDAYS, TIMEOUT, UnitType, SOURCECOMPANYID, SOURCESITEID, SOURCEDEPARTMENTID)" +
                        " VALUES (:unitId, :startTime, :endTime, :workDays, :timeout, :unitType, :sourceCompanyId, :sourceSiteId, :sourceDepartmentId) ";

        final MapSqlParameterSource mapParams = new MapSqlParameterSource();

        // Only work days decide the branch: when they are set, the hours and timeout are taken
        // from the company as they are, even if null.
        if (company.getWork_days() == null) {
            mapParams.addValue("unitId", companyId);
            // Indexes follow the key order of getSystemWorkTimes: 0 ContactReportTimeout, 1
            // ENDWORKHOUR, 2 STARTWORKHOUR, 3 WORKDAYS.
            mapParams.addValue("startTime", systemWorkTimes.get(2));
            mapParams.addValue("endTime", systemWorkTimes.get(1));
            mapParams.addValue("workDays", systemWorkTimes.get(3));
            // The timeout property is stored as text; a non-numeric value makes parseInt throw
            // NumberFormatException before the insert runs.
            mapParams.addValue("timeout", Integer.parseInt(systemWorkTimes.get(0)));
            mapParams.addValue("unitType", 4);
            mapParams.addValue("sourceCompanyId", 0);
            mapParams.addValue("sourceSiteId", 0);
            mapParams.addValue("sourceDepartmentId", 0);
        } else {
            mapParams.addValue("unitId", companyId);
            mapParams.addValue("startTime", company.getWork_hour_start());
            mapParams.addValue("endTime", company.getWork_hour_end());
            mapParams.addValue("workDays", company.getWork_days());
            mapParams.addValue("timeout", company.getTime_out());
            mapParams.addValue("unitType", 4);
            mapParams.addValue("sourceCompanyId", companyId);
            mapParams.addValue("sourceSiteId", 0);
            mapParams.addValue("sourceDepartmentId", 0);
        }

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        namedJdbcTemplate.update(query, mapParams);
    }

    /**
     * Gives a department its own times and copies them to its personal rows. Nothing runs unless
     * all four values are set, so a partial department leaves the table unchanged. Setting
     * SOURCECOMPANYID to 0 and SOURCEDEPARTMENTID to the department id takes the row out of the
     * department clause in updateCompany, and with it the personal rows under this department, so
     * later company changes no longer reach them.
     */
    @Override
    public void updateWorkTimeforDepartmentRep(DepartmentEntity department) {
        // For department 7 with timeout 30 this builds UPDATE WorkTimes SET WORKDAYS = ?,TIMEOUT =
        // 30,STARTTIME = ?,ENDTIME = ?,SOURCECOMPANYID = 0,SOURCEDEPARTMENTID = 7 WHERE UNITID = 7
        // AND UnitType = 2, with args in the order work days, start hour, end hour. The timeout
        // and id go into the SQL text, so args must follow exactly the ? markers appended.
        StringBuilder query = new StringBuilder("UPDATE WorkTimes SET ");
        List<Object> args = new ArrayList<>();
        Boolean executeQuery = false;

        if (department.getWorkDays() != null &&
                department.getTimeout() != null &&
                department.getWorkStartHour() != null &&
                department.getWorkEndHour() != null) {

            if (department.getWorkDays() != null) {
                query.append("WORKDAYS = ?").append(",");
                args.add(department.getWorkDays());
                executeQuery = true;
            }
            if (department.getTimeout() != null) {
                query.append("TIMEOUT = ").append(department.getTimeout()).append(",");
                executeQuery = true;
            }
            if (department.getWorkStartHour() != null) {
                query.append("STARTTIME = ?").append(",");
                args.add(department.getWorkStartHour());
                executeQuery = true;
            }
            if (department.getWorkEndHour() != null) {
                query.append("ENDTIME = ?").append(",");
                args.add(department.getWorkEndHour());
                executeQuery = true;
            }
            query.append("SOURCECOMPANYID = ").append(0).append(",");
            query.append("SOURCEDEPARTMENTID = ").append(department.getDepartmentId()).append(",");
            // Every column piece ends with a comma, so the last one is dropped before the WHERE
            // clause is added.
            query.deleteCharAt(query.length() - 1);
            query.append(" WHERE UNITID = ").append(department.getDepartmentId());
            query.append(" AND UnitType = 2");
            if (executeQuery) {
                getLogger().debug("QUERY:: " + query.toString());
                jdbcTemplate.update(query.toString(), args.toArray());
            }

            // Propagate the department's work time to its personal entries
            query = new StringBuilder("UPDATE WorkTimes SET ");
            // Restarted so the args line up with this statement's own ? markers, which are again
            // work days, start hour, end hour.
            args = new ArrayList<>();

            if (department.getWorkDays() != null) {
                query.append("WORKDAYS = ?").append(",");
                args.add(department.getWorkDays());
            }
            if (department.getTimeout() != null) {
                query.append("TIMEOUT = ").append(department.getTimeout()).append(",");
            }
            if (department.getWorkStartHour() != null) {
                query.append("STARTTIME = ?").append(",");
                args.add(department.getWorkStartHour());
            }
            if (department.getWorkEndHour() != null) {
                query.append("ENDTIME = ?").append(",");
                args.add(department.getWorkEndHour());
            }
            // Drops the comma after ENDTIME; the WHERE clause matches personal rows by their
            // source department, not by UNITID.
            query.deleteCharAt(query.length() - 1);
            query.append(" WHERE SOURCEDEPARTMENTID = ").append(department.getDepartmentId());
            query.append(" AND UnitType = 1");

            // executeQuery was set while building the first statement, so both updates run
            // together or not at all.
            if (executeQuery) {
                getLogger().debug("QUERY:: " + query);
                jdbcTemplate.update(query.toString(), args.toArray());
            }

        }
    }

    /**
     * Returns the four system-wide values as strings sorted by key, so callers read them by
     * position: ContactReportTimeout, ENDWORKHOUR, STARTWORKHOUR, WORKDAYS. A missing key shortens
     * the list and shifts every later index.
     */
    protected ArrayList<String> getSystemWorkTimes() {
        final String query = "SELECT PVALUE FROM properties WHERE PKEY = 'ContactReportTimeout' OR PKEY = 'WORKDAYS' " +
                "OR PKEY = 'ENDWORKHOUR' OR PKEY = 'STARTWORKHOUR' ORDER BY PKEY";

        getLogger().debug("QUERY:: " + query);
        final List<String> systemWorkTime = jdbcTemplate.queryForList(query, String.class);

        return (ArrayList<String>) systemWorkTime;
    }

    /**
     * Inserts a department row (UnitType 2) whose unit id is the companyID argument, also used as
     * SOURCEDEPARTMENTID on the own-times path. Define type 2 stores the department's own values;
     * otherwise the values are copied from the company row of department.getCompanyId(), and if
     * that step throws, from the system properties.
     */
    @Override
    public void addWorktimesNewDepartments(DepartmentEntity department, Integer companyID) {
        Integer departmentId = companyID;
        Integer companyId = companyID;

        final MapSqlParameterSource sqlParam = new MapSqlParameterSource();
        sqlParam.addValue("unitid", departmentId);

        // Objects.nonNull guards the equals call; a null or any other define type takes the
        // inherit path.
        if (Objects.nonNull(department.getWorkhoursdefinetype()) &&
                department.getWorkhoursdefinetype().equals(2)) {

            sqlParam.addValue("stime", department.getWorkStartHour());
            sqlParam.addValue("etime", department.getWorkEndHour());
            sqlParam.addValue("wdays", department.getWorkDays());
            sqlParam.addValue("tout", department.getTimeout());
            sqlParam.addValue("utype", 2);
            sqlParam.addValue("scid", 0);
            sqlParam.addValue("ssid", 0);
            sqlParam.addValue("sdid", departmentId);

            // VALUES without a column list relies on the table's column order matching the list in
            // addCompany: unit, start, end, days, timeout, type, then company, site and department
            // source ids.
            String query = "INSERT INTO Worktimes VALUES(:unitid, :stime, :etime, :wdays, :tout, :utype, :scid, :ssid, :sdid)";

            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(sqlParam));
            namedJdbcTemplate.update(query, sqlParam);
        } else {
            try {
                // TOP 1 picks a single row if several match; queryForObject throws when none does,
                // which sends control to the catch block.
                String query = "SELECT TOP 1 * FROM Worktimes WHERE UNITID = :companyId AND UnitType = 4";
                // The source company comes from the department object, not from the method
                // argument.
                sqlParam.addValue("companyId", department.getCompanyId());

                getLogger().debug("QUERY:: " + query);
                getLogger().debug(getParameterString(sqlParam));
                // Every column is mapped, but only the four time values are used below.
                WorkTime workTime = namedJdbcTemplate.queryForObject(query, sqlParam, (resultSet, i) -> {
                    return WorkTime.builder()
                            .unitId(resultSet.getLong("UNITID"))
                            .startHour(resultSet.getString("STARTTIME"))
                            .endHour(resultSet.getString("ENDTIME"))
                            .workDays(resultSet.getString("WORKDAYS"))
                            .timeout(resultSet.getInt("TIMEOUT"))
                            .unitType(resultSet.getShort("UnitType"))
                            .companyId(resultSet.getLong("SOURCECOMPANYID"))
                            .siteId(resultSet.getLong("SOURCESITEID"))
                            .departmentId(resultSet.getLong("SOURCEDEPARTMENTID"))
                            .build();
                });

                // The copy keeps SOURCECOMPANYID set to the company and SOURCEDEPARTMENTID 0, so
                // the department clause in updateCompany carries later company changes to it.
                query = "INSERT INTO Worktimes VALUES(:unitid, :startWorkHour, :endWorkHour, :workDays, :timeout, 2, :companyId, 0, 0)";

                sqlParam.addValue("workDays", workTime.getWorkDays());
                sqlParam.addValue("timeout", workTime.getTimeout());
                sqlParam.addValue("endWorkHour", workTime.getEndHour());
                sqlParam.addValue("startWorkHour", workTime.getStartHour());

                getLogger().debug("QUERY:: " + query);
                getLogger().debug(getParameterString(sqlParam));
                namedJdbcTemplate.update(query, sqlParam);
            } catch (Exception e) {
                // No company work time found: fall back to the system defaults
                String query = " SELECT PKEY, PVALUE FROM Properties WHERE PKEY LIKE '%startworkhour%' OR PKEY LIKE '%endworkhour%' " +
                        "OR PKEY LIKE '%contactreporttimeout%' OR PKEY LIKE '%workdays%'";

                getLogger().debug("QUERY:: " + query);
                List<Properties> props = namedJdbcTemplate.query(query, (resultSet, i) -> {
                    return Properties.builder()
                            .key(resultSet.getString("PKEY"))
                            .value(resultSet.getString("PVALUE"))
                            .build();
                });

                // ENDWORKHOUR, STARTWORKHOUR and WORKDAYS are matched exactly; every other
                // returned key, ContactReportTimeout among them, is bound as the timeout text.
                for (Properties p : props) {
                    if (p.getKey().equals("ENDWORKHOUR")) {
                        sqlParam.addValue("endWorkHour", p.getValue());
                    } else if (p.getKey().equals("STARTWORKHOUR")) {
                        sqlParam.addValue("startWorkHour", p.getValue());
                    } else if (p.getKey().equals("WORKDAYS")) {
                        sqlParam.addValue("workDays", p.getValue());
                    } else {
                        sqlParam.addValue("timeout", p.getValue());
                    }
                }
                // With SOURCECOMPANYID 0 this row is not matched by updateCompany for any non-zero
                // company id. If a property row is missing, its parameter is never added and this
                // insert fails for lack of a value.
                query = "INSERT INTO Worktimes VALUES(:unitid, :startWorkHour, :endWorkHour, :workDays, :timeout, 2, 0, 0, 0)";

                getLogger().debug("QUERY:: " + query);
                getLogger().debug(getParameterString(sqlParam));
                namedJdbcTemplate.update(query, sqlParam);
            }
        }
    }

    /**
     * Deletes only the department's own row; personal rows whose SOURCEDEPARTMENTID is this
     * department keep their copied values.
     */
    @Override
    public void deleteWorkTimeforDepartmentRep(int departmentId) {
        String query = "DELETE FROM WorkTimes WHERE UnitType = 2 AND UNITID = :unitid";

        final MapSqlParameterSource sqlParam = new MapSqlParameterSource();
        sqlParam.addValue("unitid", departmentId);

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(sqlParam));
        namedJdbcTemplate.update(query, sqlParam);
    }

    /**
     * Deletes only the site's row (UnitType 3); personal rows whose SOURCESITEID is this site are
     * untouched.
     */
    @Override
    public void deleteSiteWorkTimeForSite(Long siteId) {
        final String query = "DELETE FROM WorkTimes WHERE UnitType = 3 AND UNITID = :siteId";

        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteId", siteId);

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        namedJdbcTemplate.update(query, mapParams);
    }

    /**
     * Same three-way choice as addWorktimesNewDepartments, for a site row (UnitType 3) keyed by
     * siteId: own values when define type is 2, else a copy of the company row, else the system
     * properties. Own values set SOURCECOMPANYID 0 and SOURCESITEID to the site, matching what
     * updateSiteWorkTimes writes for define type 2.
     */
    @Override
    public void insertRecordForSite(Integer siteId, SiteEntity site) {
        String query = "INSERT INTO Worktimes VALUES(:siteId, :startWorkHour, :endWorkHour, :workDays, :timeout, 3, 0, :siteId, 0)";

        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteId", siteId);

        // The == 2 comparison unboxes only after the null check; any other define type, or null,
        // takes the inherit path.
        if (Objects.nonNull(site.getWorkDaysDefineType()) &&
                site.getWorkDaysDefineType() == 2) {
            mapParams.addValue("workDays", site.getWorkDays());
            mapParams.addValue("timeout", site.getTimeout());
            mapParams.addValue("endWorkHour", site.getEndWorkHour());
            mapParams.addValue("startWorkHour", site.getStartWorkHour());

            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(mapParams));
            namedJdbcTemplate.update(query, mapParams);
        } else {
            try {
                // The company id comes from the site object; queryForObject throws if no UnitType
                // 4 row has this UNITID, which routes to the defaults below.
                query = "SELECT TOP 1 * FROM Worktimes WHERE UNITID = :companyId AND UnitType = 4";
                mapParams.addValue("companyId", site.getCompanyId());

                getLogger().debug("QUERY:: " + query);
                getLogger().debug(getParameterString(mapParams));
                WorkTime workTime = namedJdbcTemplate.queryForObject(query, mapParams, (resultSet, i) -> {
                    return WorkTime.builder()
                            .unitId(resultSet.getLong("UNITID"))
                            .startHour(resultSet.getString("STARTTIME"))
                            .endHour(resultSet.getString("ENDTIME"))
                            .workDays(resultSet.getString("WORKDAYS"))
                            .timeout(resultSet.getInt("TIMEOUT"))
                            .unitType(resultSet.getShort("UnitType"))
                            .companyId(resultSet.getLong("SOURCECOMPANYID"))
                            .siteId(resultSet.getLong("SOURCESITEID"))
                            .departmentId(resultSet.getLong("SOURCEDEPARTMENTID"))
                            .build();
                });

                // The copy records the company as source with SOURCESITEID 0, so the site clause
                // in updateCompany keeps it in step with later company changes.
                query = "INSERT INTO Worktimes VALUES(:siteId, :startWorkHour, :endWorkHour, :workDays, :timeout, 3, :companyId, 0, 0)";

                mapParams.addValue("workDays", workTime.getWorkDays());
                mapParams.addValue("timeout", workTime.getTimeout());
                mapParams.addValue("endWorkHour", workTime.getEndHour());
                mapParams.addValue("startWorkHour", workTime.getStartHour());

                getLogger().debug("QUERY:: " + query);
                getLogger().debug(getParameterString(mapParams));
                namedJdbcTemplate.update(query, mapParams);
            } catch (Exception e) {
                // No company work time found: fall back to the system defaults
                query = "SELECT PKEY, PVALUE FROM Properties WHERE PKEY LIKE '%startworkhour%' OR PKEY LIKE '%endworkhour%' " +
                        "OR PKEY LIKE '%contactreporttimeout%' OR PKEY LIKE '%workdays%'";

                getLogger().debug("QUERY:: " + query);
                List<Properties> props = namedJdbcTemplate.query(query, (resultSet, i) -> {
                    return Properties.builder()
                            .key(resultSet.getString("PKEY"))
                            .value(resultSet.getString("PVALUE"))
                            .build();
                });

                for (Properties p : props) {
                    if (p.getKey().equals("ENDWORKHOUR")) {
                        mapParams.addValue("endWorkHour", p.getValue());
                    } else if (p.getKey().equals("STARTWORKHOUR")) {
                        mapParams.addValue("startWorkHour", p.getValue());
                    } else if (p.getKey().equals("WORKDAYS")) {
                        mapParams.addValue("workDays", p.getValue());
                    } else {
                        mapParams.addValue("timeout", p.getValue());
                    }
                }
                // As in the department fallback, all source ids are 0, the timeout is bound as
                // text, and a missing property leaves its parameter unset so the insert fails.
                query = "INSERT INTO Worktimes VALUES(:siteId, :startWorkHour, :endWorkHour, :workDays, :timeout, 3, 0, 0, 0)";

                getLogger().debug("QUERY:: " + query);
                getLogger().debug(getParameterString(mapParams));
                namedJdbcTemplate.update(query, mapParams);
            }
        }
    }

    /**
     * Returns the company row when one exists with SOURCECOMPANYID equal to the company id, as
     * addCompany writes for a company given its own work days and updateCompany writes on any
     * update. Otherwise, and whenever the lookup throws, it builds a WorkTime from the system
     * properties; an absent property leaves its field as a new WorkTime has it.
     */
    @Override
    public WorkTime getWorkTimeDefinitionOfSite(Integer companyId) {

        final MapSqlParameterSource sqlParam = new MapSqlParameterSource();
        sqlParam.addValue("companyId", companyId);

        // Returned with only the fallback values; on a successful lookup it is replaced by the
        // mapped row.
        WorkTime workTime = new WorkTime();
        try {
            String query = "SELECT TOP 1 * FROM Worktimes WHERE UNITID = :companyId " +
                    "AND UnitType = 4 AND SOURCECOMPANYID = :companyId";

            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(sqlParam));
            workTime = namedJdbcTemplate.queryForObject(query, sqlParam, (resultSet, i) -> {
                return WorkTime.builder()
                        .unitId(resultSet.getLong("UNITID"))
                        .startHour(resultSet.getString("STARTTIME"))
                        .endHour(resultSet.getString("ENDTIME"))
                        .workDays(resultSet.getString("WORKDAYS"))
                        .timeout(resultSet.getInt("TIMEOUT"))
                        .unitType(resultSet.getShort("UnitType"))
                        .companyId(resultSet.getLong("SOURCECOMPANYID"))
                        .siteId(resultSet.getLong("SOURCESITEID"))
                        .departmentId(resultSet.getLong("SOURCEDEPARTMENTID"))
                        .build();
            });
        } catch (Exception e) {
            String query = " SELECT PKEY, PVALUE FROM Properties WHERE PKEY LIKE '%startworkhour%' OR " +
                    "PKEY LIKE '%endworkhour%' OR PKEY LIKE '%contactreporttimeout%' OR PKEY LIKE '%workdays%'";

            getLogger().debug("QUERY:: " + query);
            List<Properties> props = namedJdbcTemplate.query(query, (resultSet, i) -> {
                return Properties.builder()
                        .key(resultSet.getString("PKEY"))
                        .value(resultSet.getString("PVALUE"))
                        .build();
            });

            for (Properties p : props) {
                if (p.getKey().equals("ENDWORKHOUR")) {
                    workTime.setEndHour(p.getValue());
                } else if (p.getKey().equals("STARTWORKHOUR")) {
                    workTime.setStartHour(p.getValue());
                } else if (p.getKey().equals("WORKDAYS")) {
                    workTime.setWorkDays(p.getValue());
                } else {
                    // Keys other than the three exact names, ContactReportTimeout among them, are
                    // parsed as the timeout; non-numeric text throws NumberFormatException out of
                    // the method, since this code is outside the try.
                    workTime.setTimeout(Integer.parseInt(p.getValue()));
                }
            }
        }

        return workTime;
    }

    /**
     * Same query and fallback as getWorkTimeDefinitionOfSite, so both return the same values for
     * the same company id.
     */
    @Override
    public WorkTime getWorkTimeDefinitionOfDepartment(Integer companyId) {
        final MapSqlParameterSource sqlParam = new MapSqlParameterSource();

        sqlParam.addValue("companyId", companyId);
        WorkTime workTime = new WorkTime();

        String query = "SELECT TOP 1 * FROM Worktimes WHERE UNITID = :companyId " +
                "AND UnitType = 4 AND SOURCECOMPANYID = :companyId";

        try {
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(sqlParam));
            workTime = namedJdbcTemplate.queryForObject(query, sqlParam, (resultSet, i) -> {
                return WorkTime.builder()
                        .unitId(resultSet.getLong("UNITID"))
                        .startHour(resultSet.getString("STARTTIME"))
                        .endHour(resultSet.getString("ENDTIME"))
                        .workDays(resultSet.getString("WORKDAYS"))
                        .timeout(resultSet.getInt("TIMEOUT"))
                        .unitType(resultSet.getShort("UnitType"))
                        .companyId(resultSet.getLong("SOURCECOMPANYID"))
                        .siteId(resultSet.getLong("SOURCESITEID"))
                        .departmentId(resultSet.getLong("SOURCEDEPARTMENTID"))
                        .build();
            });
        } catch (Exception e) {
            query = " SELECT PKEY, PVALUE FROM Properties WHERE PKEY LIKE '%startworkhour%' OR " +
                    "PKEY LIKE '%endworkhour%' OR PKEY LIKE '%contactreporttimeout%' OR PKEY LIKE '%workdays%'";

            getLogger().debug("QUERY:: " + query);
            List<Properties> props = namedJdbcTemplate.query(query, (resultSet, i) -> {
                return Properties.builder()
                        .key(resultSet.getString("PKEY"))
                        .value(resultSet.getString("PVALUE"))
                        .build();
            });

            for (Properties p : props) {
                if (p.getKey().equals("ENDWORKHOUR")) {
                    workTime.setEndHour(p.getValue());
                } else if (p.getKey().equals("STARTWORKHOUR")) {
                    workTime.setStartHour(p.getValue());
                } else if (p.getKey().equals("WORKDAYS")) {
                    workTime.setWorkDays(p.getValue());
                } else {
                    workTime.setTimeout(Integer.parseInt(p.getValue()));
                }
            }
        }

        return workTime;
    }

    /**
     * Builds the result from the system properties alone, matching the four keys exactly, so it
     * gives the values that addCompany stores for a company without work days.
     */
    @Override
    public WorkTime getWorkTimeDefinitionOfCompany(Integer companyId) {
        final MapSqlParameterSource sqlParam = new MapSqlParameterSource();

        sqlParam.addValue("companyId", companyId);
        WorkTime workTime = new WorkTime();

        String query = "SELECT PKEY, PVALUE FROM Properties WHERE PKEY = 'STARTWORKHOUR' OR " +
                "PKEY = 'ENDWORKHOUR' OR PKEY = 'ContactReportTimeout' OR PKEY = 'WORKDAYS'";

        getLogger().debug("QUERY:: " + query);
        List<Properties> props = namedJdbcTemplate.query(query, (resultSet, i) -> {
            return Properties.builder()
                    .key(resultSet.getString("PKEY"))
                    .value(resultSet.getString("PVALUE"))
                    .build();
        });

        // The else branch receives ContactReportTimeout; parseInt throws NumberFormatException on
        // non-numeric text, and an absent key leaves its field unset.
        for (Properties p : props) {
            if (p.getKey().equals("ENDWORKHOUR")) {
                workTime.setEndHour(p.getValue());
            } else if (p.getKey().equals("STARTWORKHOUR")) {
                workTime.setStartHour(p.getValue());
            } else if (p.getKey().equals("WORKDAYS")) {
                workTime.setWorkDays(p.getValue());
            } else {
                workTime.setTimeout(Integer.parseInt(p.getValue()));
            }
        }

        return workTime;
    }

    /**
     * Updates a site's row and every personal row that names the site as its source. No value is
     * checked: a null site field is written as NULL to both kinds of row.
     */
    @Override
    public void updateSiteWorkTimes(Long siteId, SiteEntity site) {
        // Define type 2 marks the row as the site's own (SOURCECOMPANYID 0, SOURCESITEID the site),
        // as insertRecordForSite does, so updateCompany no longer overwrites it.
        final String updateSite = "UPDATE Worktimes SET STARTTIME = :startTime " +
                ", ENDTIME = :endTime , TIMEOUT = :timeout , " +
                "WORKDAYS = :workDays , " +
                "SOURCECOMPANYID = CASE WHEN :defineType = 2 THEN 0 ELSE SOURCECOMPANYID END , " +
                "SOURCESITEID = CASE WHEN :defineType = 2 THEN :siteId ELSE SOURCESITEID END " +
                " WHERE UNITID = :siteId AND UnitType = 3";

        final String updateRelatedPersonals = "UPDATE Worktimes SET STARTTIME = :startTime " +
                ", ENDTIME = :endTime , TIMEOUT = :timeout , " +
                "WORKDAYS = :workDays  WHERE SOURCESITEID = :siteId AND UnitType = 1";

        // defineType is bound once and tested in both CASE expressions; a null define type makes
        // both tests false, so the source columns keep their values.
        final MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("siteId", siteId);
        mapParams.addValue("workDays", site.getWorkDays());
        mapParams.addValue("timeout", site.getTimeout());
        mapParams.addValue("endTime", site.getEndWorkHour());
        mapParams.addValue("startTime", site.getStartWorkHour());
        mapParams.addValue("defineType", site.getWorkDaysDefineType());

        // The site row is written first, then its personal entries. Both use the same four values,
        // and only the site row's source columns may change.
        namedJdbcTemplate.update(updateSite, mapParams);

        namedJdbcTemplate.update(updateRelatedPersonals, mapParams);

    }

    /**
     * Both templates are supplied by Spring through this constructor and kept for the life of the
     * bean.
     */
    public WorkTimeRepository(final JdbcTemplate jdbcTemplate, final NamedParameterJdbcTemplate namedJdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.namedJdbcTemplate = namedJdbcTemplate;
    }
}
