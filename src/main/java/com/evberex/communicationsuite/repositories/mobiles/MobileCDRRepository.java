/*
 * Reads and writes mobile call detail records through Spring's named-parameter JDBC template.
 * Lookups resolve an extension or dialed number to organisation rows, token status, a pbx id,
 * number-directory properties, answer-code settings or a site area code. The insert methods then
 * map a caller-built CallBean to one row in the outgoing, incoming or internal call table, filling
 * every column the bean does not supply with fixed defaults. Two lookups are cached through a
 * named cache manager, and each has an empty method whose only effect is to clear that cache.
 * Every query and its parameters are logged at debug level before it runs.
 */
package com.evberex.communicationsuite.repositories.mobiles;

import com.evberex.communicationsuite.models.mobiles.CallBean;
import com.evberex.communicationsuite.models.mobiles.CallOrganisation;
import com.evberex.communicationsuite.models.mobiles.TellNumbersBean;
import com.evberex.communicationsuite.repositories.interfaces.mobiles.IMobileCDRRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The JDBC templates translate SQLExceptions into Spring's DataAccessException hierarchy, which is
 * what lets the insert methods catch DuplicateKeyException by type.
 */
@Repository
public class MobileCDRRepository implements IMobileCDRRepository,LoggerSupport {

	private JdbcTemplate jdbcTemplate;
	/**
	 * Every query below runs through this template, with :name placeholders bound from a
	 * MapSqlParameterSource.
	 */
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	/**
	 * Returns one CallOrganisation per active extension row of TYPE 2 or 3, taking the company
	 * from the joined Department row, or an empty list when nothing matches. A null extension
	 * throws NullPointerException at the first startsWith. Example: "05321234567" becomes
	 * "5321234567", and "+905321234567" skips the zero step and also ends as "5321234567".
	 */
	@Override
	public List<CallOrganisation> getMobileCallOrganization (String extension) {

		String query = "SELECT ue.USERID AS ID, ue.SITEID AS SITEID, ue.DEPARTMENTID AS DEPARTMENTID,de.COMPANYID AS COMPANYID FROM Userextension ue INNER JOIN Department de ON de.DEPARTMENTID = ue.DEPARTMENTID "
				+ "WHERE EXTENSION = :extension AND TYPE IN (2,3) AND ue.STATUS = 1";

		// Strip a leading zero and the +90 country prefix before matching the extension
		if(extension.startsWith("0")){
			// Only one leading zero is removed, so "005..." is matched as "05...".
			extension = extension.substring(1);
		}
		MapSqlParameterSource params = new MapSqlParameterSource ();
		// The zero is stripped before this replace, so "0+90532" becomes "+90532" and then "532";
		// replace also drops a "+90" found anywhere in the string, not only at the front.
		params.addValue("extension", extension.replace("+90", ""));
		getLogger().debug("QUERY:: " +  query);
		getLogger().debug(getParameterString(params));

		// getInt and getLong return 0 for a SQL NULL, so a NULL site or department reaches
		// CallOrganisation as 0.
		List<CallOrganisation> callList = namedParameterJdbcTemplate.query(query, params, (resultSet, rowNum) -> new CallOrganisation(
				resultSet.getLong("ID"),
				resultSet.getInt("COMPANYID"),
				resultSet.getInt("SITEID"),
				resultSet.getInt("DEPARTMENTID")));

		return callList;
	}

	/**
	 * True when at least one MobileToken row with STATUS above 0 has this extension. Only "+90" is
	 * removed here and no leading zero is stripped, so "0532..." is matched as given, unlike in
	 * getMobileCallOrganization.
	 */
	@Override
	public boolean isMobileUser (String extension) {

		String query = "SELECT COUNT(*) FROM MobileToken WHERE EXTENSION = :extension AND STATUS > 0";

		MapSqlParameterSource params = new MapSqlParameterSource ();
		params.addValue("extension", extension.replace("+90", ""));
		getLogger().debug("QUERY:: " +  query);
		getLogger().debug(getParameterString(params));

		Integer count = namedParameterJdbcTemplate.queryForObject(query, params, Integer.class);

		// COUNT(*) always yields exactly one row, so queryForObject does not throw for an unknown
		// extension; the count is 0 and the result false.
		return count > 0;
	}

