/*
 * Stores telephone-directory entries in the Telnumbers table through T-SQL batches and keeps
 * related call records in step with them. Adding a number first checks for duplicates, then
 * inserts one row (private entries) or a run of consecutive numbers (other types), and then
 * re-points rows in Incomingcalls, Outgoingcalls and WaitingForCallBack. Those rows are found by
 * keys derived from the number in setOldGroupIDs and are given the new GROUPID, TELNUMBERSID and
 * call type. The required order is insert, then look up the new ids, then update the call tables,
 * because the lookups read the rows that the inserts just wrote. The class also renames the
 * company prefix in descriptions, lists the directories a user may see, and marks numbers with
 * TYPE -1. The only state is the two JDBC templates passed to the constructor.
 */
package com.evberex.communicationsuite.repositories.telnumbers;

import com.evberex.communicationsuite.enums.TelNumberType;
import com.evberex.communicationsuite.exceptions.services.UtilException.NotFindTelNumbersCompaniesIdException;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.settings.Company;
import com.evberex.communicationsuite.models.telnumbers.TelNumberDirectory;
import com.evberex.communicationsuite.models.telnumbers.TelNumberUpdate;
import com.evberex.communicationsuite.models.telnumbers.TelNumbersRequest;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.telnumbers.ITelNumberRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.PhoneNumberFormat;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Spring registers this as a repository bean, which also translates SQLException from the
 * templates into DataAccessException subclasses.
 */
@Repository
public class TelNumberRepository implements ITelNumberRepository, LoggerSupport {

    /**
     * Runs every statement that uses :name placeholders; each query is built together with a
     * MapSqlParameterSource whose keys must match those placeholders.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;
    /**
     * Runs statements that take no parameters, or positional ? parameters, including the
     * stored-procedure call and the SQL text built by concatenation.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * The batch reads the old COMPANYNAME from company itself, so this must run before the company
     * row is renamed. It keeps each DESCRIPTION after the first LEN(old name) characters and puts
     * the new name in front. Example: old "Acme", new "Beta Ltd", description "Acme / Sales" gives
     * Substring(desc, 5, …) = " / Sales", so the result is "Beta Ltd / Sales". The first LEN(old
     * name) characters are dropped even when a description does not begin with the old name.
     */
    @Override
    public void changeCompanyName(Company company, Integer companyId) {
        String query = """
                DECLARE @oldCompanyName VARCHAR(100) = (SELECT COMPANYNAME FROM company WHERE  COMPANYID = :companyId )\s
                DECLARE @newCompanyName VARCHAR(100) = :companyName\s
                UPDATE Telnumbers\s
                SET DESCRIPTION = @newCompanyName + \s
                Substring(DESCRIPTION, Len( @oldCompanyName ) + 1, Len( \s
                DESCRIPTION))
                WHERE\s
                 COMPANYID = :companyId\s""";

        // companyId appears twice in the batch, and one named parameter supplies both places.
        var params = new MapSqlParameterSource();
        params.addValue("companyId", companyId);
        params.addValue("companyName", company.getName());
        // The query and its parameters are logged at debug level before each execution, and the
        // same pattern repeats across the class.
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        parameterJdbcTemplate.update(query, params);
    }

