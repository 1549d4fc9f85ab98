/*
 * Builds SQL Server batches as text and runs them through the shared NamedParameterJdbcTemplate,
 * one batch per call. The text is assembled from fixed statement constants, from fragments chosen
 * by which file columns the import's header maps, and from literal row values. Each batch either
 * fills named parameters or has its values replaced straight into the text. Several methods check
 * the context user the same way: a user name containing the Organization Updater marker records
 * user id 0 and takes the source id or job id from ClientInfo. Calls for one import must follow
 * the staging, resolving, validating, counting and saving order the staged rows depend on.
 */
package com.evberex.communicationsuite.repositories.settings.organization.imports;

import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterControlOrganizationEntity;
import com.evberex.communicationsuite.models.autoupdate.ClientInfo;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportPersonnelValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlPersonnelEntity;
import com.evberex.communicationsuite.models.entities.table.TemporaryPersonnelEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.persistence.statements.importOrganization.personnel.ImportControlPersonnelSqlStatements;
import com.evberex.communicationsuite.persistence.statements.importOrganization.personnel.SaveImportPersonnelSqlStatements;
import com.evberex.communicationsuite.repositories.interfaces.importHistory.IImportHistoryRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportPersonnelRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.importOrganization.ImportGenericUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * Repository for the personnel import (ImportHistory TYPE 1), run as SQL Server batches through
 * NamedParameterJdbcTemplate. importControlAddData stages the file rows in TemporaryPersonnel,
 * importSetOrganizations resolves their company, site and department, importControlValidate
 * classifies them with the statements of ImportControlPersonnelSqlStatements, getControlResult
 * counts them, and save applies the eligible rows with the statements of
 * SaveImportPersonnelSqlStatements. IMPORTSTATUS on a staged row means: NULL not yet classified,
 * 1 eligible (insert, update, recover or delete, told apart by RESULT), 2 unchanged, 3 rejected,
 * 4 already exists when the process type is 1, and 5 merged into the row named by
 * DEPENDENTIMPORTROWID.
 */
@Repository
public class ImportPersonnelRepository implements IImportPersonnelRepository, LoggerSupport {

    /**
     * Runs every batch. It is set once by the constructor and shared by all calls, so the
     * repository keeps no other per-import state.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Supplies the stored column header of an import. getImport and save turn it into the list of
     * mapped columns, so both depend on the header importControlAddData wrote.
     */
    private IImportHistoryRepository importHistoryRepository;

    /**
     * Staged columns written for every file row, in the order insertImportPersonnel writes the
     * values.
     */
    private static final String INSERT_COLUMNS = "FIRSTNAME,USERNAME,EMAIL,TITLE,BOSSNAME,LOCALE,EMPLOYEERECORDNUMBER,SITENAME,DEPARTMENTNAME," +
            "COMPANYNAME,COMPANYNAMEREFINED,PROFILENAME,EXTENSIONNAMES,EXTENSIONNAMESWITHFORMAT,HOMEPHONE,MOBILEPHONE,OFFICEPHONE,OTHERPHONE," +
            "DIRECTPHONE,HOMEPHONEWITHFORMAT,MOBILEPHONEWITHFORMAT,OFFICEPHONEWITHFORMAT,OTHERPHONEWITHFORMAT,DIRECTPHONEWITHFORMAT," +
            "USERTYPEASSTRING,HUNTGROUPWITHFORMAT,NOTES,FORMATTEDUPDATEDDATE,IMPORTID";

    /**
     * Phone columns of the file: header key, staged column holding the "country area number"
     * list, Telnumbers TMPTYPE, and the RESULT written when a number belongs to someone else.
     */
    private static final String[][] PHONE_COLUMNS = {
            {"HOMENUMBER", "HOMEPHONEWITHFORMAT", "11", "conflict home phone in db"},
            {"BUSINESSMOBILE", "OFFICEPHONEWITHFORMAT", "10", "conflict business phone in db"},
            {"PRIVATEMOBILE", "MOBILEPHONEWITHFORMAT", "14", "conflict private phone in db"},
            {"DIRECTNUMBER", "DIRECTPHONEWITHFORMAT", "15", "conflict direct phone in db"},
            {"OTHERNUMBER", "OTHERPHONEWITHFORMAT", "12", "conflict other phone in db"}
    };

    /**
     * Returns every staged row of the import, rejected and eligible alike, highest IMPORTSTATUS
     * first. For example, status 5 and 3 rows come before status 1 rows, and rows still NULL come
     * last, because SQL Server sorts NULL lowest.
     */
    @Override
    public List<TemporaryPersonnelEntity> getListByImportId(Integer importId) {
        // Archived rows are read as well, because arvdelete moves older imports there.
        String query = "SELECT * FROM " +
                "(SELECT * FROM TemporaryPersonnelArv WHERE IMPORTID = :importId " +
                "UNION ALL " +
                "SELECT * FROM TemporaryPersonnel WHERE IMPORTID = :importId) imports " +
                "ORDER BY IMPORTSTATUS DESC ";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        getLogger().debug("QUERY:: " + query);
        // Each row goes through mapPersonnel, so the update date comes back cut to its date part.
        return namedParameterJdbcTemplate.query(query, param, (resultSet, rowNum) -> mapPersonnel(resultSet));
    }

    /**
     * Returns the rejected rows (status 3) of both tables. The second argument limits the count
     * with TOP; null returns them all.
     */
    @Override
    public List<TemporaryPersonnelEntity> getErroneousListByImportId(Integer importId, Integer top) {
        StringBuilder query = new StringBuilder("SELECT ");
        // A null limit leaves the text as "SELECT  * FROM", which is still valid. With 5 it
        // becomes "SELECT TOP 5 * FROM ( ... ) imports".
        if (Objects.nonNull(top)) {
            query.append("TOP ").append(top);
        }
        // There is no ORDER BY, so which rejected rows TOP keeps is up to the server.
        query.append(" * FROM ( ")
                .append("SELECT * FROM TemporaryPersonnelArv WHERE IMPORTID = :importId AND IMPORTSTATUS = 3 ")
                .append("UNION ALL SELECT * FROM TemporaryPersonnel WHERE IMPORTID = :importId AND IMPORTSTATUS = 3) imports ");
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        getLogger().debug("QUERY:: " + query);
        return namedParameterJdbcTemplate.query(query.toString(), param, (resultSet, rowNum) -> mapPersonnel(resultSet));
    }

