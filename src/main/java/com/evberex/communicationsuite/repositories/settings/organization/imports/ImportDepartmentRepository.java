/*
 * Stages a department import file in TemporaryDepartment, sorts each staged row into a status with
 * a reason, and later applies the eligible rows to Department. importControlDepartment builds one
 * T-SQL batch from the other builders: a permission guard with an ImportHistory update, multi-row
 * inserts of valid and pre-failed rows, delete candidates, in-file duplicate marks, and a cursor
 * that uses departmentExistCheck. The batch ends by returning the totals. All rows are tied
 * together by IMPORTID, and IMPORTSTATUS holds 1 for eligible, 2 for not eligible to update, 3 for
 * invalid and 4 for already existing. The control step must run before importDepartment, because
 * it sets ImportHistory.CREATEDATETIME, MOD, INDEXCOLUMN and COMPANIES, which the import reads.
 */
package com.evberex.communicationsuite.repositories.settings.organization.imports;

import com.evberex.communicationsuite.models.autoupdate.AutoUpdaterControlOrganizationEntity;
import com.evberex.communicationsuite.models.autoupdate.ClientInfo;
import com.evberex.communicationsuite.models.entities.importOrganization.ImportDepartmentValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.OrganizationControlResultEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlDepartmentEntity;
import com.evberex.communicationsuite.models.entities.table.TemporaryDepartmentEntity;
import com.evberex.communicationsuite.models.settings.requests.importOrganization.ImportOrganizationRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.importHistory.IImportHistoryRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.imports.IImportDepartmentRepository;
import com.evberex.communicationsuite.utilities.JSONUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.ReportUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.importOrganization.ImportGenericUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring repository bean whose SQL uses SQL Server T-SQL throughout: STRING_SPLIT, STRING_AGG,
 * cursors, OUTPUT clauses and COLLATE.
 */
@Repository
public class ImportDepartmentRepository implements IImportDepartmentRepository, LoggerSupport {

    /**
     * Runs every statement of this class; :companies, :headerString and :importId are bound as
     * parameters, while most file values are written into the SQL text after quote doubling.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Read only by getImportDepartment, which uses it to get the column header stored for an
     * import.
     */
    private IImportHistoryRepository importHistoryRepository;
    private final String deleteDepartments = "IF (@process_type = 3)   BEGIN  " +
            " INSERT INTO TemporaryDepartment ( RESULT, IMPORTSTATUS, IMPORTID,DEPARTMENTID,DEPARTMENTNAME ,DESCRIPTION ,COMPANYID ," +
            " STATUS ,DEPARTMENTCODE ,    WORKDAYS,STARTWORKHOUR ,ENDWORKHOUR ,TIMEOUT, COMPANYNAME)  " +
            "SELECT  'eligible to delete.', 1, @IMPORTID, d.DEPARTMENTID, d.DEPARTMENTNAME, d.DESCRIPTION, d.COMPANYID, d.STATUS, d.DEPARTMENTCODE , d.WORKDAYS,d.STARTWORKHOUR, d.ENDWORKHOUR, D.TIMEOUT, c.COMPANYNAME  " +
            "FROM Department d WITH (NOLOCK) JOIN Company c WITH (NOLOCK) ON c.COMPANYID = d.COMPANYID   " +
            "where d.COMPANYID in (SELECT value FROM STRING_SPLIT((SELECT COMPANIES FROM ImportHistory WHERE IMPORTID = @IMPORTID), ','))   " +
            "AND DEPARTMENTID NOT IN (SELECT d.DEPARTMENTID     FROM TemporaryDepartment tp   " +
            "JOIN Department d WITH (NOLOCK) ON (tp.DEPARTMENTNAME IS NOT NULL AND tp.DEPARTMENTNAME = d.DEPARTMENTNAME) OR (tp.DEPARTMENTCODE IS NOT NULL AND tp.DEPARTMENTCODE = d.DEPARTMENTCODE AND tp.COMPANYID = d.COMPANYID)     " +
            "WHERE tp.IMPORTID = @IMPORTID)   AND NOT EXISTS(SELECT * FROM Users u WHERE DEFAULTDEPARTMENTID = d.DEPARTMENTID AND u.STATUS = 1) AND d.STATUS = 1  " +
            "   " +
            "INSERT INTO TemporaryDepartment (RESULT, IMPORTSTATUS, IMPORTID,DEPARTMENTID,DEPARTMENTNAME ,DESCRIPTION ,COMPANYID ," +
            " STATUS ,DEPARTMENTCODE ,    WORKDAYS,STARTWORKHOUR ,ENDWORKHOUR ,TIMEOUT, COMPANYNAME)  " +
            "SELECT 'have active users', 3, @IMPORTID, d.DEPARTMENTID, d.DEPARTMENTNAME, d.DESCRIPTION, d.COMPANYID, d.STATUS, d.DEPARTMENTCODE , d.WORKDAYS,d.STARTWORKHOUR, d.ENDWORKHOUR, D.TIMEOUT, c.COMPANYNAME  " +
            "FROM Department d WITH (NOLOCK) JOIN Company c WITH (NOLOCK) ON c.COMPANYID = d.COMPANYID   " +
            "where d.COMPANYID in (SELECT value FROM STRING_SPLIT((SELECT COMPANIES FROM ImportHistory WHERE IMPORTID = @IMPORTID), ','))   " +
            "AND DEPARTMENTID NOT IN (SELECT d.DEPARTMENTID     FROM TemporaryDepartment tp  " +
            " JOIN Department d WITH (NOLOCK) ON (tp.DEPARTMENTNAME IS NOT NULL AND tp.DEPARTMENTNAME = d.DEPARTMENTNAME) OR (tp.DEPARTMENTCODE IS NOT NULL AND tp.DEPARTMENTCODE = d.DEPARTMENTCODE AND tp.COMPANYID = d.COMPANYID)     " +
            "WHERE tp.IMPORTID = @IMPORTID)   AND EXISTS(SELECT * FROM Users u WHERE DEFAULTDEPARTMENTID = d.DEPARTMENTID AND u.STATUS = 1) AND d.STATUS = 1   END ";
    //REDUNTANT DEPARTMENT IN THE FILE
    private final String redundantDepartmentInTheFile = " UPDATE d  SET IMPORTSTATUS = 3,  RESULT  = 'redundant department in the file'  " +
            "from TemporaryDepartment d  JOIN (   SELECT IMPORTROWID FROM (  " +
            "select *,DENSE_RANK() OVER (PARTITION BY CAST(DESCRIPTION AS Nvarchar(MAX)),DEPARTMENTNAME,COMPANYID,STATUS,DEPARTMENTCODE,WORKDAYS,STARTWORKHOUR,ENDWORKHOUR,TIMEOUT,IMPORTID ORDER BY IMPORTROWID) as rowcounter2 from (  " +
            "SELECT *, COUNT(*) OVER (PARTITION BY CAST(DESCRIPTION AS Nvarchar(MAX)),DEPARTMENTNAME,COMPANYID,STATUS,DEPARTMENTCODE,WORKDAYS,STARTWORKHOUR,ENDWORKHOUR,TIMEOUT,IMPORTID) AS ROWCOUNTER  " +
            "FROM TemporaryDepartment WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL  )A WHERE ROWCOUNTER > 1   )B WHERE rowcounter2 > 1   ) C ON C.IMPORTROWID = d.IMPORTROWID ";
    //DUPLICATE DEPARTMENT NAME IN THE FILE
    private final String duplicateDepartmentNameInTheFile = "UPDATE d SET IMPORTSTATUS = 3 , " +
            "RESULT = 'duplicate department name in the file'  from TemporaryDepartment d join (  " +
            "SELECT * FROM (  select *,COUNT(*) OVER (PARTITION BY DEPARTMENTNAME,COMPANYID ) as rowcounter from TemporaryDepartment where IMPORTID = @IMPORTID AND DEPARTMENTNAME IS NOT NULL AND IMPORTSTATUS IS NULL )A where rowcounter > 1) C ON C.IMPORTROWID = d.IMPORTROWID  ";
    //DUPLICATE DEPARTMENT CODE IN THE FILE
    private final String  duplicateDepartmentCodeInTheFile = " UPDATE d SET IMPORTSTATUS = 3 , " +
            "RESULT = 'duplicate department code in the file'  " +
            "from TemporaryDepartment d join (  " +
            "SELECT * FROM (  select *,COUNT(*) OVER (PARTITION BY DEPARTMENTCODE,COMPANYID ) as rowcounter from TemporaryDepartment where IMPORTID = @IMPORTID  AND DEPARTMENTCODE IS NOT NULL AND IMPORTSTATUS IS NULL )A where rowcounter > 1) C ON C.IMPORTROWID = d.IMPORTROWID  ";