    /**
     * Returns false when a matching entry already exists, and true after the rows are written.
     * Throws NotFindTelNumbersCompaniesIdException when a batch returns 0, which happens only when
     * a phoneCompanyId is supplied that has no Telnumberscompanies row. A private request inserts
     * exactly one row; any other type inserts lineCount consecutive numbers starting at telNumber.
     */
    @Override
    public Boolean addNewTelNumber(TelNumbersRequest request) throws NotFindTelNumbersCompaniesIdException {

        // The acting user comes from the per-request context, so a context with a user must
        // already be set, or this line fails.
        User user = ContextManager.get().getUser();

        ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        Integer result;
        // Stays null unless a group is chosen below; null later selects both the ungrouped insert
        // batch and the group-assignment pass in updateDeschecksumAndGroupIdAndCallTables.
        String groupId = null;


        // getType() is compared with equals, so a null type throws NullPointerException here
        // before any database work is done.
        if (request.getType().equals(TelNumberType.PRIVATE.getValue())) {

            // The duplicate check for private entries covers only this user's rows of TYPE 6 with
            // the same country code, area code and number.
            if (Boolean.TRUE.equals(checkIfPersonalNumberExist(user, request))) {
                return false;
            } else {
                // Private entries always receive group "0". The same value is later written to the
                // call tables in updateCallTablesForPersonalPhoneBook.
                groupId = "0";
                // Integer.parseInt throws NumberFormatException for non-digits or values outside
                // int range, and it drops leading zeros ("0123456" becomes 123456 in TELNO).
                var params = setTelnumberTableInsertParameters(request, groupId, user, Integer.parseInt(request.getTelNumber()));

                // For type 2 the batch replaces companyId and description with the Sites row for
                // siteId. The DESCRIPTION column is "description / companyName" when both are
                // non-empty (e.g. "Sales" and "Acme" give "Sales / Acme"), or whichever one is
                // non-empty, and NULL when both are empty. If phoneCompanyId is given but missing
                // from Telnumberscompanies, processCheck becomes 0 and nothing is inserted.
                String query = """
                        DECLARE @countryCode NVARCHAR(MAX),@areacode NVARCHAR(MAX), @telno INTEGER,@phoneCompanyId INTEGER, @companyId INTEGER, @companyName NVARCHAR(MAX)
                        DECLARE @type INTEGER,@description NVARCHAR(MAX),@labels NVARCHAR(MAX),@siteid INTEGER,@userId BIGINT, @userIdLong BIGINT,@groupId NVARCHAR(MAX),@descriptionColumn NVARCHAR(MAX)
                        DECLARE @processCheck int
                        DECLARE    @insertedTelNumbersTable table (id BIGINT)
                        DECLARE    @insertedTelNumbersCompaniesTable table (id BIGINT)
                        set @processCheck = 1
                        set @countryCode= :countryCode
                        set @areacode=:areaCode
                        set @telno = :telNo
                        set @companyId =:companyId
                        set @phoneCompanyId =:phoneCompanyId
                        set @companyName =  :companyName
                        set @type = :type
                        set @description = :description
                        set @labels =:labels
                        set @siteid =  :siteId
                        set @userIdLong =:userIdLong
                        set @groupId = :groupId
                        set @userId =:userId
                        IF(@type = 2 )
                          BEGIN
                          SELECT @companyId = COMPANYID FROM Sites WHERE SITEID = @siteid
                          SELECT @description = SITENAME FROM Sites WHERE SITEID = @siteid
                          END
                        
                        IF((datalength(@description)>0) AND (datalength(@companyName)>0)  )
                             BEGIN
                             SET @descriptionColumn   = @description + ' / ' + @companyName
                             END
                        IF((datalength(@description)=0 OR @description IS NULL) AND (datalength(@companyName)>0)  )
                             BEGIN
                             SET @descriptionColumn   =  @companyName
                             END
                             IF((datalength(@description)>0) AND (datalength(@companyName)=0 OR @companyName IS NULL)  )
                             BEGIN
                             SET @descriptionColumn   = @description
                             END
                        IF (@phoneCompanyId IS NOT NULL)
                        AND NOT EXISTS (SELECT *
                        FROM Telnumberscompanies
                        WHERE TELNUMBERSCOMPANIESID = @phoneCompanyId)
                        set @processCheck = 0
                        IF (@processCheck != 0)
                         BEGIN
                         INSERT INTO Telnumbers
                         (COUNTRYCODE, AREACODE, TELNO, HAT, COMPANYID, TYPE, DESCRIPTION, LABELS, CRT_DATE, CRT_USERID, SITEID, USERID, DESCCHECKSUM, GROUPID)
                         OUTPUT INSERTED.TELNUMBERSID into @insertedTelNumbersTable
                         VALUES ( @countryCode, @areaCode, @telNo, 1, @companyId, @type, @descriptionColumn , @labels, SYSDATETIME(), @userId, @siteid, @userIdLong,       CHECKSUM(CONVERT(varchar(256),REPLACE(LTRIM(RTRIM(@description)),'  ',' '))), @groupId)
                        
                        IF(@phoneCompanyId IS NOT NULL
                        )
                           UPDATE Telnumbers SET TELNUMBERSCOMPANIESID = @phoneCompanyId  WHERE  TELNUMBERSID = (SELECT id from @insertedTelNumbersTable)
                        
                        IF(@phoneCompanyId IS
                        NULL
                        )
                           UPDATE Telnumbers SET TELNUMBERSCOMPANIESID = 0  WHERE  TELNUMBERSID = (SELECT id from @insertedTelNumbersTable)
                        
                        IF(@phoneCompanyId IS
                        NULL AND @companyName IS NOT NULL)
                        BEGIN
                            IF EXISTS(SELECT *
                                              FROM Telnumberscompanies
                                              WHERE DESCRIPTION=@companyName)
                                BEGIN
                                    INSERT INTO   @insertedTelNumbersCompaniesTable
                                    SELECT TELNUMBERSCOMPANIESID FROM   Telnumberscompanies WHERE  DESCRIPTION=@companyName
                                END

                            ELSE
                                BEGIN
                                    INSERT INTO Telnumberscompanies (DESCRIPTION)
                                    OUTPUT INSERTED.TELNUMBERSCOMPANIESID into @insertedTelNumbersCompaniesTable
                                    VALUES (@companyName)
                                END

                            UPDATE Telnumbers
                            SET  TELNUMBERSCOMPANIESID = (SELECT id from @insertedTelNumbersCompaniesTable)
                            WHERE TELNUMBERSID = (SELECT id from @insertedTelNumbersTable)
                        END
                        END
                        
                        SELECT @processCheck""";

                // Once inserted, the row gets TELNUMBERSCOMPANIESID set to phoneCompanyId, or 0
                // when none is given. With no phoneCompanyId and a companyName present, a
                // Telnumberscompanies row with that DESCRIPTION is reused or created and linked.
                // In this private batch, DESCCHECKSUM is taken from the trimmed raw description
                // with double spaces collapsed, not from the combined column.
                getLogger().debug("QUERY:: " + query);
                getLogger().debug(getParameterString(params));
                // The batch ends with SELECT @processCheck, so the value returned here is 1 after
                // an insert and 0 when the phone company id was unknown.
                result = parameterJdbcTemplate.queryForObject(query, params, Integer.class);
                if(result==0){
                    throw new NotFindTelNumbersCompaniesIdException();
                }
                // The batch does not return the new id, so it is looked up again: the latest
                // CRT_DATE row for this user and number whose TYPE is not -1. Here the number is
                // bound as the original string, not the parsed int.
                Long newTelNumberId = getNewRecordsTelNumbersId(user.getUserId().toString(), request.getCountryCode(), request.getAreaCode(), request.getTelNumber());
                // Call records still carrying the number's derived old keys are moved to group "0"
                // and linked to the new TELNUMBERSID.
                updateCallTablesForPersonalPhoneBook(request, newTelNumberId, user.getUserId().toString());
                // The stored procedure runs with a NULL argument after the rows are written; its
                // effect is defined on the database side.
                jdbcTemplate.update("EXEC SP_TELNUMBERSSEARCHCOLUMN NULL");
                return true;
            }
        } else {
            // The company-side duplicate check uses only the first number of the requested range;
            // later consecutive numbers are not checked.
            if (Boolean.TRUE.equals(checkIfCompanyNumberExist(request))) {
                return false;
            } else {
                // Only COMPANY and SITE types look for an existing group to join; other
                // non-private types keep groupId null and are grouped afterwards.
                if (request.getType().equals(TelNumberType.COMPANY.getValue()) || request.getType().equals(TelNumberType.SITE.getValue())) {
                    groupId = getGroupIdIfExist(request.getCompanyId(), user.getUserId().toString(), request.getDescription(), request.getCompanyName());
                }

                // Inserts lineCount consecutive numbers. Example: telNumber "2120000" with
                // lineCount 3 inserts 2120000, 2120001 and 2120002. A lineCount of 0 inserts
                // nothing but still runs the update pass at the end.
                for (int i = 0; i < request.getLineCount(); i++) {
                    // This is plain int addition, so a base number close to Integer.MAX_VALUE
                    // wraps to a negative value instead of failing.
                    Integer tempTelNo = Integer.parseInt(request.getTelNumber()) + i;
                    // Parameters are rebuilt for each line with the same groupId; only telNo
                    // changes.
                    var params = setTelnumberTableInsertParameters(request, groupId, user, tempTelNo);

                    // With no group, the batch leaves GROUPID unset;
                    // updateDeschecksumAndGroupIdAndCallTables assigns it after the loop.
                    if (groupId == null) {
                        // This batch matches the private one but writes neither USERID nor
                        // GROUPID, and it stores CHECKSUM of the combined DESCRIPTION column
                        // without trimming or collapsing spaces.
                        String query = """
                                DECLARE @countryCode NVARCHAR(MAX),@areacode NVARCHAR(MAX), @telno INTEGER, @companyId INTEGER,@phoneCompanyId INTEGER, @companyName NVARCHAR(MAX)
                                DECLARE @type INTEGER,@description NVARCHAR(MAX),@labels NVARCHAR(MAX),@siteid INTEGER, @userId BIGINT,@groupId NVARCHAR(MAX),@descriptionColumn NVARCHAR(MAX)
                                DECLARE @processCheck int
                                DECLARE    @insertedTelNumbersTable table (id BIGINT)
                                DECLARE    @insertedTelNumbersCompaniesTable table (id BIGINT)
                                set @processCheck = 1
                                set @countryCode= :countryCode
                                set @areacode=:areaCode
                                set @telno = :telNo
                                set @companyId =:companyId
                                set @phoneCompanyId =:phoneCompanyId
                                set @companyName =  :companyName
                                set @type = :type
                                set @description = :description
                                set @labels =:labels
                                set @siteid =  :siteId
                                set @userId =:userId
                                IF(@type = 2 )
                            BEGIN
                            SELECT @companyId = COMPANYID FROM Sites WHERE SITEID = @siteid
                            SELECT @description = SITENAME FROM Sites WHERE SITEID = @siteid
                            END
                              
                              IF((datalength(@description)>0) AND (datalength(@companyName)>0)  )
                                   BEGIN
                                   SET @descriptionColumn   = @description + ' / ' + @companyName
                                   END
                              IF((datalength(@description)=0 OR @description IS NULL) AND (datalength(@companyName)>0)  )
                                   BEGIN
                                   SET @descriptionColumn   =  @companyName
                                   END
                                   IF((datalength(@description)>0) AND (datalength(@companyName)=0 OR @companyName IS NULL)  )
                                   BEGIN
                                   SET @descriptionColumn   = @description
                                   END
                                IF (@phoneCompanyId IS NOT NULL)
                                AND NOT EXISTS (SELECT *
                                FROM Telnumberscompanies
                                WHERE TELNUMBERSCOMPANIESID = @phoneCompanyId)
                                set @processCheck = 0
                                IF (@processCheck != 0)
                                BEGIN
                                INSERT INTO Telnumbers
                                    (COUNTRYCODE, AREACODE, TELNO, HAT, COMPANYID, TYPE, DESCRIPTION, LABELS, CRT_DATE, CRT_USERID, SITEID, DESCCHECKSUM)
                                    OUTPUT INSERTED.TELNUMBERSID into @insertedTelNumbersTable
                                    VALUES( @countryCode, @areaCode, @telNo, 1, @companyId, @type, @descriptionColumn, @labels, SYSDATETIME(), @userId, @siteid, CHECKSUM(@descriptionColumn))
                                    IF(@phoneCompanyId IS NOT NULL
                                     )
                                     UPDATE Telnumbers SET TELNUMBERSCOMPANIESID = @phoneCompanyId  WHERE  TELNUMBERSID = (SELECT id from @insertedTelNumbersTable)
                                    IF(@phoneCompanyId IS
                                     NULL
                                    )
                                    UPDATE Telnumbers SET TELNUMBERSCOMPANIESID = 0  WHERE  TELNUMBERSID = (SELECT id from @insertedTelNumbersTable)
                                    IF(@phoneCompanyId IS
                                    NULL AND @companyName IS NOT NULL)
                                    BEGIN
                                    IF EXISTS(SELECT *
                                        FROM Telnumberscompanies
                                        WHERE DESCRIPTION=@companyName)
                                    BEGIN
                                        INSERT INTO   @insertedTelNumbersCompaniesTable
                                        SELECT TELNUMBERSCOMPANIESID FROM   Telnumberscompanies WHERE  DESCRIPTION=@companyName
                                    END
                                    ELSE
                                    BEGIN
                                    INSERT INTO Telnumberscompanies (DESCRIPTION)
                                    OUTPUT INSERTED.TELNUMBERSCOMPANIESID into  @insertedTelNumbersCompaniesTable
                                    VALUES (@companyName)
                                    END
                                    UPDATE Telnumbers
                                    SET  TELNUMBERSCOMPANIESID = (SELECT id from @insertedTelNumbersCompaniesTable)
                                    WHERE TELNUMBERSID = (SELECT id from @insertedTelNumbersTable)
                                    END
                                END
                        
                        SELECT @processCheck""";

                        getLogger().debug("QUERY:: " + query);
                        getLogger().debug(getParameterString(params));
                        // The stored procedure runs before the result is checked, so it also runs
                        // after an iteration that inserted nothing.
                        result = parameterJdbcTemplate.queryForObject(query, params, Integer.class);

                        jdbcTemplate.update("EXEC SP_TELNUMBERSSEARCHCOLUMN NULL");
                        // Throwing here ends the loop. Lines inserted in earlier iterations are
                        // not removed by this method.
                        if(result==0){
                            throw new NotFindTelNumbersCompaniesIdException();
                        }
                    } else {


                        // This batch writes GROUPID with the group found by getGroupIdIfExist, so
                        // every new line joins that existing group.
                        String query = """
                                DECLARE @countryCode NVARCHAR(MAX),@areacode NVARCHAR(MAX), @telno INTEGER, @companyId INTEGER,@phoneCompanyId INTEGER, @companyName NVARCHAR(MAX)
                                DECLARE @type INTEGER,@description NVARCHAR(MAX),@labels NVARCHAR(MAX),@userId BIGINT,@siteid INTEGER, @userIdLong BIGINT,@groupId NVARCHAR(MAX),@descriptionColumn NVARCHAR(MAX)
                                DECLARE @processCheck int
                                DECLARE    @insertedTelNumbersTable table (id BIGINT)
                                DECLARE    @insertedTelNumbersCompaniesTable table (id BIGINT)
                                set @processCheck = 1
                                set @countryCode= :countryCode
                                set @areacode=:areaCode
                                set @telno = :telNo
                                set @companyId =:companyId
                                set @phoneCompanyId =:phoneCompanyId
                                set @companyName =  :companyName
                                set @type = :type
                                set @description = :description
                                set @labels =:labels
                                set @siteid =  :siteId
                                set @groupId = :groupId
                                set @userId =:userId
                                IF(@type = 2)
                                BEGIN
                                SELECT @companyId = COMPANYID FROM Sites WHERE SITEID = @siteid
                                SELECT @description = SITENAME FROM Sites WHERE SITEID = @siteid
                                END
                                  
                                  IF((datalength(@description)>0) AND (datalength(@companyName)>0)  )
                                       BEGIN
                                       SET @descriptionColumn   = @description + ' / ' + @companyName
                                       END
                                  IF((datalength(@description)=0 OR @description IS NULL) AND (datalength(@companyName)>0)  )
                                       BEGIN
                                       SET @descriptionColumn   =  @companyName
                                       END
                                       IF((datalength(@description)>0) AND (datalength(@companyName)=0 OR @companyName IS NULL)  )
                                       BEGIN
                                       SET @descriptionColumn   = @description
                                       END
                                    IF (@phoneCompanyId IS NOT NULL)
                                    AND NOT EXISTS (SELECT *
                                    FROM Telnumberscompanies
                                    WHERE TELNUMBERSCOMPANIESID = @phoneCompanyId)
                                    set @processCheck = 0
                                    IF (@processCheck != 0)
                                
                                    BEGIN
                                    INSERT INTO Telnumbers
                                        (COUNTRYCODE, AREACODE, TELNO, HAT, COMPANYID, TYPE, DESCRIPTION, LABELS, CRT_DATE, CRT_USERID, GROUPID, SITEID, DESCCHECKSUM)
                                        OUTPUT INSERTED.TELNUMBERSID into @insertedTelNumbersTable
                                        VALUES ( @countryCode, @areaCode, @telNo, 1, @companyId, @type, @descriptionColumn, @labels, SYSDATETIME(), @userId, @groupId,@siteid,  CHECKSUM(@descriptionColumn))
                                        IF(@phoneCompanyId IS NOT NULL
                                        )
                                           UPDATE Telnumbers SET TELNUMBERSCOMPANIESID = @phoneCompanyId  WHERE  TELNUMBERSID = (SELECT id from @insertedTelNumbersTable)
                                        IF(@phoneCompanyId IS
                                        NULL
                                        )
                                           UPDATE Telnumbers SET TELNUMBERSCOMPANIESID = 0  WHERE  TELNUMBERSID = (SELECT id from @insertedTelNumbersTable)
                                        IF(@phoneCompanyId IS
                                        NULL AND @companyName IS NOT NULL)
                                        BEGIN
                                        IF EXISTS(SELECT *
                                          FROM Telnumberscompanies
                                          WHERE DESCRIPTION=@companyName)
                                        BEGIN
                                            INSERT INTO   @insertedTelNumbersCompaniesTable
                                            SELECT TELNUMBERSCOMPANIESID FROM   Telnumberscompanies WHERE  DESCRIPTION=@companyName
                                        END
                                       
                                        ELSE
                                        BEGIN
                                            INSERT INTO Telnumberscompanies (DESCRIPTION)
                                            OUTPUT INSERTED.TELNUMBERSCOMPANIESID into @insertedTelNumbersCompaniesTable
                                            VALUES (@companyName)
                                        END
                                        UPDATE Telnumbers
                                        SET  TELNUMBERSCOMPANIESID = (SELECT id from @insertedTelNumbersCompaniesTable)
                                        WHERE TELNUMBERSID = (SELECT id from @insertedTelNumbersTable)
                                      
                                        END
                                  
                                        
                                  
                                    END
                              
                                SELECT @processCheck""";
                        getLogger().debug("QUERY:: " + query);
                        getLogger().debug(getParameterString(params));
                        result = parameterJdbcTemplate.queryForObject(query, params, Integer.class);
                        jdbcTemplate.update("EXEC SP_TELNUMBERSSEARCHCOLUMN NULL");
                        if(result==0){
                            throw new NotFindTelNumbersCompaniesIdException();
                        }

                    }
                }

                // Runs once after all lines: it fills missing checksums, assigns groups when
                // groupId is null, and re-points the call tables for the affected rows.
                updateDeschecksumAndGroupIdAndCallTables(groupId, request, user.getUserId().toString());
                return true;
            }
        }


    }

