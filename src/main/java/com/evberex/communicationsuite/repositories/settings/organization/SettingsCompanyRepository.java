/*
 * Reads and writes company rows in a SQL Server database through Spring's JdbcTemplate and
 * NamedParameterJdbcTemplate. It also works out which companies a user may see, from their
 * Userextension rows, default site or default department. Each method builds its SQL, logs it and
 * usually its bound parameters at debug level, and runs it on one of the two injected templates,
 * which are the only state the class holds. A company counts as active when STATUS is 1;
 * updateStatus sets it to 0, after which idExist, getCompany, nameTaken and codeExist no longer
 * see it. For the "bill" login type, getCompany, addCompany and updateCompany also carry a
 * GSMPARAMS column holding a JSON array of GsmParams.
 */
package com.evberex.communicationsuite.repositories.settings.organization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterClientsEntity;
import com.evberex.communicationsuite.models.entities.settings.CompanyEntity;
import com.evberex.communicationsuite.models.options.settings.OrganizationFilterRequest;
import com.evberex.communicationsuite.models.options.settings.OrganizationModel;
import com.evberex.communicationsuite.models.options.settings.OrganizationResponseModel;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.models.settings.responses.engine.GsmParams;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.persistence.statements.settings.CompanySqlStatements;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;
import org.springframework.validation.annotation.Validated;

/**
 * Spring registers this class as a repository bean and the constructor at the end receives both
 * templates; getLogger and getParameterString are inherited, not defined here.
 */
@Repository
@Validated
public class SettingsCompanyRepository implements ISettingsCompanyRepository, LoggerSupport {
	/**
	 * Used only for queries without parameters: the full list in getCompanyList, the ADMINISTRATOR
	 * branch of getAuthorisedCompanyList and getAllCompanyList.
	 */
	private JdbcTemplate jdbcTemplate;
	/**
	 * Runs every query that has :name placeholders, with values bound from a MapSqlParameterSource
	 * rather than concatenated into the SQL text.
	 */
	private NamedParameterJdbcTemplate jdbcTemplateNamed;

	/**
	 * Runs the SQL that CompanySqlStatements builds for the permission and filter, binding only
	 * :userId, and maps each row to a CompanyEntity. STARTWORKHOUR and ENDWORKHOUR are parsed with
	 * LocalTime.parse when present, so stored values must be ISO times such as "08:30" or
	 * "08:30:00"; other text makes the row mapping throw DateTimeParseException. Integer columns
	 * read with getInt turn SQL NULL into 0.
	 */
	@Override
	public List<CompanyEntity> getCompanyListByUserId(Integer readPermission, Integer userId, OrganizationFilterRequest request) {

		final MapSqlParameterSource mapParams = new MapSqlParameterSource();
		mapParams.addValue("userId", userId);

		// readPermission is turned into a PermissionTypeEnums value and, with request, shapes the
		// WHERE clause; userId is the only value bound, so any other placeholder in the built SQL
		// would be unbound.
		final StringBuilder query = CompanySqlStatements.getCompanyByPermissionId(PermissionTypeEnums.valueOf(readPermission), request);
		getLogger().debug("QUERY:: " + query.toString());
		getLogger().debug(getParameterString(mapParams));

		return jdbcTemplateNamed.query(query.toString(), mapParams,
				(resultSet, ronNum) -> CompanyEntity.builder()
						.companyId(resultSet.getInt("COMPANYID"))
						.companyName(resultSet.getString("COMPANYNAME"))
						.description(resultSet.getString("DESCRIPTION"))
						.ustCompanyId(resultSet.getInt("USTCOMPANYID"))
						.status(resultSet.getBoolean("STATUS"))
						.autoDefineInterval(resultSet.getInt("AUTODEFINEINTERVAL"))
						.autoDefineCallLimit(resultSet.getInt("AUTODEFINECALLLIMIT"))
						.autoDefineReunDefineLimit(resultSet.getInt("AUTODEFINEREUNDEFINELIMIT"))
						.unDefinedTelNoControlInterval(resultSet.getInt("UNDEFINEDTELNOCONTROLINTERVAL"))
						.companyFullName(resultSet.getString("COMPANYFULLNAME"))
						.companyCode(resultSet.getString("COMPANYCODE"))
						.workDays(resultSet.getString("WORKDAYS"))
						.startWorkHour(Objects.nonNull(resultSet.getString("STARTWORKHOUR")) ? LocalTime.parse(resultSet.getString("STARTWORKHOUR")) : null)
						.endWorkHour(Objects.nonNull(resultSet.getString("ENDWORKHOUR")) ? LocalTime.parse(resultSet.getString("ENDWORKHOUR")) : null)
						.timeout(resultSet.getInt("TIMEOUT")).verifyNumber(resultSet.getInt("VERIFYNUMBER"))
						.build());
	}

	/**
	 * Returns the full row of an active company, or null when idExist finds no row with STATUS
	 * '1', so a company set to '0' by updateStatus reads as missing. The login type is read from
	 * ContextManager before any query and captured by the row mapper below.
	 */
	@Override
	public Company getCompany(final Integer companyId) {

		final String loginType = ContextManager.get().getLoginType();

		if (!this.idExist(companyId)) {
			return null;
		}

		final String query = "SELECT * FROM Company WHERE COMPANYID = :companyId";

		final MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("companyId", companyId);

		getLogger().debug("QUERY:: " + query);
		getLogger().debug(getParameterString(params));

		// Because idExist ran first, queryForObject normally finds exactly one row here; with no
		// row it would throw EmptyResultDataAccessException.
		return jdbcTemplateNamed.queryForObject(
				query,
				params,
				(resultSet, i) -> {
					final ObjectMapper objectMapper = new ObjectMapper();
					List<GsmParams> gsmParamsList = null;
					// GSMPARAMS is read only for the "bill" login type; for any other type, or a
					// null or empty column, the Company gets a null list.
					if ("bill".equals(loginType)) {
						try {
							final String gsmParamsJson = resultSet.getString("GSMPARAMS");
							if (gsmParamsJson != null && !gsmParamsJson.isEmpty()) {
								gsmParamsList = objectMapper.readValue(gsmParamsJson, new TypeReference<List<GsmParams>>() {
								});
							}
						} catch (final JsonProcessingException e) {
							// Malformed JSON aborts the whole lookup with an unchecked exception
							// instead of returning a Company without GSM parameters.
							throw new RuntimeException("Error while parsing GSM_PARAMS JSON", e);
						}
					}

					// Arguments are positional, so their order must match the Company constructor.
					// VERIFYNUMBER becomes true only for the value 1, so both 0 and 2 give false,
					// and STATUS is passed as its raw string.
					return new Company(
							resultSet.getInt("VERIFYNUMBER") == 1,
							resultSet.getString("COMPANYCODE"),
							resultSet.getInt("AUTODEFINECALLLIMIT"),
							resultSet.getInt("UNDEFINEDTELNOCONTROLINTERVAL"),
							resultSet.getInt("AUTODEFINEINTERVAL"),
							resultSet.getString("DESCRIPTION"),
							resultSet.getInt("USTCOMPANYID"),
							resultSet.getString("ENDWORKHOUR"),
							resultSet.getString("STARTWORKHOUR"),
							resultSet.getInt("TIMEOUT"),
							resultSet.getString("COMPANYFULLNAME"),
							resultSet.getInt("AUTODEFINEREUNDEFINELIMIT"),
							resultSet.getString("COMPANYNAME"),
							resultSet.getInt("COMPANYID"),
							resultSet.getString("WORKDAYS"),
							resultSet.getString("STATUS"),
							gsmParamsList);
				});
	}