	/**
	 * With no arguments, every call shares one cache entry. Returns the ID of a Pbxs row whose
	 * TYPE is -1; with TOP 1 and no ORDER BY, the database chooses the row when several match. No
	 * row throws EmptyResultDataAccessException, and nothing is cached for a thrown call.
	 */
	@Cacheable(value = "pbxType", cacheManager="Guava24HourCacheManager")
	@Override
	public Integer getPbxType () {

		String query = "SELECT TOP 1 ID FROM Pbxs WHERE TYPE = -1";

		getLogger().debug("QUERY:: " +  query);

		return  namedParameterJdbcTemplate.queryForObject(query, new MapSqlParameterSource(), Integer.class);
	}

	/**
	 * The body is empty on purpose: the annotation clears every pbxType entry once the call
	 * returns, so the next getPbxType reads the table again.
	 */
	@CacheEvict(value = "pbxType", allEntries = true, cacheManager="Guava24HourCacheManager")
	@Override
	public void deleteAllPbxTypeCache() { }

	/**
	 * Finds the directory entry for a dialed number, or returns null when no row passes. The ORDER
	 * BY picks the highest TYPE first, and within a type the highest COMPANYID. Example: with TYPE
	 * 1 rows for COMPANYID 0 and 7 and userCompany 7, both pass the filter and the row for company
	 * 7 is returned.
	 */
	@Override
	public TellNumbersBean getTelnumberProperties (long telno, int country, int area, long userId, int userCompany, int userSite) {

		try {

			// A TYPE 1 row passes only when COMPANYID is 0 or the user's company, and a TYPE 6 row
			// only when USERID is the user's; rows of other types pass both groups.
			// Rows with TYPE 0 or below never match.
			String query = "SELECT TOP 1 [TYPE], TELNUMBERSID, GROUPID, USERID, COMPANYID FROM Telnumbers "
					+ "WHERE COUNTRYCODE = :countryCode AND AREACODE = :areaCode AND TELNO = :telNo AND (([TYPE]!=1 OR COMPANYID IN (0 , :userCompany)) AND ([TYPE]!=6 OR USERID = :userId)) AND [TYPE] > 0 "
					+ "ORDER BY TYPE DESC, COMPANYID DESC";

			MapSqlParameterSource params = new MapSqlParameterSource();
			params.addValue("countryCode", country);
			params.addValue("areaCode", area);
			params.addValue("telNo", telno);
			params.addValue("userId", userId);
			params.addValue("userCompany", userCompany);

			getLogger().debug("QUERY:: " + query);
			getLogger().debug(getParameterString(params));

			// queryForObject throws EmptyResultDataAccessException when TOP 1 yields no row;
			// getLong and getInt return 0 for a SQL NULL, so a NULL USERID, GROUPID or COMPANYID
			// reaches the bean as 0. The fifth constructor argument is always the constant 0.
			return namedParameterJdbcTemplate.queryForObject(query, params, (resultSet, rowNum) -> new TellNumbersBean(
					Long.valueOf(resultSet.getLong("TELNUMBERSID")) ==null? null : resultSet.getLong("TELNUMBERSID"),
					Long.valueOf(resultSet.getLong("USERID")) ==null? null : resultSet.getLong("USERID"),
					Long.valueOf(resultSet.getLong("GROUPID")) ==null? null : resultSet.getLong("GROUPID"),
					Integer.valueOf(resultSet.getInt("COMPANYID")) ==null? null :resultSet.getInt("COMPANYID") ,
					0,
					Short.valueOf(resultSet.getShort("TYPE")) ==null? null :resultSet.getShort("TYPE")
			));
		} catch (EmptyResultDataAccessException exception) {
			// No matching number is reported as null rather than as an exception, so callers must
			// check the result before use.
			return null;
		}
	}