    /**
     * Fills COMPANYNAMEREFINED, COMPANYID, SITEID and DEPARTMENTID of the staged rows and stores
     * the import's company ids in ImportHistory.COMPANIES.
     */
    @Override
    public void importSetOrganizations(ImportOrganizationRequest request) {
        // Both constants go out as one text in one batch, so anything SET_VARIABLES declares is
        // visible to SET_ORGANIZATIONS after it.
        String query = ImportControlPersonnelSqlStatements.SET_VARIABLES + ImportControlPersonnelSqlStatements.SET_ORGANIZATIONS;
        getLogger().debug("QUERY:: " + query);
        // processParameters binds :processType, :importId and :jobid. A name used in the
        // statements must be among these three or the template cannot bind it.
        namedParameterJdbcTemplate.update(query, processParameters(request));
    }

    /**
     * Classifies the staged rows in one batch. The checks that depend on optional file columns
     * (extensions, phone numbers, hunt groups, user type, manager, notes) are added only when the
     * import's header maps that column.
     */
    @Override
    public void importControlValidate(ImportOrganizationRequest request) {
        // Gives the mapped column keys of the file. Each contains() check below decides whether a
        // piece of SQL goes into the batch.
        List<String> headerList = ImportGenericUtils.getColumnListFromHeader(request.getColumnJson());
        // Placeholders are filled by plain text replacement before the template binds parameters,
        // so any :importId, :processType or :jobid inside the inserted fragments is bound like the
        // rest. An unmapped column replaces its placeholder with an empty string instead of
        // leaving it in. A leftover token such as :checkManager would otherwise be read as a named
        // parameter with no value.
        String query = ImportControlPersonnelSqlStatements.VALIDATE
                .replace(":notReadyToUpdateFilter", getUnchangedPersonnelFilter(headerList))
                .replace(":extensionValidator", getExtensionValidator(headerList))
                .replace(":checkManager", headerList.contains("MANAGER") ? ImportControlPersonnelSqlStatements.CHECK_ELIGIBLE_TO_UPDATE_MANAGER : "")
                .replace(":checkNotes", headerList.contains("NOTES") ? ImportControlPersonnelSqlStatements.CHECK_NOTES_UPDATE : "");
        getLogger().debug("QUERY:: " + query);
        namedParameterJdbcTemplate.update(query, processParameters(request));
    }