	/**
	 * Returns code, full name, name and id of companies, chosen by readPermission. The value 6
	 * lists every company sorted by name under a Turkish case- and accent-insensitive collation, 5
	 * follows the user's default department to its company, and any other value yields an empty
	 * list. readPermission must not be null, because comparing it with an int unboxes it.
	 */
	@Override
	public ArrayList<Company> getCompanyList(final Integer readPermission, final String userId) {
		List<Company> result = new ArrayList<>();
		final MapSqlParameterSource mapParams = new MapSqlParameterSource();

		if (readPermission == 6) {
			final String query = "SELECT COMPANYNAME, COMPANYFULLNAME, COMPANYCODE, COMPANYID FROM Company ORDER BY COMPANYNAME COLLATE Turkish_CI_AI";
			getLogger().debug("QUERY:: " + query);

			result = jdbcTemplate.query(query,
					(resultSet, i) -> new Company(
							resultSet.getString("COMPANYCODE"),
							resultSet.getString("COMPANYFULLNAME"),
							resultSet.getString("COMPANYNAME"),
								resultSet.getInt("COMPANYID")));

		} else if (readPermission == 5) {
			// The chain runs Users.DEFAULTDEPARTMENTID, then Department.COMPANYID, then the
			// Company row. Each queryForObject throws EmptyResultDataAccessException when its row
			// is missing, so an unknown user or department ends the call with that exception.
			final String departmentIdQuery = "SELECT DEFAULTDEPARTMENTID FROM Users WHERE USERID = :userId";
			mapParams.addValue("userId", userId);
			getLogger().debug("QUERY:: " + departmentIdQuery);
			getLogger().debug(getParameterString(mapParams));

			final String departmentId = jdbcTemplateNamed.queryForObject(departmentIdQuery, mapParams, String.class);

			final String companyIdQuery = "SELECT COMPANYID FROM Department WHERE DEPARTMENTID = :departmentId";
			// mapParams is shared by the three queries and keeps growing; each query uses only the
			// placeholders it names, and the ids travel as strings read with String.class.
			mapParams.addValue("departmentId", departmentId);
			getLogger().debug("QUERY:: " + companyIdQuery);
			getLogger().debug(getParameterString(mapParams));

			final String companyId = jdbcTemplateNamed.queryForObject(companyIdQuery, mapParams, String.class);

			final String companyQuery = "SELECT COMPANYNAME, COMPANYFULLNAME, COMPANYCODE, COMPANYID FROM Company WHERE COMPANYID = :companyId ";
			mapParams.addValue("companyId", companyId);
			getLogger().debug("QUERY:: " + companyQuery);
			getLogger().debug(getParameterString(mapParams));

			result = jdbcTemplateNamed.query(
					companyQuery,
					mapParams,
					(resultSet, i) -> new Company(
							resultSet.getString("COMPANYCODE"),
							resultSet.getString("COMPANYFULLNAME"),
							resultSet.getString("COMPANYNAME"),
								resultSet.getInt("COMPANYID")));
		}

		// Copied because the interface returns ArrayList while the query returns a List.
		return new ArrayList<>(result);
	}

	/**
	 * Resolves the company of the given user through the user's default site: Users.DEFAULTSITEID,
	 * then Sites.COMPANYID, then the Company row, with a fresh parameter source at each step. A
	 * missing user, site or company makes the matching queryForObject throw
	 * EmptyResultDataAccessException. The result carries only code, full name, name and id.
	 */
	@Override
	public Company getCompanyById(final Integer userId) {

		final String siteIdQuery = "SELECT DEFAULTSITEID FROM Users WHERE USERID = :userId";
		MapSqlParameterSource mapParams = new MapSqlParameterSource();
		mapParams.addValue("userId", userId);
		getLogger().debug("QUERY:: " + siteIdQuery);
		getLogger().debug(getParameterString(mapParams));

		final String siteId = jdbcTemplateNamed.queryForObject(siteIdQuery, mapParams, String.class);

		final String companyIdQuery = "SELECT COMPANYID FROM Sites WHERE SITEID = :siteId";
		mapParams = new MapSqlParameterSource();
		mapParams.addValue("siteId", siteId);
		getLogger().debug("QUERY:: " + companyIdQuery);
		getLogger().debug(getParameterString(mapParams));

		final String companyId = jdbcTemplateNamed.queryForObject(companyIdQuery, mapParams, String.class);

		final String companyQuery = "SELECT COMPANYNAME, COMPANYFULLNAME, COMPANYCODE, COMPANYID FROM Company WHERE COMPANYID = :companyId";
		mapParams = new MapSqlParameterSource();
		mapParams.addValue("companyId", companyId);
		getLogger().debug("QUERY:: " + companyQuery);
		getLogger().debug(getParameterString(mapParams));

		return jdbcTemplateNamed.queryForObject(
				companyQuery,
				mapParams,
				(resultSet, i) -> new Company(
						resultSet.getString("COMPANYCODE"),
						resultSet.getString("COMPANYFULLNAME"),
						resultSet.getString("COMPANYNAME"),
							resultSet.getInt("COMPANYID")));
	}

	/**
	 * Soft-deletes a company by setting Status to '0'. The row stays, but idExist, getCompany,
	 * nameTaken, codeExist and the hideDeleted listings in getCompanies stop returning it. An
	 * unknown id updates nothing and raises no error.
	 */
	@Override
	public void updateStatus(final Integer companyId) {

		final String query = "UPDATE Company SET Status = '0' WHERE COMPANYID = :companyId";

		final MapSqlParameterSource mapParams = new MapSqlParameterSource();
		mapParams.addValue("companyId", companyId);

		getLogger().debug("QUERY:: " + query);
		getLogger().debug(getParameterString(mapParams));

		jdbcTemplateNamed.update(query, mapParams);
	}