    /**
     * Reads the PVALUE of the two named Properties rows as Integers. The query has no key column
     * and no ORDER BY, so the list holds zero to two values in the order the database returns
     * them. A PVALUE that cannot convert to Integer makes the call throw.
     */
    @Override
	public List<Integer> getAnswerCodeSystemProperties () {

		String query = "SELECT PVALUE FROM Properties WHERE "
				+ "PKEY = :key1 OR PKEY = :key2 ";

		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("key1", "MinimumMissedDuration");
		params.addValue("key2", "FraudRingTime");

		getLogger().debug("QUERY:: " + query);
		getLogger().debug(getParameterString(params));

		List<Integer> value = namedParameterJdbcTemplate.queryForList(query, params, Integer.class);

		return value;

	}

	/**
	 * Maps a CallBean to one Outgoingcalls row. PORT, ISSTART and STATUS are written as 1, cost
	 * and tariff as 0, and the caller's company and site fill both the caller columns and the port
	 * columns. Returns true when the update reports a row; any exception during logging or the
	 * insert is logged and turned into false, so callers see only the boolean.
	 */
	@Override
	public boolean insertOutgoingcalls(CallBean call) {

		String query = " INSERT INTO [Outgoingcalls] ([PORT],[DURATION],[STARTDATETIME],[ENDDATETIME],[COST],[USERID],[ISSTART],[EXT],[TELNO],[COUNTRYCODE],[AREACODE],[TARIFFID],[OPERATORID],[STARTERSITEID],[STATUS],[CALLTYPE],[CALLDIRTYPE],[DEPARTMENTID],[COMPANYID],[PORTCOMPANYID],[PORTSITEID],[TELNUMBERSID],[PORTGROUPNO],[NOTEID],[ALTERNATECOST],[SOURCEID],[COSTTYPE],[VOICEPATH],[TELNOPREFIX],[DIALEDTELNO],[DIALCODE],[FIXEDCOST],[FIXEDCOSTSTATUS],[BILLDATE],[INITIALCALLID],[CDRFIELDCHAR],[CDRFIELDNUMBERA],[CDRFIELDNUMBERB],[CDRFIELDCHARA],[CDRFIELDCHARB],[PBXCALLID],[CAUSECODE],[CAUSESOURCE],[ISCONFERENCE],[DIRECTED],[ISVIDEO],[CDRFIELDCHARC],[CDRFIELDCHARD],[CDRFIELDCHARE],[CDRFIELDCHARF],[CDRFIELDCHARG],[GROUPID],[ANSWERCODE],[ISFAULT],[HUNTGROUPID])"
				+ " VALUES (:port, :duration, :startDate, :endDate, :cost, :userId, :isStart, :ext, :telno, :countryCode, :areaCode, :tariffId, :operatorId, :siteId, :status, :callType, " +
				":callDirType, :departmentId, :companyId, :portCompanyId, :portSiteId, :telNumbersId, :portGroupNo, :noteId, :alternativeCost, :sourceId, :costType, :voicePath, :telNoPrefix, " +
				":dialedTelNo, :dialCode, :fixedCost, :fixedCostStatus, :billDate, :initialCallId, :cdrFieldChar, :cdrFieldNumberA, :cdrFieldNumberB, :cdrFieldCharA, :cdrFieldCharB, :pbxCallId, " +
				":causeCode, :causeSource, :isConference, :isDirectedCall, :isVideo, :cdrCharFieldC, :cdrCharFieldD, :cdrCharFieldE, :cdrCharFieldF, :cdrCharFieldG, :telNumbersGroupId, :answerCode, :isFault," +
				" :huntGroupId) ";

		// Each placeholder in the query needs a value under the same name here, or
		// NamedParameterJdbcTemplate throws; adding a column means adding both the placeholder and
		// the addValue.
		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("port", 1);
		params.addValue("duration", call.getDuration());
		params.addValue("startDate", call.getStartDate());
		params.addValue("endDate", call.getEndDate());
		params.addValue("endDate", call.getEndDate());
		params.addValue("cost", 0);
		params.addValue("userId", call.getPhoneUser());
		params.addValue("isStart", "1");
		params.addValue("ext", call.getPhoneNo());
		params.addValue("telno", call.getCalledTelNo());
		params.addValue("countryCode", call.getCalledCountryCode());
		params.addValue("areaCode", call.getCalledAreaCode());
		params.addValue("tariffId", 0);
		params.addValue("operatorId", 0);
		params.addValue("siteId", call.getPhoneSite());
		params.addValue("status", 1);
		params.addValue("callType", call.getCallType());
		params.addValue("callDirType", call.getCallDir());
		params.addValue("departmentId", call.getPhoneDepartment());
		params.addValue("companyId", call.getPhoneCompany());
		params.addValue("portCompanyId", call.getPhoneCompany());
		params.addValue("portSiteId", call.getPhoneSite());
		params.addValue("telNumbersId", call.getCalledTelNoId());
		params.addValue("portGroupNo", 1);
		params.addValue("noteId", 0);
		params.addValue("alternativeCost", 0);
		params.addValue("sourceId", call.getSourceId());
		params.addValue("costType", 0);
		// Explicit nulls are bound so the named columns are written as NULL rather than being left
		// out of the statement.
		params.addValue("voicePath", null);
		params.addValue("telNoPrefix", null);
		params.addValue("dialedTelNo", call.getCalledNoFull());		//CalledNoFull
		params.addValue("dialCode", 0);
		params.addValue("fixedCost", 0);
		params.addValue("fixedCostStatus", (short)0);
		params.addValue("billDate", call.getBillDate());
		params.addValue("initialCallId", 0);
		params.addValue("cdrFieldChar", null);
		params.addValue("cdrFieldNumberA", 0);
		params.addValue("cdrFieldNumberB", 0);
		params.addValue("cdrFieldCharA", null);
		params.addValue("cdrFieldCharB", null);
		params.addValue("pbxCallId", call.getPbxCallId());
		params.addValue("causeCode", null);
		params.addValue("causeSource", null);
		params.addValue("isConference", false);
		params.addValue("isDirectedCall", (byte)0);
		params.addValue("isVideo", false);
		params.addValue("cdrCharFieldC", null);
		params.addValue("cdrCharFieldD", null);
		params.addValue("cdrCharFieldE", null);
		params.addValue("cdrCharFieldF", null);
		params.addValue("cdrCharFieldG", null);
		params.addValue("telNumbersGroupId", call.getCalledGroupId());
		params.addValue("answerCode", call.getAnswerCode());
		params.addValue("isFault", false);
		params.addValue("huntGroupId", 0);
		try{
			getLogger().debug("QUERY:: " +  query);
			getLogger().debug(getParameterString(params));
			// update returns the affected row count, which is 1 for this single-row insert.
			int count = namedParameterJdbcTemplate.update(query, params);
			return count >0;
		} catch (Exception ex){
			getLogger().error("DuplicateKeyException: While inserting records to the Outgoingcalls table.");
			return false;
		}
	}

