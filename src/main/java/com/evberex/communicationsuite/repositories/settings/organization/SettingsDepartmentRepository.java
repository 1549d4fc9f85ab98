/*
 * Reads, checks and writes department rows through named-parameter JDBC. Each stored
 * DEPARTMENTNAME is the company name, a comma and a space, then the department's own name. Inserts
 * and updates rebuild that prefix from the company repository, so callers pass only the bare name,
 * and getDepartmentById strips it again on read. Inserting a department takes two calls:
 * nullAndConflictDataControl validates, then addNewDepartment writes the row and hands its
 * generated id to the work-time repository. Updating takes one call to updateDepartment, which
 * validates and writes. Other methods resolve a user's departments and companies, build raw SQL
 * fragments for imports, and check ImportHistory for imports still running.
 */
package com.evberex.communicationsuite.repositories.settings.organization;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.enums.SubscriberEnums;
import com.evberex.communicationsuite.models.entities.settings.DepartmentEntity;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.persistence.statements.settings.DepartmentSqlStatements;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IWorkTimeRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsDepartmentRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Spring repository bean with a single constructor for its four collaborators. Most queries log
 * their SQL text and bound parameters at debug level before running through the shared template.
 */
@Repository
public class SettingsDepartmentRepository implements ISettingsDepartmentRepository, LoggerSupport {

    /**
     * Runs every statement in this class, binding values by name from a MapSqlParameterSource
     * built for each call.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Supplies company ids and company names. These are used to build the "company, name" form of
     * department names and to check it for clashes.
     */
    private ISettingsCompanyRepository settingsCompanyRepository;

    /**
     * Is given the new department and its generated id after each insert in addNewDepartment.
     */
    private IWorkTimeRepository workTimeRepository;

    /**
     * Used only by doesImportContinue, to read the caller's write permission for the departments
     * settings page.
     */
    private IPermissionsRepository permissionsRepository;

    /**
     * Key under which each failed check stores its localized summary text. Its presence in a
     * returned map is what marks a validation as failed.
     */
    private static final String MESSAGE = "message";