    /**
     * Maps each result row of GET_CONTROL_RESULT_STRING to one entity. The import id comes from
     * the request, not from the row.
     */
    @Override
    public List<OrganizationControlResultEntity> getControlResult(ImportOrganizationRequest request) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", request.getImportId());
        getLogger().debug("QUERY:: " + ImportControlPersonnelSqlStatements.GET_CONTROL_RESULT_STRING);
        // Every column name must match the SQL's alias letter for letter, spelling included, or
        // getInt fails. A NULL count reads as 0, because JDBC getInt returns 0 for SQL NULL.
        return namedParameterJdbcTemplate.query(ImportControlPersonnelSqlStatements.GET_CONTROL_RESULT_STRING, param,
                (resultSet, rowNum) -> OrganizationControlResultEntity.builder()
                        .importId(request.getImportId())
                        .errorTotal(resultSet.getInt("ERRORTOTAL"))
                        .insertedTotal(resultSet.getInt("INSERTEDTOTAL"))
                        .updatedTotal(resultSet.getInt("UPDATEDTOTAL"))
                        .deletedTotal(resultSet.getInt("DELETEDTOTAL"))
                        .notUpdatedTotal(resultSet.getInt("NOTUPDATEDTOTAL"))
                        .redundantInTheFileTotal(resultSet.getInt("REDUNDANTINTHEFILETOTAL"))
                        .redundantTotal(resultSet.getInt("REDUNDANTTOTAL"))
                        .unregisteredDepartment(resultSet.getInt("UNREGISTEREDDEPARTMENT"))
                        .unregisteredSite(resultSet.getInt("UNREGISTEREDSITE"))
                        .duplicateTelNumberInTheFile(resultSet.getInt("DUPLICATETELNUMBERSINTHEFILE"))
                        .unknownProfileName(resultSet.getInt("UNKNOWNPROFILENAME"))
                        .differentOrganizations(resultSet.getInt("DIFFERENTORGANIZATIONS"))
                        .duplicateEmployeeRecordNumberSameCompanyInTheFile(resultSet.getInt("DUPLICATEEMPOLOYEENUMBERRECORDSAMECOUNTRYINTHEFILE"))
                        .duplicateEmployeeRecordNumberInDb(resultSet.getInt("DUPLICATEEMPLOYEENUMBERINDB"))
                        .emptyFirstName(resultSet.getInt("EMPTYFIRSTNAME"))
                        .invalidUserType(resultSet.getInt("INVALIDUSERTYPE"))
                        .duplicateFirstNameSameCompanyInTheFile(resultSet.getInt("DUPLICATEFIRSTNAMESAMECOUNTRYINTHEFILE"))
                        .emptyUserName(resultSet.getInt("EMPTYUSERNAME"))
                        .emptyUserNameAndProfileName(resultSet.getInt("EMPTYUSERNAMEANDPROFILENAME"))
                        .duplicateUsrNameInTheFile(resultSet.getInt("DUPLICATEUSERNAMEINTHEFILE"))
                        .duplicateFirstNameInDb(resultSet.getInt("DUPLICATEFIRSTNAMEINDB"))
                        .duplicateUserNameInDb(resultSet.getInt("DUPLICATEUSERNAMEINDB"))
                        .emptyDepartmentName(resultSet.getInt("EMPTYDEPARTMENTINTHEFILE"))
                        .duplicateEmailInTheFile(resultSet.getInt("DUPLICATEEMAILINTHEFILE"))
                        .duplicateEmailInDb(resultSet.getInt("DUPLICATEEMAILINDB"))
                        .tooMuchExistFirstNameInDb(resultSet.getInt("TOOMUCHEXISTFIRTSNAMEINDB"))
                        .incorrectLocale(resultSet.getInt("INCORRECTLOCALE"))
                        .unknownBossUserName(resultSet.getInt("UNKNOWNBOSSUSERNAME"))
                        .emptySiteName(resultSet.getInt("EMPTYSITEINTHEFILE"))
                        .extensionsAreMandatoryWhileUploadingHuntGroup(resultSet.getInt("EXTENSIONSAREMANDATORYWHILEUPLOADINGHUNTGROUP"))
                        .notFindAnyUpdateRecord(resultSet.getInt("NOTFINDANYUPDATERECORD"))
                        .mustUpdateDueToManuelImport(resultSet.getInt("MUSTUPDATEDUETOMANUELIMPORT"))
                        .conflictExtensionsTotal(resultSet.getInt("CONFLICTEXTENSIONINDB"))
                        .existsHomePhoneTotal(resultSet.getInt("CONFLICTHOMEPHONEINDB"))
                        .existsBusinessPhoneTotal(resultSet.getInt("CONFLICTBUSINESSPHONEINDB"))
                        .existsPrivatePhoneTotal(resultSet.getInt("CONFLICTPRIVATEPHONEINDB"))
                        .existsDirectPhoneTotal(resultSet.getInt("CONFLICTDIRECTPHONEINDB"))
                        .existsOtherPhoneTotal(resultSet.getInt("CONFLICTOTHERPHONEINDB"))
                        .invalidGsmCompany(resultSet.getInt("INVALIDGSMCOMPANY"))
                        .duplicateExtensionInFileTotal(resultSet.getInt("CONFLICTEXTENSIONINFILE"))
                        .mustUpdateDueToDifferentJobId(resultSet.getInt("MUSTNOTUPDATEDUETODIFFERENTJOBID"))
                        .userCreatedSystemMustMoveToTheUser(resultSet.getInt("USERCREATEDBYSYSTEMMUSTMOVETOTHEUSER"))
                        .invalidHuntGroup(resultSet.getInt("INVALIDHUNTGROUPNAME"))
                        .concatCountNew(resultSet.getInt("CONCATCOUNTNEW"))
                        .concatCount(resultSet.getInt("CONCATCOUNT"))
                        .existsInDb(resultSet.getInt("THISRECORDALREADYEXISTSONDATABASE"))
                        .build());
    }

    /**
     * Writes the import header into ImportHistory and stages the parsed rows in
     * TemporaryPersonnel, as one batch. Rows that passed the file checks go in with IMPORTSTATUS
     * NULL for importControlValidate; each rejected list goes in with status 3 and its own RESULT.
     */
    @Override
    public void importControlAddData(List<String> header, ImportPersonnelValidatorEntity validator, ImportOrganizationRequest request, Integer indexColumn) {
        // The user comes from the request context, and ContextManager must already hold it. The
        // marker in the user name decides between client and person.
        User user = ContextManager.get().getUser();
        // For a client the history row gets USERID 0 and the client's source id. For a person it
        // gets their own user id and AUTOUPDATESOURCEID NULL.
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        MapSqlParameterSource param = new MapSqlParameterSource();
        // Only rows that passed the file checks contribute company names. The rejected lists below
        // never add to COMPANIES or to the lock that isAvailable checks.
        List<String> companyNames = getCompanyListInImportData(validator.getPersonnelEntityList());
        // The JSON is parsed here and written back with toString below. HEADERS therefore holds
        // the text as org.json prints it, not the raw request string.
        JSONObject headerJson = new JSONObject(request.getColumnJson());
        StringBuilder query = new StringBuilder();

        // @INDEXCOLUMN gets indexColumn written into the text, while the process type stays a
        // bound parameter.
        query.append(" DECLARE @process_type bigint DECLARE @INDEXCOLUMN int ")
                .append(" set @process_type = :processType set @INDEXCOLUMN = ").append(indexColumn);
        // This BEGIN is closed by the END appended after the last group of failed rows.
        query.append(" BEGIN DECLARE @IMPORTID bigint ");
        // COMPANIES becomes a comma-separated id list built by STRING_AGG, matched ignoring case
        // and accents. For example, the file names "acme" and "ACME" both match a company named
        // "Acme". With no names, the literal in the IN list stops the list from being empty, which
        // would be a syntax error.
        query.append(" UPDATE ImportHistory SET USERID = ").append(isClient ? "0" : user.getUserId())
                .append(",AUTOUPDATESOURCEID = ").append(isClient ? ClientInfo.getClientInfo().getSourceId() : "NULL")
                .append(", CREATEDATETIME=GETDATE(),HEADERS = :headerJson")
                .append(",  TYPE = 1, MOD = :processType , ISAVAIBLENOW = 0, INDEXCOLUMN=@INDEXCOLUMN ")
                .append(" ,COMPANIES = (SELECT STRING_AGG (COMPANYID, ',') AS Company FROM Company WHERE COMPANYNAME COLLATE SQL_Latin1_General_CP1_CI_AI IN ( ")
                .append(companyNames.size() > 0 ? ":companyNames" : "''").append(")) ")
                .append(" WHERE IMPORTID = :importId");
        // Every staged row refers to @IMPORTID, so it is set before the inserts.
        query.append(" SET @IMPORTID = :importId ");

        // Rows that passed the checks go in first, with no fail message. Their IMPORTSTATUS stays
        // NULL until importControlValidate classifies them.
        if (!CollectionUtils.isEmpty(validator.getPersonnelEntityList())) {
            query.append(insertImportPersonnel(validator.getPersonnelEntityList(), null));
        }
        // Each non-empty list becomes its own group of INSERTs with its own RESULT text, and null
        // or empty lists add nothing.
        appendFailRows(query, validator.getUnauthorizedCompanyList(), "undefined company name");
        appendFailRows(query, validator.getNotFindCompanyList(), "not find company name");
        appendFailRows(query, validator.getAmbiguousCompanyNameList(), "ambiguous company name");
        appendFailRows(query, validator.getIncorrectHomePhoneNumberFormat(), "incorrect home phone");
        appendFailRows(query, validator.getIncorrectMobilePhoneNumberFormat(), "incorrect mobile phone");
        appendFailRows(query, validator.getIncorrectOfficePhoneNumberFormat(), "incorrect office phone");
        appendFailRows(query, validator.getIncorrectOthersPhoneNumberFormat(), "incorrect others phone");
        appendFailRows(query, validator.getIncorrectDirectPhoneNumberFormat(), "incorrect direct phone");
        appendFailRows(query, validator.getIncorrectEmail(), "incorrect email");
        appendFailRows(query, validator.getIncorrectExtension(), "incorrect extension");
        appendFailRows(query, validator.getIncorrectUpdateDateList(), "incorrect update date");
        // Everything between BEGIN and END is sent in the single update call below.
        query.append(" END ");

        param.addValue("processType", request.getProgressType());
        param.addValue("importId", request.getImportId());
        param.addValue("headerJson", headerJson.toString());
        if (companyNames.size() > 0) {
            // LinkedHashSet drops repeated names but keeps first-seen order. The template expands
            // the list into one placeholder per name, so ["Acme", "Beta", "Acme"] binds two
            // values.
            param.addValue("companyNames", new ArrayList<>(new LinkedHashSet<>(companyNames)));
        }
        // The whole text, every staged row's values included, is logged only at trace level.
        getLogger().trace("QUERY:: " + query);
        // One update call sends the history update and all INSERT groups together. A failing
        // statement surfaces to the caller as a Spring DataAccessException.
        namedParameterJdbcTemplate.update(query.toString(), param);
    }

    /**
     * Marks the import cancelled. A non-NULL STATUS also stops it from blocking its companies in
     * isAvailable.
     */
    @Override
    public void delete(Integer importId) {
        // Only STATUS changes. The staged rows stay in TemporaryPersonnel.
        String query = "UPDATE ImportHistory SET STATUS = 3 WHERE IMPORTID = :importId ";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        getLogger().debug("QUERY:: " + query);
        namedParameterJdbcTemplate.update(query, param);
    }

    /**
     * Stores the column mapping as a ColumnMatch row of TYPE 1. The checksum is taken over the
     * sorted file column names, so their order in the file does not matter.
     */
    @Override
    public void addColumnCheck(ImportOrganizationRequest request) {
        // Unlike the other methods, this one allows a missing user: the id then binds as 0.
        User user = ContextManager.get().getUser();
        // When ClientInfo returns null, :auto binds as NULL and AUTOUPDATERSOURCESID stays empty.
        AutoUpdaterControlOrganizationEntity autoUpdaterControlOrganizationEntity = ClientInfo.getClientInfo();
        MapSqlParameterSource param = new MapSqlParameterSource();
        String query = "  INSERT ColumnMatch (TYPE,CREATEDDATETIME,LASTUSEDDATETIME,USERID,COMPANYID,MATCHJSON,HASHCOLUMN,AUTOUPDATERSOURCESID)" +
                "VALUES(1,GETDATE(),GETDATE(),:userId,(SELECT COMPANYID FROM Sites s JOIN Users u  on u.DEFAULTSITEID = s.SITEID where u.USERID = :userId), " +
                ":matchJson, CHECKSUM(:checksumString),:auto) UPDATE ColumnMatch SET MATCHJSON = REPLACE(MATCHJSON, '\u00b7', '') ";
        param.addValue("userId", user != null ? user.getUserId().intValue() : 0);
        param.addValue("matchJson", request.getColumnJson());
        param.addValue("auto", autoUpdaterControlOrganizationEntity != null ? autoUpdaterControlOrganizationEntity.getSourceId() : null);
        // Reads the file_column array of the stored mapping as the list of file column names.
        JSONArray arr = new JSONObject(request.getColumnJson()).getJSONArray("file_column");
        List<String> header = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            header.add(arr.getString(i));
        }
        // For example, the columns [Name, Email] and [Email, Name] both sort to [Email, Name] and
        // give the same checksum.
        Collections.sort(header);
        // The template expands a List into one placeholder per element. Two columns therefore turn
        // into CHECKSUM(?, ?), and CHECKSUM hashes each name as a separate argument.
        param.addValue("checksumString", header);
        getLogger().debug("QUERY:: " + query);
        namedParameterJdbcTemplate.update(query, param);
    }

    /**
     * Preview of up to 10 rows that would be inserted or updated; rows marked for deletion are
     * left out. Columns the import's header does not map are cleared, so the preview shows only
     * what the file supplied.
     */
    @Override
    public List<TemporaryPersonnelEntity> getImport(Integer importId) {
        // The != test also drops rows whose RESULT is NULL, because a comparison with NULL is
        // never true. There is no ORDER BY, so which ten rows appear is up to the server.
        String query = "SELECT TOP 10 * FROM TemporaryPersonnel WHERE IMPORTID = :importId AND IMPORTSTATUS = 1 AND RESULT != 'eligible to delete.' ";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        getLogger().debug("QUERY:: " + query);
        List<TemporaryPersonnelEntity> data = namedParameterJdbcTemplate.query(query, param, (resultSet, rowNum) -> mapPersonnel(resultSet));

        // The mapped columns come from the header stored for the import, so the preview works
        // without the original request.
        List<String> headerList = ImportGenericUtils.getColumnListFromHeader(importHistoryRepository.getColumnHeader(importId));
        // Entities are changed in place, and the keys are the file's column names, not the staged
        // ones. For example, an unmapped MANAGER clears bossName and an unmapped EXTENSIONS clears
        // extensionNames.
        for (TemporaryPersonnelEntity entity : data) {
            if (!headerList.contains("FIRSTNAME")) entity.setFirstName(null);
            if (!headerList.contains("USERNAME")) entity.setUserName(null);
            if (!headerList.contains("SITENAME")) entity.setSiteName(null);
            if (!headerList.contains("DEPARTMENTNAME")) entity.setDepartmentName(null);
            if (!headerList.contains("COMPANYNAME")) entity.setCompanyName(null);
            if (!headerList.contains("EMPLOYEERECORDNUMBER")) entity.setEmployeeRecordNumber(null);
            if (!headerList.contains("EMAIL")) entity.setEmail(null);
            if (!headerList.contains("TITLE")) entity.setTitle(null);
            if (!headerList.contains("PROFILENAME")) entity.setProfileName(null);
            if (!headerList.contains("LOCALE")) entity.setLocale(null);
            if (!headerList.contains("MANAGER")) entity.setBossName(null);
            if (!headerList.contains("EXTENSIONS")) entity.setExtensionNames(null);
            if (!headerList.contains("HOMENUMBER")) entity.setHomePhone(null);
            if (!headerList.contains("PRIVATEMOBILE")) entity.setMobilePhone(null);
            if (!headerList.contains("BUSINESSMOBILE")) entity.setOfficePhone(null);
            if (!headerList.contains("OTHERNUMBER")) entity.setOtherPhone(null);
            if (!headerList.contains("DIRECTNUMBER")) entity.setDirectPhone(null);
            if (!headerList.contains("USERTYPE")) entity.setUserTypeAsString(null);
            if (!headerList.contains("HUNTGROUP")) entity.setHuntGroupAsString(null);
            if (!headerList.contains("UPDATEDATE")) entity.setUpdateDateAsString(null);
            if (!headerList.contains("NOTES")) entity.setNotes(null);
        }
        return data;
    }

    /**
     * Applies the eligible rows (status 1 and the rows merged into them, status 5) in one batch:
     * deletions for process type 3, numbers and extensions the control marked for removal, then
     * per row the user insert or update, manager, phone numbers, extensions and hunt groups, and
     * finally the call-table corrections queued in BatchUpdates. The batch runs only within 15
     * minutes of the control, like the other imports; later it returns one row with TOTAL and
     * resulttype -1. Otherwise it returns one row per result type (1 inserted, 2 updated, 3
     * deleted) with its count.
     */
    @Override
    public List<TemporaryPersonnelEntity> save(Integer importId) {
        // The same marker check as importControlAddData decides whether :userId becomes 0 below.
        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        // The header stored for the import decides which optional statements the save batch
        // contains, matching the choices made during validation.
        List<String> headerList = ImportGenericUtils.getColumnListFromHeader(importHistoryRepository.getColumnHeader(importId));

        StringBuilder query = new StringBuilder();
        // The order is fixed. Declarations and SETS come first so later statements can use them,
        // and the @MOD 3 deletion runs before anything else changes data. The three statements
        // before START_CURSOR run once, before any row. Everything after START_CURSOR up to
        // CLOSE_CURSOR runs inside the per-row cursor.
        query.append(SaveImportPersonnelSqlStatements.DECLARES)
                .append(SaveImportPersonnelSqlStatements.SETS)
                .append(SaveImportPersonnelSqlStatements.PERMISSION_CHECK)
                .append(" IF (@MOD = 3) BEGIN ").append(SaveImportPersonnelSqlStatements.DELETE_PERSONNEL).append(" END ")
                .append(SaveImportPersonnelSqlStatements.SWAP_BUSINESS_TELNUMBER_FROM_OTHER_USER)
                .append(SaveImportPersonnelSqlStatements.SET_TYPE_MINUS_ONE_TELNUMBERS)
                .append(SaveImportPersonnelSqlStatements.SET_STATUS_ZERO_EXTENSION)
                .append(SaveImportPersonnelSqlStatements.START_CURSOR)
                .append(SaveImportPersonnelSqlStatements.INSERT_USER)
                .append(SaveImportPersonnelSqlStatements.getUpdateQuery(headerList));
        // Without a MANAGER column every row carries BOSSID 0, which would clear the manager.
        if (headerList.contains("MANAGER")) {
            query.append(SaveImportPersonnelSqlStatements.UPDATE_MANAGER_FROM_FILE);
        }
        // UPDATE_EXTENSION_WHEN_ORGANIZATION_CHANGE still runs before the IF that
        // CREATE_IF_DEPENDENT_IMPORTROWID opens. The phone, extension and hunt group steps after
        // it sit inside that IF.
        query.append(SaveImportPersonnelSqlStatements.LOG_USER_TABLE_UPDATE_END_TIME)
                .append(SaveImportPersonnelSqlStatements.UPDATE_EXTENSION_WHEN_ORGANIZATION_CHANGE)
                .append(SaveImportPersonnelSqlStatements.CREATE_IF_DEPENDENT_IMPORTROWID)
                .append(SaveImportPersonnelSqlStatements.LOG_TEL_NUMS_UPDATE_START);
        // The result depends on the header. For example, HOMENUMBER plus OTHERNUMBER gives
        // UPSERTDEL_HOME_TEL + " UNION ALL " + UPSERTDEL_OTHER_TEL.
        String setTels = getSetTels(headerList);
        // With no phone column, both telnumber statements are left out of the batch. An empty
        // :setTels would leave an invalid SELECT in ADD_TEMP_TEL_NUMBERS.
        if (!setTels.isEmpty()) {
            query.append(SaveImportPersonnelSqlStatements.ADD_TEMP_TEL_NUMBERS.replace(":setTels", setTels))
                    .append(SaveImportPersonnelSqlStatements.UPDATE_INSERT_DELETE_TEL_NUMBERS);
        }
        query.append(SaveImportPersonnelSqlStatements.LOG_TEL_NUMS_UPDATE_END_TIME)
                .append(SaveImportPersonnelSqlStatements.UPSERTDEL_OTHER_EXTENSION)
                .append(SaveImportPersonnelSqlStatements.LOG_EXT_UPDATE_END_TIME);
        // The hunt group update is added only when the file maps HUNTGROUP, matching
        // GET_HUNT_VALIDATE in the control.
        if (headerList.contains("HUNTGROUP")) {
            query.append(SaveImportPersonnelSqlStatements.UPDATE_HUNT);
        }
        // Closes the IF opened by CREATE_IF_DEPENDENT_IMPORTROWID.
        query.append(" END ")
                .append(SaveImportPersonnelSqlStatements.LOG_TOTAL_PERSONNEL_UPDATE_END_TIME)
                .append(SaveImportPersonnelSqlStatements.CLOSE_CURSOR)
                .append(SaveImportPersonnelSqlStatements.REMOVE_PERSONNEL_WHICH_DOES_NOT_HAVE_EXTENSION)
                .append(SaveImportPersonnelSqlStatements.UPDATE_IMPORT_HISTORY)
                .append(SaveImportPersonnelSqlStatements.CLOSE_QUERY);

        // The values are written into the text, so the parameter source stays empty.
        String queryWithMap = query.toString()
                .replace(":importId", importId.toString())
                .replace(":userId", isClient ? "0" : user.getUserId().toString())
                .replace(":delayTimeOut", "15");
        // The logged text is the final one, with the import id, the user id and the 15-minute
        // limit already written in.
        getLogger().debug("QUERY:: " + queryWithMap);
        // getObject is checked first so a NULL column stays null instead of becoming 0 through
        // getInt. For example, the late case yields one entity with TOTAL set and resultType -1.
        return namedParameterJdbcTemplate.query(queryWithMap, new MapSqlParameterSource(), (resultSet, rowNum) -> TemporaryPersonnelEntity.builder()
                .total(resultSet.getObject("TOTAL") == null ? null : resultSet.getInt("TOTAL"))
                .resultType(resultSet.getObject("resulttype") == null ? null : resultSet.getInt("resulttype"))
                .build());
    }

    /**
     * Moves the TemporaryPersonnel rows of other personnel imports, created fewer days ago than
     * the DeleteImportLogsAfter property, into TemporaryPersonnelArv, then deletes them from the
     * live table. The current import is never moved.
     */
    @Override
    public void arvdelete(Integer thisImportId) {
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("thisImportId", thisImportId);
        // If the property row is missing, the subquery gives NULL, and a comparison with NULL
        // matches nothing, so then no import is archived.
        List<Integer> importIds = namedParameterJdbcTemplate.queryForList("SELECT IMPORTID FROM ImportHistory WHERE IMPORTID != :thisImportId AND TYPE = 1 " +
                "AND DATEDIFF(DAY, CREATEDATETIME, getdate()) < (SELECT CAST(PVALUE AS INT) FROM Properties WHERE PKEY = 'DeleteImportLogsAfter')", param, Integer.class);
        // Each import gets its own batch. The INSERT comes before the DELETE so its rows reach the
        // archive before they leave the live table.
        for (Integer importId : importIds) {
            // SELECT * into TemporaryPersonnelArv needs both tables to have the same columns in
            // the same order.
            String query = "INSERT INTO TemporaryPersonnelArv SELECT * FROM TemporaryPersonnel WHERE IMPORTID = :importId " +
                    "DELETE FROM TemporaryPersonnel WHERE IMPORTID = :importId ";
            MapSqlParameterSource importParam = new MapSqlParameterSource();
            importParam.addValue("importId", importId);
            getLogger().debug("QUERY:: {}", query);
            namedParameterJdbcTemplate.update(query, importParam);
        }
    }

    /**
     * Returns true when no other import in progress (STATUS NULL) lists in its COMPANIES a company
     * named in this file, compared ignoring case and accents.
     */
    @Override
    public boolean isAvailable(ImportPersonnelValidatorEntity validator, ImportOrganizationRequest request) {
        // Uses the same company names as importControlAddData, so this lock check and the
        // COMPANIES value written there agree.
        List<String> companyNames = getCompanyListInImportData(validator.getPersonnelEntityList());
        // STRING_SPLIT turns each COMPANIES list into rows. For example, "4,7" gives the values 4
        // and 7, which are compared with the ids of the file's companies. The import's own row is
        // excluded by its IMPORTID.
        String query = " IF NOT EXISTS(SELECT DISTINCT value FROM ImportHistory CROSS APPLY STRING_SPLIT(COMPANIES, ',') " +
                "WHERE (STATUS IS NULL) AND IMPORTID != :importId AND VALUE IN ( " +
                " SELECT COMPANYID FROM Company WHERE COMPANYNAME COLLATE SQL_Latin1_General_CP1_CI_AI IN ( " +
                (companyNames.size() > 0 ? ":companyNames" : "''") + "))) " +
                "SELECT 1 ELSE SELECT 0 ";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", request.getImportId());
        // Repeated names are dropped in the same way as in importControlAddData before the list is
        // expanded.
        if (companyNames.size() > 0) {
            param.addValue("companyNames", new ArrayList<>(new LinkedHashSet<>(companyNames)));
        }
        getLogger().debug("QUERY:: " + query);
        // The IF/ELSE always returns exactly one row, 1 or 0, which is what queryForObject needs.
        return namedParameterJdbcTemplate.queryForObject(query, param, Integer.class) == 1;
    }

    /**
     * Clears SEARCH of the users touched by the import, and of their numbers, and lets the
     * procedures rebuild it. New users have no SEARCH yet, so the procedures fill them too.
     */
    @Override
    public void deleteSearchColumnsForPersonnelImports(Integer importId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("importId", importId);
        // Any failure is logged at info level and swallowed, so the caller never sees an exception
        // from this step.
        try {
            // Only eligible rows that already carry a USERID have their users' SEARCH cleared.
            // Each EXEC follows the clearing of its own table in the same batch.
            String query = "UPDATE Users SET SEARCH = NULL WHERE USERID IN (SELECT USERID FROM TemporaryPersonnel WHERE IMPORTID = :importId AND IMPORTSTATUS = 1 AND USERID IS NOT NULL); " +
                    "EXEC SP_CONCATALLOFCOLUMNS @USERID = NULL; " +
                    "UPDATE Telnumbers SET SEARCH = NULL WHERE USERID IN (SELECT USERID FROM TemporaryPersonnel WHERE IMPORTID = :importId AND IMPORTSTATUS = 1 AND USERID IS NOT NULL); " +
                    "EXEC SP_TELNUMBERSSEARCHCOLUMN @GROUPID = NULL; ";
            namedParameterJdbcTemplate.update(query, params);
        } catch (Exception e) {
            getLogger().info("PERSONNEL IMPORT :: Error while updating SEARCH columns.", e);
        }
    }

    /**
     * Company names of the file rows: the company column, or else the part before the first comma
     * of the site or department name. Blank names are skipped.
     */
    private List<String> getCompanyListInImportData(List<TemporaryControlPersonnelEntity> personnelEntityList) {
        List<String> data = new ArrayList<>();
        // A null list gives an empty result, which callers treat as a file with no company names.
        if (personnelEntityList == null) {
            return data;
        }
        for (TemporaryControlPersonnelEntity entity : personnelEntityList) {
            String companyName = entity.getCompanyName();
            // For example, a blank company and a site of "Acme, Berlin" give "Acme". The site is
            // tried before the department. A site without a comma is skipped and the department is
            // tried next.
            if (StringUtils.isBlank(companyName) && entity.getSite() != null && entity.getSite().contains(",")) {
                companyName = entity.getSite().substring(0, entity.getSite().indexOf(','));
            }
            if (StringUtils.isBlank(companyName) && entity.getDepartment() != null && entity.getDepartment().contains(",")) {
                companyName = entity.getDepartment().substring(0, entity.getDepartment().indexOf(','));
            }
            if (!StringUtils.isBlank(companyName)) {
                // Names are trimmed, so "Acme " and "Acme" become the same entry once callers drop
                // duplicates. Duplicates are kept here.
                data.add(companyName.trim());
            }
        }
        return data;
    }

    /**
     * Null or empty lists add nothing, so no INSERT with an empty VALUES list is ever produced.
     */
    private void appendFailRows(StringBuilder query, List<TemporaryControlPersonnelEntity> entities, String failMessage) {
        if (!CollectionUtils.isEmpty(entities)) {
            query.append(insertImportPersonnel(entities, failMessage));
        }
    }

    /**
     * Writes the rows as INSERT statements of at most 900 value rows each, below SQL Server's
     * limit of 1000 rows per VALUES list. With a fail message the rows go in with IMPORTSTATUS 3
     * and that RESULT; without one they go in unclassified.
     */
    private StringBuilder insertImportPersonnel(List<TemporaryControlPersonnelEntity> entities, String failMessage) {
        // A fresh formatter is made for each call, because SimpleDateFormat is not thread-safe.
        // Dates are formatted in the JVM's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder result = new StringBuilder();
        // For example, 2000 rows give groups 0–899, 900–1799 and 1800–1999, so three INSERT
        // statements are written one after another.
        for (int start = 0; start < entities.size(); start += 900) {
            // With a fail message, RESULT and IMPORTSTATUS lead the column list, matching the two
            // values written first in each row.
            StringBuilder query = new StringBuilder(" INSERT INTO TemporaryPersonnel (")
                    .append(failMessage != null ? "RESULT,IMPORTSTATUS," : "")
                    .append(INSERT_COLUMNS).append(") VALUES ");
            for (int j = start; j < entities.size() && j < start + 900; j++) {
                TemporaryControlPersonnelEntity entity = entities.get(j);
                query.append("(");
                if (failMessage != null) {
                    // The message is quoted like any value and followed by status 3, in the order
                    // of the two leading columns.
                    query.append(sqlText(failMessage)).append(",3,");
                }
                // Values must follow INSERT_COLUMNS exactly. For example, personnelName goes to
                // FIRSTNAME, manager to BOSSNAME, language to LOCALE and employeeNumber to
                // EMPLOYEERECORDNUMBER. The last value, @IMPORTID, was set before any INSERT runs.
                query.append(sqlText(entity.getPersonnelName())).append(",")
                        .append(sqlText(entity.getUsername())).append(",")
                        .append(sqlText(entity.getEmail())).append(",")
                        .append(sqlText(entity.getTitle())).append(",")
                        .append(sqlText(entity.getManager())).append(",")
                        .append(sqlText(entity.getLanguage())).append(",")
                        .append(sqlText(entity.getEmployeeNumber())).append(",")
                        .append(sqlText(entity.getSite())).append(",")
                        .append(sqlText(entity.getDepartment())).append(",")
                        .append(sqlText(entity.getCompanyName())).append(",")
                        .append(sqlText(entity.getCompanyNameRefined())).append(",")
                        .append(sqlText(entity.getProfileAsString())).append(",")
                        .append(sqlText(entity.getExtensionNames())).append(",")
                        .append(sqlText(entity.getExtensionNamesWithFormat())).append(",")
                        .append(sqlText(entity.getHomeTel())).append(",")
                        .append(sqlText(entity.getMobileTel())).append(",")
                        .append(sqlText(entity.getOfficeTel())).append(",")
                        .append(sqlText(entity.getOthersTel())).append(",")
                        .append(sqlText(entity.getDirectTel())).append(",")
                        .append(sqlText(entity.getHomeTelWithFormat())).append(",")
                        .append(sqlText(entity.getMobileTelWithFormat())).append(",")
                        .append(sqlText(entity.getOfficeTelWithFormat())).append(",")
                        .append(sqlText(entity.getOthersTelWithFormat())).append(",")
                        .append(sqlText(entity.getDirectTelWithFormat())).append(",")
                        .append(sqlText(entity.getUserTypeAsString())).append(",")
                        .append(sqlText(entity.getHuntGroupWithFormat())).append(",")
                        .append(sqlText(entity.getNotes())).append(",")
                        .append(entity.getUpdatedDate() == null ? "NULL" : "'" + formatter.format(entity.getUpdatedDate()) + "'").append(",")
                        .append("@IMPORTID),");
            }
            // Drops the comma after the last value row.
            query.setLength(query.length() - 1);
            // Groups are joined without a separator, and SQL Server accepts statements written one
            // after another in a batch.
            result.append(query);
        }
        return result;
    }

    /**
     * A Unicode string literal with quotes doubled, or NULL.
     */
    private static String sqlText(String value) {
        // For example, O'Neil becomes N'O''Neil'. The N prefix keeps characters outside the
        // server's code page.
        return value == null ? "NULL" : "N'" + value.replace("'", "''") + "'";
    }

    /**
     * The user's columns that the file maps and that a plain update would change. A matched user
     * whose mapped columns all equal the file is 'not eligible to update.'; site, department,
     * notes, manager, user type, extensions, phones and hunt groups are compared by their own
     * checks later in the validation.
     */
    private String getUnchangedPersonnelFilter(List<String> headerList) {
        StringBuilder filter = new StringBuilder();
        for (String column : new String[]{"FIRSTNAME", "USERNAME", "EMAIL", "TITLE", "EMPLOYEERECORDNUMBER"}) {
            if (headerList.contains(column)) {
                // For example, EMAIL adds: AND ((tp.EMAIL = u.EMAIL) OR (tp.EMAIL IS NULL AND
                // u.EMAIL IS NULL)). The second branch is needed because NULL = NULL is not true
                // in SQL, so two empty values would otherwise count as a change.
                filter.append(" AND ((tp.").append(column).append(" = u.").append(column).append(") OR (tp.")
                        .append(column).append(" IS NULL AND u.").append(column).append(" IS NULL)) ");
            }
        }
        // An empty locale keeps the user's locale on update, so it counts as unchanged.
        if (headerList.contains("LOCALE")) {
            filter.append(" AND (tp.LOCALE IS NULL OR tp.LOCALE = u.LOCALE) ");
        }
        if (headerList.contains("PROFILENAME")) {
            // A NULL profile in the file matches a user with no profile or profile 0. Otherwise
            // the user's PROFILEID must equal the first profile whose name matches ignoring case
            // and accents.
            filter.append(" AND ((tp.PROFILENAME IS NULL AND (u.PROFILEID IS NULL OR u.PROFILEID = 0)) OR u.PROFILEID = (SELECT TOP 1 PROFILEID FROM Profiles ")
                    .append("WHERE PROFILENAME Collate SQL_Latin1_General_CP1_CI_AI = tp.PROFILENAME Collate SQL_Latin1_General_CP1_CI_AI)) ");
        }
        // With none of these columns mapped, the filter is empty and adds no condition to the
        // unchanged check.
        return filter.toString();
    }

    /**
     * The cursor checks placed in VALIDATE: extensions (staging, then conflicts), phone numbers
     * (staging of the numbers a user loses, then one conflict pass per phone column), hunt groups
     * and user types. Each part is added only when the header maps its column.
     */
    private String getExtensionValidator(List<String> headerList) {
        StringBuilder validator = new StringBuilder();
        if (headerList.contains("EXTENSIONS")) {
            validator.append(ImportControlPersonnelSqlStatements.INSERT_TO_TEMP_EXTENSION)
                    .append(ImportControlPersonnelSqlStatements.GET_EXTENSION_CONTROL);
        }
        boolean anyPhone = false;
        // Starts from the template. Each of the five placeholders is either filled or erased
        // below, so none is left for the template to bind.
        String insertTempTel = ImportControlPersonnelSqlStatements.INSERT_TO_TEMP_TELNUMBER;
        StringBuilder telValidate = new StringBuilder();
        for (String[] phone : PHONE_COLUMNS) {
            // Maps the phone key to its placeholder in INSERT_TO_TEMP_TELNUMBER. OTHERNUMBER is
            // the only key that reaches default.
            String placeholder = switch (phone[0]) {
                case "HOMENUMBER" -> ":insertHomeTel";
                case "BUSINESSMOBILE" -> ":insertOfficeTel";
                case "PRIVATEMOBILE" -> ":insertMobileTel";
                case "DIRECTNUMBER" -> ":insertDirectTel";
                default -> ":insertOtherTel";
            };
            // An unmapped phone column only erases its placeholder. It adds no conflict pass and
            // leaves anyPhone unchanged.
            if (!headerList.contains(phone[0])) {
                insertTempTel = insertTempTel.replace(placeholder, "");
                continue;
            }
            anyPhone = true;
            // INSERT_TEMP_TEL is filled with this column's TMPTYPE and staged column. For example,
            // HOMENUMBER gives :tmpType 11 and :telWithFormat HOMEPHONEWITHFORMAT.
            insertTempTel = insertTempTel.replace(placeholder, ImportControlPersonnelSqlStatements.INSERT_TEMP_TEL
                    .replace(":tmpType", phone[2])
                    .replace(":telWithFormat", phone[1]));
            // The business mobile uses separate error statements for insert and update, plus
            // BUSINESS_PHONE_CONTROL. The other phones use one error statement for both cases and
            // an empty control.
            boolean business = "BUSINESSMOBILE".equals(phone[0]);
            // :errorMessage becomes a quoted SQL literal of the column's message, for example
            // 'conflict home phone in db'. The passes are appended in PHONE_COLUMNS order: home,
            // business, private, direct, other.
            telValidate.append(ImportControlPersonnelSqlStatements.GET_TEL_VALIDATE
                    .replace(":updateTelnumberQueryForInsert", business
                            ? ImportControlPersonnelSqlStatements.SET_ERROR_MESSAGE_TO_TELNUMBERS_JUST_BUSINESS_PHONE_FOR_INSERT
                            : ImportControlPersonnelSqlStatements.SET_ERROR_MESSAGE_TO_TELNUMBERS_EXCEPT_BUSINESS_PHONE)
                    .replace(":updateTelnumberQueryForUpdate", business
                            ? ImportControlPersonnelSqlStatements.SET_ERROR_MESSAGE_TO_TELNUMBERS_JUST_BUSINESS_PHONE_FOR_UPDATE
                            : ImportControlPersonnelSqlStatements.SET_ERROR_MESSAGE_TO_TELNUMBERS_EXCEPT_BUSINESS_PHONE)
                    .replace(":businessPhoneControl", business ? ImportControlPersonnelSqlStatements.BUSINESS_PHONE_CONTROL : "")
                    .replace(":telFormatType", phone[1])
                    .replace(":errorMessage", "'" + phone[3] + "'"));
        }
        // Staging and conflict passes are added together, and only when at least one phone column
        // is mapped. They follow the extension checks, so extensions are checked first.
        if (anyPhone) {
            validator.append(insertTempTel).append(telValidate);
        }
        // The hunt group check comes after the phone checks and before the user type check in the
        // batch.
        if (headerList.contains("HUNTGROUP")) {
            validator.append(ImportControlPersonnelSqlStatements.GET_HUNT_VALIDATE);
        }
        if (headerList.contains("USERTYPE")) {
            validator.append(ImportControlPersonnelSqlStatements.GET_USER_TYPE_VALIDATE);
        }
        return validator.toString();
    }

    /**
     * The phone numbers of one row for the save cursor, one SELECT per phone column the header
     * maps, joined with UNION ALL. Empty when the file has no phone column.
     */
    private String getSetTels(List<String> headerList) {
        // Unions come in the order business, home, private, direct, other. That order is the order
        // of the text and not the PHONE_COLUMNS order.
        List<String> selects = new ArrayList<>();
        if (headerList.contains("BUSINESSMOBILE")) selects.add(SaveImportPersonnelSqlStatements.UPSERTDEL_OFFICE_TEL);
        if (headerList.contains("HOMENUMBER")) selects.add(SaveImportPersonnelSqlStatements.UPSERTDEL_HOME_TEL);
        if (headerList.contains("PRIVATEMOBILE")) selects.add(SaveImportPersonnelSqlStatements.UPSERTDEL_MOBILE_TEL);
        if (headerList.contains("DIRECTNUMBER")) selects.add(SaveImportPersonnelSqlStatements.UPSERTDEL_DIRECT_TEL);
        if (headerList.contains("OTHERNUMBER")) selects.add(SaveImportPersonnelSqlStatements.UPSERTDEL_OTHER_TEL);
        // String.join of an empty list gives an empty string, which save takes to mean there is no
        // phone column.
        return String.join(" UNION ALL ", selects);
    }

    /**
     * Binds :processType, :importId and :jobid for the control batches. Only organization
     * updater clients run under a job.
     */
    private MapSqlParameterSource processParameters(ImportOrganizationRequest request) {
        // The same marker check as save and importControlAddData.
        User user = ContextManager.get().getUser();
        boolean isClient = user.getUserName().contains("(Organization Updater)");
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("processType", request.getProgressType());
        param.addValue("importId", request.getImportId());
        // A person's import binds :jobid as NULL, and a client's import binds the job id from
        // ClientInfo.
        param.addValue("jobid", isClient ? ClientInfo.getClientInfo().getJobId() : null);
        return param;
    }

    /**
     * The hunt groups and the update date are shown as staged: the trimmed hunt group list and the
     * date part of the update date.
     */
    private TemporaryPersonnelEntity mapPersonnel(ResultSet resultSet) throws SQLException {
        // For example, a staged value in the yyyy-MM-dd HH:mm:ss form keeps its first 10
        // characters, the date part. Values of 10 characters or fewer, and NULL, pass unchanged.
        String updateDate = resultSet.getString("FORMATTEDUPDATEDDATE");
        // The hunt groups are read from HUNTGROUPWITHFORMAT into huntGroupAsString. A NULL
        // IMPORTID stays null instead of becoming 0.
        return TemporaryPersonnelEntity.builder()
                .firstName(resultSet.getString("FIRSTNAME"))
                .userName(resultSet.getString("USERNAME"))
                .siteName(resultSet.getString("SITENAME"))
                .departmentName(resultSet.getString("DEPARTMENTNAME"))
                .companyName(resultSet.getString("COMPANYNAME"))
                .employeeRecordNumber(resultSet.getString("EMPLOYEERECORDNUMBER"))
                .email(resultSet.getString("EMAIL"))
                .title(resultSet.getString("TITLE"))
                .profileName(resultSet.getString("PROFILENAME"))
                .locale(resultSet.getString("LOCALE"))
                .bossName(resultSet.getString("BOSSNAME"))
                .extensionNames(resultSet.getString("EXTENSIONNAMES"))
                .homePhone(resultSet.getString("HOMEPHONE"))
                .mobilePhone(resultSet.getString("MOBILEPHONE"))
                .officePhone(resultSet.getString("OFFICEPHONE"))
                .otherPhone(resultSet.getString("OTHERPHONE"))
                .directPhone(resultSet.getString("DIRECTPHONE"))
                .userTypeAsString(resultSet.getString("USERTYPEASSTRING"))
                .huntGroupAsString(resultSet.getString("HUNTGROUPWITHFORMAT"))
                .updateDateAsString(updateDate != null && updateDate.length() > 10 ? updateDate.substring(0, 10) : updateDate)
                .notes(resultSet.getString("NOTES"))
                .importId(resultSet.getObject("IMPORTID") == null ? null : resultSet.getInt("IMPORTID"))
                .result(resultSet.getString("RESULT"))
                .build();
    }

    /**
     * Spring injects both dependencies through this only constructor, and neither field is
     * reassigned afterwards.
     */
    public ImportPersonnelRepository(final NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                                     final IImportHistoryRepository importHistoryRepository) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.importHistoryRepository = importHistoryRepository;
    }
}