    /**
     * Builds the directory choices for a user. It lists one entry per company reachable through
     * the user's departments, then a personal entry with value 0 (only if any company entry
     * exists), then a common entry with value -1, which is always added. Example: one company 5
     * named "Acme" gives [5:"Acme <Company_Directory>", 0:"<user name> <Private_Directory>",
     * -1:"<Common_Directory>"].
     */
    @Override
    public List<TelNumberDirectory> getAuthorisedDirectoryList(User user) {

        // The labels come from the "messages" bundle for the user's locale. A missing bundle or
        // key throws MissingResourceException.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<TelNumberDirectory> result = getCompanyPhoneBooks(user.getUserId(), resourceBundle.getString("Company_Directory"));

        // A user with no company directories therefore gets only the common entry.
        if (Boolean.FALSE.equals(result.isEmpty())) {
            TelNumberDirectory personalDirectory = new TelNumberDirectory(0, user.getName().concat(" ").concat(resourceBundle.getString("Private_Directory")));
            result.add(personalDirectory);
        }

        TelNumberDirectory commonDirectory = new TelNumberDirectory(-1, resourceBundle.getString("Common_Directory"));
        result.add(commonDirectory);

        return result;
    }

    /**
     * Counts this user's TYPE 6 rows with the same country code, area code and number; any count
     * above zero means the number already exists.
     */
    private Boolean checkIfPersonalNumberExist(User user, TelNumbersRequest request) {

        var params = new MapSqlParameterSource();
        params.addValue("viewerID", user.getUserId());
        params.addValue("countryCode", request.getCountryCode());
        params.addValue("areaCode", request.getAreaCode());
        // The number is bound as an int, so leading zeros are dropped, the same way as on insert.
        params.addValue("telNo", Integer.parseInt(request.getTelNumber()));

        String query = "SELECT COUNT (*) " +
                "FROM Telnumbers " +
                "WHERE TYPE = 6 " +
                "AND CRT_USERID = :viewerID " +
                "AND COUNTRYCODE = :countryCode " +
                "AND AREACODE = :areaCode " +
                "AND TELNO = :telNo";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        var validation = this.parameterJdbcTemplate.queryForObject(query,
                params,
                Integer.class);

        // COUNT(*) always yields one row, so unboxing the result cannot hit null.
        return validation > 0;
    }