	/**
	 * Counts only rows with STATUS '1', so a company that exists but was set to '0' reports false.
	 * COUNT(*) always yields one row, so the comparison gets a number even for unknown ids.
	 */
	@Override
	public boolean idExist(final Integer companyId) {

		final String query = "SELECT COUNT(*) FROM Company WHERE COMPANYID = :companyId AND STATUS = '1'";
		final MapSqlParameterSource mapParams = new MapSqlParameterSource();
		mapParams.addValue("companyId", companyId);

		getLogger().debug("QUERY:: " + query);
		getLogger().debug(getParameterString(mapParams));

		return jdbcTemplateNamed.queryForObject(query, mapParams, Integer.class) > 0;
	}

	/**
	 * Checks whether another active company already uses the name, compared case- and
	 * accent-insensitively through the collation, so "Café" and "CAFE" collide. A null name
	 * returns false without querying. With isUpdate the company's own id is left out, so saving a
	 * company under its current name is no clash; companyId must then be non-null, because
	 * toString is called on it.
	 */
	@Override
	public boolean nameTaken(final String companyName, final Integer companyId, final boolean isUpdate) {

		if (companyName == null) {
			return false;
		}

		final String query = "SELECT COUNT(*) AS count FROM Company WHERE COMPANYNAME = :companyName COLLATE SQL_Latin1_General_CP1_CI_AI " + " AND COMPANY.STATUS = 1";
		final MapSqlParameterSource mapParams = new MapSqlParameterSource();
		mapParams.addValue("companyName", companyName);

		String newQuery = query;

		// The exclusion is appended after the STATUS filter, so the final SQL ends with AND
		// COMPANYID != :companyId, with the id bound as a string.
		if (isUpdate) {
			mapParams.addValue("companyId", companyId.toString());
			newQuery = query.concat(" AND COMPANYID != :companyId ");
		}

		getLogger().debug("QUERY:: " + newQuery);
		getLogger().debug(getParameterString(mapParams));

		return jdbcTemplateNamed.queryForObject(newQuery, mapParams, Integer.class) > 0;
	}

	/**
	 * Same duplicate check as nameTaken, but on COMPANYCODE: active companies only, with companyId
	 * left out on update. There is no null short-circuit, so a null code is sent to the database
	 * as a NULL parameter.
	 */
	@Override
	public boolean codeExist(final String companyCode, final Integer companyId, final boolean isUpdate) {

		final String query = "SELECT COUNT(*) AS count FROM Company WHERE COMPANYCODE = :companyCode COLLATE SQL_Latin1_General_CP1_CI_AI AND COMPANY.STATUS=1 ";
		final MapSqlParameterSource mapParams = new MapSqlParameterSource();
		mapParams.addValue("companyCode", companyCode);
		String modifiedQuery = query;

		if (isUpdate) {
			mapParams.addValue("companyId", companyId.toString());
			modifiedQuery = query.concat(" AND COMPANYID != :companyId ");
		}

		getLogger().debug("QUERY:: " + modifiedQuery);
		getLogger().debug(getParameterString(mapParams));

		return jdbcTemplateNamed.queryForObject(modifiedQuery, mapParams, Integer.class) > 0;
	}

	/**
	 * Builds a partial UPDATE from the non-null fields of company, each appended as "COLUMN =
	 * value ," so that the last character can be dropped before WHERE. Fields left null keep their
	 * stored value. If no field adds anything, the builder stays at its initial length and nothing
	 * runs at all, including the Sites refresh that normally follows.
	 */
	@Override
	public void updateCompany(final Company company, final Integer companyId) {

		final String loginType = ContextManager.get().getLoginType();

		final StringBuilder query = new StringBuilder("UPDATE Company SET ");
		final int initialLength = query.length();

		final MapSqlParameterSource map = new MapSqlParameterSource();

		if (company.getName() != null) {
			query.append("COMPANYNAME = :companyName ,");
			map.addValue("companyName", company.getName());
		}

		// A code of only whitespace clears the column to NULL; any other non-null value is bound
		// untrimmed.
		if (company.getCode() != null && company.getCode().trim().equals("")) {
			query.append("COMPANYCODE = NULL ,");
		} else if (company.getCode() != null) {
			query.append("COMPANYCODE = :companyCode ,");
			map.addValue("companyCode", company.getCode());
		}

		// Description follows the same rule as the code: blank becomes NULL, otherwise the given
		// text is stored.
		if (company.getDescription() != null && company.getDescription().trim().equals("")) {
			query.append("DESCRIPTION = NULL ,");
		} else if (company.getDescription() != null) {
			query.append("DESCRIPTION = :desc ,");
			map.addValue("desc", company.getDescription());
		}

		// Unlike code and description, a blank full name is stored as an empty string, not NULL.
		if (company.getFull_name() != null && company.getFull_name().trim().equals("")) {
			query.append("COMPANYFULLNAME = '' ,");
		} else if (company.getFull_name() != null) {
			query.append("COMPANYFULLNAME = :companyFullName ,");
			map.addValue("companyFullName", company.getFull_name());
		}

		// Work days, hours and timeout are written only when work_days_define_type is 2. With any
		// other or null type they stay untouched even when set, so type 1 with work_days filled
		// changes nothing here. Timeout is bound as its string form.
		if (company.getWork_days_define_type() != null && company.getWork_days_define_type() == 2) {
			if (company.getWork_days() != null) {
				query.append("WORKDAYS = :companyWorkdays ,");
				map.addValue("companyWorkdays", company.getWork_days());

			}
			if (company.getWork_hour_start() != null) {
				query.append("STARTWORKHOUR = :companyStartWorkHour ,");
				map.addValue("companyStartWorkHour", company.getWork_hour_start());
			}

			if (company.getWork_hour_end() != null) {
				query.append("ENDWORKHOUR = :companyEndWorkHour ,");
				map.addValue("companyEndWorkHour", company.getWork_hour_end());
			}

			if (company.getTime_out() != null) {
				query.append("TIMEOUT = :timeout ,");
				map.addValue("timeout", company.getTime_out().toString());
			}
		}

		// VERIFYNUMBER is written as a literal 1 or 0 taken from the Boolean, and left unchanged
		// when it is null.
		if (company.getVerify_number() != null && company.getVerify_number()) {
			query.append("VERIFYNUMBER = ").append("1").append(",");
		} else if (company.getVerify_number() != null && !company.getVerify_number()) {
			query.append("VERIFYNUMBER = ").append("0").append(",");
		}

		// A new API key is hashed by pwdencrypt in the database only when it is non-empty and
		// changeApiKey is TRUE; a null changeApiKey counts as false. getCompanyByAPI checks this
		// stored hash with PWDCOMPARE.
		if (!StringUtils.isEmpty(company.getApiKey()) && Boolean.TRUE.equals(company.getChangeApiKey())) {
			query.append("APITOKEN = CONVERT(varbinary(255), pwdencrypt(:apiKey)),");
			map.addValue("apiKey", company.getApiKey());
		}

		// GSM parameters are serialised to JSON and written only for the "bill" login type,
		// matching how getCompany reads them back. A serialisation error aborts the update before
		// any SQL runs.
		if ("bill".equals(loginType) && company.getGsm_params() != null) {
			query.append("GSMPARAMS = :gsmParams,");

			final ObjectMapper objectMapper = new ObjectMapper();
			String gsmParamsString = null;

			try {
				gsmParamsString = objectMapper.writeValueAsString(company.getGsm_params());
			} catch (final JsonProcessingException e) {
				throw new RuntimeException("Error while converting GsmParams to JSON string", e);
			}

			map.addValue("gsmParams", gsmParamsString);
		}

		if (query.length() != initialLength) {
			// Drop the trailing comma before adding the WHERE clause
			query.deleteCharAt(query.length() - 1);
			// One update call sends three statements: the company row, then a reset of SEARCH on
			// every Sites row of the company, then SP_SITESSEARCHCOLUMN with a NULL SITEID. With
			// only a new name, for example, the text becomes UPDATE Company SET COMPANYNAME =
			// :companyName WHERE COMPANYID = :companyId; followed by the other two statements.
			query.append(" WHERE COMPANYID = :companyId; ");

			query.append("UPDATE Sites SET SEARCH = NULL WHERE COMPANYID = :companyId; ");
			query.append("EXEC SP_SITESSEARCHCOLUMN @SITEID = NULL; ");

			// companyId is bound as a string and shared by the Company and Sites statements.
			map.addValue("companyId", companyId.toString());

			jdbcTemplateNamed.update(query.toString(), map);
		}
	}