	/**
	 * Builds an Incomingcalls row with the same mapping as insertOutgoingcalls, minus the
	 * ALTERNATECOST, DIALCODE, FIXEDCOST, FIXEDCOSTSTATUS and BILLDATE columns. The number goes in
	 * through the :telNo placeholder rather than :telno.
	 */
	@Override
	public boolean insertIncomingcalls(CallBean call) {

		String query = " INSERT INTO [Incomingcalls] ([PORT],[DURATION],[STARTDATETIME],[ENDDATETIME],[COST],[USERID],[ISSTART],[EXT],[TELNO],[COUNTRYCODE],[AREACODE],[TARIFFID],[OPERATORID],[STARTERSITEID],[STATUS]," +
				"[CALLTYPE],[CALLDIRTYPE],[DEPARTMENTID],[COMPANYID],[PORTCOMPANYID],[PORTSITEID],[TELNUMBERSID],[PORTGROUPNO],[NOTEID],[SOURCEID],[COSTTYPE],[VOICEPATH]," +
				"[TELNOPREFIX],[DIALEDTELNO],[INITIALCALLID],[CDRFIELDCHAR],[CDRFIELDNUMBERA],[CDRFIELDNUMBERB],[CDRFIELDCHARA],[CDRFIELDCHARB],[PBXCALLID],[CAUSECODE],[CAUSESOURCE],[ISCONFERENCE],[DIRECTED]," +
				"[ISVIDEO],[CDRFIELDCHARC],[CDRFIELDCHARD],[CDRFIELDCHARE],[CDRFIELDCHARF],[CDRFIELDCHARG],[GROUPID],[ANSWERCODE],[ISFAULT],[HUNTGROUPID])"
				+ " VALUES (:port, :duration, :startDate, :endDate, :cost, :userId, :isStart, :ext, :telNo, :countryCode, :areaCode, :tariffId, :operatorId, :siteId, :status, :callType, " +
				":callDirType, :departmentId, :companyId, :portCompanyId, :portSiteId, :telNumbersId, :portGroupNo, :noteId, :sourceId, :costType, :voicePath, :telNoPrefix, " +
				":dialedTelNo, :initialCallId, :cdrFieldChar, :cdrFieldNumberA, :cdrFieldNumberB, :cdrFieldCharA, :cdrFieldCharB, :pbxCallId, " +
				":causeCode, :causeSource, :isConference, :isDirectedCall, :isVideo, :cdrCharFieldC, :cdrCharFieldD, :cdrCharFieldE, :cdrCharFieldF, :cdrCharFieldG, :telNumbersGroupId, :answerCode, :isFault," +
				" :huntGroupId)";

		MapSqlParameterSource params = new MapSqlParameterSource();

		params.addValue("port", 1);
		params.addValue("duration", call.getDuration());
		params.addValue("startDate", call.getStartDate());
		params.addValue("endDate", call.getEndDate());
		params.addValue("cost", 0);
		params.addValue("userId", call.getPhoneUser());
		params.addValue("isStart", "1");
		params.addValue("ext", call.getPhoneNo());
		params.addValue("telNo", call.getCalledTelNo());
		params.addValue("countryCode", call.getCalledCountryCode());
		params.addValue("areaCode", call.getCalledAreaCode());
		params.addValue("tariffId", 0);
		params.addValue("operatorId", 0);
		params.addValue("siteId", call.getPhoneSite());
		params.addValue("status", 1);
		params.addValue("callType", call.getCallType());
		params.addValue("callDirType", call.getCallDir());
		params.addValue("departmentId", call.getPhoneDepartment());
		params.addValue("companyId", call.getPhoneCompany());
		params.addValue("portCompanyId", call.getPhoneCompany());
		params.addValue("portSiteId", call.getPhoneSite());
		params.addValue("telNumbersId", call.getCalledTelNoId());
		params.addValue("portGroupNo", 1);
		params.addValue("noteId", 0);
		params.addValue("sourceId", call.getSourceId());
		params.addValue("costType", 0);
		params.addValue("voicePath", null);
		params.addValue("telNoPrefix", null);
		params.addValue("dialedTelNo", call.getCalledNoFull());		//CalledNoFull
		params.addValue("initialCallId", 0);
		params.addValue("cdrFieldChar", null);
		params.addValue("cdrFieldNumberA", 0);
		params.addValue("cdrFieldNumberB", 0);
		params.addValue("cdrFieldCharA", null);
		params.addValue("cdrFieldCharB", null);
		params.addValue("pbxCallId", call.getPbxCallId());
		params.addValue("causeCode", null);
		params.addValue("causeSource", null);
		params.addValue("isConference", false);
		params.addValue("isDirectedCall", (byte)0);
		params.addValue("isVideo", false);
		params.addValue("cdrCharFieldC", null);
		params.addValue("cdrCharFieldD", null);
		params.addValue("cdrCharFieldE", null);
		params.addValue("cdrCharFieldF", null);
		params.addValue("cdrCharFieldG", null);
		params.addValue("telNumbersGroupId", call.getCalledGroupId());
		params.addValue("answerCode", call.getAnswerCode());
		params.addValue("isFault", false);
		params.addValue("huntGroupId", 0);

		try{
			getLogger().debug("QUERY:: " +  query);
			getLogger().debug(getParameterString(params));
			int count = namedParameterJdbcTemplate.update(query, params);
			return count >0;
		} catch (DuplicateKeyException ex){
			getLogger().error("DuplicateKeyException: While inserting records to the Incomingcall table.");
			return false;
		}
	}