    /**
     * Matches rows other than TYPE 6 that either belong to the given company with TYPE 1 or 2, or
     * have any TYPE above 2 regardless of company. Numbers of types above 2 are therefore unique
     * across companies. Rows with TYPE -1 match neither condition, so an inactivated number can be
     * added again.
     */
    private Boolean checkIfCompanyNumberExist(TelNumbersRequest request) {

        var params = new MapSqlParameterSource();
        params.addValue("companyId", request.getCompanyId());
        params.addValue("countryCode", request.getCountryCode());
        params.addValue("areaCode", request.getAreaCode());
        params.addValue("telNo", Integer.parseInt(request.getTelNumber()));

        String query = "SELECT COUNT (*) " +
                "FROM Telnumbers " +
                "WHERE TYPE != 6 " +
                "AND ((COMPANYID = :companyId and (TYPE = 1 OR TYPE = 2)) OR (TYPE > 2)) " +
                "AND COUNTRYCODE = :countryCode " +
                "AND AREACODE = :areaCode " +
                "AND TELNO = :telNo";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        var validation = this.parameterJdbcTemplate.queryForObject(query,
                params,
                Integer.class);

        return validation > 0;
    }

    /**
     * Returns the newest matching row's id, skipping rows with TYPE -1. queryForObject throws
     * EmptyResultDataAccessException when no row matches; that exception is not caught here, so it
     * propagates out of addNewTelNumber.
     */
    private Long getNewRecordsTelNumbersId(String userId, String countryCode, String areaCode, String telNo) {
        var params = new MapSqlParameterSource();
        params.addValue("userId", userId);
        params.addValue("countryCode", countryCode);
        params.addValue("areaCode", areaCode);
        params.addValue("telNo", telNo);

        String query = "SELECT TOP 1 TELNUMBERSID " +
                "FROM Telnumbers " +
                "WHERE USERID = :userId " +
                "AND COUNTRYCODE = :countryCode " +
                "AND AREACODE = :areaCode " +
                "AND TELNO = :telNo " +
                "AND TYPE != -1 " +
                "ORDER BY CRT_DATE DESC";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));

        return this.parameterJdbcTemplate.queryForObject(query,
                params,
                Long.class);
    }

    /**
     * Rebuilds the combined description the same way the insert batches do: "Sales" and "Acme"
     * give "Sales / Acme", and a blank description with "Acme" gives "Acme". It then returns the
     * GROUPID of the oldest matching row. A match needs the same company or company 0, and a
     * private row counts only when this user created it.
     */
    private String getGroupIdIfExist(Integer companyId, String viewerID, String description, String companyName) {
        try {
            String descriptionColumn = "";
            if (!StringUtils.isBlank(description)) {
                descriptionColumn = description;
            }
            if (!StringUtils.isBlank(description) && !StringUtils.isBlank(companyName)) {
                descriptionColumn += " / ";
            }
            if(!StringUtils.isBlank(companyName)){
                descriptionColumn+=companyName;
            }
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("companyId", companyId);
            params.addValue("userId", viewerID);
            params.addValue("description", descriptionColumn);

            // The parameter gets the same trim, double-space replacement and accent- and
            // case-insensitive collation as the DESCCHECKSUM backfill in
            // updateDeschecksumAndGroupIdAndCallTables, so the checksums compare equal for
            // equivalent descriptions.
            var query = "SELECT TOP 1 t.GROUPID" +
                    " FROM Telnumbers t" +
                    " WHERE (t.COMPANYID = :companyId or t.COMPANYID = 0)" +
                    " AND ((TYPE = 6 AND CRT_USERID = :userId) OR TYPE != 6)" +
                    " AND t.DESCCHECKSUM = CHECKSUM(CONVERT(VARCHAR(256), REPLACE(LTRIM(RTRIM(:description)), '  ', ' '))" +
                    " COLLATE Latin1_General_CI_AI)" +
                    " ORDER BY t.CRT_DATE ASC";
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(params));
            return parameterJdbcTemplate.queryForObject(query, params, String.class);

        } catch (EmptyResultDataAccessException ex) {
            getLogger().error("There is no record with the same description");
            return null;
        }
    }

    /**
     * Updates only this user's Incomingcalls and Outgoingcalls rows whose GROUPID equals either
     * derived old key: it sets group "0", the request type as CALLTYPE, and the new TELNUMBERSID.
     * It also deletes the WaitingForCallBack rows with those keys for unit type 1 of this user and
     * for unit types 2, 3 and 4 of any unit.
     */
    private void updateCallTablesForPersonalPhoneBook(TelNumbersRequest request, Long telNumbersId, String userId) {

        // The userId parameter is added only for PRIVATE requests, which is the only branch that
        // calls this method, so :userId is always bound here.
        var params = setCallTableUpdateParameters(request, "0", telNumbersId, userId);

        String query = "UPDATE Incomingcalls " +
                "SET GROUPID = :groupId , CALLTYPE = :callType , TELNUMBERSID = :telNumbersId  " +
                "WHERE (GROUPID = :shortGroup OR GROUPID = :longGroup) " +
                "AND USERID = :userId";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        parameterJdbcTemplate.update(query, params);

        query = "UPDATE Outgoingcalls " +
                "SET GROUPID = :groupId , CALLTYPE = :callType , TELNUMBERSID = :telNumbersId  " +
                "WHERE (GROUPID = :shortGroup OR GROUPID = :longGroup) " +
                " AND USERID = :userId";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        parameterJdbcTemplate.update(query, params);

        // The four DELETE statements run as one batch in a single update call and share the same
        // parameters.
        query = "DELETE FROM WaitingForCallBack " +
                "WHERE (GROUPID = :shortGroup OR GROUPID = :longGroup) " +
                "AND UnitID = :userId  AND UnitType = 1 " +
                "DELETE FROM WaitingForCallBack " +
                "WHERE (GROUPID = :shortGroup OR GROUPID = :longGroup)  " +
                "AND UnitType = 2 " +
                "DELETE FROM WaitingForCallBack " +
                "WHERE (GROUPID = :shortGroup OR GROUPID = :longGroup)  " +
                "AND UnitType = 3 " +
                "DELETE FROM WaitingForCallBack " +
                "WHERE (GROUPID = :shortGroup OR GROUPID = :longGroup)  " +
                "AND UnitType = 4 ";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        parameterJdbcTemplate.update(query, params);
    }

    /**
     * Re-points Incomingcalls and Outgoingcalls rows of the request's company that carry either
     * old key. WaitingForCallBack rows with those keys are updated when their UnitID is a user
     * whose default department belongs to the company, one of its departments, one of its sites,
     * or the company id itself.
     */
    private void updateCallTablesForCompanyPhoneBook(TelNumbersRequest request, String newGroupId, Long telNumbersId) {

        var params = setCallTableUpdateParameters(request, newGroupId, telNumbersId, null);

        String query = "UPDATE Incomingcalls " +
                "SET GROUPID = :groupId, TELNUMBERSID = :telNumbersId, CALLTYPE = :callType " +
                " WHERE COMPANYID = :companyId AND (GROUPID = :shortGroup OR GROUPID = :longGroup)";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        parameterJdbcTemplate.update(query, params);

        query = "UPDATE Outgoingcalls " +
                "SET GROUPID = :groupId, TELNUMBERSID = :telNumbersId, CALLTYPE = :callType " +
                " WHERE COMPANYID = :companyId AND (GROUPID = :shortGroup OR GROUPID = :longGroup)";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        parameterJdbcTemplate.update(query, params);

        query = "UPDATE WaitingForCallBack SET GroupID = :groupId , CallType = :callType " +
                "WHERE (GROUPID = :shortGroup OR GROUPID = :longGroup) AND (" +
                "UnitID IN (SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN " +
                "(SELECT DEPARTMENTID FROM Department WHERE COMPANYID = :companyId)) OR " +
                "UnitID IN (SELECT DEPARTMENTID FROM Department WHERE COMPANYID = :companyId) OR " +
                "UnitID IN (SELECT SITEID FROM Sites WHERE COMPANYID = :companyId) OR UnitID = :companyId)";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        parameterJdbcTemplate.update(query, params);
    }

    /**
     * The common directory has no company filter, so every call record in the three tables that
     * carries either old key is moved to the new group.
     */
    private void updateCallTablesForCommonPhoneBook(TelNumbersRequest request, String newGroupId, Long telNumbersId) {

        var params = setCallTableUpdateParameters(request, newGroupId, telNumbersId, null);

        String query = "UPDATE Incomingcalls " +
                "SET GROUPID = :groupId , TELNUMBERSID = :telNumbersId , CALLTYPE = :callType " +
                " where (GROUPID = :longGroup OR GROUPID = :shortGroup)";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        parameterJdbcTemplate.update(query, params);

        query = "UPDATE Outgoingcalls " +
                "SET GROUPID = :groupId , TELNUMBERSID = :telNumbersId , CALLTYPE = :callType " +
                " where (GROUPID = :longGroup OR GROUPID = :shortGroup)";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        parameterJdbcTemplate.update(query, params);

        query = "UPDATE WaitingForCallBack " +
                "SET GroupID = :groupId , CallType = :callType " +
                " WHERE (GROUPID = :longGroup OR GROUPID = :shortGroup)";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        parameterJdbcTemplate.update(query, params);
    }

    /**
     * Incomingcalls rows are updated only for companies other than the request's, with CALLTYPE
     * fixed to 4. Outgoingcalls and WaitingForCallBack are updated for the request's own company,
     * using the request type.
     */
    private void updateCallTablesForSitePhoneBook(TelNumbersRequest request, String newGroupId, Long telNumbersId) {

        var params = setCallTableUpdateParameters(request, newGroupId, telNumbersId, null);

        String query = "UPDATE Incomingcalls " +
                "SET GROUPID = :groupId, TELNUMBERSID = :telNumbersId, CALLTYPE = 4 " +
                " WHERE COMPANYID != :companyId AND (GROUPID = :longGroup OR GROUPID = :shortGroup)";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        parameterJdbcTemplate.update(query, params);

        query = "UPDATE Outgoingcalls " +
                "SET GROUPID = :groupId, TELNUMBERSID = :telNumbersId, CALLTYPE = :callType " +
                " WHERE COMPANYID = :companyId AND (GROUPID = :longGroup OR GROUPID = :shortGroup)";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        parameterJdbcTemplate.update(query, params);

        query = "UPDATE WaitingForCallBack SET GroupID = :groupId , CallType = :callType " +
                "WHERE (GROUPID = :shortGroup OR GROUPID = :longGroup) AND (" +
                "UnitID IN (SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN " +
                "(SELECT DEPARTMENTID FROM Department WHERE COMPANYID = :companyId)) OR " +
                "UnitID IN (SELECT DEPARTMENTID FROM Department WHERE COMPANYID = :companyId) OR " +
                "UnitID IN (SELECT SITEID FROM Sites WHERE COMPANYID = :companyId) OR UnitID = :companyId)";

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        parameterJdbcTemplate.update(query, params);
    }

    /**
     * Derives the two keys under which call records refer to a number before it has a directory
     * entry. When areaCode is not "0" and the trimmed telno length plus the areaCode length
     * exceeds 10, both keys are "-"+country+area+telno. Example: "90", "212", "12345678" (8+3=11)
     * gives "-9021212345678" for both. A null areaCode throws NullPointerException.
     */
    private HashMap<String, String> setOldGroupIDs(String countryCode, String areaCode, String telno) {
        HashMap<String, String> groupIds = new HashMap<>();
        String oldGroupIdShort;
        String oldGroupIdLong;

        if (!areaCode.equals("0") && (telno.trim().length() + areaCode.length() > 10)) {
            oldGroupIdShort = "-" + countryCode + areaCode.trim() + telno;
            oldGroupIdLong = "-" + countryCode + areaCode.trim() + telno;
        } else {
            // Otherwise telno is left-padded with zeros to 7 digits for the short key, and area
            // plus telno is padded to 10 digits for the long key. Example: "90", "212", "1234567"
            // gives short "-1234567" and long "-902121234567". Example: "90", "0", "12345" gives
            // "0012345", so short is "-0012345" and long is "-900000012345".
            if (telno.trim().length() <= 7) {
                while (telno.length() < 7) {
                    telno = "0" + telno;
                }
            }
            oldGroupIdShort = "-" + telno.trim();
            oldGroupIdLong = areaCode.trim() + telno.trim();
            while (oldGroupIdLong.length() < 10) {
                oldGroupIdLong = "0" + oldGroupIdLong;
            }
            oldGroupIdLong = "-" + countryCode.trim() + oldGroupIdLong;
        }

        groupIds.put("oldGroupIdLong", oldGroupIdLong);
        groupIds.put("oldGroupIdShort", oldGroupIdShort);
        return groupIds;
    }

    /**
     * Called once after the insert loop. The first statement gives every TYPE 1 or 2 row without a
     * DESCCHECKSUM one computed with the same normalization and collation that getGroupIdIfExist
     * uses, so those rows can be matched by later lookups. It runs over the whole table, not just
     * the new rows.
     */
    private void updateDeschecksumAndGroupIdAndCallTables(String groupId, TelNumbersRequest request, String userID) {
        StringBuilder sqlForTelNumbersId = new StringBuilder();
        List<TelNumberUpdate> list;
        String query = "UPDATE Telnumbers " +
                "SET DESCCHECKSUM = CHECKSUM(CONVERT(varchar(256),REPLACE(LTRIM(RTRIM(DESCRIPTION)),'  ',' ')) COLLATE Latin1_General_CI_AI) " +
                "WHERE DESCCHECKSUM is null and (TYPE=1 or TYPE=2)";
        getLogger().debug("QUERY:: " + query);
        jdbcTemplate.update(query);
        if (groupId == null) {
            // For each TYPE 1 or 2 row without a GROUPID, this sets GROUPID to the smallest
            // TELNUMBERSID among grouped TYPE 1/2 rows with the same company and checksum. If
            // there are none, it uses the smallest id among the ungrouped rows in that partition.
            // Example: new rows 101 and 102 with no grouped match both get 101; if grouped row 40
            // matches, both get 40 (its id, not its GROUPID).
            query = "WITH UPDATELIST AS (SELECT TELNUMBERSID, COALESCE(MINT2ID, MINT1ID) UPDATETELNUMBERSID FROM (SELECT T1.TELNUMBERSID," +
                    " T1.COMPANYID, T1.DESCCHECKSUM, MIN(T2.TELNUMBERSID) OVER (PARTITION BY T1.COMPANYID, T1.DESCCHECKSUM) MINT2ID," +
                    " MIN(T1.TELNUMBERSID) OVER (PARTITION BY T1.COMPANYID, T1.DESCCHECKSUM) MINT1ID FROM Telnumbers T1 LEFT JOIN Telnumbers T2" +
                    " ON T1.COMPANYID = T2.COMPANYID AND T1.DESCCHECKSUM = T2.DESCCHECKSUM AND T2.TYPE IN (1,2) AND T2.GROUPID IS NOT NULL" +
                    " WHERE T1.GROUPID IS NULL AND T1.TYPE IN (1,2)) A ) UPDATE T SET GROUPID = UL.UPDATETELNUMBERSID" +
                    " FROM Telnumbers T JOIN UPDATELIST UL ON T.TELNUMBERSID = UL.TELNUMBERSID";
            getLogger().debug("QUERY:: " + query);
            jdbcTemplate.update(query);

            // Fetches the rows just inserted. Company id and numbers are written into the SQL
            // text, while country and area codes are bound to the ? placeholders. Example: base
            // 2120000 with lineCount 3 gives "(TELNO = 2120000 OR TELNO = 2120001 OR TELNO =
            // 2120002)".
            sqlForTelNumbersId.append("SELECT TELNUMBERSID, GROUPID FROM Telnumbers WHERE COMPANYID = ").append(request.getCompanyId())
                    .append(" AND COUNTRYCODE = ?")
                    .append(" AND AREACODE = ?").append(" AND (TELNO = ").append(request.getTelNumber());

            for (int i = 1; i < request.getLineCount(); i++) {
                Integer tempTelNo = Integer.parseInt(request.getTelNumber()) + i;
                sqlForTelNumbersId.append(" OR TELNO = ").append(tempTelNo);
            }

            sqlForTelNumbersId.append(")");
            sqlForTelNumbersId.append(" AND TYPE != -1 ORDER BY CRT_DATE DESC");

            getLogger().debug("QUERY:: " + sqlForTelNumbersId.toString());
            // ResultSet.getLong returns 0 for a NULL column, so a row still without a GROUPID
            // yields group "0" in the loop below.
            list = jdbcTemplate.query(sqlForTelNumbersId.toString(),
                    new Object[]{request.getCountryCode(), request.getAreaCode()},
                    (resultSet, rowNum) -> TelNumberUpdate.builder()
                            .groupID(resultSet.getLong("GROUPID"))
                            .telNumbersID(resultSet.getLong("TELNUMBERSID"))
                            .build()
            );

        } else {

            // With a known group, this selects that group's TYPE 1 or 2 rows. When companyId is 0
            // it also allows TYPE 6 and 7 and adds a CRT_USERID condition that applies to every
            // selected row, not only to the private types.
            sqlForTelNumbersId.append("SELECT GROUPID AS GROUPID, TELNUMBERSID FROM Telnumbers WHERE GROUPID = ")
                    .append(groupId).append(" AND (TYPE = 1 or TYPE = 2");

            if (request.getCompanyId() != null && request.getCompanyId() == 0) {
                sqlForTelNumbersId.append(" or TYPE = 6 or TYPE = 7)").append(" AND CRT_USERID = ").append(userID);
            } else {
                sqlForTelNumbersId.append(")");
            }

            sqlForTelNumbersId.append(" AND TYPE != -1 ORDER BY CRT_DATE DESC");

            getLogger().debug("QUERY:: " + sqlForTelNumbersId.toString());
            list = jdbcTemplate.query(sqlForTelNumbersId.toString(),
                    (resultSet, rowNum) -> TelNumberUpdate.builder()
                            .groupID(resultSet.getLong("GROUPID"))
                            .telNumbersID(resultSet.getLong("TELNUMBERSID"))
                            .build()
            );
        }

        // Each row re-derives the old keys from the request's first number only, so every
        // iteration updates the same call records. Rows come back newest first, which means the
        // last write, and the one that remains, is the oldest row's. A non-zero company id updates
        // company call records (COMPANY type only) and then site records; a null or 0 company id
        // uses the common update.
        for (int j = 0; j < list.size(); j++) {
            String newGroupId = list.get(j).getGroupID().toString();
            if (request.getCompanyId() != null && request.getCompanyId() != 0) {
                if (request.getType().equals(TelNumberType.COMPANY.getValue())) {
                    updateCallTablesForCompanyPhoneBook(request, newGroupId, list.get(j).getTelNumbersID());
                }
                updateCallTablesForSitePhoneBook(request, newGroupId, list.get(j).getTelNumbersID());
            } else {
                updateCallTablesForCommonPhoneBook(request, newGroupId, list.get(j).getTelNumbersID());
            }
        }
    }

    /**
     * Lists the distinct companies of the departments linked to the user in Userextension. Each
     * label is the company name, a space, and the localized directory text, e.g. "Acme
     * <Company_Directory>".
     */
    private List<TelNumberDirectory> getCompanyPhoneBooks(Integer userId, String companyDirectoryString) {
        try {
            getLogger().debug("QUERY:: " +
                    "select Company.COMPANYID as id, Company.COMPANYNAME from (select distinct COMPANYID from Department " +
                    "where DEPARTMENTID in " +
                    "(select DEPARTMENTID from Userextension where USERID = ?) ) tb " +
                    "inner join Company on Company.COMPANYID = tb.COMPANYID");
            List<TelNumberDirectory> list = jdbcTemplate.query("select Company.COMPANYID as id, Company.COMPANYNAME from " +
                            "(select distinct COMPANYID from Department " +
                            "where DEPARTMENTID in " +
                            "(select DEPARTMENTID from Userextension where USERID = ?) ) tb " +
                            "inner join Company on Company.COMPANYID = tb.COMPANYID",
                    new Object[]{userId},
                    (resultSet, rowNum) -> TelNumberDirectory.builder()
                            .value(resultSet.getInt("id"))
                            .text(resultSet.getString("COMPANYNAME").concat(" ") + companyDirectoryString)
                            .build()
            );
            return list;
        } catch (EmptyResultDataAccessException exception) {
            return new ArrayList<>();
        }

    }

    /**
     * Builds the named parameters shared by the three insert batches. A null siteId becomes 0.
     * groupId is bound only when it is non-null, which is enough because only the batches that
     * reference :groupId run with a group. phoneCompanyId may be null, and the batches treat SQL
     * NULL as "no phone company given".
     */
    private MapSqlParameterSource setTelnumberTableInsertParameters(TelNumbersRequest request, String groupId, User user, Integer telNo) {
        var params = new MapSqlParameterSource();
        params.addValue("countryCode", request.getCountryCode());
        params.addValue("areaCode", request.getAreaCode());
        params.addValue("telNo", telNo);
        params.addValue("companyId", request.getCompanyId());
        params.addValue("companyName", request.getCompanyName());
        params.addValue("type", request.getType());
        params.addValue("description", request.getDescription());
        params.addValue("labels", request.getLabel());
        params.addValue("siteId", request.getSiteId() == null ? 0 : request.getSiteId());
        params.addValue("userId", user.getUserId().toString());
        params.addValue("phoneCompanyId", request.getPhoneCompanyId());


        if (Objects.nonNull(groupId)) {
            params.addValue("groupId", groupId);
        }

        // Only the private batch writes USERID, and it reads it from userIdLong; Long.parseLong
        // throws NumberFormatException if the user id's text is not a valid long.
        if (request.getType().equals(TelNumberType.PRIVATE.getValue())) {
            params.addValue("userIdString", user.getUserId().toString());
            params.addValue("userIdLong", Long.parseLong(user.getUserId().toString()));
        }
        return params;
    }

    /**
     * Binds the new group, the call type (the request's type) and the new TELNUMBERSID, together
     * with the old short and long keys derived from the request's first number. userId is bound
     * only for PRIVATE requests, because only the personal update refers to it.
     */
    private MapSqlParameterSource setCallTableUpdateParameters(TelNumbersRequest request, String newGroupId, Long telNumbersId, String userId) {
        var params = new MapSqlParameterSource();
        var groupIds = setOldGroupIDs(request.getCountryCode(), request.getAreaCode(), request.getTelNumber());
        String oldGroupIdShort = groupIds.get("oldGroupIdShort");
        String oldGroupIdLong = groupIds.get("oldGroupIdLong");

        params.addValue("companyId", request.getCompanyId());
        if (request.getType().equals(TelNumberType.PRIVATE.getValue())) {
            params.addValue("userId", userId);
        }
        params.addValue("groupId", newGroupId);
        params.addValue("callType", request.getType());
        params.addValue("telNumbersId", telNumbersId);
        params.addValue("shortGroup", oldGroupIdShort);
        params.addValue("longGroup", oldGroupIdLong);
        return params;
    }

    /**
     * Sets TYPE to -1 for every number of the site. Rows with -1 are skipped by
     * getNewRecordsTelNumbersId, doesGivenTelNoExist and the row fetches in
     * updateDeschecksumAndGroupIdAndCallTables, and they do not count as duplicates in
     * checkIfCompanyNumberExist.
     */
    @Override
    public void setTelNoInactiveOfSites(Long siteId) {
        String query = "UPDATE Telnumbers SET [TYPE] = CAST('-1' AS SMALLINT) WHERE SITEID = :siteId";
        var params = new MapSqlParameterSource();
        params.addValue("siteId", siteId);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        parameterJdbcTemplate.update(query, params);

    }

    /**
     * Each map's "text" entry is parsed into country code, area code and number, with "TR" as the
     * region argument, and the matching row of the site gets TYPE -1. A map without "text" throws
     * NullPointerException.
     */
    @Override
    public void setTelNoInactive(List<Map> telNumbers, Long siteId)
    {
        for (Map enties:telNumbers) {
            TelNumberEntity telNumberEntity = PhoneNumberFormat.extractCountryAndAreaCodeFromPhone(enties.get("text").toString(), "TR");
            // A number that cannot be parsed ends the whole method: later entries are not
            // processed, and updates already made stay in place.
            if (Objects.isNull(telNumberEntity)) return;
            String query = "UPDATE Telnumbers SET [TYPE] = CAST('-1' AS SMALLINT) WHERE SITEID = :siteId AND COUNTRYCODE = :counryCode AND AREACODE = :areaCode AND TELNO = :telNo";
            var params = new MapSqlParameterSource();
            params.addValue("siteId", siteId);
            params.addValue("counryCode", telNumberEntity.getCountryCode());
            params.addValue("areaCode", telNumberEntity.getAreaCode());
            params.addValue("telNo", telNumberEntity.getTelNo());
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(params));
            parameterJdbcTemplate.update(query, params);
        }
    }

    /**
     * Counts rows with this number whose TYPE is not 6, -1 or 1. Callers must pass the area code
     * before the country code, the reverse of the column order in the query.
     */
    @Override
    public boolean doesGivenTelNoExist(Integer areaCode, Integer countryCode, String telNo) {
        String query = "SELECT COUNT(*) FROM Telnumbers WHERE COUNTRYCODE = :country AND AREACODE = :area AND TELNO = :telNo AND TYPE != 6 AND TYPE != -1 AND TYPE != 1";
        var params = new MapSqlParameterSource();
        params.addValue("country", countryCode);
        params.addValue("area", areaCode);
        params.addValue("telNo", telNo);
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(params));
        int count = parameterJdbcTemplate.queryForObject(query, params, Integer.class);

        return count > 0;
    }

    /**
     * The single constructor receives both templates, so Spring injects them when it creates the
     * bean.
     */
    public TelNumberRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate,
                               final JdbcTemplate jdbcTemplate) {
        this.parameterJdbcTemplate = parameterJdbcTemplate;
        this.jdbcTemplate = jdbcTemplate;
    }

}