	/**
	 * Inserts an active company (STATUS "1") and returns the generated key as an Integer, or null
	 * when none is reported. The column list and the VALUES list are built in parallel under the
	 * same two conditions (work_days present; "bill" login with GSM params), so any new optional
	 * column must go into both, in the same order. verify_number must be set, because it is
	 * unboxed in a conditional.
	 */
	@Override
	public Integer addCompany(final Company company) {

		final String loginType = ContextManager.get().getLoginType();

		final StringBuilder query = new StringBuilder();
		final MapSqlParameterSource mapParams = new MapSqlParameterSource();

		mapParams.addValue("companyName", company.getName());
		// A null description is stored as an empty string, while null name, full name and code are
		// passed as NULL. USTCOMPANYID and UNDEFINEDTELNOCONTROLINTERVAL always start at 0.
		mapParams.addValue("description", company.getDescription() == null ? "" : company.getDescription());
		mapParams.addValue("status", "1");
		mapParams.addValue("companyFullName", company.getFull_name());
		mapParams.addValue("companyCode", company.getCode() == null ? null : company.getCode());
		mapParams.addValue("apiKey", company.getApiKey());
		mapParams.addValue("companyVerifyNumber", company.getVerify_number() ? 1 : 0);
		mapParams.addValue("ustCompanyId", 0);
		mapParams.addValue("undefinedTelNoControlInterval", 0);

		query.append("INSERT INTO Company (COMPANYNAME, DESCRIPTION, STATUS, COMPANYFULLNAME, COMPANYCODE, APITOKEN, VERIFYNUMBER, USTCOMPANYID, UNDEFINEDTELNOCONTROLINTERVAL");

		// Work hours and timeout are inserted whenever work_days is non-null, even when they are
		// null themselves; unlike updateCompany, no define-type check applies.
		if (company.getWork_days() != null) {
			mapParams.addValue("workDays", company.getWork_days());
			mapParams.addValue("startWorkHour", company.getWork_hour_start());
			mapParams.addValue("endWorkHour", company.getWork_hour_end());
			mapParams.addValue("timeOut", company.getTime_out());

			query.append(", WORKDAYS, STARTWORKHOUR, ENDWORKHOUR, TIMEOUT");

		}

		if ("bill".equals(loginType) && company.getGsm_params() != null) {
			final ObjectMapper objectMapper = new ObjectMapper();
			String gsmParamsString = null;

			try {
				gsmParamsString = objectMapper.writeValueAsString(company.getGsm_params());
			} catch (final JsonProcessingException e) {
				throw new RuntimeException("Error while converting GsmParams to JSON string", e);
			}

			mapParams.addValue("gsmParams", gsmParamsString);

			query.append(", GSMPARAMS");
		}

		// The API key goes through pwdencrypt inside the INSERT, so only its hash reaches
		// APITOKEN.
		query.append(") VALUES (:companyName, :description, :status, :companyFullName, :companyCode, CONVERT(varbinary(255), pwdencrypt(:apiKey)), :companyVerifyNumber, :ustCompanyId, :undefinedTelNoControlInterval");

		if (company.getWork_days() != null) {
			query.append(", :workDays, :startWorkHour, :endWorkHour, :timeOut");
		}

		if ("bill".equals(loginType) && company.getGsm_params() != null) {
			query.append(", :gsmParams");
		}

		query.append(")");

		getLogger().debug("QUERY:: " + query.toString());

		final GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
		// Mask the API key in the logged parameters
		final MapSqlParameterSource loggedParams = new MapSqlParameterSource(mapParams.getValues());
		loggedParams.addValue("apiKey", "***");
		getLogger().debug(getParameterString(loggedParams));
		// keyHolder receives the key generated for the new row; the unmasked mapParams are the
		// values actually bound.
		jdbcTemplateNamed.update(query.toString(), mapParams, keyHolder);

		return Objects.nonNull(keyHolder.getKey()) ? keyHolder.getKey().intValue() : null;
	}

	/**
	 * Looks up the company that owns a site and returns only its name and id. queryForObject
	 * throws EmptyResultDataAccessException when the site is unknown or has no matching company.
	 */
	@Override
	public Company findCompanyBySiteId(final Integer siteId) {

		final String query = "SELECT COMPANYNAME,COMPANYID FROM Company WHERE COMPANYID IN (SELECT COMPANYID FROM Sites WHERE SITEID = :siteId)";
		final MapSqlParameterSource mapParams = new MapSqlParameterSource();
		mapParams.addValue("siteId", siteId);

		getLogger().debug("QUERY:: " + query);
		getLogger().debug(getParameterString(mapParams));

		return jdbcTemplateNamed.queryForObject(
				query,
				mapParams,
				(resultSet, i) -> new Company(
						resultSet.getString("COMPANYNAME"),
							resultSet.getInt("COMPANYID")));
	}