	/**
	 * Writes an Internalcalls row for a call between two extensions, taking the starter columns
	 * from the phone getters and the end columns from the called getters. There is no
	 * number-directory or port column, and CALLTYPE is fixed at 0.
	 */
	@Override
	public boolean insertInternalcalls(CallBean call) {

		String query = "INSERT INTO [Internalcalls] ([DURATION],[STARTDATETIME],[ENDDATETIME],[COST],[STARTERUSERID],[ENDUSERID],[STARTEREXT],[ENDEXT],[STARTERSITEID],[ENDSITEID],[STATUS],[CALLTYPE]," +
				"[CALLDIRTYPE],[STARTERDEPTID],[ENDDEPTID],[STARTERCOMPANYID],[ENDCOMPANYID],[TARIFFID],[OPERATORID],[NOTEID],[INTERSITECOST],[SOURCEID],[INITIALCALLID],[CDRFIELDCHAR],[CDRFIELDNUMBERA],[CDRFIELDNUMBERB]," +
				"[CDRFIELDCHARA],[CDRFIELDCHARB],[PBXCALLID],[CAUSECODE],[CAUSESOURCE],[ISCONFERENCE],[DIRECTED],[ISVIDEO],[CDRFIELDCHARC],[CDRFIELDCHARD],[CDRFIELDCHARE],[CDRFIELDCHARF],[CDRFIELDCHARG],[ANSWERCODE],[ISFAULT],[HUNTGROUPID])"
				+ " VALUES (:duration, :startDate, :endDate, :cost, :startUserId, :endUserId, :startExt, :endExt, :startSiteId, :endSiteId, :status, :callType, :callDirType, " +
				":starterDepartmentId, :endDepartmentId, :starterCompanyId, :endCompanyId, :tariffId, :operatorId, :noteId, :interSiteCost, :sourceId, :initialCallId, :cdrFieldChar, " +
				":cdrFieldNumberA, :cdrFieldNumberB, :cdrFieldCharA, :cdrFieldCharB, :pbxCallId, :causeCode, :causeSource, :isConference, :isDirectedCall, :isVideo, :cdrCharFieldC, :cdrCharFieldD, " +
				":cdrCharFieldE, :cdrCharFieldF, :cdrCharFieldG,:answerCode, :isFault,:huntGroupId)";

		MapSqlParameterSource params = new MapSqlParameterSource();

		params.addValue("duration", call.getDuration());
		params.addValue("startDate", call.getStartDate());
		params.addValue("endDate", call.getEndDate());
		params.addValue("cost", 0);
		params.addValue("startUserId", call.getPhoneUser());
		params.addValue("endUserId", call.getCalledUser());
		params.addValue("startExt", call.getPhoneNo());
		params.addValue("endExt", call.getCalledNo());
		params.addValue("startSiteId", call.getPhoneSite());
		params.addValue("endSiteId", call.getCalledSite());
		params.addValue("status", 1);
		params.addValue("callType", (short)0);
		params.addValue("callDirType", call.getCallDir());
		params.addValue("starterDepartmentId", call.getPhoneDepartment());
		params.addValue("endDepartmentId", call.getCalledDepartment());
		params.addValue("starterCompanyId", call.getPhoneCompany());
		params.addValue("endCompanyId", call.getCalledCompany());
		params.addValue("tariffId", 0);
		params.addValue("operatorId", 0);
		params.addValue("noteId", 0);
		params.addValue("interSiteCost", 0);
		params.addValue("sourceId", call.getSourceId());
		params.addValue("initialCallId", 0);
		params.addValue("cdrFieldChar", null);
		params.addValue("cdrFieldNumberA", 0);
		params.addValue("cdrFieldNumberB", 0);
		params.addValue("cdrFieldCharA", null);
		params.addValue("cdrFieldCharB", null);
		params.addValue("pbxCallId", call.getPbxCallId());
		params.addValue("causeCode", null);
		params.addValue("causeSource", null);
		params.addValue("isConference",false);
		params.addValue("isDirectedCall", (byte)0);
		params.addValue("isVideo", false);
		params.addValue("cdrCharFieldC", null);
		params.addValue("cdrCharFieldD", null);
		params.addValue("cdrCharFieldE", null);
		params.addValue("cdrCharFieldF", null);
		params.addValue("cdrCharFieldG", null);
		params.addValue("answerCode", call.getAnswerCode());
		params.addValue("isFault", false);
		params.addValue("huntGroupId", 0);

		try{
			getLogger().debug("QUERY:: " +  query);
			getLogger().debug(getParameterString(params));
			int count = namedParameterJdbcTemplate.update(query, params);
			return count >0;
		} catch (DuplicateKeyException ex){
			getLogger().error("DuplicateKeyException: While inserting records to the Internalcalls table.");
			return false;
		}
	}