    /**
     * Doubles single quotes so a value can be embedded in a SQL string literal.
     */
    private static String escapeQuotes(Object value) {
        // For example, O'Brien becomes O''Brien. String.valueOf turns null into the text null, so
        // callers test for null first wherever SQL NULL is wanted.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Method to get all company names from import file for control checkings.
     *
     * @param departmentEntityList all import department file lines.
     * @return {@link List<String>} company names without duplication.
     */
    public List<String> getCompanyListInImportData(LinkedList<TemporaryControlDepartmentEntity> departmentEntityList) {
        // Keeps first-seen order. contains is case-sensitive, so names differing only in case are
        // both kept, while the SQL side compares them case-insensitively. The else branch runs
        // for a company already listed or missing and adds the lower-cased text before the first
        // comma of the department name.
        List<String> data = new ArrayList<>();
        // Runs once per staged line, so the list grows with distinct names only; the result is
        // bound as :companies in the permission and COMPANIES queries.
        for (TemporaryControlDepartmentEntity dep : departmentEntityList) {
            if (dep.getCompanyName() != null && !data.contains(dep.getCompanyName())) {
                data.add(dep.getCompanyName());
            } else if (dep.getDepartmentName() != null && dep.getDepartmentName().contains(",")) {
                // For example, a department name of "Acme, Sales" with no company name yields
                // "acme", the part before the first comma, lower-cased.
                String companyName = dep.getDepartmentName().substring(0,dep.getDepartmentName().indexOf(',')).toLowerCase();
                if (!data.contains(companyName)) {
                    data.add(companyName);
                }
            }
        }
        // An empty result is allowed; checkPermissionQueryImportDepartment then writes '' in place
        // of the parameter, so the IN list always holds a value.
        return data;
    }

    /**
     * @param companies import data companies.
     * @param importDepartmentValidatorEntity validation results.
     * @param headerString import file header.
     * @param request ImportOrganizationRequest.
     * @return StringBuilder with import history update query. (import permission checking)
     */
    public StringBuilder checkPermissionQueryImportDepartment(List<String> companies, ImportDepartmentValidatorEntity importDepartmentValidatorEntity, String headerString, ImportOrganizationRequest request) {
        // The user comes from the request context; with no user, USERID is written as 0.
        User user = ContextManager.get().getUser();
        StringBuilder query = new StringBuilder();
        // Guard: the rest of the batch runs only when no other open ImportHistory row (STATUS
        // NULL, different IMPORTID) lists an id of these companies. Names are compared with the
        // CI_AI collation, which ignores case and accents, so "acme" matches "ACME". If the guard
        // fails, the batch takes the ELSE branch appended at the end of importControlDepartment,
        // whose SELECT has WHERE 0 = 1 and so returns no row.
        query.append(" IF NOT EXISTS(" +
                "SELECT DISTINCT value FROM ImportHistory CROSS APPLY STRING_SPLIT(COMPANIES, ',') WHERE (STATUS IS NULL) AND IMPORTID != ")
                .append(request.getImportId())
                .append(" AND VALUE IN ( ")
                .append(" SELECT COMPANYID FROM Company WHERE COMPANYNAME COLLATE SQL_Latin1_General_CP1_CI_AI IN ( ")
                .append(companies.size() > 0 ? ":companies" : "''").append("))) ");
        // This BEGIN is closed only by the END that importControlDepartment appends after its
        // totals SELECT, so the returned text is not a complete statement on its own.
        query.append(" BEGIN ");
        // Declared inside the guarded block; every later fragment of the batch filters by
        // @IMPORTID.
        query.append(" DECLARE  @IMPORTID bigint ");
        // Reads @INDEXCOLUMN, which importControlDepartment declares before this fragment, so the
        // fragment must follow that declaration. COMPANIES becomes the comma-joined ids of the
        // matched companies, for example "4,7", which deleteDepartments later splits with
        // STRING_SPLIT. TYPE is 3 and MOD takes the progress type that importDepartment later
        // reads.
        query.append(" UPDATE ImportHistory SET USERID = ").append(user != null ? user.getUserId() : "0").append(", CREATEDATETIME=GETDATE(),")
                .append("HEADERS = ").append(":headerString").append(",  TYPE = 3, " +
                    "MOD =  ").append(request.getProgressType()).append(" ," +
                    " ISAVAIBLENOW = 0,").append(" INDEXCOLUMN=@INDEXCOLUMN ")
                .append(" , COMPANIES = ")
                .append(" (SELECT STRING_AGG (COMPANYID, ',') AS Company FROM Company WHERE COMPANYNAME COLLATE SQL_Latin1_General_CP1_CI_AI IN ( ")
                .append(companies.size() > 0 ? ":companies" : "''").append(")) " +
                    "WHERE IMPORTID = ").append(request.getImportId());
        // From here on, every staged row and every count uses this import id.
        query.append(" SET @IMPORTID = ").append(request.getImportId()).append(" ");
        // The caller appends this builder directly to its batch.
        return query;
    }

    /**
     * Builds and runs the control query that stages the import rows in TemporaryDepartment and classifies them.
     *
     * @param header import file header.
     * @param importDepartmentValidatorEntity validation results.
     * @param request ImportOrganizationRequest.
     * @param rowCount number of incoming rows.
     * @param indexColumn index column flag.
     * @return control result totals.
     */
    @Override
    public List<OrganizationControlResultEntity> importControlDepartment(List<String> header,
                                                                         ImportDepartmentValidatorEntity importDepartmentValidatorEntity,
                                                                         ImportOrganizationRequest request,
                                                                         int rowCount,
                                                                         Integer indexColumn) {

        // Each list holds lines the validator already rejected; each list is staged with a fixed
        // reason and status 3, so these lines appear in the totals and in the erroneous list
        // without going through the cursor.
        List<TemporaryControlDepartmentEntity> incorrectEditColumnList = importDepartmentValidatorEntity.getIncorrectEditColumnList();
        List<TemporaryControlDepartmentEntity> incorrectWorkHourList = importDepartmentValidatorEntity.getIncorrectWorkHourList();
        List<TemporaryControlDepartmentEntity> incorrectWorkDaysList = importDepartmentValidatorEntity.getIncorrectWorkDaysList();
        List<TemporaryControlDepartmentEntity> notFindCompanyList = importDepartmentValidatorEntity.getNotFindCompanyList();
        List<TemporaryControlDepartmentEntity> ambiguousCompanyNameList = importDepartmentValidatorEntity.getAmbiguousCompanyNameList();
        List<TemporaryControlDepartmentEntity> triableWorkList = importDepartmentValidatorEntity.getIncorrectTriableWorkList();
        List<TemporaryControlDepartmentEntity> unauthorizedCompanyList = importDepartmentValidatorEntity.getUnauthorizedCompanyList();
        List<TemporaryControlDepartmentEntity> incorrectTimeoutList = importDepartmentValidatorEntity.getIncorrectTimeout();
        List<TemporaryControlDepartmentEntity> incorrectTimeoutOverflowList = importDepartmentValidatorEntity.getIncorrectTimeoutOverflow();

        // The company names come from the valid lines only; they drive the permission guard and
        // the COMPANIES column.
        List<String> companyNames = getCompanyListInImportData(importDepartmentValidatorEntity.getDepartmentEntityList());

        // The column JSON is stored in ImportHistory.HEADERS as text, and its db_column array
        // decides which columns departmentExistCheck compares.
        JSONObject headerJson = new JSONObject(request.getColumnJson());

        StringBuilder myQuery = new StringBuilder();
        // All fragments appended below go into one T-SQL batch, in an order the SQL depends on:
        // declarations, the permission guard and ImportHistory update that set @IMPORTID, inserts
        // of valid and pre-failed rows, delete candidates, in-file redundancy and duplicate marks,
        // a cursor over rows still without a status, the ImportHistory counters, and the totals
        // SELECT. The guard's BEGIN closes just before the final ELSE, so reordering or dropping a
        // piece breaks the batch.
        myQuery.append(" DECLARE @department_id bigint " +
                "DECLARE @process_type bigint " +
                "DECLARE @INDEXCOLUMN int  set @process_type =  ")
                .append(request.getProgressType())
                .append(" set @INDEXCOLUMN =  ")
                .append(indexColumn);

            //CHECK PERMISSION AND UPDATE ImportHistory
            myQuery.append(checkPermissionQueryImportDepartment(companyNames, importDepartmentValidatorEntity, headerJson.toString(), request));

            //INSERT INTO TemporaryDepartment
            if (importDepartmentValidatorEntity.getDepartmentEntityList().size() > 0) {
                // Valid rows are inserted with IMPORTSTATUS NULL. The redundancy check then marks
                // every later copy of a fully identical row as 3; for identical rows 10, 11 and
                // 12, rows 11 and 12 are marked and row 10 stays. The name and code checks then
                // mark as 3 all remaining rows that share a name, or a code, with another row of
                // the same company; for two "Acme, Sales" rows with different codes, both are
                // marked.
                myQuery.append(insertImportDepartments(importDepartmentValidatorEntity.getDepartmentEntityList()));
            }
            //INSERT FAILED INPUT ROWS FOR TIMEOUT INTO TemporaryDepartment
            if (incorrectTimeoutList != null && incorrectTimeoutList.size() > 0) {
                // Rows in this and the following failure lists are inserted already marked 3 with
                // a reason, so the duplicate checks and the cursor, which only look at rows whose
                // IMPORTSTATUS is NULL, skip them, and INVALIDROWCOUNT counts them.
                myQuery.append(insertFailImportDepartments(incorrectTimeoutList, "incorrect timeout"));
            }
            //INSERT FAILED INPUT ROWS FOR TIMEOUT OVERFLOW INTO TemporaryDepartment
            if (incorrectTimeoutOverflowList != null && incorrectTimeoutOverflowList.size() > 0) {
                myQuery.append(insertFailImportDepartments(incorrectTimeoutOverflowList, "incorrect timeout overflow"));
            }
            //INSERT FAILED INPUT ROWS FOR EDIT COLUMN INTO TemporaryDepartment
            if (incorrectEditColumnList != null && incorrectEditColumnList.size() > 0) {
                // The reason text given here is what the RESULT column shows for these rows in
                // getListByImportId and getErroneousListByImportId.
                myQuery.append(insertFailImportDepartments(incorrectEditColumnList, "incorrect data"));
            }
            //INSERT FAILED INPUT ROWS FOR WORK HOUR INTO TemporaryDepartment
            if (incorrectWorkHourList != null && incorrectWorkHourList.size() > 0) {
                myQuery.append(insertFailImportDepartments(incorrectWorkHourList, "incorrect work hour"));
            }
            //INSERT FAILED INPUT ROWS FOR WORK DAYS INTO TemporaryDepartment
            if (incorrectWorkDaysList != null && incorrectWorkDaysList.size() > 0) {
                myQuery.append(insertFailImportDepartments(incorrectWorkDaysList, "incorrect work days"));
            }
            //INSERT FAILED INPUT ROWS FOR COMPANY NAME INTO TemporaryDepartment
            if (notFindCompanyList != null && notFindCompanyList.size() > 0) {
                myQuery.append(insertFailImportDepartments(notFindCompanyList, "not find company name"));
            }
            //INSERT FAILED INPUT ROWS FOR AMBIGUOUS COMPANY NAME INTO TemporaryDepartment
            if (ambiguousCompanyNameList != null && ambiguousCompanyNameList.size() > 0) {
                myQuery.append(insertFailImportDepartments(ambiguousCompanyNameList, "ambiguous company name"));
            }
            //TRIABLE WROK LIST INTO TemporaryDepartment
            if (triableWorkList != null && triableWorkList.size() > 0) {
                // The reason text differs from the list name; the RESULT column carries the text
                // as written here.
                myQuery.append(insertFailImportDepartments(triableWorkList, "unavaible work columns"));
            }
            //UNAUTHORIZED COMPANIES INTO TemporaryDepartment
            if (unauthorizedCompanyList != null && unauthorizedCompanyList.size() > 0) {
                // Rows of the unauthorized company list are stored with the reason 'undefined
                // company name'.
                myQuery.append(insertFailImportDepartments(unauthorizedCompanyList, "undefined company name"));
            }

            //DELETE DEPARTMENTS
            myQuery.append(deleteDepartments);

            //REDUNDANT DEPARTMENT IN THE FILE
            myQuery.append(redundantDepartmentInTheFile);

            //DUPLICATE DEPARTMENT NAME IN THE FILE
            myQuery.append(duplicateDepartmentNameInTheFile);
            //DUPLICATE DEPARTMENT CODE IN THE FILE
            myQuery.append(duplicateDepartmentCodeInTheFile);

            //CLASSIFY EACH REMAINING ROW IN TemporaryDepartment, THEN RETURN THE TOTALS
            myQuery.append(" DECLARE @IMPORTROWID BIGINT, @DEPARTMENTNAME nvarchar(200), @COMPANYID int , @STATUS char(1) , @DEPARTMENTCODE nvarchar(50), @DESCRIPTION nvarchar(500) , @COMPANYNAME varchar(50) ," +
                    " @IMPORTSTATUS tinyint , @RESULT varchar(200) , @USERID bigint, @WORKDAYS NVARCHAR(50), @STARTWORKHOUR time(7), @ENDWORKHOUR time(7), @TIMEOUT int " +
                    "DECLARE DepartmentCursor CURSOR  FOR SELECT IMPORTROWID,DEPARTMENTNAME, COMPANYID, STATUS, DEPARTMENTCODE, DESCRIPTION,  COMPANYNAME, IMPORTID, @USERID, WORKDAYS, STARTWORKHOUR, ENDWORKHOUR, TIMEOUT FROM TemporaryDepartment " +
                    "WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS IS NULL " +
                    "OPEN DepartmentCursor FETCH NEXT FROM DepartmentCursor INTO @IMPORTROWID,@DEPARTMENTNAME, @COMPANYID, @STATUS, @DEPARTMENTCODE, @DESCRIPTION, @COMPANYNAME, @IMPORTID, @USERID, @WORKDAYS, @STARTWORKHOUR, @ENDWORKHOUR, @TIMEOUT WHILE @@FETCH_STATUS = 0 BEGIN  SET @department_id = NULL SET @IMPORTSTATUS = NULL SET @RESULT = NULL " +
                    "BEGIN IF( EXISTS(SELECT * FROM Department WITH (NOLOCK) WHERE " +
                        "DEPARTMENTNAME = @DEPARTMENTNAME AND STATUS IN (1)) OR ((@DEPARTMENTCODE IS NOT NULL) AND EXISTS (SELECT * FROM Department WITH (NOLOCK) WHERE DEPARTMENTCODE = @DEPARTMENTCODE AND STATUS IN (1) AND COMPANYID = @COMPANYID))) " +
                    "BEGIN  IF(@process_type = 1) BEGIN SET @IMPORTSTATUS = 4 SET @RESULT = 'This record already exists on database.'" +
                    "END ELSE BEGIN ")

                    .append(departmentExistCheck(headerJson))

                    .append("SET @IMPORTSTATUS = 1 SET @RESULT = 'eligible to update.'  SET @department_id = ISNULL((SELECT TOP 1 DEPARTMENTID FROM Department WITH (NOLOCK) WHERE DEPARTMENTNAME = @DEPARTMENTNAME AND STATUS IN (1)),(SELECT TOP 1 DEPARTMENTID FROM Department WITH (NOLOCK) WHERE DEPARTMENTCODE = @DEPARTMENTCODE AND STATUS IN (1) AND COMPANYID = @COMPANYID)) " +
                    "END END END " +
                    "ELSE BEGIN " +
                    "IF( @INDEXCOLUMN = 1) " +
                    "BEGIN  IF(@process_type = 4)  BEGIN  SET @IMPORTSTATUS = 3 SET @RESULT = 'not find any update record'  END  ELSE  BEGIN SET @IMPORTSTATUS = 1 SET @RESULT = 'eligible to insert.' " +
                    " END END IF (@process_type >= 2 AND @INDEXCOLUMN = 0) BEGIN SET @IMPORTSTATUS = 3  SET @RESULT = 'not find code' END END UPDATE TemporaryDepartment SET IMPORTSTATUS = @IMPORTSTATUS, RESULT = @RESULT, DEPARTMENTID = @department_id " +
                    "WHERE IMPORTROWID = @IMPORTROWID " +
                    "END FETCH NEXT FROM DepartmentCursor INTO @IMPORTROWID, @DEPARTMENTNAME,@COMPANYID,@STATUS,@DEPARTMENTCODE, @DESCRIPTION , @COMPANYNAME,@IMPORTID,@USERID,@WORKDAYS,@STARTWORKHOUR,@ENDWORKHOUR,@TIMEOUT END  " +
                    "CLOSE DepartmentCursor " +
                    "UPDATE ImportHistory SET INCOMINGROWCOUNT= ").append(rowCount)
                    .append(",INVALIDROWCOUNT=(SELECT COUNT(*) FROM TemporaryDepartment " +
                    "WHERE IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 ),  " +
                    "EXISTINGROWCOUNT=(SELECT COUNT(*) FROM TemporaryDepartment " +
                    "WHERE IMPORTID = @IMPORTID AND (IMPORTSTATUS = 4 OR IMPORTSTATUS = 2 )) WHERE IMPORTID = (@IMPORTID)  " +
                    "deallocate DepartmentCursor  " +
                    " SELECT " +
                    " (SELECT TOP 1 COUNT(*) FROM TEMPORARYDEPARTMENT where IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 and RESULT = 'eligible to insert.') AS INSERTEDTOTAL," +
                    " (SELECT TOP 1 COUNT(*) FROM TEMPORARYDEPARTMENT where IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 and RESULT = 'eligible to update.') AS UPDATEDTOTAL," +
                    " (SELECT TOP 1 COUNT(*) FROM TEMPORARYDEPARTMENT where IMPORTID = @IMPORTID AND IMPORTSTATUS = 1 and RESULT = 'eligible to delete.') AS DELETEDTOTAL," +
                    " (SELECT TOP 1 COUNT(*) FROM TEMPORARYDEPARTMENT where IMPORTID = @IMPORTID AND  IMPORTSTATUS = 2 and RESULT = 'not eligible to update.') AS NOTUPDATEDTOTAL," +
                    " (SELECT TOP 1 COUNT(*) FROM TEMPORARYDEPARTMENT where IMPORTID = @IMPORTID AND IMPORTSTATUS = 4 and RESULT = 'This record already exists on database.' ) AS ALREADYEXISTSTOTAL"+
                    " ,(SELECT TOP 1 COUNT(*) FROM TEMPORARYDEPARTMENT where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'duplicate department code in the file') AS DUPLICATECODETOTAL " +
                    " ,(SELECT TOP 1 COUNT(*) FROM TEMPORARYDEPARTMENT where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'not find code') AS NOTFINDCODE " +
                    " ,(SELECT TOP 1 COUNT(*) FROM TEMPORARYDEPARTMENT where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'have active users') AS HAVEACTIVEUSERS " +
                    " , (SELECT TOP 1 COUNT(*) FROM TEMPORARYDEPARTMENT where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'not find any update record') AS NOTFINDANYUPDATERECORD " +
                    " ,(SELECT COUNT(ROWCOUNTER) " +
                    " from (  SELECT *,  DENSE_RANK() OVER (PARTITION BY CAST(DESCRIPTION AS Nvarchar(MAX)),DEPARTMENTNAME,COMPANYID,STATUS,DEPARTMENTCODE,WORKDAYS,STARTWORKHOUR,ENDWORKHOUR,TIMEOUT,IMPORTID ORDER BY IMPORTROWID DESC ) AS ROWCOUNTER " +
                    " FROM TemporaryDepartment WHERE IMPORTID = @IMPORTID AND RESULT != 'eligible to delete.' AND RESULT != 'have active users' )A WHERE ROWCOUNTER =2 ) AS REDUNDANTINTHEFILETOTAL" +
                    " ,(SELECT TOP 1 COUNT(*) FROM TEMPORARYDEPARTMENT where IMPORTID = @IMPORTID AND IMPORTSTATUS = 3 and RESULT = 'duplicate department name in the file') AS DUPLICATENAMETOTAL " +
                    " ,(SELECT COUNT(ROWCOUNTER) from ( SELECT *, COUNT(*) OVER (PARTITION BY CAST(DESCRIPTION AS Nvarchar(MAX)),DEPARTMENTNAME,COMPANYID,STATUS,DEPARTMENTCODE,WORKDAYS,STARTWORKHOUR,ENDWORKHOUR,TIMEOUT,IMPORTID) AS ROWCOUNTER " +
                    " FROM TemporaryDepartment WHERE IMPORTID = @IMPORTID AND RESULT != 'eligible to delete.' AND RESULT != 'have active users' )A WHERE ROWCOUNTER > 1  ) AS REDUNDANTTOTAL,  (@IMPORTID) AS IMPORTID END ELSE  " +
                    " SELECT 0 AS INSERTEDTOTAL, " +
                    " 0 AS UPDATEDTOTAL, " +
                    " 0 AS DELETEDTOTAL, " +
                    " 0 AS ALREADYEXISTSTOTAL, " +
                    " 0 AS NOTUPDATEDTOTAL, " +
                    " 0 AS REDUNDANTTOTAL, " +
                    " 0 AS NOTFINDANYUPDATERECORD, " +
                    " 0 AS REDUNDANTINTHEFILETOTAL, " +
                    " 0 AS DUPLICATECODETOTAL, " +
                    " 0 AS NOTFINDCODE, " +
                    " 0 AS DUPLICATENAMETOTAL, " +
                    " 0 AS IMPORTID WHERE 0 = 1 ");

        // In the cursor step, a row that matches an active department by name, or by non-null code
        // in the same company, becomes 4 'This record already exists on database.' when
        // @process_type is 1. Otherwise departmentExistCheck sets 2 when an identical department
        // exists, or else 1 'eligible to update.' with the matched DEPARTMENTID. An unmatched row
        // becomes 1 'eligible to insert.' when @INDEXCOLUMN is 1, except that process type 4 gives
        // 3 'not find any update record'. With @INDEXCOLUMN 0, process type 2 or more gives 3 'not
        // find code', and process type 1 leaves both columns NULL.
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("headerString", headerJson.toString());
        // NamedParameterJdbcTemplate expands the list into one placeholder per name, so two names
        // become IN (?, ?).
        param.addValue("companies", companyNames);
        // The logged text includes the file values written into the SQL.
        getLogger().debug("QUERY:: " + myQuery.toString());
        // When the guard passes, the batch yields one row of totals; when another open import
        // shares a company, the list is empty. REDUNDANTTOTAL counts every row in a group of
        // identical rows, while REDUNDANTINTHEFILETOTAL counts each such group once, through the
        // row ranked 2; three identical rows give 3 and 1. Each column is read with getObject
        // first because getInt returns 0 for SQL NULL, and this keeps NULL as null.
        return namedParameterJdbcTemplate.query(myQuery.toString(), param, (resultSet, rowNum) -> OrganizationControlResultEntity.builder()
                .importId(resultSet.getObject("IMPORTID") == null ? null : resultSet.getInt("IMPORTID"))
                .insertedTotal(resultSet.getObject("INSERTEDTOTAL") == null ? null : resultSet.getInt("INSERTEDTOTAL"))
                .updatedTotal(resultSet.getObject("UPDATEDTOTAL") == null ? null : resultSet.getInt("UPDATEDTOTAL"))
                .deletedTotal(resultSet.getObject("DELETEDTOTAL") == null ? null : resultSet.getInt("DELETEDTOTAL"))
                .notUpdatedTotal(resultSet.getObject("NOTUPDATEDTOTAL") == null ? null : resultSet.getInt("NOTUPDATEDTOTAL"))
                .redundantTotal(resultSet.getObject("REDUNDANTTOTAL") == null ? null : resultSet.getInt("REDUNDANTTOTAL"))
                .redundantInTheFileTotal(resultSet.getObject("REDUNDANTINTHEFILETOTAL") == null ? null : resultSet.getInt("REDUNDANTINTHEFILETOTAL"))
                .duplicateNameTotal(resultSet.getObject("DUPLICATENAMETOTAL") == null ? null : resultSet.getInt("DUPLICATENAMETOTAL"))
                .duplicateCodeTotal(resultSet.getObject("DUPLICATECODETOTAL") == null ? null : resultSet.getInt("DUPLICATECODETOTAL"))
                .alreadyExistsTotal(resultSet.getObject("ALREADYEXISTSTOTAL") == null ? null : resultSet.getInt("ALREADYEXISTSTOTAL"))
                .haveActiveUsers(resultSet.getObject("HAVEACTIVEUSERS") == null ? null : resultSet.getInt("HAVEACTIVEUSERS"))
                .notFindAnyUpdateRecord(resultSet.getObject("NOTFINDANYUPDATERECORD") == null ? null : resultSet.getInt("NOTFINDANYUPDATERECORD"))
                .notFindCode(resultSet.getObject("NOTFINDCODE") == null ? null : resultSet.getInt("NOTFINDCODE"))
                .build());
    }

    @Override
    public List<TemporaryDepartmentEntity> getListByImportId(Integer importId) {
        // DESC puts status 4 rows first, then 3, 2 and 1; SQL Server sorts NULL lowest, so rows
        // the cursor left without a status come last.
        String myQuery = "select * from TemporaryDepartment WHERE IMPORTID = :importId ORDER BY IMPORTSTATUS DESC ";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        getLogger().debug("QUERY:: " + myQuery);
        // getLong yields 0 when STATUS is NULL, and getString returns the time columns as text.
        return namedParameterJdbcTemplate.query(myQuery, param, (resultSet, rowNum) -> TemporaryDepartmentEntity.builder()
                .departmentName(resultSet.getString("DEPARTMENTNAME"))
                .departmentCode(resultSet.getString("DEPARTMENTCODE"))
                .status(resultSet.getLong("STATUS"))
                .result(resultSet.getString("RESULT"))
                .workDays(resultSet.getString("WORKDAYS"))
                .startWorkHour(resultSet.getString("STARTWORKHOUR"))
                .endWorkHour(resultSet.getString("ENDWORKHOUR"))
                .timeOut(resultSet.getObject("TIMEOUT") == null ? null : resultSet.getInt("TIMEOUT"))
                .companyName(resultSet.getString("COMPANYNAME"))
                .description(resultSet.getString("DESCRIPTION"))
                .build());
    }

    @Override
    public List<TemporaryDepartmentEntity> getErroneousListByImportId(Integer importId, Integer top) {
        // With top null there is no limit; with top 5 the text reads "SELECT TOP 5 * FROM ...".
        // The value is an Integer, so only digits are written.
        StringBuilder query = new StringBuilder("SELECT ");
        if (Objects.nonNull(top)) {
            query.append("TOP ").append(top);
        }
        // Only status 3 rows are read: pre-failed lines, duplicates, 'not find code', 'not find
        // any update record' and 'have active users'.
        query.append(" * FROM TemporaryDepartment WHERE IMPORTID = :importId AND IMPORTSTATUS = 3 ");
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        getLogger().debug("QUERY:: " + query);
        return namedParameterJdbcTemplate.query(query.toString(), param, (resultSet, rowNum) -> TemporaryDepartmentEntity.builder()
                .departmentName(resultSet.getString("DEPARTMENTNAME"))
                .departmentCode(resultSet.getString("DEPARTMENTCODE"))
                .status(resultSet.getLong("STATUS"))
                .result(resultSet.getString("RESULT"))
                .workDays(resultSet.getString("WORKDAYS"))
                .startWorkHour(resultSet.getString("STARTWORKHOUR"))
                .endWorkHour(resultSet.getString("ENDWORKHOUR"))
                .timeOut(resultSet.getObject("TIMEOUT") == null ? null : resultSet.getInt("TIMEOUT"))
                .companyName(resultSet.getString("COMPANYNAME"))
                .description(resultSet.getString("DESCRIPTION"))
                .build());
    }

    /**
     * Builds one INSERT per block of 900 rows, keeping each VALUES list under SQL Server's limit
     * of 1000 rows. For 1,950 rows, insertCounter 1, 2 and 3 cover indexes 0–899, 900–1799 and
     * 1800–1949, giving three statements. i counts the rows consumed and ends the while loop, so
     * each block starts exactly where the last ended and is never empty. An empty list returns an
     * empty builder.
     */
    public StringBuilder insertImportDepartments(List<TemporaryControlDepartmentEntity> departmentEntityList) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        int insertCounter = 0;
        while (i < departmentEntityList.size()) {
            insertCounter++;
            StringBuilder query = new StringBuilder();
            query.append(" INSERT INTO TemporaryDepartment ( DEPARTMENTNAME , DEPARTMENTCODE, DESCRIPTION, STATUS ,IMPORTID , STARTWORKHOUR, ENDWORKHOUR,TIMEOUT,WORKDAYS, COMPANYNAME , COMPANYID) VALUES ");
            for (int j = (insertCounter - 1) * 900; j < departmentEntityList.size() && j < 900 * insertCounter; j++) {
                i++;
                String companyName;
                // The company name comes from the line, or else from the text before the first
                // comma of the department name, without lower-casing: "Acme, Sales" gives "Acme".
                if (departmentEntityList.get(j).getCompanyName() != null) {
                    companyName = departmentEntityList.get(j).getCompanyName();
                } else if (departmentEntityList.get(j).getDepartmentName() != null && departmentEntityList.get(j).getDepartmentName().contains(",")) {
                    companyName = departmentEntityList.get(j).getDepartmentName().substring(0,departmentEntityList.get(j).getDepartmentName().indexOf(','));
                } else {
                    companyName = null;
                }

                if (departmentEntityList.get(j).getDepartmentName() != null && companyName != null) {

                    // Adds the company as a prefix when the name has no comma or does not start
                    // with the company. With company Acme, "Sales" becomes "Acme, Sales", while
                    // "Acme, Sales" stays as it is. The change is written into the caller's
                    // entity, so later reads of the same list see the prefixed name.
                    if (!departmentEntityList.get(j).getDepartmentName().contains(",") ||
                            (departmentEntityList.get(j).getDepartmentName().contains(",") && !departmentEntityList.get(j).getDepartmentName().startsWith(companyName))) {
                        departmentEntityList.get(j).
                                setDepartmentName(companyName +", "+ departmentEntityList.get(j).getDepartmentName());
                    }
                }

                // A missing status defaults to 1 and is also stored back on the entity.
                if (departmentEntityList.get(j).getStatus() == null) {
                    departmentEntityList.get(j).setStatus(1);
                }

                // The values must follow the column order of the INSERT above: name, code,
                // description, status, import id, start hour, end hour, timeout, work days,
                // company name, company id. Text uses N'...' so Unicode is kept.
                query.append("(");
                query.append(departmentEntityList.get(j).getDepartmentName() == null ? "NULL," : "N'" + escapeQuotes(departmentEntityList.get(j).getDepartmentName()) + "',");
                query.append(departmentEntityList.get(j).getDepartmentCode() == null ? " NULL, " : "N'" + escapeQuotes(departmentEntityList.get(j).getDepartmentCode()) + "',");
                query.append(departmentEntityList.get(j).getDescription() == null ? " NULL, " : "N'" + escapeQuotes(departmentEntityList.get(j).getDescription()) + "',");
                // Status and timeout are numeric and are written without quotes.
                query.append(departmentEntityList.get(j).getStatus()).append(",");
                query.append("@IMPORTID").append(",");
                query.append(departmentEntityList.get(j).getStartWorkHour() == null ? " NULL, " : "N'" + escapeQuotes(departmentEntityList.get(j).getStartWorkHour().toString()) + "',");
                query.append(departmentEntityList.get(j).getEndWorkHour() == null ? " NULL, " : "N'" + escapeQuotes(departmentEntityList.get(j).getEndWorkHour()) + "',");
                query.append(departmentEntityList.get(j).getTimeout() == null ? " NULL, " : departmentEntityList.get(j).getTimeout() + ",");
                query.append(departmentEntityList.get(j).getWorkDays() == null ? " NULL, " : "N'" + escapeQuotes(departmentEntityList.get(j).getWorkDays()) + "',");
                query.append(companyName == null ? " NULL, " : "N'" + escapeQuotes(companyName) + "',");
                // COMPANYID is looked up by exact company name when the batch runs; each tuple
                // ends with a comma that is trimmed after the block.
                query.append("(SELECT COMPANYID FROM Company WHERE COMPANYNAME=N'").append(escapeQuotes(companyName)).append("')),");
            }
            // Removes the trailing comma after the last tuple of the block.
            query.setLength(query.length() - 1);
            result.append(query.toString());
        }
        return result;
    }