	/**
	 * Same as findCompanyBySiteId but goes through Department.COMPANYID, with the same exception
	 * when nothing matches.
	 */
	@Override
	public Company findCompanyByDepartmentId(final Integer departmentId) {

		final String query = "SELECT COMPANYNAME, COMPANYID FROM Company WHERE COMPANYID IN (SELECT COMPANYID FROM Department WHERE DEPARTMENTID = :departmentId)";
		final MapSqlParameterSource mapParams = new MapSqlParameterSource();
		mapParams.addValue("departmentId", departmentId);

		getLogger().debug("QUERY:: " + query);
		getLogger().debug(getParameterString(mapParams));

		return jdbcTemplateNamed.queryForObject(query, mapParams,
				(resultSet, i) -> new Company(
						resultSet.getString("COMPANYNAME"),
							resultSet.getInt("COMPANYID")));
	}

	/**
	 * Lists companies as value/text/status/code/description models, using one of four SQL shapes.
	 * ADMINISTRATOR sees all companies; COMPANY sees only those of active departments linked to
	 * the user's active Userextension rows; each comes with or without a search filter. Any other
	 * permission returns an empty list. Rows are ordered by COMPANYID and capped at rowCount
	 * through OFFSET 0 ROWS FETCH NEXT.
	 */
	@Override
	public List<OrganizationResponseModel> getCompanies(final Integer readPermission, final Integer userID, final OrganizationModel organizationModel) {
		List<OrganizationResponseModel> organizationModels = new ArrayList<>();
		// hideDeleted defaults to true, which narrows STATUS IN (1,0) to STATUS IN (1). A search
		// text of only spaces trims to "" and counts as no search.
		final Boolean hideDeleted = organizationModel.getHideDeleted() == null ? true : organizationModel.getHideDeleted();
		final String searchText = organizationModel.getSearchText() == null ? "" : organizationModel.getSearchText().trim();
		Integer rowCount = organizationModel.getRowCount() == null ? null : organizationModel.getRowCount();

		if (readPermission == PermissionTypeEnums.ADMINISTRATOR.getValue() && searchText.equals("")) {
			String query = "SELECT DISTINCT * FROM Company WHERE STATUS IN (1,0) ORDER BY COMPANYID OFFSET 0 ROWS FETCH NEXT :rowCount ROWS ONLY";

			final MapSqlParameterSource mapParams = new MapSqlParameterSource();
			mapParams.addValue("rowCount", rowCount);

			if (hideDeleted) {
				query = "SELECT DISTINCT * FROM Company WHERE STATUS IN (1) ORDER BY COMPANYID OFFSET 0 ROWS FETCH NEXT :rowCount ROWS ONLY";
			}

			getLogger().debug("QUERY:: " + query);
			getLogger().debug(getParameterString(mapParams));

			organizationModels = jdbcTemplateNamed.query(query, mapParams, (resultSet, i) -> {
				OrganizationResponseModel model = new OrganizationResponseModel();
				// Status is the first character of the STATUS text, and a null code or description
				// becomes an empty string in the response.
				model = OrganizationResponseModel.builder().value(Integer.parseInt(resultSet.getString("COMPANYID")))
					.text(resultSet.getString("COMPANYNAME")).status(resultSet.getString("STATUS").charAt(0))
					.code(resultSet.getString("COMPANYCODE") == null ? "" : resultSet.getString("COMPANYCODE"))
					.description(resultSet.getString("DESCRIPTION") == null ? "" : resultSet.getString("DESCRIPTION"))
					.build();
				return model;
			});

			return organizationModels;

		} else if (readPermission == PermissionTypeEnums.ADMINISTRATOR.getValue() && !searchText.equals("")) {

			String query = "SELECT DISTINCT * FROM Company WHERE STATUS IN (1,0) "
					+ " AND (Company.COMPANYCODE LIKE (:SearchText1) COLLATE SQL_Latin1_General_CP1_CI_AI OR Company.DESCRIPTION LIKE (:SearchText2) COLLATE SQL_Latin1_General_CP1_CI_AI OR Company.COMPANYNAME LIKE (:SearchText3) COLLATE SQL_Latin1_General_CP1_CI_AI) ORDER BY COMPANYID OFFSET 0 ROWS FETCH NEXT :rowCount ROWS ONLY";

			final MapSqlParameterSource mapParams = new MapSqlParameterSource();
			mapParams.addValue("rowCount", rowCount);

			// The same "%text%" pattern is bound under three names, one per LIKE. For example
			// "abc" becomes "%abc%" and matches any company whose code, description or name
			// contains abc, ignoring case and accents.
			int i = 0;
			final int searchTextParam = 3;
			// Binds SearchText1..SearchText3
			for (i = 1; i <= searchTextParam; i++) {
				mapParams.addValue(("SearchText").concat(String.valueOf(i)), "%" + searchText + "%");
			}

			if (hideDeleted) {
				query = "SELECT DISTINCT * FROM Company WHERE STATUS IN (1) "
						+ " AND (Company.COMPANYCODE LIKE (:SearchText1) COLLATE SQL_Latin1_General_CP1_CI_AI OR Company.DESCRIPTION LIKE (:SearchText2) COLLATE SQL_Latin1_General_CP1_CI_AI OR Company.COMPANYNAME LIKE (:SearchText3) COLLATE SQL_Latin1_General_CP1_CI_AI) ORDER BY COMPANYID OFFSET 0 ROWS FETCH NEXT :rowCount ROWS ONLY";
			}

			getLogger().debug("QUERY:: " + query);
			getLogger().debug(getParameterString(mapParams));

			organizationModels = jdbcTemplateNamed.query(query, mapParams, (resultSet, i1) -> {
				OrganizationResponseModel model = new OrganizationResponseModel();
				model = OrganizationResponseModel.builder().value(Integer.parseInt(resultSet.getString("COMPANYID")))
					.text(resultSet.getString("COMPANYNAME")).status(resultSet.getString("STATUS").charAt(0))
					.code(resultSet.getString("COMPANYCODE") == null ? "" : resultSet.getString("COMPANYCODE"))
					.description(resultSet.getString("DESCRIPTION") == null ? "" : resultSet.getString("DESCRIPTION"))
					.build();
				return model;
			});
			return organizationModels;

		} else if (readPermission == PermissionTypeEnums.COMPANY.getValue() && searchText.equals("")) {
			// The nested subqueries keep only companies reached through departments that are
			// themselves active and appear in the user's active Userextension rows.
			String query = "SELECT * FROM Company WHERE COMPANYID IN (SELECT DISTINCT COMPANYID FROM Department WHERE STATUS = 1 AND DEPARTMENTID IN ("
					+ "SELECT DISTINCT DEPARTMENTID FROM Userextension WHERE STATUS = 1 AND USERID = :userID)) AND STATUS IN (1,0)ORDER BY COMPANYID OFFSET 0 ROWS FETCH NEXT :rowCount ROWS ONLY";

			final MapSqlParameterSource mapParams = new MapSqlParameterSource();
			mapParams.addValue("rowCount", rowCount);
			mapParams.addValue("userID", userID);

			if (hideDeleted) {
				query = "SELECT * FROM Company WHERE COMPANYID IN (SELECT DISTINCT COMPANYID FROM Department WHERE STATUS = 1 AND DEPARTMENTID IN ("
						+ "SELECT DISTINCT DEPARTMENTID FROM Userextension WHERE STATUS = 1 AND USERID = :userID)) AND STATUS IN (1)ORDER BY COMPANYID OFFSET 0 ROWS FETCH NEXT :rowCount ROWS ONLY";
			}

			getLogger().debug("QUERY:: " + query);
			getLogger().debug(getParameterString(mapParams));

			organizationModels = jdbcTemplateNamed.query(query, mapParams, (resultSet, i) -> {
				OrganizationResponseModel model = new OrganizationResponseModel();
				model = OrganizationResponseModel.builder().value(Integer.parseInt(resultSet.getString("COMPANYID")))
					.text(resultSet.getString("COMPANYNAME")).status(resultSet.getString("STATUS").charAt(0))
					.code(resultSet.getString("COMPANYCODE") == null ? "" : resultSet.getString("COMPANYCODE"))
					.description(resultSet.getString("DESCRIPTION") == null ? "" : resultSet.getString("DESCRIPTION"))
					.build();
				return model;
			});
			return organizationModels;

		} else if (readPermission == PermissionTypeEnums.COMPANY.getValue() && !searchText.equals("")) {
			String query = "SELECT * FROM Company WHERE COMPANYID IN (SELECT DISTINCT COMPANYID FROM Department WHERE STATUS = 1 AND DEPARTMENTID IN ("
					+ "SELECT DISTINCT DEPARTMENTID FROM Userextension WHERE STATUS = 1 AND USERID = :userID)) AND STATUS IN (1,0) "
					+ " AND (Company.COMPANYCODE LIKE (:SearchText1) COLLATE SQL_Latin1_General_CP1_CI_AI OR Company.DESCRIPTION LIKE (:SearchText2) COLLATE SQL_Latin1_General_CP1_CI_AI OR Company.COMPANYNAME LIKE (:SearchText3) COLLATE SQL_Latin1_General_CP1_CI_AI) ORDER BY COMPANYID OFFSET 0 ROWS FETCH NEXT :rowCount ROWS ONLY";

			final MapSqlParameterSource mapParams = new MapSqlParameterSource();
			mapParams.addValue("rowCount", rowCount);
			mapParams.addValue("userID", userID);
			int i = 0;
			final int searchTextParam = 3;
			// Binds SearchText1..SearchText3
			for (i = 1; i <= searchTextParam; i++) {
				mapParams.addValue(("SearchText").concat(String.valueOf(i)), "%" + searchText + "%");
			}

			if (hideDeleted) {
				query = "SELECT * FROM Company WHERE COMPANYID IN (SELECT DISTINCT COMPANYID FROM Department WHERE STATUS = 1 AND DEPARTMENTID IN ("
					+ "SELECT DISTINCT DEPARTMENTID FROM Userextension WHERE STATUS = 1 AND USERID = :userID)) AND STATUS IN (1) "
					+ " AND (Company.COMPANYCODE LIKE (:SearchText1) COLLATE SQL_Latin1_General_CP1_CI_AI OR Company.DESCRIPTION LIKE (:SearchText2) COLLATE SQL_Latin1_General_CP1_CI_AI OR Company.COMPANYNAME LIKE (:SearchText3) COLLATE SQL_Latin1_General_CP1_CI_AI) ORDER BY COMPANYID OFFSET 0 ROWS FETCH NEXT :rowCount ROWS ONLY";
			}

			getLogger().debug("QUERY:: " + query);
			getLogger().debug(getParameterString(mapParams));

			organizationModels = jdbcTemplateNamed.query(query, mapParams, (resultSet, i1) -> {
				OrganizationResponseModel model = new OrganizationResponseModel();
				model = OrganizationResponseModel.builder().value(Integer.parseInt(resultSet.getString("COMPANYID")))
					.text(resultSet.getString("COMPANYNAME")).status(resultSet.getString("STATUS").charAt(0))
					.code(resultSet.getString("COMPANYCODE") == null ? "" : resultSet.getString("COMPANYCODE"))
					.description(resultSet.getString("DESCRIPTION") == null ? "" : resultSet.getString("DESCRIPTION"))
					.build();
				return model;
			});
		}

		// The last branch has no return of its own and reaches this statement with its query
		// result. For an unmatched permission, organizationModels is still the empty list created
		// at the start.
		return organizationModels;
	}