	/**
	 * Cached per extension under the key "extension_" plus the extension, so "1234" is stored as
	 * "extension_1234". A null area code is not cached and is read again on the next call. The
	 * extension is matched as given, with no prefix stripping.
	 */
	@Cacheable(value = "userSiteAreaCode",
			key = "'extension_' + #extension",
			cacheManager="Guava24HourCacheManager", unless="#result == null")
	@Override
	public String getSiteAreaCodeByExtension (String extension) {

		String query = "SELECT SITEAREACODE FROM Sites "
				+ "WHERE SITEID = (SELECT SITEID FROM Userextension WHERE EXTENSION = :extension AND STATUS = 1)";

		MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("extension", extension);

		getLogger().debug("QUERY:: " +  query);
		getLogger().debug(getParameterString(params));

		// No active extension row, or a site with no Sites row, throws
		// EmptyResultDataAccessException. If the subquery finds more than one active SITEID, the
		// database rejects the = comparison and the call throws.
		return namedParameterJdbcTemplate.queryForObject(query, params, String.class);
	}

	/**
	 * The empty body only triggers the annotation, which removes every userSiteAreaCode entry so
	 * later lookups reach the database.
	 */
	@CacheEvict(value = "userSiteAreaCode", allEntries = true, cacheManager="Guava24HourCacheManager")
	@Override
	public void deleteSiteAreaCodeCache() { }

	/**
	 * Spring passes both templates through this constructor, and the fields are set only here.
	 */
	public MobileCDRRepository(final JdbcTemplate jdbcTemplate, final NamedParameterJdbcTemplate namedParameterJdbcTemplate) {

		this.jdbcTemplate = jdbcTemplate;
		this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;

	}
}