    /**
     * Same batching, company derivation, name prefixing and status default as
     * insertImportDepartments, but each row is written with IMPORTSTATUS 3 and failMessage as
     * RESULT. failMessage goes into the SQL without quote doubling, so it must not contain a
     * single quote; every caller in this class passes a fixed literal.
     */
    public StringBuilder insertFailImportDepartments(List<TemporaryControlDepartmentEntity> departmentEntityList, String failMessage) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        int insertCounter = 0;
        while (i < departmentEntityList.size()) {
            insertCounter++;
            StringBuilder query = new StringBuilder();
            query.append(" INSERT INTO TemporaryDepartment (RESULT, IMPORTSTATUS, DEPARTMENTNAME , DEPARTMENTCODE, DESCRIPTION, STATUS ,IMPORTID , STARTWORKHOUR, ENDWORKHOUR,TIMEOUT,WORKDAYS, COMPANYNAME , COMPANYID ) VALUES ");
            for (int j = (insertCounter - 1) * 900; j < departmentEntityList.size() && j < 900 * insertCounter; j++) {
                i++;
                String companyName;
                if (departmentEntityList.get(j).getCompanyName() != null) {
                    companyName = departmentEntityList.get(j).getCompanyName();
                } else if (departmentEntityList.get(j).getDepartmentName() != null && departmentEntityList.get(j).getDepartmentName().contains(",")) {
                    companyName = departmentEntityList.get(j).getDepartmentName().substring(0,departmentEntityList.get(j).getDepartmentName().indexOf(','));
                } else {
                    companyName = null;
                }

                if (departmentEntityList.get(j).getDepartmentName() != null && companyName != null) {
                    if (!departmentEntityList.get(j).getDepartmentName().contains(",") ||
                            (departmentEntityList.get(j).getDepartmentName().contains(",") && !departmentEntityList.get(j).getDepartmentName().startsWith(companyName))) {
                        departmentEntityList.get(j).
                                setDepartmentName(companyName +", "+ departmentEntityList.get(j).getDepartmentName());
                    }
                }
                if (departmentEntityList.get(j).getStatus() == null) {
                    departmentEntityList.get(j).setStatus(1);
                }
                // Each tuple starts with the reason and status 3, matching the first two columns
                // of the INSERT list.
                query.append("('").append(failMessage).append("',3,");
                query.append(departmentEntityList.get(j).getDepartmentName() == null ? " NULL, " : "N'" + escapeQuotes(departmentEntityList.get(j).getDepartmentName()) + "',");
                query.append(departmentEntityList.get(j).getDepartmentCode() == null ? " NULL, " : "N'" + escapeQuotes(departmentEntityList.get(j).getDepartmentCode()) + "',");
                query.append(departmentEntityList.get(j).getDescription() == null ? " NULL, " : "N'" + escapeQuotes(departmentEntityList.get(j).getDescription()) + "',");
                query.append(departmentEntityList.get(j).getStatus()).append(",");
                query.append("@IMPORTID").append(",");
                query.append(departmentEntityList.get(j).getStartWorkHour() == null ? " NULL, " : "N'" + escapeQuotes(departmentEntityList.get(j).getStartWorkHour().toString()) + "',");
                query.append(departmentEntityList.get(j).getEndWorkHour() == null ? " NULL, " : "N'" + escapeQuotes(departmentEntityList.get(j).getEndWorkHour()) + "',");
                query.append(departmentEntityList.get(j).getTimeout() == null ? " NULL, " : departmentEntityList.get(j).getTimeout() + ",");
                query.append(departmentEntityList.get(j).getWorkDays() == null ? " NULL, " : "N'" + escapeQuotes(departmentEntityList.get(j).getWorkDays()) + "',");
                query.append(companyName == null ? " NULL, " : "N'" + escapeQuotes(companyName) + "',");
                query.append("(SELECT COMPANYID FROM Company WHERE COMPANYNAME=N'").append(escapeQuotes(companyName)).append("')),");
            }
            query.setLength(query.length() - 1);
            result.append(query.toString());
        }
        return result;
    }

    @Override
    public List<TemporaryDepartmentEntity> importDepartment(Integer importId) {
        // Runs only within 15 minutes of the control step's CREATEDATETIME. For a control at 10:00
        // and a call at 10:10, DATEDIFF(10:00, 09:55) is -5, so it proceeds; at 10:20 it is +5,
        // and the batch returns one row of -1, -1. It inserts 'eligible to insert.' rows. When MOD
        // > 1 it updates matched DEPARTMENTIDs, including the name only when INDEXCOLUMN is 1.
        // When MOD is 3 it sets STATUS 0 on delete candidates. Each affected id is collected in
        // @result with type 1, 2 or 3.
        String query = "DECLARE @result TABLE (total BIGINT ,resulttype BIGINT) " +
                " IF DATEDIFF(MINUTE,(SELECT CREATEDATETIME FROM ImportHistory WHERE IMPORTID=:importId),DATEADD(MINUTE,-15,GETDATE()))<0 " +
                " BEGIN INSERT INTO Department (DEPARTMENTNAME,DEPARTMENTCODE,DESCRIPTION, COMPANYID,STATUS,WORKDAYS,STARTWORKHOUR,ENDWORKHOUR,TIMEOUT)" +
                " OUTPUT inserted.DEPARTMENTID, 1 into @result(total,resulttype) " +
                "SELECT DEPARTMENTNAME,DEPARTMENTCODE,DESCRIPTION,COMPANYID,STATUS,WORKDAYS,STARTWORKHOUR,ENDWORKHOUR,TIMEOUT FROM TemporaryDepartment WHERE IMPORTID = :importId " +
                "AND IMPORTSTATUS = 1 AND RESULT = 'eligible to insert.' IF((SELECT [MOD] FROM ImportHistory WHERE IMPORTID = :importId) > 1) BEGIN IF (" +
                " 1=(SELECT INDEXCOLUMN FROM ImportHistory  WHERE IMPORTID = :importId)) BEGIN " +
                "UPDATE d SET DEPARTMENTNAME = A.DEPARTMENTNAME, DEPARTMENTCODE = A.DEPARTMENTCODE, DESCRIPTION = A.DESCRIPTION, COMPANYID = A.COMPANYID, STATUS = A.STATUS, WORKDAYS = A.WORKDAYS, STARTWORKHOUR = A.STARTWORKHOUR, ENDWORKHOUR = A.ENDWORKHOUR, TIMEOUT = A.TIMEOUT " +
                "OUTPUT inserted.DEPARTMENTID, 2 into @result(total,resulttype) FROM Department d join (   " +
                "SELECT DEPARTMENTID, DEPARTMENTNAME,DEPARTMENTCODE,DESCRIPTION,COMPANYID,STATUS,WORKDAYS,STARTWORKHOUR,ENDWORKHOUR,TIMEOUT FROM TemporaryDepartment " +
                "WHERE RESULT='eligible to update.' AND IMPORTID = :importId) A ON A.DEPARTMENTID = d.DEPARTMENTID END ELSE BEGIN " +
                "UPDATE d SET " +
                "DEPARTMENTCODE = A.DEPARTMENTCODE, " +
                "DESCRIPTION    = A.DESCRIPTION, " +
                "COMPANYID = A.COMPANYID, " +
                "STATUS   = A.STATUS, " +
                "WORKDAYS = A.WORKDAYS, " +
                "STARTWORKHOUR  = A.STARTWORKHOUR, " +
                "ENDWORKHOUR    = A.ENDWORKHOUR, " +
                "TIMEOUT  = A.TIMEOUT OUTPUT inserted.DEPARTMENTID, 2 into @result (total, resulttype) " +
                "FROM Department d " +
                "JOIN (SELECT DEPARTMENTID, DEPARTMENTNAME, DEPARTMENTCODE, DESCRIPTION, COMPANYID, STATUS, WORKDAYS, STARTWORKHOUR, ENDWORKHOUR, TIMEOUT  " +
                "FROM TemporaryDepartment WHERE RESULT = 'eligible to update.' AND IMPORTID = :importId) A ON A.DEPARTMENTID = d.DEPARTMENTID END END " +
                "IF((SELECT [MOD] FROM ImportHistory WHERE IMPORTID = :importId) = 3) BEGIN " +
                "UPDATE d SET STATUS = 0 OUTPUT inserted.DEPARTMENTID, 3 into @result (total, resulttype) " +
                "FROM Department d JOIN (   SELECT DEPARTMENTID FROM TemporaryDepartment WHERE RESULT = 'eligible to delete.' AND IMPORTID = :importId  ) A ON A.DEPARTMENTID = d.DEPARTMENTID END  " +
                "UPDATE ImportHistory SET " +
                "INSERTEDROWCOUNT = (SELECT COUNT(total) AS TOTAL FROM @result where resulttype = 1), " +
                "UPDATEDROWCOUNT = (SELECT COUNT(total) AS TOTAL FROM @result where resulttype = 2), " +
                "DELETEDROWCOUNT  = (SELECT COUNT(total) AS TOTAL FROM @result where resulttype = 3),    STATUS = " +
                "CASE WHEN ((SELECT COUNT(total) AS TOTAL FROM @result where resulttype = 3) = 0 ) THEN 1 ELSE 2 END   WHERE IMPORTID = :importId  EXEC CreateWorkTimesTable " +
                "ALTER INDEX ALL ON WorkTimes REBUILD " + "SELECT COUNT(*) AS TOTAL,resulttype FROM @result GROUP BY resulttype END ELSE SELECT -1 AS TOTAL, -1 AS resulttype ";
        // The id is written into the text by plain replacement, so the parameter source stays
        // empty; importId must not be null, or toString throws.
        query = query.replace(":importId", importId.toString());
        getLogger().debug("QUERY:: " + query);
        // Returns one row per result type with its count, for example (12, 1) and (3, 2), or the
        // single -1 row when the time window has passed. ImportHistory STATUS becomes 1 when
        // nothing was deleted and 2 otherwise.
        return namedParameterJdbcTemplate.query(query, new MapSqlParameterSource(), (resultSet, rowNum) -> TemporaryDepartmentEntity.builder()
                .total(resultSet.getObject("TOTAL") == null ? null : resultSet.getInt("TOTAL"))
                .resultType(resultSet.getObject("resulttype") == null ? null : resultSet.getInt("resulttype"))
                .build());
    }

    @Override
    public void deleteDepartmentImport(Integer importId) {
        // Once STATUS is not NULL, the permission guard no longer treats this import as open, so
        // its companies can be imported again.
        String query = "UPDATE ImportHistory SET STATUS = 3 WHERE IMPORTID = :importId ";
        MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("importId", importId);
        getLogger().debug("QUERY:: " + query);
        namedParameterJdbcTemplate.update(query, param);
    }


    /**
     * Returns a T-SQL fragment that the cursor runs after a row matched an existing department and
     * the process type is not 1. It looks for an active department equal to the row in each column
     * listed in db_column; text is compared case- and accent-insensitively, and a NULL code or
     * description in the file matches any value. If one is found, the row becomes 2 'not eligible
     * to update.'. Otherwise the fragment opens a BEGIN whose body and END importControlDepartment
     * appends, so it can't stand alone.
     */
    public String departmentExistCheck(JSONObject headerJson) {
        // The explicit SET NULL is needed because a T-SQL DECLARE inside the cursor loop does not
        // reset the variable on later passes, and SELECT @depId = ... leaves it unchanged when no
        // row matches.
        String query = " DECLARE @depId int " +
                " SET @depId = NULL " +
                " SELECT TOP 1 @depId = DEPARTMENTID FROM Department WHERE STATUS = 1 ";
        // getJSONArray throws JSONException when db_column is missing. If no listed key applies,
        // the query keeps only STATUS = 1, so any active department counts as identical.
        JSONArray arr = headerJson.getJSONArray("db_column");
        if (JSONUtility.isExistKeyInHeader(arr, "DEPARTMENTNAME")){
            // For a header with DEPARTMENTNAME and TIMEOUT only, the filter reads "... AND
            // DEPARTMENTNAME = @DEPARTMENTNAME COLLATE ... AND TIMEOUT = @TIMEOUT".
            query = query + " AND DEPARTMENTNAME = @DEPARTMENTNAME  COLLATE SQL_Latin1_General_CP1_CI_AI ";
        }
        if (JSONUtility.isExistKeyInHeader(arr, "DEPARTMENTCODE")){
            query = query + " AND (@DEPARTMENTCODE IS NULL OR DEPARTMENTCODE = @DEPARTMENTCODE  COLLATE SQL_Latin1_General_CP1_CI_AI) ";
        }
        if (JSONUtility.isExistKeyInHeader(arr, "DESCRIPTION")){
            query = query + " AND  (@DESCRIPTION IS NULL OR CAST(DESCRIPTION AS NVARCHAR(MAX)) = @DESCRIPTION COLLATE SQL_Latin1_General_CP1_CI_AI) ";
        }
        // The single WORKHOURS header column stands for both the start and the end hour.
        if (JSONUtility.isExistKeyInHeader(arr, "WORKHOURS")){
            query = query + " AND  STARTWORKHOUR = @STARTWORKHOUR ";
        }
        if (JSONUtility.isExistKeyInHeader(arr, "WORKHOURS")){
            query = query + " AND  ENDWORKHOUR = @ENDWORKHOUR ";
        }
        if (JSONUtility.isExistKeyInHeader(arr, "WORKDAYS")){
            query = query + " AND  WORKDAYS = @WORKDAYS ";
        }
        if (JSONUtility.isExistKeyInHeader(arr, "TIMEOUT")){
            query = query + " AND  TIMEOUT = @TIMEOUT ";
        }
        query = query + " IF (@depId IS NOT NULL) " +
                "BEGIN   SET @IMPORTSTATUS = 2 SET @RESULT = 'not eligible to update.' SET @department_id = @depId END ELSE BEGIN ";
        return query;
    }

    @Override
    public void addColumnCheck(ImportOrganizationRequest request) {
        // The context user and the client info each may be absent; the parameters then fall back
        // to 0 and null.
        User user = ContextManager.get().getUser();
        AutoUpdaterControlOrganizationEntity autoUpdaterControlOrganizationEntity = ClientInfo.getClientInfo();
        MapSqlParameterSource param = new MapSqlParameterSource();
        // Stores the column mapping as type 3, with COMPANYID taken from the user's default site.
        // The second statement removes the '·' character from MATCHJSON in every ColumnMatch row,
        // not only the row just inserted.
        String query = "  INSERT ColumnMatch " +
                "(TYPE,CREATEDDATETIME,LASTUSEDDATETIME,USERID,COMPANYID,MATCHJSON,HASHCOLUMN,AUTOUPDATERSOURCESID)VALUES(3,GETDATE(),GETDATE(),:userId,(SELECT COMPANYID FROM Sites s JOIN Users u  on u.DEFAULTSITEID = s.SITEID where u.USERID = :userId), :matchJson,CHECKSUM(:checksumString),:auto)  " +
                "UPDATE ColumnMatch SET MATCHJSON = REPLACE(MATCHJSON, '·', '')  ";
        // intValue throws if the user exists but its id is null.
        param.addValue("userId", user != null ? user.getUserId().intValue() : 0);
        param.addValue("matchJson",  request.getColumnJson());
        param.addValue("auto", autoUpdaterControlOrganizationEntity != null ?  autoUpdaterControlOrganizationEntity.getSourceId(): null);
        JSONObject headers = new JSONObject(request.getColumnJson());
        List<String> header = new ArrayList<>();
        // Reads file_column; getJSONArray throws JSONException when it is missing.
        JSONArray arr = headers.getJSONArray("file_column");
        int i =0;
        for (i=0;i<arr.length();i++){
            header.add(arr.getString(i));
        }
        // Sorting makes the checksum depend on the set of file columns, not on their order:
        // ["Name","Code"] and ["Code","Name"] both become CHECKSUM('Code','Name') once the list is
        // expanded into one placeholder per item.
        Collections.sort(header);
        param.addValue("checksumString",  header);
        getLogger().debug("QUERY:: " + query);
        namedParameterJdbcTemplate.update(query, param);
    }

    @Override
    public List<TemporaryDepartmentEntity> getImportDepartment(Integer importId) {
        // Preview of at most 10 rows eligible for insert or update; TOP without ORDER BY fixes no
        // particular order.
        String query = "SELECT TOP 10 * FROM TemporaryDepartment WHERE IMPORTID = :importId AND IMPORTSTATUS = 1 AND RESULT != 'eligible to delete.' ";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("importId", importId);
        getLogger().debug("QUERY:: " + query);
        List<TemporaryDepartmentEntity> data = namedParameterJdbcTemplate.query(query,
                map,
                (resultSet, rowNum) -> TemporaryDepartmentEntity.builder()
                        .departmentName(resultSet.getString("DEPARTMENTNAME"))
                        .departmentCode(resultSet.getString("DEPARTMENTCODE"))
                        .startWorkHour(resultSet.getString("STARTWORKHOUR"))
                        .endWorkHour(resultSet.getString("ENDWORKHOUR"))
                        .timeOut(resultSet.getObject("TIMEOUT") == null ? null : resultSet.getInt("TIMEOUT"))
                        .workDays(resultSet.getString("WORKDAYS"))
                        .description(resultSet.getString("DESCRIPTION"))
                        .build());

        // The header stored for this import decides which preview fields are kept.
        List<String> headerList = ImportGenericUtils.getColumnListFromHeader(importHistoryRepository.getColumnHeader(importId));

        // Fields whose column was not imported are cleared, so the preview shows only the columns
        // the file actually supplied.
        if (!headerList.contains("DEPARTMENTNAME")) {
            data.forEach(c -> c.setDepartmentName(null));
        }
        if (!headerList.contains("DEPARTMENTCODE")) {
            data.forEach(c -> c.setDepartmentCode(null));
        }
        if (!headerList.contains("WORKDAYS")) {
            data.forEach(c -> c.setWorkDays(null));
        }
        // WORKHOURS covers both hours, as in departmentExistCheck.
        if (!headerList.contains("WORKHOURS")) {
            data.forEach(c -> c.setEndWorkHour(null));
            data.forEach(c -> c.setStartWorkHour(null));
        }
        if (!headerList.contains("TIMEOUT")) {
            data.forEach(c -> c.setTimeOut(null));
        }
        // The row mapper above never sets the company name, so this field is null whether or not
        // COMPANYNAME is in the header.
        if (!headerList.contains("COMPANYNAME")) {
            data.forEach(c -> c.setCompanyName(null));
        }
        if (!headerList.contains("DESCRIPTION")) {
            data.forEach(c -> c.setDescription(null));
        }
        return data;
    }

    @Override
    public void deleteSearchColumnsForDepartmentImports(Integer importId) {

        // Clears SEARCH for users tied to a department whose name, compared case- and
        // accent-insensitively, matches a status 1 staged row, either through Userextension or
        // through DEFAULTDEPARTMENTID. It then runs the stored procedures that refill SEARCH. The
        // same is done for Telnumbers. Clearing has to come before each EXEC in the text, because
        // the statements run in order.
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource params = new MapSqlParameterSource();

        try {
            params.addValue("importId", importId);

            //UPDATE SEARCH COLUMN IN USERS
            query.append("UPDATE Users SET SEARCH = NULL WHERE USERID IN")
                    .append(" (SELECT USERID FROM Userextension WITH (NOLOCK) WHERE DEPARTMENTID IN (SELECT DEPARTMENTID FROM Department WHERE DEPARTMENTNAME COLLATE SQL_Latin1_General_CP1_CI_AI IN ")
                    .append(" (SELECT DEPARTMENTNAME FROM TemporaryDepartment WHERE IMPORTID = :importId AND IMPORTSTATUS = 1)))")
                    .append(" OR USERID IN (SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN ")
                    .append("(SELECT DEPARTMENTID FROM Department WHERE DEPARTMENTNAME COLLATE SQL_Latin1_General_CP1_CI_AI IN")
                    .append(" (SELECT DEPARTMENTNAME FROM TemporaryDepartment WHERE IMPORTID = :importId AND IMPORTSTATUS = 1)));");

            //FILL SEARCH COLUMN IN USERS
            query.append("EXEC SP_CONCATALLOFCOLUMNS @USERID = NULL;");

            //UPDATE SEARCH COLUMN IN TELNUMBERS
            query.append("UPDATE Telnumbers SET SEARCH = NULL WHERE USERID IN")
                    .append(" (SELECT USERID FROM Userextension WITH (NOLOCK) WHERE DEPARTMENTID IN (SELECT DEPARTMENTID FROM Department WHERE DEPARTMENTNAME COLLATE SQL_Latin1_General_CP1_CI_AI IN ")
                    .append(" (SELECT DEPARTMENTNAME FROM TemporaryDepartment WHERE IMPORTID = :importId AND IMPORTSTATUS = 1)))")
                    .append(" OR USERID IN (SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN ")
                    .append("(SELECT DEPARTMENTID FROM Department WHERE DEPARTMENTNAME COLLATE SQL_Latin1_General_CP1_CI_AI IN")
                    .append(" (SELECT DEPARTMENTNAME FROM TemporaryDepartment WHERE IMPORTID = :importId AND IMPORTSTATUS = 1)));");


            //FILL SEARCH COLUMN IN TELNUMBERS
            query.append("EXEC SP_TELNUMBERSSEARCHCOLUMN @GROUPID = NULL;");

            // All statements go in one call; :importId is bound once and used at each of its four
            // places.
            namedParameterJdbcTemplate.update(query.toString(), params);

        } catch (Exception e) {
            // Errors are logged and swallowed, so the caller gets no sign that the SEARCH columns
            // were not refreshed.
            this.getLogger().info("DEPARTMENT IMPORT :: Error while updating SEARCH columns.");
            e.printStackTrace();
        }
    }

    /**
     * Both collaborators are supplied by Spring constructor injection and are never replaced
     * afterwards.
     */
    public ImportDepartmentRepository(final NamedParameterJdbcTemplate namedParameterJdbcTemplate, final IImportHistoryRepository importHistoryRepository) {
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.importHistoryRepository = importHistoryRepository;
    }
}