	/**
	 * Collects the ids of companies a user can reach for the given page right, in two steps: first
	 * the user's departments or sites, then the active companies that own them. USER, DEPARTMENT
	 * and UNIT go through departments, SITE and COMPANY through sites, and ADMINISTRATOR gets
	 * every active company. Any other value returns an empty list.
	 */
	@Override
	public List<Integer> getAuthorisedCompanyList(final Integer userID, final Integer pageRight) {
		String query;
		MapSqlParameterSource mapParams;
		final List<Integer> list = new ArrayList<>();
		mapParams = new MapSqlParameterSource();
		if (pageRight == PermissionTypeEnums.USER.getValue() || pageRight == PermissionTypeEnums.DEPARTMENT.getValue() || pageRight == PermissionTypeEnums.UNIT.getValue()) {
			// UNION merges the user's active Userextension departments with the default department
			// and drops duplicates; departments 4 and 7 plus default department 4 give [4, 7].
			query = "SELECT DISTINCT DEPARTMENTID FROM Userextension WITH(NOLOCK) WHERE STATUS = 1 AND USERID = :userID UNION SELECT DISTINCT DEFAULTDEPARTMENTID FROM Users WITH(NOLOCK) WHERE USERID = :userID AND STATUS = 1 ";
			mapParams.addValue("userID", userID);
			getLogger().debug("QUERY:: " + query);
			getLogger().debug(getParameterString(mapParams));
			final List<Integer> tempList = jdbcTemplateNamed.queryForList(query, mapParams, Integer.class);
			// The company query runs only when at least one department was found, so the IN list
			// is never empty; with no departments the result stays empty.
			if (tempList.size() > 0) {
				query = "SELECT DISTINCT COMPANYID FROM Department WITH(NOLOCK) WHERE STATUS = 1 AND DEPARTMENTID IN (:departmentList)";
				mapParams.addValue("departmentList", tempList);
				getLogger().debug("QUERY:: " + query);
				getLogger().debug(getParameterString(mapParams));
				list.addAll(jdbcTemplateNamed.queryForList(query, mapParams, Integer.class));
			}
		} else if (pageRight == PermissionTypeEnums.SITE.getValue() || pageRight == PermissionTypeEnums.COMPANY.getValue()) {
			query = "SELECT DISTINCT SITEID FROM Userextension WITH(NOLOCK) WHERE STATUS = 1 AND USERID = :userID UNION SELECT DISTINCT DEFAULTSITEID FROM Users WITH(NOLOCK) WHERE USERID = :userID AND STATUS = 1 ";
			mapParams.addValue("userID", userID);
			getLogger().debug("QUERY:: " + query);
			getLogger().debug(getParameterString(mapParams));
			final List<Integer> tempList = jdbcTemplateNamed.queryForList(query, mapParams, Integer.class);
			if (tempList.size() > 0) {
				// The site path mirrors the department path, and an empty site list likewise
				// leaves the result empty.
				query = "SELECT DISTINCT COMPANYID FROM Sites WITH(NOLOCK) WHERE STATUS = 1 AND SITEID IN (:siteList)";
				mapParams.addValue("siteList", tempList);
				getLogger().debug("QUERY:: " + query);
				getLogger().debug(getParameterString(mapParams));
				list.addAll(jdbcTemplateNamed.queryForList(query, mapParams, Integer.class));
			}
		} else if (pageRight == PermissionTypeEnums.ADMINISTRATOR.getValue()) {
			// Administrators get all active companies, with no per-user filter.
			query = "SELECT DISTINCT COMPANYID FROM Company WHERE STATUS = 1 ";
			getLogger().debug("QUERY:: " + query);
			list.addAll(jdbcTemplate.queryForList(query, Integer.class));
		}
		return list;
	}