    /**
     * Stores the injected collaborators as they are given. None is checked for null, so a missing
     * one fails only when a method first uses it.
     */
    public SettingsDepartmentRepository(final NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                                        final ISettingsCompanyRepository settingsCompanyRepository,
                                        final IWorkTimeRepository workTimeRepository,
                                        final IPermissionsRepository permissionsRepository) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.settingsCompanyRepository = settingsCompanyRepository;
        this.workTimeRepository = workTimeRepository;
        this.permissionsRepository = permissionsRepository;
    }


    /**
     * This method is used in the user segment when retrieving department information.
     *
     * @param deptId id of the department
     * @return DepartmentEntity department information
     */
    @Override
    public DepartmentEntity getDepartmentById(Integer deptId) {
        // SELECT * is used because the mapper reads the base columns and, when the department
        // keeps its own source, the work-time columns too.
        String query = "SELECT * FROM DEPARTMENT WHERE DEPARTMENTID = :deptId";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("deptId", deptId);
        DepartmentEntity deptEntity;
        // Runs before the main query. When the department's WorkTimes row has a positive
        // SOURCEDEPARTMENTID, the entity gets the row's own work days, hours and timeout.
        // Otherwise those four fields stay null.
        boolean useOwnSource = checkSourceId(deptId);

        try {
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(param));
            // queryForObject throws EmptyResultDataAccessException when no row matches, and that
            // is caught below to return null. DEPARTMENTID is read as text and parsed. A NULL
            // STATUS becomes 0, and a NULL work hour stays null.
            deptEntity = namedParameterJdbcTemplate.queryForObject(query, param, (rs, num) -> DepartmentEntity.builder()
                    .departmentId(Integer.parseInt(rs.getString("DEPARTMENTID")))
                    .departmentFullName(rs.getString("DEPARTMENTNAME"))
                    .description(rs.getString("DESCRIPTION"))
                    .ustDepartmentId(rs.getInt("USTDEPARTMENTID"))
                    .companyId(rs.getInt("COMPANYID"))
                    .status(Objects.nonNull(rs.getString("STATUS")) ? Integer.parseInt(rs.getString("STATUS")) : 0)
                    .departmentCode(rs.getString("DEPARTMENTCODE"))
                    .workDays(useOwnSource ? rs.getString("WORKDAYS") : null)
                    .workStartHour(useOwnSource ? (Objects.nonNull(rs.getString("STARTWORKHOUR")) ? rs.getString("STARTWORKHOUR") : null) : null)
                    .workEndHour(useOwnSource ? (Objects.nonNull(rs.getString("ENDWORKHOUR")) ? rs.getString("ENDWORKHOUR") : null) : null)
                    .timeout(useOwnSource ? rs.getInt("TIMEOUT") : null)
                    .build());
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
        // An id of 0 counts as no department, so a row with id 0 also yields null.
        if (Objects.nonNull(deptEntity) && deptEntity.getDepartmentId() > 0) {
            try {
                // Splits the stored full name at its first comma and keeps the trimmed rest, so
                // "Head Office, Sales" gives "Sales". A name without a comma throws
                // ArrayIndexOutOfBoundsException and a null name throws NullPointerException, and
                // both are caught below.
                deptEntity.setDepartmentName(deptEntity.getDepartmentFullName().split(",", 2)[1].trim());
            } catch (Exception e) {
                // Fallback keeps the whole stored name, or an empty string when it is null, so
                // departmentName is never null on this return.
                deptEntity.setDepartmentName(Objects.nonNull(deptEntity.getDepartmentFullName()) ? deptEntity.getDepartmentFullName() : "");
            }
            return deptEntity;
        }
        return null;
    }

    /**
     * This method is used by the admin panel to update department information.
     *
     * @param parameters      includes the parameters sent within the DepartmentEntity which will be the new department information.
     * @param departmentId    includes the department id of the department whose data needs to be updated.
     * @return Map<String, Object> returns all error list
     */
    @Override
    public Map<String, Object> updateDepartment(final DepartmentEntity parameters,
                                                final Integer departmentId,
                                                final Integer writePermission,
                                                final long userId,
                                                final ResourceBundle bundle) {

        // Gathers field-keyed error lists plus the MESSAGE summary. Most keys set in this method
        // point at the one errorObjectlist instance, which each check clears and refills. After
        // several failures those keys therefore all show the last text added.
        Map<String, Object> errors = new HashMap<>();
        ArrayList<String> errorObjectlist = new ArrayList<>();
        // The company is looked up from the department id inside parameters, not from the
        // departmentId argument. The result overwrites any company id the caller set.
        parameters.setCompanyId(settingsCompanyRepository.getCompanyIdFromDepartmentId(parameters.getDepartmentId()));
        int error = 0;
        StringBuilder query = new StringBuilder("UPDATE Department SET ");
        MapSqlParameterSource mapSql = new MapSqlParameterSource();
        // Without a company, the method returns at once, before any other check runs or any name
        // is fetched.
        if (parameters.getCompanyId() == null) {
            errorObjectlist.clear();
            errorObjectlist.add(bundle.getString("Company_ID_not_exist"));
            errors.put(MESSAGE, bundle.getString("Message_Update_Failed"));
            errors.put("company_id", errorObjectlist);
            error++;
            return errors;
        }

        // A negative timeout is recorded but does not return, so the later checks still run and
        // add their own errors.
        if (parameters.getTimeout() != null) {
            if (parameters.getTimeout() < 0) {
                errorObjectlist.add(bundle.getString("Message_Negative_Timeout"));
                errors.put("time_out", errorObjectlist);
                errors.put(MESSAGE, bundle.getString("Message_Update_Failed"));
                error++;
            }
        }

        // Define type 2 adds the all-or-none check on work days, hours and timeout, which fills
        // this same map. The error count then rises by one if MESSAGE is present, which is also
        // the case when the timeout check already set it.
        if (parameters.getWorkhoursdefinetype() != null && parameters.getWorkhoursdefinetype() == 2) {
            errors = specialColumnNullControl(parameters, errors, bundle, "Message_Update_Failed");
            if (errors.containsKey(MESSAGE)) {
                error++;
            }
        }

        // Needed both for the name-uniqueness query and for rebuilding the stored "company, name"
        // value in the SET list.
        String companyName = settingsCompanyRepository.getCompanyNameById(parameters.getCompanyId());

        // A null departmentId returns with its error even when other errors were already recorded.
        // That result carries no "entity" key.
        if (departmentId == null) {
            errorObjectlist.clear();
            errorObjectlist.add(bundle.getString("Empty_Department_ID"));
            errors.put("department_id", errorObjectlist);
            errors.put(MESSAGE, bundle.getString("Message_Update_Failed"));

            error++;
            return errors;

        } else {

            if (parameters.getWorkhoursdefinetype() != null && parameters.getWorkhoursdefinetype() == 2) {


                // Exactly one of start and end hour present is an error. Both absent passes this
                // check.
                if ((parameters.getWorkEndHour() == null && parameters.getWorkStartHour() != null) || (parameters.getWorkEndHour() != null && parameters.getWorkStartHour() == null)) {
                    errorObjectlist.clear();
                    errorObjectlist.add(bundle.getString("Invalid_Time_Value"));
                    errors.put("work_hour", errorObjectlist);
                    errors.put(MESSAGE, bundle.getString("Message_Update_Failed"));
                    error++;
                }


                // The literal "Invalid date" in either hour fails with the Work_Hour_Error text.
                // The ordering check runs only when both hours are present and neither is that
                // literal.
                if (invalidDateControl(parameters.getWorkStartHour(), parameters.getWorkEndHour())) {
                    errorObjectlist.clear();
                    errorObjectlist.add(bundle.getString("Work_Hour_Error"));
                    errors.put("work_hour", errorObjectlist);
                    errors.put(MESSAGE, bundle.getString("Message_Insert_Failed"));
                    error++;

                } else if (parameters.getWorkStartHour() != null && parameters.getWorkEndHour() != null) {
                    // Hours are compared as colon-free integers, and start must be strictly
                    // earlier than end. For example, "09:00" to "09:00" gives 900 and 900 and
                    // fails.
                    if (!workHourConflictControl(parameters.getWorkStartHour(), parameters.getWorkEndHour())) {
                        errorObjectlist.clear();
                        errorObjectlist.add(bundle.getString("Start_Work_Hour_Greater_Than_End_Work_Hour"));
                        errors.put("work_hour", errorObjectlist);
                        errors.put(MESSAGE, bundle.getString("Message_Update_Failed"));
                        error++;
                    }
                }
            }

            // The database uniqueness checks run only when every field check so far has passed.
            if (error == 0) {
                // Uniqueness is judged on the full "company, name" string among the company's
                // active departments, leaving out the one being updated.
                if (parameters.getDepartmentName() != null && !isDepartmentNameUnique(parameters.getDepartmentName(), parameters.getCompanyId(), departmentId, companyName)) {
                    errorObjectlist.clear();
                    errorObjectlist.add(bundle.getString("Exist_Department_Name"));
                    errors.put("name", errorObjectlist);
                    errors.put(MESSAGE, bundle.getString("Message_Update_Failed"));
                    error++;
                }
                // A name that is present but only spaces gets Empty_Department_Name, replacing any
                // earlier "name" entry. A null name skips both name checks and leaves the stored
                // name unchanged.
                if (parameters.getDepartmentName() != null && parameters.getDepartmentName().trim().equals("")) {
                    errorObjectlist.clear();
                    errorObjectlist.add(bundle.getString("Empty_Department_Name"));
                    errors.put("name", errorObjectlist);
                    errors.put(MESSAGE, bundle.getString("Message_Update_Failed"));
                    error++;
                }
                // An empty code skips the uniqueness query. It is handled in the SET list below by
                // writing NULL.
                if (parameters.getDepartmentCode() != null && !parameters.getDepartmentCode().equals("")) {
                    if (!isDepartmentCodeUniqueOrEmpty(parameters.getDepartmentCode(), parameters.getCompanyId(), departmentId)) {
                        errorObjectlist.clear();
                        errorObjectlist.add(bundle.getString("Exist_Department_code"));
                        errors.put("code", errorObjectlist);
                        errors.put(MESSAGE, bundle.getString("Message_Update_Failed"));
                        error++;
                    }
                }
            }

            // The SET list is built only from the fields supplied. Null fields are left untouched,
            // blank code and description are cleared to NULL, and COMPANYID is appended every
            // time.
            if (error == 0) {

                if (parameters.getDepartmentName() != null && !parameters.getDepartmentName().trim().equals("")) {
                    query.append("DEPARTMENTNAME= :DEPARTMENTNAME ,");
                    // Rebuilds the stored form, so company "Head Office" and name "Sales" are
                    // written as "Head Office, Sales". The name is not trimmed before joining.
                    mapSql.addValue("DEPARTMENTNAME", companyName + ", " + parameters.getDepartmentName());
                }
                // A code made only of spaces sets the column to NULL. Any other non-null code is
                // written as given.
                if (parameters.getDepartmentCode() != null && parameters.getDepartmentCode().trim().equals("")) {
                    query.append("DEPARTMENTCODE = :DEPARTMENTCODE ,");
                    mapSql.addValue("DEPARTMENTCODE", null);
                } else if (parameters.getDepartmentCode() != null) {
                    query.append("DEPARTMENTCODE= :DEPARTMENTCODE ,");
                    mapSql.addValue("DEPARTMENTCODE", parameters.getDepartmentCode());
                }
                query.append("COMPANYID= :COMPANYID ,");
                mapSql.addValue("COMPANYID", parameters.getCompanyId().toString());

                if (parameters.getDescription() != null && parameters.getDescription().trim().equals("")) {
                    query.append("DESCRIPTION= :DESCRIPTION ,");
                    mapSql.addValue("DESCRIPTION", null);
                } else if (parameters.getDescription() != null) {
                    query.append("DESCRIPTION= :DESCRIPTION ,");
                    mapSql.addValue("DESCRIPTION", parameters.getDescription());
                }
                if (parameters.getTimeout() != null) {
                    query.append("TIMEOUT= :TIMEOUT ,");
                    mapSql.addValue("TIMEOUT", parameters.getTimeout());
                }
                // Hours are written only as a pair. A lone start or end hour is not written at
                // all.
                if (parameters.getWorkStartHour() != null && parameters.getWorkEndHour() != null) {
                    query.append("STARTWORKHOUR= :STARTWORKHOUR ,");
                    mapSql.addValue("STARTWORKHOUR", parameters.getWorkStartHour());
                    query.append("ENDWORKHOUR= :ENDWORKHOUR ,");
                    mapSql.addValue("ENDWORKHOUR", parameters.getWorkEndHour());
                }
                if (parameters.getWorkDays() != null) {
                    query.append("WORKDAYS= :WORKDAYS ,");
                    mapSql.addValue("WORKDAYS", parameters.getWorkDays());
                }
                // Removes the trailing comma left by the last " ," fragment. The space before it
                // stays, which SQL ignores.
                query.deleteCharAt(query.length() - 1);
                query.append(" WHERE DEPARTMENTID= :DEPARTMENTID");
                // Department id and company id are both bound as strings.
                mapSql.addValue("DEPARTMENTID", departmentId.toString());

                // Compares against the text an empty SET list would produce and skips the
                // statement when they match.
                if (!query.toString().equals("UPDATE Department SET  WHERE DEPARTMENTID= :DEPARTMENTID")) {
                    // a renamed department invalidates the search columns of its users and phone numbers
                    if (query.toString().contains("DEPARTMENTNAME= :DEPARTMENTNAME")) {
                        // Appended to the same batch text and reusing the :DEPARTMENTID binding.
                        // It clears SEARCH for users whose extension rows or default department
                        // point here and calls the named procedure with NULL. It then clears
                        // SEARCH on type 3 phone numbers of those users and calls the second
                        // procedure.
                        query.append(" UPDATE Users SET SEARCH = NULL WHERE USERID IN (SELECT USERID FROM Userextension WHERE DEPARTMENTID = :DEPARTMENTID)");
                        query.append(" OR DEFAULTDEPARTMENTID = :DEPARTMENTID EXEC SP_CONCATALLOFCOLUMNS NULL;");
                        query.append(" UPDATE TELNUMBERS SET SEARCH = NULL WHERE (USERID IN (SELECT USERID FROM Userextension WHERE DEPARTMENTID = :DEPARTMENTID)");
                        query.append(" OR USERID IN (SELECT USERID FROM USERS WHERE DEFAULTDEPARTMENTID = :DEPARTMENTID)) AND TYPE = 3 ;");
                        query.append(" EXEC SP_TELNUMBERSSEARCHCOLUMN NULL");
                    }
                    getLogger().debug("QUERY:: " + query);
                    getLogger().debug(getParameterString(mapSql));
                    // The UPDATE and any appended statements go to the driver in one update call.
                    namedParameterJdbcTemplate.update(query.toString(), mapSql);
                }

            }
        }
        // Reached both after a successful write and after failed field or uniqueness checks.
        // Callers can tell success by the absence of MESSAGE, not by "entity".
        // parameters.getDepartmentId() must be non-null here.
        errors.put("entity", parameters.getDepartmentId().toString());
        return errors;

    }

    /**
     * Returns true only when the first WorkTimes row for this department with unit type 2 has a
     * positive SOURCEDEPARTMENTID. No row gives false through EmptyResultDataAccessException. A
     * NULL value fails on unboxing with NullPointerException, which also gives false. Without
     * ORDER BY, TOP 1 does not fix which row is read when several exist.
     */
    private boolean checkSourceId(Integer deptId) {
        String query = "SELECT TOP 1 SOURCEDEPARTMENTID FROM WorkTimes WHERE UNITID = :deptId AND UnitType = 2";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("deptId", deptId);
        try {
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(param));

            return namedParameterJdbcTemplate.queryForObject(query, param, Integer.class) > 0;
        } catch (EmptyResultDataAccessException | NullPointerException e) {
            return false;
        }
    }

    /**
     * This method is used by admin panel to retrieve department information.
     *
     * @param readPermission includes the permission values for the department and user.
     * @param userId         includes the id of the user who sent the request.
     * @return List<DepartmentEntity> returns the list of departmentEntity
     */
    @Override
    public List<DepartmentEntity> getDepartments(final Integer readPermission,
                                                 final Integer userId,
                                                 final OrganizationFilterRequest request) {

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        Integer sitesCompanyId = null;

        // With a site filter, the site's company is looked up first. An unknown site maps to -1.
        if (Objects.nonNull(request.getSite())) {
            String siteQuery = "SELECT COMPANYID FROM Sites WHERE SITEID = :siteId";
            mapParams.addValue("siteId", request.getSite());
            getLogger().debug("QUERY:: " + siteQuery);
            getLogger().debug(getParameterString(mapParams));
            try {
                sitesCompanyId = namedParameterJdbcTemplate.queryForObject(siteQuery, mapParams, Integer.class);
            } catch (EmptyResultDataAccessException emptyResultDataAccessException) {
                sitesCompanyId = -1;
            }

            // A fresh parameter source follows, so siteId is not bound to the main query.
            mapParams = new MapSqlParameterSource();
        }

        // A read permission of 1 or lower returns an empty list unless one of two cases applies.
        // The first is permission exactly 1 with the DEPEND_ME subscriber filter. The second is
        // requested company ids that include the site's company. Without a site, sitesCompanyId is
        // null. For example, permission 0 with company ids [3] and no site fails both cases and
        // returns an empty list.
        if (readPermission <= 1 && !(readPermission == 1 && Objects.nonNull(request.getSubscribers()) && request.getSubscribers().equals(SubscriberEnums.DEPEND_ME.getValue()))
                && (CollectionUtils.isEmpty(request.getCompanyIds()) || !request.getCompanyIds().contains(sitesCompanyId))) {
            return new ArrayList<>();
        }

        mapParams.addValue("userId", userId);
        // The statement is built from the permission, the request filters and the site company.
        // Only :userId is bound, so the built text can use no other named parameter.
        StringBuilder query = DepartmentSqlStatements.getDepartmentByPermissionAndRequest(PermissionTypeEnums.valueOf(readPermission), request, sitesCompanyId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));

        // Maps each row without splitting DEPARTMENTNAME. A NULL code or description is shown as
        // "-".
        return namedParameterJdbcTemplate.query(query.toString(), mapParams, (resultSet, rowNum) -> DepartmentEntity.builder()
                .departmentId(resultSet.getInt("DEPARTMENTID"))
                .departmentName(resultSet.getString("DEPARTMENTNAME"))
                .departmentCode(Objects.nonNull(resultSet.getString("DEPARTMENTCODE"))?resultSet.getString("DEPARTMENTCODE"):"-")
                .status(resultSet.getInt("STATUS"))
                .description(Objects.nonNull(resultSet.getString("DESCRIPTION"))?resultSet.getString("DESCRIPTION"):"-")
                .build()
        );

    }

    /**
     * This method is used by the admin panel to find with the company id whether the selected company has department.
     *
     * @param companyId includes the company id that wants to be searched.
     * @return boolean return true if the company has a department, else false.
     */
    @Override
    public boolean companyHasDepartment(final Integer companyId) {
        // Only departments with STATUS '1' count, so a company whose departments are all
        // deactivated returns false.
        String query = "SELECT COUNT(*) FROM  Department WHERE COMPANYID = :companyId and STATUS = '1'";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("companyId", companyId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return namedParameterJdbcTemplate.queryForObject(query, mapParams, Integer.class) > 0;
    }

    /**
     * Renames the company prefix inside all of a company's stored department names.
     */
    @Override
    public void changeCompanyName(Company company, Integer companyId) {
        // Runs as one T-SQL batch that reads the company's current name from the Company table. It
        // then replaces the first LEN(old name) characters of each of that company's department
        // names with the new name. For example, old "Acme", new "Acme Group" and stored "Acme,
        // Sales" give "Acme Group, Sales". The Company row must still hold the old name when this
        // runs, and both names are held as VARCHAR(100).
        String query = "DECLARE @oldCompanyName VARCHAR(100) = (SELECT COMPANYNAME FROM company WHERE  COMPANYID = :companyId) DECLARE @newCompanyName VARCHAR(100) = :companyName UPDATE Department SET DEPARTMENTNAME = @newCompanyName  + Substring(DEPARTMENTNAME, Len( @oldCompanyName ) + 1, Len(  DEPARTMENTNAME)) WHERE  COMPANYID = :companyId";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("companyName", company.getName());
        mapParams.addValue("companyId", companyId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        this.namedParameterJdbcTemplate.update(query, mapParams);
    }

    /**
     * This method is used by the applications to get all departments assigned to the user.
     *
     * @param userId id of the user that needs to be searched.
     * @return List<Integer> ids of the user's active departments
     */
    @Override
    public List<Integer> getUserAuthorizedDepartments(final Integer userId) {
        // Combines the user's active extension departments with the default department of an
        // active user. DISTINCT over the derived table lists a department that is both default and
        // extra only once. NOLOCK reads do not wait on locks and may see uncommitted rows.
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: SELECT DISTINCT * FROM ( SELECT DEPARTMENTID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 UNION ALL SELECT DEFAULTDEPARTMENTID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 ) tbl");
        getLogger().debug(getParameterString(mapParams));

        return this.namedParameterJdbcTemplate.queryForList("SELECT DISTINCT * FROM ( SELECT DEPARTMENTID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 UNION ALL SELECT DEFAULTDEPARTMENTID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 ) tbl", mapParams, Integer.class);
    }


    /**
     * Returns the negated department ids of the user's extension rows whose EXTENSION is '-1',
     * whatever their status. For example, department 12 comes back as -12.
     */
    @Override
    public List<Integer> getUserAuthorizedDepartmentsNegative(Integer userId) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: SELECT DISTINCT -DEPARTMENTID AS DEPARTMENTID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND EXTENSION = '-1' ");
        getLogger().debug(getParameterString(mapParams));

        return namedParameterJdbcTemplate.queryForList("SELECT DISTINCT -DEPARTMENTID AS DEPARTMENTID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND EXTENSION = '-1' ", mapParams, Integer.class);
    }

    /**
     * This method is used by the admin panel to find the user's account's default department and additional departments.
     *
     * @param userId id of the user that needs to be searched.
     * @return List<Integer> ids of the user's default and additional departments
     */
    @Override
    public List<Integer> getUserDefaultDepartments(final Integer userId) {
        // Same union as getUserAuthorizedDepartments, but it leaves out extension rows whose
        // EXTENSION is '-1'.
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: SELECT DISTINCT * FROM ( SELECT DEPARTMENTID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 AND EXTENSION !='-1' UNION ALL SELECT DEFAULTDEPARTMENTID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 ) tbl");
        getLogger().debug(getParameterString(mapParams));
        return this.namedParameterJdbcTemplate.queryForList("SELECT DISTINCT * FROM ( SELECT DEPARTMENTID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 AND EXTENSION !='-1' UNION ALL SELECT DEFAULTDEPARTMENTID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 ) tbl", mapParams, Integer.class);
    }

    /**
     * Returns the stored name with its company prefix. An unknown id makes queryForObject throw
     * EmptyResultDataAccessException, which is not caught here.
     */
    @Override
    public String getDepartmentNameById(final Integer id) {
        String query = "SELECT DEPARTMENTNAME FROM Department WHERE DEPARTMENTID = :id";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("id", id);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return this.namedParameterJdbcTemplate.queryForObject(query, mapParams, String.class);
    }

    /**
     * Finds the user's default department through a subquery on Users. The mapper sets only the id
     * and departmentFullName. A user with no matching department makes queryForObject throw
     * EmptyResultDataAccessException.
     */
    @Override
    public DepartmentEntity getDepartmentByUserId(final Integer userId) {
        String query = "SELECT DEPARTMENTNAME, DEPARTMENTID FROM Department WHERE DEPARTMENTID IN (SELECT DEFAULTDEPARTMENTID FROM Users WHERE USERID = :userId)";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return this.namedParameterJdbcTemplate.queryForObject(query, mapParams, (rs, num) -> DepartmentEntity.builder()
                .departmentId(Integer.parseInt(rs.getString("DEPARTMENTID")))
                .departmentFullName(rs.getString("DEPARTMENTNAME"))
                .build());
    }

    /**
     * Maps request field names, ignoring case, to Department columns: "name", "status" and "code".
     * Any other value gives an empty string, and a null value throws NullPointerException.
     */
    public String convertRequestToDbHeader(String value) {
        if (value.equalsIgnoreCase("name")) {
            return "DEPARTMENTNAME";
        } else if (value.equalsIgnoreCase("status")) {
            return "STATUS";
        } else if (value.equalsIgnoreCase("code")) {
            return "DEPARTMENTCODE";
        } else {
            return "";
        }
    }

    /**
     * Builds one multi-row INSERT into the #tmpDep temporary table with every value written inline
     * rather than bound. DEPARTMENTCODE is in the column list only when the first entity has a
     * code, so every entity must match the first one in having a code or not. The list must be
     * non-empty because get(0) is read. Two rows with codes give VALUES
     * ('Sales','S1',3,1,7),('Ops','O1',3,1,7).
     */
    public StringBuilder insertImportDepartments(List<DepartmentEntity> departmentEntityList, Long importId) {
        StringBuilder query = new StringBuilder();
        query.append(" INSERT INTO #tmpDep ( DEPARTMENTNAME ,  ");
        if (departmentEntityList.get(0).getDepartmentCode() != null)
            query.append(" DEPARTMENTCODE , ");
        query.append(" COMPANYID , ");
        query.append(" STATUS , ");
        query.append(" IMPORTID ) ");
        query.append(" VALUES ");
        for (DepartmentEntity dep : departmentEntityList) {
            // single quotes are doubled so the values stay inside their SQL literals
            query.append("(").append("'").append(String.valueOf(dep.getDepartmentName()).replace("'", "''")).append("'");
            if (dep.getDepartmentCode() != null)
                query.append(",").append("'").append(dep.getDepartmentCode().replace("'", "''")).append("'");
            // Company id, status and import id are appended unquoted. A null department name
            // becomes the text "null" through String.valueOf.
            query.append(",").append(dep.getCompanyId());
            query.append(",").append(dep.getStatus());
            query.append(",").append(importId).append("),");
        }
        // Drops the trailing comma after the last value tuple.
        query.setLength(query.length() - 1);

        return query;
    }

    public String appendCodeExistControl(String text, String dbName) {

        if (text != null) {
            return "  OR EXISTS (SELECT * FROM " + dbName + " WHERE DEPARTMENTCODE = @DEPARTMENTCODE AND COMPANYID = @COMPANYID AND STATUS IN (0, 1 )) ";
        } else {
            return "";
        }
    }

    public String appendFullCheckSum(DepartmentEntity departmentEntityList) {
        StringBuilder query = new StringBuilder();
        query.append(" CHECKSUM( @DEPARTMENTNAME ");
        query.append(" ,@COMPANYID ");
        query.append(" ,@STATUS ");
        if (departmentEntityList.getDepartmentCode() != null)
            query.append(" ,@DEPARTMENTCODE ");
        query.append(" ) ");

        return query.toString();
    }


    /**
     * Collects company names from import rows that carry a companyName. For each such row it takes
     * the lower-cased text before the first comma of the department name, when there is a comma,
     * and then companyName as given. Rows with a null companyName add nothing. List.contains is
     * case-sensitive, so "Acme, Sales" with companyName "Acme" adds both "acme" and "Acme".
     */
    public List<String> getCompanyListInImportData(List<DepartmentEntity> departmentEntityList) {
        List<String> data = new ArrayList<>();
        for (DepartmentEntity dep : departmentEntityList) {
            if (dep.getCompanyName() != null) {
                if (dep.getDepartmentName().contains(",")) {
                    String companyName = dep.getDepartmentName().substring(0, dep.getDepartmentName().indexOf(',')).toLowerCase();
                    if (!data.contains(companyName)) {
                        data.add(companyName);
                    }
                }

            }
            if (dep.getCompanyName() != null) {
                if (!data.contains(dep.getCompanyName())) {
                    data.add(dep.getCompanyName());
                }
            }
        }
        return data;
    }

    /**
     * Check if importing user company id is consists in his own usual company list.
     *
     * @param companyId id of company
     * @param userId    id of user
     * @return true if control success
     */
    @Override
    public boolean controlUserHaveThisCompanyFromCompanyId(Integer companyId, long userId) {
        // True when companyId appears among the companies of the user's default department or any
        // extension department, whatever their status. UNION removes repeated company ids, and a
        // NULL company id reads as 0 through getInt.
        boolean isCompanyExist = false;
        String query = "SELECT Department.COMPANYID AS companyid FROM Department JOIN Users ON Users.DEFAULTDEPARTMENTID = Department.DEPARTMENTID WHERE USERID = :userid UNION SELECT Department.COMPANYID AS companyid FROM Department JOIN Userextension ON Userextension.DEPARTMENTID = Department.DEPARTMENTID WHERE USERID = :userid";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("userid", userId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        List<Integer> list = namedParameterJdbcTemplate.query(query, param, (resultSet, rowNum) -> resultSet.getInt("companyid"));
        for (Integer item : list) {
            if (Objects.equals(item, companyId)) {
                isCompanyExist = true;
            }
        }
        return isCompanyExist;
    }

    /**
     * Work hour valid check
     *
     * @param weekdayStartHour start hour of work
     * @param weekdayEndHour   end hour of work
     * @return true if either hour is "Invalid date"
     */
    public boolean invalidDateControl(String weekdayStartHour, String weekdayEndHour) {
        // Matches only the exact literal "Invalid date". A null hour passes as valid.
        if (("Invalid date".equals(weekdayEndHour)) || ("Invalid date".equals(weekdayStartHour))) {
            return true;
        }
        return false;
    }


    /**
     * Work hour conflict check
     *
     * @param weekdayStartHour start hour of work
     * @param weekdayEndHour   end hour of work
     * @return true if the start hour is before the end hour or either is missing
     */
    public boolean workHourConflictControl(String weekdayStartHour, String weekdayEndHour) {

        // Removes colons and compares the hours as integers, so "08:30" becomes 830 and "17:00"
        // becomes 1700, and 830 < 1700 returns true. Both hours must be numeric once the colons
        // are gone. A null on either side returns true without comparing.
        if (weekdayStartHour != null && weekdayEndHour != null) {
            Integer startDay = Integer.parseInt((weekdayStartHour).replace(":", ""));

            Integer endDay = Integer.parseInt((weekdayEndHour).replace(":", ""));

            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
            try {
                if (startDay < endDay) {
                    return true;
                } else return false;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isDepartmentExist(int departmentId) {
        // True only when exactly one row has this id. Status is not checked, so a deactivated
        // department still counts as existing.
        boolean isExist = false;
        String query = "SELECT COUNT (*) FROM Department WHERE DEPARTMENTID=:departmentid";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("departmentid", departmentId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        Integer count = namedParameterJdbcTemplate.queryForObject(query, param, Integer.class);
        if (count == 1) {
            isExist = true;
        } else {
            isExist = false;
        }
        return isExist;
    }

    /**
     * This method is used to return a department when it's id is entered.
     *
     * @param departmentId includes department's id.
     * @return DepartmentEntity returns entity objects for the found department.
     */
    @Override
    public DepartmentEntity getSingleDepartment(int departmentId) {
        // Chooses the mapper. A positive SOURCEDEPARTMENTID in the department's WorkTimes row with
        // unit type 2 selects the mapper that also reads work days, hours and timeout. Any failure
        // of that lookup is swallowed and keeps the shorter mapper. This covers no row, more than
        // one row, or a NULL value that fails on unboxing.
        Integer sourceDepartmentId;
        Boolean dataSourceCompany = true;
        String sql2 = "SELECT SOURCEDEPARTMENTID FROM WorkTimes WHERE UNITID = :unitid AND UnitType = 2";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("unitid", departmentId);
        getLogger().debug("QUERY:: " + sql2);
        getLogger().debug(getParameterString(param));
        try {
            sourceDepartmentId = namedParameterJdbcTemplate.queryForObject(sql2, param, Integer.class);
            if (sourceDepartmentId > 0) {
                dataSourceCompany = false;
            }
        } catch (final Exception e) {

        }
        // Unlike getDepartmentById, the name is returned as stored with its company prefix. An
        // unknown id throws EmptyResultDataAccessException. A NULL TIMEOUT maps to 0 through
        // getInt.
        String sql = "SELECT * FROM Department  WHERE DEPARTMENTID= :departmentid";
        MapSqlParameterSource sqlParam = new MapSqlParameterSource();
        sqlParam.addValue("departmentid", departmentId);
        getLogger().debug("QUERY:: " + sql);
        getLogger().debug(getParameterString(param));
        if (dataSourceCompany) {
            return  namedParameterJdbcTemplate.queryForObject(sql, sqlParam, (rs, rowNo) -> DepartmentEntity.builder()
                            .departmentId(rs.getInt("DEPARTMENTID"))
                            .departmentName(rs.getString("DEPARTMENTNAME"))
                            .description(rs.getString("DESCRIPTION"))
                            .ustDepartmentId(rs.getInt("USTDEPARTMENTID"))
                            .companyId(rs.getInt("COMPANYID"))
                            .status(rs.getInt("STATUS"))
                            .departmentCode(rs.getString("DEPARTMENTCODE"))
                            .build());
        } else {
            return namedParameterJdbcTemplate.queryForObject(sql, sqlParam, (rs, rowNo) -> DepartmentEntity.builder()
                            .departmentId(rs.getInt("DEPARTMENTID"))
                            .departmentName(rs.getString("DEPARTMENTNAME"))
                            .description(rs.getString("DESCRIPTION"))
                            .ustDepartmentId(rs.getInt("USTDEPARTMENTID"))
                            .companyId(rs.getInt("COMPANYID"))
                            .status(rs.getInt("STATUS"))
                            .departmentCode(rs.getString("DEPARTMENTCODE"))
                            .workDays(rs.getString("WORKDAYS"))
                            .workStartHour(rs.getString("STARTWORKHOUR"))
                            .workEndHour(rs.getString("ENDWORKHOUR"))
                            .timeout(rs.getInt("TIMEOUT"))
                            .build());
        }
    }


    /**
     * Builds the stored form "company, name" and counts active departments of the same company,
     * other than departmentId, that carry it. The collation makes the match case- and
     * accent-insensitive, so "Head Office, Sales" clashes with "head office, SALES". True means no
     * clash.
     */
    public boolean isDepartmentNameUnique(final String departmentName, final Integer companyId, final int departmentId, String companyName) {
        String fullDepartmentName = companyName + ", " + departmentName;
        String query = "SELECT COUNT(*) AS COUNT FROM Department WHERE DEPARTMENTNAME = :departmentname " +
                " COLLATE SQL_Latin1_General_CP1_CI_AI AND DEPARTMENTID!=:departmentid AND COMPANYID = :companyid AND STATUS = 1 ";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("departmentname", fullDepartmentName);
        param.addValue("departmentid", departmentId);
        param.addValue("companyid", companyId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        return namedParameterJdbcTemplate.queryForObject(query, param, Integer.class) < 1;
    }

    /**
     * A null or empty code counts as unique without any query. Otherwise the company's other
     * active departments are counted for the same code, ignoring case and accents.
     */
    public boolean isDepartmentCodeUniqueOrEmpty(final String departmentCode, final Integer companyID, final Integer departmentId) {
        if (departmentCode != null && !departmentCode.equals("")) {
            String query = "SELECT COUNT(*) AS COUNT FROM Department WHERE DEPARTMENTCODE = :departmentcode " +
                    " COLLATE SQL_Latin1_General_CP1_CI_AI AND DEPARTMENTID!= :departmentid AND COMPANYID = :companyid AND STATUS = 1";
            MapSqlParameterSource param = new MapSqlParameterSource();
            param.addValue("departmentcode", departmentCode);
            param.addValue("departmentid", departmentId);
            param.addValue("companyid", companyID);
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(param));
            return namedParameterJdbcTemplate.queryForObject(query, param, Integer.class) == 0;
        }
        return true;
    }


    /**
     * All four work-time fields must be present together or all absent.
     */
    @Override
    public Map<String, Object> specialColumnNullControl(DepartmentEntity parameters,
                                                        Map<String, Object> errors,
                                                        final ResourceBundle resourceBundle,
                                                        String message) {
        // Counts how many of the four work-time fields are missing, treating an hour equal to
        // "Invalid date" as missing. Zero or four missing leaves the map unchanged. One to three
        // missing adds a required-field error for each missing field and MESSAGE from the bundle
        // key the caller passes. For example, days and timeout set, start null and end "17:00"
        // gives a count of 1 and one "work_hour" entry.
        ArrayList<String> errorObjectlist = new ArrayList<>();
        Integer nullCount = 0;

        if (parameters.getWorkDays() == null) {
            nullCount++;
        }

        if (parameters.getWorkStartHour() == null || parameters.getWorkStartHour().equals("Invalid date")) {
            nullCount++;
        }

        if (parameters.getWorkEndHour() == null || parameters.getWorkEndHour().equals("Invalid date")) {
            nullCount++;
        }

        if (parameters.getTimeout() == null) {
            nullCount++;
        }

        if (nullCount != 0 && nullCount != 4) {

            if (parameters.getWorkDays() == null) {
                // The local list is cleared and refilled for each key, so all keys added here
                // share one list holding the same required-field text.
                errorObjectlist.clear();
                errorObjectlist.add(resourceBundle.getString("WorkHours_StartTime_EndTime_TimeOut_Required"));
                errors.put("work_days", errorObjectlist);
                errors.put(MESSAGE, resourceBundle.getString(message));
            }

            if (parameters.getWorkStartHour() == null || parameters.getWorkStartHour().equals("Invalid date")) {
                errorObjectlist.clear();
                errorObjectlist.add(resourceBundle.getString("WorkHours_StartTime_EndTime_TimeOut_Required"));
                errors.put("work_hour", errorObjectlist);
                errors.put(MESSAGE, resourceBundle.getString(message));
            }

            if (parameters.getWorkEndHour() == null || parameters.getWorkEndHour().equals("Invalid date")) {
                errorObjectlist.clear();
                errorObjectlist.add(resourceBundle.getString("WorkHours_StartTime_EndTime_TimeOut_Required"));
                errors.put("work_hour", errorObjectlist);
                errors.put(MESSAGE, resourceBundle.getString(message));
            }

            if (parameters.getTimeout() == null) {
                errorObjectlist.clear();
                errorObjectlist.add(resourceBundle.getString("WorkHours_StartTime_EndTime_TimeOut_Required"));
                errors.put("time_out", errorObjectlist);
                errors.put(MESSAGE, resourceBundle.getString(message));
            }
            return errors;
        }
        return errors;
    }

    /**
     * Validates a department before insert. The returned map is always the one passed in, and
     * failures show only as entries in it.
     */
    @Override
    public Map<String, Object> nullAndConflictDataControl(DepartmentEntity department, Map<String, Object> errors, final ResourceBundle resourceBundle) {

        ArrayList<String> errorObjectlist = new ArrayList<>();
        String query;
        Integer count, dCount, tmpError;
        tmpError = 0;

        // A missing define type is stored under "name" and ends validation at once. This also
        // prevents the later unboxing of the type-2 test.
        if (department.getWorkhoursdefinetype() == null) {
            errorObjectlist.add(resourceBundle.getString("Empty_Department_Name"));
            errors.put("name", errorObjectlist);
            errors.put(MESSAGE, resourceBundle.getString("Message_Insert_Failed"));
            tmpError++;
        }

        if (tmpError > 0) {
            return errors;
        }


        if (department.getWorkhoursdefinetype() != null && department.getWorkhoursdefinetype() == 2) {
            errors = specialColumnNullControl(department, errors, resourceBundle, "Message_Insert_Failed");
            // tmpError takes the map's size. Any entry already in the caller's map therefore also
            // stops validation before the database checks.
            tmpError = errors.size();

        }

        // A null name, or one made only of spaces, fails.
        if (department.getDepartmentName() == null || department.getDepartmentName().trim().equals("")) {
            errorObjectlist.add(resourceBundle.getString("Empty_Department_Name"));
            errors.put("name", errorObjectlist);
            errors.put(MESSAGE, resourceBundle.getString("Message_Insert_Failed"));
            tmpError++;
        }
        // The hour checks match those in updateDepartment: both hours or neither, no "Invalid
        // date" literal, and start strictly earlier than end.
        if (department.getWorkhoursdefinetype() == 2) {
            if ((department.getWorkEndHour() == null && department.getWorkStartHour() != null) || (department.getWorkEndHour() != null && department.getWorkStartHour() == null)) {
                errorObjectlist.clear();
                errorObjectlist.add(resourceBundle.getString("Invalid_Time_Value"));
                errors.put("work_hour", errorObjectlist);
                errors.put(MESSAGE, resourceBundle.getString("Message_Insert_Failed"));
                tmpError++;
            }


            if (invalidDateControl(department.getWorkStartHour(), department.getWorkEndHour())) {
                errorObjectlist.clear();
                errorObjectlist.add(resourceBundle.getString("Work_Hour_Error"));
                errors.put("work_hour", errorObjectlist);
                errors.put(MESSAGE, resourceBundle.getString("Message_Insert_Failed"));
                tmpError++;

            } else if (department.getWorkStartHour() != null && department.getWorkEndHour() != null) {
                if (!workHourConflictControl(department.getWorkStartHour(), department.getWorkEndHour())) {
                    errorObjectlist.clear();
                    errorObjectlist.add(resourceBundle.getString("Start_Work_Hour_Greater_Than_End_Work_Hour"));
                    errors.put("work_hour", errorObjectlist);
                    errors.put(MESSAGE, resourceBundle.getString("Message_Insert_Failed"));
                    tmpError++;
                }
            }
        }

        // Any failure so far returns before the database is queried.
        if (tmpError > 0) {
            return errors;
        }

        query = "SELECT COMPANYNAME FROM Company WHERE COMPANYID = :companyid";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("companyid", department.getCompanyId());
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        // The company must exist. No row makes queryForObject throw
        // EmptyResultDataAccessException.
        String companyName = namedParameterJdbcTemplate.queryForObject(query, param, String.class);
        String fullDepartmentName = companyName + ", " + department.getDepartmentName();
        // No department is excluded here because the new row does not exist yet. Inactive
        // departments are ignored, so a deactivated department's name can be reused.
        query = "SELECT COUNT(*) AS count FROM Department WHERE Department.COMPANYID = :cid AND Department.STATUS = 1 AND Department.DEPARTMENTNAME = :dname COLLATE SQL_Latin1_General_CP1_CI_AI";
        MapSqlParameterSource mapSql = new MapSqlParameterSource();
        mapSql.addValue("cid", department.getCompanyId());
        mapSql.addValue("dname", fullDepartmentName);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        count = namedParameterJdbcTemplate.queryForObject(query, mapSql, Integer.class);
        if (count > 0) {
            errorObjectlist.clear();
            errorObjectlist.add(resourceBundle.getString("Exist_Department_Name"));
            errors.put("name", errorObjectlist);
            errors.put(MESSAGE, resourceBundle.getString("Message_Insert_Failed"));
            tmpError++;
        }
        // An empty code is not checked, just as in isDepartmentCodeUniqueOrEmpty.
        if (department.getDepartmentCode() != null && !department.getDepartmentCode().equals("")) {
            query = "SELECT COUNT(*) AS count FROM Department WHERE Department.COMPANYID = :cid " +
                    " AND Department.STATUS = 1 AND Department.DEPARTMENTCODE = :dcode COLLATE SQL_Latin1_General_CP1_CI_AI";
            MapSqlParameterSource mParam = new MapSqlParameterSource();
            mParam.addValue("cid", department.getCompanyId());
            mParam.addValue("dcode", department.getDepartmentCode());
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(param));
            dCount = namedParameterJdbcTemplate.queryForObject(query, mParam, Integer.class);
            if (dCount > 0) {
                errorObjectlist.clear();
                errorObjectlist.add(resourceBundle.getString("Exist_Department_code"));
                errors.put("code", errorObjectlist);
                errors.put(MESSAGE, resourceBundle.getString("Message_Insert_Failed"));
                tmpError++;
            }
        }
        return errors;

    }

    /**
     * This method is used by the admin panel to insert a new department
     *
     * @param department includes all department entity objects which are constructed from the sent parameters.
     * @return true if insertion operation is successfully
     */
    @Override
    public boolean addNewDepartment(DepartmentEntity department) {

        // The caller's entity is changed in place. Its departmentName becomes the full "company,
        // name" value, keeps that value after return, and is passed to the work-time repository in
        // that form.
        String query, departmentName = department.getDepartmentName();

        GeneratedKeyHolder keyHolder;
        String companyName = this.settingsCompanyRepository.getCompanyNameById(department.getCompanyId());
        departmentName = companyName + ", " + departmentName;
        department.setDepartmentName(departmentName);

        // Any define type other than 2 inserts without work-time columns. Type 2 also writes
        // timeout, work days and both hours.
        if (department.getWorkhoursdefinetype() != 2) {
            query = "INSERT INTO Department (DEPARTMENTNAME,DEPARTMENTCODE,COMPANYID,STATUS,DESCRIPTION) VALUES " +
                    "(:dname, :dcode ,:cid,'1',:description)";
            keyHolder = new GeneratedKeyHolder();
            MapSqlParameterSource sqlParam = new MapSqlParameterSource();

            // an empty code or description is stored as NULL
            String dCode = (department.getDepartmentCode() == null || department.getDepartmentCode().equals("")) ? null :
                    department.getDepartmentCode() == null ? "" : department.getDepartmentCode();

            String desc = (department.getDescription() == null || department.getDescription().equals("")) ? null :
                    department.getDescription() == null ? "" : department.getDescription();

            sqlParam.addValue("dname", departmentName);
            // The SQL types are given explicitly so that a NULL value binds with a known type.
            sqlParam.addValue("dcode", dCode, Types.VARCHAR);
            sqlParam.addValue("cid", department.getCompanyId(), Types.INTEGER);
            sqlParam.addValue("description", desc, Types.VARCHAR);
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(sqlParam));
            namedParameterJdbcTemplate.update(query, sqlParam, keyHolder);
        } else {
            query = "INSERT INTO Department (DEPARTMENTNAME,DEPARTMENTCODE,COMPANYID,STATUS,DESCRIPTION,TIMEOUT,WORKDAYS,ENDWORKHOUR,STARTWORKHOUR) VALUES " +
                    "(:dname, :dcode , :cid,'1', :description , :timeout, :workdays, :endworkhour, :startworkhour )";
            keyHolder = new GeneratedKeyHolder();
            MapSqlParameterSource sqlParam = new MapSqlParameterSource();
            sqlParam.addValue("dname", departmentName);
            // On this path a missing code or description is stored as an empty string rather than
            // NULL.
            sqlParam.addValue("dcode", department.getDepartmentCode() == null ? "" : department.getDepartmentCode());
            sqlParam.addValue("cid", department.getCompanyId());
            sqlParam.addValue("description", department.getDescription() == null ? "" : department.getDescription());
            sqlParam.addValue("timeout", department.getTimeout());
            sqlParam.addValue("workdays", department.getWorkDays());
            sqlParam.addValue("endworkhour", department.getWorkEndHour());
            sqlParam.addValue("startworkhour", department.getWorkStartHour());
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(sqlParam));
            namedParameterJdbcTemplate.update(query, sqlParam, keyHolder);
        }

        // getKey expects a single generated key. Its long value passes through its text into an
        // Integer, so an id beyond the int range throws NumberFormatException.
        Integer insertedId = Integer.parseInt("" + keyHolder.getKey().longValue()); // generated id is used to insert the work times

        workTimeRepository.addWorktimesNewDepartments(department, insertedId);
        // Returns true whenever no exception was thrown. Failures of the insert or the work-time
        // call surface only as exceptions.
        return true;
    }

    /**
     * Matches the exact stored name, so the full "company, name" form is needed. When several rows
     * match, the highest id is returned, whatever its status. No match throws
     * EmptyResultDataAccessException.
     */
    @Override
    public Integer getDepartmentIDByDepartmentName(final String departmentName) {
        String query = "SELECT top 1 DEPARTMENTID FROM  Department WHERE DEPARTMENTNAME = :dname ORDER BY DEPARTMENTID DESC";
        MapSqlParameterSource sqlParam = new MapSqlParameterSource();
        sqlParam.addValue("dname", departmentName);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(sqlParam));
        return namedParameterJdbcTemplate.queryForObject(query, sqlParam, Integer.class);
    }

    /**
     * Check if importing user company id is consists in his own usual company list.
     * @param departmentId id of department
     * @param userId id of user
     * @return true if control success
     */
    @Override
    public boolean controlUserHaveThisCompanyFromDepartmentId(Integer departmentId, long userId) {

        // Resolves the department's company first, then compares it with the companies of the
        // user's default and extension departments, as controlUserHaveThisCompanyFromCompanyId
        // does. An unknown department id throws EmptyResultDataAccessException from the first
        // query.
        boolean isCompanyExist = false;
        Integer companyId = null;
        String query = "SELECT COMPANYID FROM Department WHERE DEPARTMENTID = :depId";
        MapSqlParameterSource sqlParam = new MapSqlParameterSource();
        sqlParam.addValue("depId", departmentId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(sqlParam));
        companyId = namedParameterJdbcTemplate.queryForObject(query, sqlParam, Integer.class);
        query = "SELECT Department.COMPANYID AS companyid FROM Department JOIN Users ON Users.DEFAULTDEPARTMENTID = Department.DEPARTMENTID WHERE USERID = :userid  " +
                "UNION " +
                "SELECT Department.COMPANYID AS companyid FROM Department JOIN Userextension ON Userextension.DEPARTMENTID = Department.DEPARTMENTID WHERE USERID = :userid ";

        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("userid", userId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(sqlParam));
        List<Integer> compIdList = namedParameterJdbcTemplate.query(query, param, (rs, rowNo) -> {
            return new Integer(rs.getInt("companyid"));
        });

        for (Integer item : compIdList) {
            if (Objects.equals(item, companyId)) {
                isCompanyExist = true;
            }
        }
        return isCompanyExist;
    }


    /**
     * Deactivates a department that no active user is assigned to.
     *
     * @param departmentId is the department where the operation will be performed.
     * @return int 0 if active users are still assigned, 1 if deactivated, 2 if the id is empty
     */
    @Override
    public int deleteDepartment(final Integer departmentId) {
        // A null id returns 2 without touching the database.
        if (departmentId == null || String.valueOf(departmentId).trim().length() <= 0) {
            return 2;
        }

        // Counts active users whose default department is this one and active extension rows that
        // point to it. UNION merges two equal counts, so 2 and 2 sum to 2, but any positive total
        // still blocks deactivation. When both counts are 0, the sum is 0.
        String query = " SELECT SUM(count) FROM ( " +
                " SELECT COUNT(*) AS count FROM Users WHERE STATUS = 1 AND DEFAULTDEPARTMENTID = :deptId " +
                " UNION " +
                " SELECT COUNT(*) AS count FROM Userextension WHERE STATUS = 1 AND DEPARTMENTID = :deptId ) a ";
        MapSqlParameterSource sqlParam = new MapSqlParameterSource();
        sqlParam.addValue("deptId", departmentId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(sqlParam));
        Integer count;
        count = namedParameterJdbcTemplate.queryForObject(query, sqlParam, Integer.class);
        if (count > 0) {
            return 0;
        }

        // Deactivation only sets STATUS to 0. The row stays, and queries that filter on STATUS = 1
        // stop returning it.
        query = "UPDATE Department SET STATUS = 0 WHERE DEPARTMENTID = :deptId";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("deptId", departmentId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        namedParameterJdbcTemplate.update(query, param);
        return 1;
    }

    /**
     * Reports whether an import is still running that the current user, read from the request
     * context, may see.
     */
    @Override
    public Boolean doesImportContinue() {
        User user = ContextManager.get().getUser();
        Integer write = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "settings.departments").getWriteF();
        StringBuilder query2 = new StringBuilder();
        StringBuilder query = new StringBuilder();
        // First, every ImportHistory row created more than 15 minutes ago that still has no status
        // gets status 4, so the counts below see only recent unfinished imports. This update runs
        // whatever the caller's permission is.
        query.append("UPDATE ImportHistory SET STATUS = 4 WHERE CREATEDATETIME < (DATEADD(MINUTE,-15, GETDATE())) AND (STATUS IS NULL) ");
        MapSqlParameterSource param = new MapSqlParameterSource();
        namedParameterJdbcTemplate.update(query.toString(), param);
        // Write permission 6 counts every unfinished type 3 import of the last 15 minutes.
        // Permission 5 counts only those whose COMPANIES list includes an existing company the
        // user reaches through the site of an extension row or the default site. Any other
        // permission returns false after the status update has already run.
        if (write == 6) {
            query2.append(" SELECT COUNT(*) FROM ImportHistory WHERE TYPE = 3 AND (STATUS IS NULL)  AND DATEDIFF(MINUTE, ImportHistory.CREATEDATETIME, getdate()) < 15 ");
        } else if (write == 5) {
            // STRING_SPLIT turns each COMPANIES value into one row per id. The user id is written
            // into the SQL text rather than bound.
            query2.append(" SELECT COUNT(*) FROM ( (SELECT DISTINCT value FROM ImportHistory CROSS APPLY STRING_SPLIT(COMPANIES, ',') WHERE TYPE = 3 AND DATEDIFF(MINUTE, ImportHistory.CREATEDATETIME, getdate()) < 15 AND (STATUS IS NULL) AND VALUE IN (SELECT COMPANYID FROM Company)) )b WHERE value in (SELECT DISTINCT * FROM ( SELECT COMPANYID from Users u JOIN Userextension us on us.USERID = u.USERID JOIN Sites s on us.SITEID = s.SITEID WHERE u.USERID = " + user.getUserId() + " UNION ALL SELECT COMPANYID from Users u  JOIN Sites s on u.DEFAULTSITEID = s.SITEID WHERE u.USERID = " + user.getUserId() + " )A) ");
        } else {
            return false;
        }
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        // True when at least one matching unfinished import is found.
        return namedParameterJdbcTemplate.queryForObject(query2.toString(), param, Integer.class) > 0;
    }

    @Override
    public Boolean doesCompanyImportContinue(Integer companyId) {
        // Each COMPANIES value is split at its commas and every id is compared, so "5" and "5,7"
        // both match 5. A NULL list becomes "".
        String query = "SELECT  ISNULL(COMPANIES,'')  FROM ImportHistory  where TYPE = 3  and  DATEDIFF(MINUTE, ImportHistory.CREATEDATETIME, getdate()) < 15  AND ISAVAIBLENOW = 0";
        MapSqlParameterSource param = new MapSqlParameterSource();
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        // Reads type 3 imports from the last 15 minutes with ISAVAIBLENOW = 0. Unlike
        // doesImportContinue, STATUS is not checked here.
        List<String> result = namedParameterJdbcTemplate.queryForList(query, param, String.class);
        return result.stream().anyMatch(companies -> Arrays.asList(companies.split(",")).contains(companyId.toString()));
    }

    /**
     * Returns the department's company id. An unknown id makes queryForObject throw
     * EmptyResultDataAccessException, and nothing is logged here.
     */
    public Integer getDepartmentsCompanyId(Integer departmentId) {
        String query = "SELECT COMPANYID FROM Department WHERE DEPARTMENTID = :departmentId";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("departmentId", departmentId);
        return this.namedParameterJdbcTemplate.queryForObject(query, mapParams, Integer.class);
    }

    @Override
    public List<DepartmentEntity> getExportList(Integer readPermission, Integer userId) {
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);
        StringBuilder query = new StringBuilder();
        // The stored name is split at its first comma into company and department, so "Head
        // Office, Sales" gives "Head Office" and "Sales". A name without a comma gives an empty
        // company and keeps the whole name as department. Style 108 cut to five characters
        // gives work hours such as "08:30/17:00". Department id 0 is left out.
        query.append("SELECT TRIM(CASE WHEN CHARINDEX(',', DEPARTMENTNAME) > 0 THEN SUBSTRING(DEPARTMENTNAME, 1,CHARINDEX(',', DEPARTMENTNAME)-1) ELSE '' END) AS COMPANYNAME, " +
                "TRIM(SUBSTRING(DEPARTMENTNAME, CHARINDEX(',', DEPARTMENTNAME)+1, LEN(DEPARTMENTNAME))) as  DEPARTMENTNAME, DEPARTMENTCODE,DESCRIPTION, " +
                "ISNULL(WORKDAYS,'') WORKDAYS, ISNULL(TIMEOUT,'') TIMEOUT, CASE WHEN STARTWORKHOUR IS NULL THEN '' ELSE CONCAT(CONVERT(VARCHAR(5), STARTWORKHOUR, 108),'/',CONVERT(VARCHAR(5), ENDWORKHOUR, 108)) " +
                "END AS WORKHOURS FROM Department WHERE DEPARTMENTID!=0 AND STATUS=1");
        // Read permission 5 limits the export to companies of the user's active extension
        // departments and default department. Any other value exports every active department.
        if (readPermission == 5) {
            query.append(" AND COMPANYID IN(SELECT COMPANYID FROM Department WHERE DEPARTMENTID IN( " +
                    "(SELECT DEPARTMENTID FROM Userextension WHERE USERID=:userId AND STATUS=1) " +
                    "UNION (SELECT DEFAULTDEPARTMENTID FROM USERS WHERE USERID=:userId)))");
        }

        // Sorts by the derived company alias, so departments without a comma in their name come
        // first under the empty company.
        query.append(" ORDER BY COMPANYNAME ASC");

        // A NULL timeout comes back from ISNULL and reads as 0 through getInt. Work days and work
        // hours come back as empty strings when missing.
        return this.namedParameterJdbcTemplate.query(query.toString(), mapParams, (rs, num) -> DepartmentEntity.builder()
                .companyName(rs.getString("COMPANYNAME"))
                .departmentName(rs.getString("DEPARTMENTNAME"))
                .departmentCode(rs.getString("DEPARTMENTCODE"))
                .description(rs.getString("DESCRIPTION"))
                .timeout(rs.getInt("TIMEOUT"))
                .workDays(rs.getString("WORKDAYS"))
                .workHours(rs.getString("WORKHOURS"))
                .build());
    }
}