	/**
	 * Returns the companies listed in organizationModel when that list is non-null. Otherwise it
	 * returns the authorised companies of the context user for readPermission. A null model gives
	 * an empty list, and an empty but non-null company list is copied as is, giving an empty
	 * result rather than the fallback.
	 */
	@Override
	public List<Integer> getCompanyInfo(final OrganizationModel organizationModel, final Integer readPermission) {
		List<Integer> companyIdList = new ArrayList<>();
		final User user = ContextManager.get().getUser();
		if (organizationModel != null) {
			if (organizationModel.getCompany() != null) {
				companyIdList = new ArrayList<>();
				companyIdList.addAll(organizationModel.getCompany());
			} else {
				companyIdList = this.getAuthorisedCompanyList(user.getUserId(), readPermission);
			}
		}
		return companyIdList;
	}

	/**
	 * Returns the distinct COMPANYIDs of all sites in the user's active Userextension rows, plus
	 * the default site of an active user row. The LEFT JOIN keeps site ids that have no Sites row,
	 * and these add a null company id to the list.
	 */
	@Override
	public List<Integer> getUserAuthorizedCompanies(final Integer userId) {
		final String query = "SELECT DISTINCT(Sites.COMPANYID) FROM ( SELECT SITEID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 "
				+ "UNION ALL SELECT DEFAULTSITEID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 ) tbl " + "LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID";
		final MapSqlParameterSource mapParams = new MapSqlParameterSource();
		mapParams.addValue("userId", userId);
		getLogger().debug("QUERY:: " + query);
		getLogger().debug(getParameterString(mapParams));
		return jdbcTemplateNamed.queryForList(query, mapParams, Integer.class);
	}

	/**
	 * Same as getUserAuthorizedCompanies, except that Userextension rows whose EXTENSION is '-1'
	 * are left out; the default site is still included.
	 */
	@Override
	public List<Integer> getUserDefaultCompanies(final Integer userId) {
		final String query = "SELECT DISTINCT(Sites.COMPANYID) FROM ( SELECT SITEID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 AND EXTENSION != '-1' "
				+ "UNION ALL SELECT DEFAULTSITEID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 ) tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID";
		final MapSqlParameterSource mapParams = new MapSqlParameterSource();
		mapParams.addValue("userId", userId);
		getLogger().debug("QUERY:: " + query);
		getLogger().debug(getParameterString(mapParams));
		return jdbcTemplateNamed.queryForList(query, mapParams, Integer.class);
	}



	/**
	 * Picks up the Userextension rows that getUserDefaultCompanies skips, with no Status filter; a
	 * '-1' row on a site of company 12 yields -12.
	 */
	@Override
	public List<Integer> getUserAuthorizedCompaniesNegative(final Integer userId) {
		final String query = "SELECT DISTINCT -S.COMPANYID AS COMPANYID FROM userextension ue LEFT JOIN Sites S ON ue.SITEID = S.SITEID WHERE ue.USERID = :userId AND ue.EXTENSION = '-1' ";
		final MapSqlParameterSource mapParams = new MapSqlParameterSource();
		mapParams.addValue("userId", userId);
		getLogger().debug("QUERY:: " + query);
		getLogger().debug(getParameterString(mapParams));

		// Company ids of entries with extension '-1' are returned negated
		return jdbcTemplateNamed.queryForList(query, mapParams, Integer.class);
	}

	@Override
	public List<String> getUserAuthorizedCompanyNames(final Integer userId, final boolean getIdJustBiggerThenZero) {
		final String query = "SELECT DISTINCT(co.COMPANYNAME) " +
				"FROM ( SELECT SITEID FROM userextension WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 " +
				"UNION ALL SELECT DEFAULTSITEID FROM USERS WITH (NOLOCK) WHERE USERID = :userId AND [Status] = 1 ) " +
				"tbl LEFT JOIN Sites ON tbl.SITEID = Sites.SITEID " +
				"JOIN Company co ON co.COMPANYID = Sites.COMPANYID AND co.COMPANYID > :min_company_id ";
		final MapSqlParameterSource mapParams = new MapSqlParameterSource();
		mapParams.addValue("userId", userId);
		mapParams.addValue("min_company_id", getIdJustBiggerThenZero ? 0 : -1);
		getLogger().debug("QUERY:: " + query);
		getLogger().debug(getParameterString(mapParams));
		return jdbcTemplateNamed.queryForList(query, mapParams, String.class);
	}

	/**
	 * Returns the name of the company of the user's default site only, as a list that is empty
	 * when the user, site or company is missing; no Status filter applies.
	 */
	@Override
	public List<String> getUserAuthorizedCompanyName(final Integer userId) {
		final String query = "SELECT C.COMPANYNAME  FROM Users u JOIN Sites s ON s.SITEID = u.DEFAULTSITEID JOIN Company c ON c.COMPANYID = s.COMPANYID WHERE U.USERID = :userId";
		final MapSqlParameterSource mapParams = new MapSqlParameterSource();
		mapParams.addValue("userId", userId);
		getLogger().debug("QUERY:: " + query);
		getLogger().debug(getParameterString(mapParams));
		return jdbcTemplateNamed.queryForList(query, mapParams, String.class);
	}

	/**
	 * Returns an empty string, not null, when no company has the id.
	 */
	@Override
	public String getCompanyNameById(final Integer id) {
		final String query = "SELECT COMPANYNAME FROM Company WHERE COMPANYID = :companyid";
		final MapSqlParameterSource param = new MapSqlParameterSource();
		param.addValue("companyid", id);
		getLogger().debug("QUERY:: " + query);
		getLogger().debug(getParameterString(param));
		try {
			return jdbcTemplateNamed.queryForObject(query, param, String.class);
		} catch (final EmptyResultDataAccessException e) {
			return "";
		}
	}

	/**
	 * TOP 1 keeps the result to at most one row, so the only case left for queryForObject to fail
	 * on is the empty one, which becomes null.
	 */
	@Override
	public Integer getCompanyIdFromDepartmentId(final Integer id) {
		final String query = "SELECT TOP 1 COMPANYID FROM Department WHERE DEPARTMENTID = :id";
		final MapSqlParameterSource param = new MapSqlParameterSource();
		param.addValue("id", id);
		getLogger().debug("QUERY:: " + query);
		getLogger().debug(getParameterString(param));
		try {
			return jdbcTemplateNamed.queryForObject(query, param, Integer.class);
		} catch (final EmptyResultDataAccessException e) {
			return null;
		}
	}

	/**
	 * Site counterpart of getCompanyIdFromDepartmentId, returning null for an unknown site.
	 */
	@Override
	public Integer getCompanyIdFromSiteId(final Integer id) {
		final String query = "SELECT TOP 1 COMPANYID FROM Sites WHERE SITEID = :id";
		final MapSqlParameterSource param = new MapSqlParameterSource();
		param.addValue("id", id);
		getLogger().debug("QUERY:: " + query);
		getLogger().debug(getParameterString(param));
		try {
			return jdbcTemplateNamed.queryForObject(query, param, Integer.class);
		} catch (final EmptyResultDataAccessException e) {
			return null;
		}
	}

	/**
	 * Reads the WorkTimes row with UnitType 4 whose UNITID equals companyId and returns start,
	 * end, workdays and timeout as strings, in that order. TIMEOUT is read with getInt, so SQL
	 * NULL becomes "0". No row makes queryForObject throw EmptyResultDataAccessException, and
	 * several rows throw IncorrectResultSizeDataAccessException.
	 */
	@Override
	public ArrayList<String> getCompanyDatas(final Integer companyId) {
		final String query = "SELECT STARTTIME, ENDTIME, WORKDAYS, TIMEOUT FROM WorkTimes WHERE UNITID = :unitid AND UnitType = 4";
		final MapSqlParameterSource param = new MapSqlParameterSource();
		param.addValue("unitid", companyId);
		getLogger().debug("QUERY:: " + query);
		getLogger().debug(getParameterString(param));
		final List<String> list = jdbcTemplateNamed.queryForObject(query, param, (rs, rowNo) ->
				Arrays.asList(rs.getString("STARTTIME"), rs.getString("ENDTIME"), rs.getString("WORKDAYS"), String.valueOf(rs.getInt("TIMEOUT"))));
		// Arrays.asList is fixed-size, so it is copied into an ArrayList to match the return type.
		return new ArrayList<>(list);
	}

	/**
	 * Lists every company name regardless of status; with the flag set, only ids above 0 are
	 * included.
	 */
	@Override
	public List<String> getAllCompanyList(final boolean getIdJustBiggerThenZero) {
		String query = "SELECT COMPANYNAME FROM COMPANY";
		if (getIdJustBiggerThenZero) {
			query += " WHERE COMPANYID > 0 ";
		}
		return jdbcTemplate.queryForList(query, String.class);
	}

	/**
	 * Splits the client's comma-separated VALIDCOMPANIES with STRING_SPLIT, trims each piece and
	 * joins it to COMPANYID, so "3, 7" yields the names of companies 3 and 7. Ids with no company
	 * are dropped by the join. Nothing is logged in this lookup.
	 */
	@Override
	public List<String> getClientCompanyListByAutoUpdaterClients(final AutoUpdaterClientsEntity entity) {

		final String query = " SELECT COMPANYNAME FROM Company c JOIN ( SELECT value FROM STRING_SPLIT(( "
				+ "SELECT VALIDCOMPANIES from AutoUpdaterClients  WHERE ID =:id ),','))au ON c.COMPANYID=RTRIM(LTRIM(au.value)) ";

		final MapSqlParameterSource parameterSource = new MapSqlParameterSource();

		parameterSource.addValue("id", entity.getId());

		return jdbcTemplateNamed.queryForList(query, parameterSource, String.class);
	}

	/**
	 * Finds the company whose stored APITOKEN hash matches apiKey through PWDCOMPARE, logging only
	 * the query and not the key. Returns null when nothing matches; two matching companies would
	 * make queryForObject throw IncorrectResultSizeDataAccessException.
	 */
	@Override
	public String getCompanyByAPI(final String apiKey) {

		final String query = "SELECT COMPANYNAME FROM Company WHERE PWDCOMPARE(:apiKey, APITOKEN, 0) = 1";
		final MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("apiKey", apiKey);
		getLogger().debug("QUERY:: " + query);
		try {
			return jdbcTemplateNamed.queryForObject(query, params, String.class);
		} catch (final EmptyResultDataAccessException e) {
			return null;
		}
	}

	/**
	 * Constructor injection is the only place where the two templates are set.
	 */
	public SettingsCompanyRepository(final JdbcTemplate jdbcTemplate, final NamedParameterJdbcTemplate jdbcTemplateNamed) {
		this.jdbcTemplate = jdbcTemplate;
		this.jdbcTemplateNamed = jdbcTemplateNamed;
	}

}
