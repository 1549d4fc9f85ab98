/*
 * Native SQL Server statements for the Telnumbers table and the call tables tied to it, kept as
 * constants whose named parameters (:name) are bound by the caller, except two that use positional
 * ? markers. The three insert scripts copy their parameters into local variables. When type is 2
 * they take the company and description from Sites, then build the stored description from
 * description and company name. They refuse to insert when a given phone company id is missing,
 * link the new row to a Telnumberscompanies entry, and end by selecting 1 (inserted) or 0
 * (refused). The update statements move call and callback rows from an old short or long group id
 * to a new one, and the two backfill statements fill DESCCHECKSUM, which the GROUPID backfill
 * partitions and joins on.
 */
package com.evberex.communicationsuite.persistence.statements.telnumbers;

/**
 * This class is used to store native SQL statements for Telnumbers table
 *
 */
public class TelNumbersSqlStatements {

	/**
	 * Counts type 6 rows that the given viewer created with exactly this country code, area code
	 * and number, so a non-zero result means the viewer already has this number among those rows.
	 * COUNT yields 0, not null, when nothing matches. For example, a row with the same number but
	 * created by another user, or with another type, is not counted.
	 */
	public static final String CHECK_PERSONAL_NUMBER =  "SELECT COUNT (*) FROM Telnumbers WHERE TYPE = 6 AND CRT_USERID = :viewerID AND COUNTRYCODE = :countryCode AND AREACODE = :areaCode AND TELNO = :telNo";
	
	/**
	 * Counts rows of any type other than 6 that carry this exact number. Types 1 and 2 are counted
	 * only within the given company, while any type above 2 is counted whatever its company. Types
	 * 0 and below, such as -1, never match. For example, with companyId 5, a type 2 row of company
	 * 7 holding the same number is ignored, but a type 3 row of company 7 is counted.
	 */
	public static final String CHECK_COMPANY_NUMBER =  "SELECT COUNT (*) FROM Telnumbers "
                                                            + "WHERE TYPE != 6 AND "   
                                                            + "((COMPANYID = :companyId and (TYPE = 1 OR TYPE = 2)) OR "   
                                                            + "(TYPE > 2)) AND "
                                                            + "COUNTRYCODE = :countryCode AND AREACODE = :areaCode AND TELNO = :telNo";

	
	/**
	 * This SQL statement is used to insert personal telephone number into Database
	 */
	public static final String ADD_PERSONAL_TEL_NUMBER = 	  "DECLARE @countryCode NVARCHAR(MAX),@areacode NVARCHAR(MAX), @telno INTEGER,@phoneCompanyId INTEGER, @companyId INTEGER, @companyName NVARCHAR(MAX) "
			                                                + "DECLARE @type INTEGER,@description NVARCHAR(MAX),@labels NVARCHAR(MAX),@siteid INTEGER,@userId BIGINT, @userIdLong BIGINT,@groupId NVARCHAR(MAX),@descriptionColumn NVARCHAR(MAX) "
			                                                + "DECLARE @processCheck int "
			                                                + "DECLARE @insertedTelNumbersTable table (id BIGINT) "
			                                                + "DECLARE @insertedTelNumbersCompaniesTable table (id BIGINT) "
			                                                
			                                                + "set @processCheck = 1 "

			                                                
			                                                + "set @countryCode= :countryCode "
			                                                + "set @areacode=:areaCode "
			                                                + "set @telno = :telNo "
			                                                + "set @companyId =:companyId "
			                                                + "set @phoneCompanyId =:phoneCompanyId "
			                                                + "set @companyName =  :companyName "
			                                                + "set @type = :type "
			                                                + "set @description = :description "
			                                                + "set @labels =:labels "
			                                                + "set @siteid =  :siteId "
			                                                + "set @userIdLong =:userIdLong "
			                                                + "set @groupId = :groupId "
			                                                + "set @userId =:userId "


                                                            + "IF(@type = 2 ) "
                                                            + "BEGIN "
                                                                + "SELECT @companyId = COMPANYID "
                                                                + "FROM Sites "
                                                                + "WHERE SITEID = @siteid "

                                                                + "SELECT @description = SITENAME "
                                                                + "FROM Sites "
                                                                + "WHERE SITEID = @siteid "
                                                            + "END  "

                                                            + "IF((datalength(@description)>0) AND (datalength(@companyName)>0)   ) "
                                                            + "BEGIN   "
                                                                + "SET @descriptionColumn = @description + ' / ' + @companyName "
                                                            + "END "
                                                          
                                                            + "IF((datalength(@description)=0 OR @description IS NULL) AND (datalength(@companyName)>0)   ) "
                                                            + "BEGIN   "
                                                                + "SET @descriptionColumn =  @companyName "
                                                            + "END " 

                                                            + "IF((datalength(@description)>0) AND (datalength(@companyName)=0 OR @companyName IS NULL)   ) "
                                                            + "BEGIN   "
                                                                + "SET @descriptionColumn = @description "
                                                            + "END "
                                                            
                                                            + "IF (@phoneCompanyId IS NOT NULL) AND NOT EXISTS (SELECT * FROM Telnumberscompanies WHERE TELNUMBERSCOMPANIESID = @phoneCompanyId) "
                                                                + "set @processCheck = 0 "

			                                                + "IF (@processCheck != 0) "
		                                                    + "BEGIN "

			                                                    + "INSERT INTO Telnumbers  "
			                                                    + "(COUNTRYCODE, AREACODE, TELNO, HAT, COMPANYID, "
			                                                    + "TYPE, DESCRIPTION, LABELS, CRT_DATE, "
			                                                    + "CRT_USERID, SITEID, USERID, DESCCHECKSUM, GROUPID)  "
			                                                    + "OUTPUT INSERTED.TELNUMBERSID into @insertedTelNumbersTable "
			                                                    + "VALUES ( @countryCode, @areaCode, @telNo, 1, @companyId,"
			                                                    + " @type, @descriptionColumn , @labels, SYSDATETIME(),"
			                                                    + " @userId, @siteid, @userIdLong,  "
			                                                    + "CHECKSUM(CONVERT(varchar(256),REPLACE(LTRIM(RTRIM(@description)),'  ',' '))), @groupId) "

			                                                    + "IF(@phoneCompanyId IS NOT NULL  ) "
			                                                    + "UPDATE Telnumbers SET TELNUMBERSCOMPANIESID = @phoneCompanyId WHERE TELNUMBERSID = (SELECT id from @insertedTelNumbersTable) "

			                                                    + "IF(@phoneCompanyId IS  NULL  ) "
			                                                    + "UPDATE Telnumbers SET TELNUMBERSCOMPANIESID = 0 WHERE TELNUMBERSID = (SELECT id from @insertedTelNumbersTable) "
                                                            
                                                                + "IF(@phoneCompanyId IS  NULL AND @companyName IS NOT NULL) "
                                                                + "BEGIN "
                                                                       + "IF EXISTS(SELECT * FROM Telnumberscompanies WHERE DESCRIPTION=@companyName)  "
                                                                + "BEGIN "
                                                                + "     INSERT INTO @insertedTelNumbersCompaniesTable SELECT TELNUMBERSCOMPANIESID FROM Telnumberscompanies WHERE DESCRIPTION=@companyName  "
                                                                 + "END  "

                                                                 + "ELSE  BEGIN "
                                                                 + "     INSERT INTO Telnumberscompanies (DESCRIPTION) "
                                                                 + "     OUTPUT INSERTED.TELNUMBERSCOMPANIESID into @insertedTelNumbersCompaniesTable "
                                                                 + "     VALUES (@companyName) "

                                                                 + " END "
                                                                 + "UPDATE Telnumbers SET TELNUMBERSCOMPANIESID = (SELECT id from @insertedTelNumbersCompaniesTable) WHERE TELNUMBERSID = (SELECT id from @insertedTelNumbersTable) "
                                                            + "END "
		                                                + "END "
			                                            + "SELECT @processCheck  ";
	
	
	
	/**
	 * This SQL statement is used to insert non-personal with group id
	 */
	public static final String ADD_TEL_NUMBER_WITH_GROUPID =    "DECLARE @countryCode NVARCHAR(MAX),@areacode NVARCHAR(MAX), @telno INTEGER, @companyId INTEGER,@phoneCompanyId INTEGER, @companyName NVARCHAR(MAX) "
			                                                    + "DECLARE @type INTEGER,@description NVARCHAR(MAX),@labels NVARCHAR(MAX),@userId BIGINT,@siteid INTEGER, @userIdLong BIGINT,@groupId NVARCHAR(MAX),@descriptionColumn NVARCHAR(MAX) "
			                                                    + "DECLARE @processCheck int "
			                                                    + "DECLARE @insertedTelNumbersTable table (id BIGINT) "
			                                                    + "DECLARE @insertedTelNumbersCompaniesTable table (id BIGINT) "
			                                                    
			                                                    + "set @processCheck = 1 "

			                                                    
			                                                    + "set @countryCode= :countryCode "
			                                                    + "set @areacode=:areaCode "
			                                                    + "set @telno = :telNo "
			                                                    + "set @companyId =:companyId "
			                                                    + "set @phoneCompanyId =:phoneCompanyId "
			                                                    + "set @companyName =  :companyName "
			                                                    + "set @type = :type "
			                                                    + "set @description = :description "
			                                                    + "set @labels =:labels "
			                                                    + "set @siteid =  :siteId "
			                                                    + "set @groupId = :groupId "
			                                                    + "set @userId =:userId "


                                                                + "IF(@type = 2) "
                                                                + "BEGIN "
                                                                    + "SELECT @companyId = COMPANYID "
                                                                    + "FROM Sites "
                                                                    + "WHERE SITEID = @siteid "

                                                                    + "SELECT @description = SITENAME "
                                                                    + "FROM Sites "
                                                                    + "WHERE SITEID = @siteid "
                                                                + "END  "

                                                                + "IF((datalength(@description)>0) AND (datalength(@companyName)>0)   ) "
                                                                + "BEGIN   "
                                                                    + "SET @descriptionColumn = @description + ' / ' + @companyName "
                                                                + "END "
                                                              
                                                                + "IF((datalength(@description)=0 OR @description IS NULL) AND (datalength(@companyName)>0)   ) "
                                                                + "BEGIN   "
                                                                    + "SET @descriptionColumn =  @companyName "
                                                                + "END " 

                                                                + "IF((datalength(@description)>0) AND (datalength(@companyName)=0 OR @companyName IS NULL)   ) "
                                                                + "BEGIN   "
                                                                    + "SET @descriptionColumn = @description "
                                                                + "END "
                                                                
                                                                + "IF (@phoneCompanyId IS NOT NULL) AND NOT EXISTS (SELECT * FROM Telnumberscompanies WHERE TELNUMBERSCOMPANIESID = @phoneCompanyId) "
                                                                    + "set @processCheck = 0 "

			                                                    + "IF (@processCheck != 0) "
		                                                    	+ "BEGIN "

			                                                        + "INSERT INTO Telnumbers  "
			                                                        + "(COUNTRYCODE, AREACODE, TELNO, HAT, COMPANYID, "
			                                                        + "TYPE, DESCRIPTION, LABELS, CRT_DATE, "
			                                                        + "CRT_USERID, GROUPID, SITEID, DESCCHECKSUM)  "
			                                                        + "OUTPUT INSERTED.TELNUMBERSID into @insertedTelNumbersTable "
			                                                        + "VALUES ( @countryCode, @areaCode, @telNo, 1, @companyId,"
			                                                        + " @type, @descriptionColumn, @labels, SYSDATETIME(),"
			                                                        + " @userId, @groupId,@siteid, "
			                                                        + " CHECKSUM(@descriptionColumn)) "

			                                                        + "IF(@phoneCompanyId IS NOT NULL  ) "
			                                                        + "UPDATE Telnumbers SET TELNUMBERSCOMPANIESID = @phoneCompanyId WHERE TELNUMBERSID = (SELECT id from @insertedTelNumbersTable) "

			                                                        + "IF(@phoneCompanyId IS  NULL  ) "
			                                                        + "UPDATE Telnumbers SET TELNUMBERSCOMPANIESID = 0 WHERE TELNUMBERSID = (SELECT id from @insertedTelNumbersTable) "
                                                                    
                                                                    + "IF(@phoneCompanyId IS  NULL AND @companyName IS NOT NULL) "
                                                                    + "BEGIN "
                                                                           + "IF EXISTS(SELECT * FROM Telnumberscompanies WHERE DESCRIPTION=@companyName)  "
                                                                    + "BEGIN "
                                                                    + "     INSERT INTO @insertedTelNumbersCompaniesTable SELECT TELNUMBERSCOMPANIESID FROM Telnumberscompanies WHERE DESCRIPTION=@companyName  "
                                                                     + "END  "

                                                                     + "ELSE  BEGIN "
                                                                     + "     INSERT INTO Telnumberscompanies (DESCRIPTION) "
                                                                     + "     OUTPUT INSERTED.TELNUMBERSCOMPANIESID into @insertedTelNumbersCompaniesTable "
                                                                     + "     VALUES (@companyName) "

                                                                     + " END "
                                                                     + "UPDATE Telnumbers SET TELNUMBERSCOMPANIESID = (SELECT id from @insertedTelNumbersCompaniesTable) WHERE TELNUMBERSID = (SELECT id from @insertedTelNumbersTable) "
                                                                + "END "
		                                                    + "END "
			                                            + "SELECT @processCheck ";
	

	
	/**
	 * This SQL statement is used to insert non-personal telephone numbers into Database.
	 */
	public static final String ADD_TEL_NUMBER = 			  "DECLARE @countryCode NVARCHAR(MAX),@areacode NVARCHAR(MAX), @telno INTEGER, @companyId INTEGER,@phoneCompanyId INTEGER, @companyName NVARCHAR(MAX) "
			                                                  + "DECLARE @type INTEGER,@description NVARCHAR(MAX),@labels NVARCHAR(MAX),@siteid INTEGER, @userId BIGINT,@groupId NVARCHAR(MAX),@descriptionColumn NVARCHAR(MAX) "
			                                                  + "DECLARE @processCheck int "
			                                                  + "DECLARE @insertedTelNumbersTable table (id BIGINT) "
			                                                  + "DECLARE @insertedTelNumbersCompaniesTable table (id BIGINT) "
			                                                  + "set @processCheck = 1 "

			                                                  
			                                                  + "set @countryCode= :countryCode "
			                                                  + "set @areacode=:areaCode "
			                                                  + "set @telno = :telNo "
			                                                  + "set @companyId =:companyId "
			                                                  + "set @phoneCompanyId =:phoneCompanyId "
			                                                  + "set @companyName =  :companyName "
			                                                  + "set @type = :type "
			                                                  + "set @description = :description "
			                                                  + "set @labels =:labels "
			                                                  + "set @siteid =  :siteId "
			                                                  + "set @userId =:userId "


                                                              + "IF(@type = 2 ) "
                                                              + "BEGIN "
                                                                  + "SELECT @companyId = COMPANYID "
                                                                  + "FROM Sites "
                                                                  + "WHERE SITEID = @siteid "

                                                                  + "SELECT @description = SITENAME "
                                                                  + "FROM Sites "
                                                                  + "WHERE SITEID = @siteid "
                                                              + "END  "

                                                              + "IF((datalength(@description)>0) AND (datalength(@companyName)>0)   ) "
                                                              + "BEGIN   "
                                                                  + "SET @descriptionColumn = @description + ' / ' + @companyName "
                                                              + "END "
                                                            
                                                              + "IF((datalength(@description)=0 OR @description IS NULL) AND (datalength(@companyName)>0)   ) "
                                                              + "BEGIN   "
                                                                  + "SET @descriptionColumn =  @companyName "
                                                              + "END " 

                                                              + "IF((datalength(@description)>0) AND (datalength(@companyName)=0 OR @companyName IS NULL)   ) "
                                                              + "BEGIN   "
                                                                  + "SET @descriptionColumn = @description "
                                                              + "END "
                                                              
                                                              + "IF (@phoneCompanyId IS NOT NULL) AND NOT EXISTS (SELECT * FROM Telnumberscompanies WHERE TELNUMBERSCOMPANIESID = @phoneCompanyId) "
                                                              	+ "set @processCheck = 0 "

			                                                  + "IF (@processCheck != 0) "
		                                                      + "BEGIN "

			                                                      + "INSERT INTO Telnumbers  "
			                                                      + "(COUNTRYCODE, AREACODE, TELNO, HAT, COMPANYID, "
			                                                      + "TYPE, DESCRIPTION, LABELS, CRT_DATE, "
			                                                      + "CRT_USERID, SITEID, DESCCHECKSUM)  "
			                                                      + "OUTPUT INSERTED.TELNUMBERSID into @insertedTelNumbersTable "
			                                                      + "VALUES("
			                                                      + " @countryCode, @areaCode, @telNo, 1, @companyId,"
			                                                      + " @type, @descriptionColumn, @labels, SYSDATETIME(),"
			                                                      + " @userId, @siteid, CHECKSUM(@descriptionColumn)) "

			                                                      + "IF(@phoneCompanyId IS NOT NULL  ) "
			                                                      + "UPDATE Telnumbers SET TELNUMBERSCOMPANIESID = @phoneCompanyId WHERE TELNUMBERSID = (SELECT id from @insertedTelNumbersTable) "
			                                                      + "IF(@phoneCompanyId IS  NULL  ) "
			                                                      + "UPDATE Telnumbers SET TELNUMBERSCOMPANIESID = 0 WHERE TELNUMBERSID = (SELECT id from @insertedTelNumbersTable) "
                                                                  
                                                                  + "IF(@phoneCompanyId IS  NULL AND @companyName IS NOT NULL) "
                                                                  + "BEGIN "
                                                                         + "IF EXISTS(SELECT * FROM Telnumberscompanies WHERE DESCRIPTION=@companyName)  "
                                                                  + "BEGIN "
                                                                  + "     INSERT INTO @insertedTelNumbersCompaniesTable SELECT TELNUMBERSCOMPANIESID FROM Telnumberscompanies WHERE DESCRIPTION=@companyName  "
                                                                   + "END ELSE  BEGIN "
                                                                   + "     INSERT INTO Telnumberscompanies (DESCRIPTION) "
                                                                   + "     OUTPUT INSERTED.TELNUMBERSCOMPANIESID into @insertedTelNumbersCompaniesTable "
                                                                   + "     VALUES (@companyName) "

                                                                   + " END "
                                                                   + "UPDATE Telnumbers SET TELNUMBERSCOMPANIESID = (SELECT id from @insertedTelNumbersCompaniesTable) WHERE TELNUMBERSID = (SELECT id from @insertedTelNumbersTable) "
                                                              + "END "
		                                                  + "END "
			                                              + "SELECT @processCheck  ";
	
	
	/**
	 * This SQL statement is used to update incoming calls TelNumbersID from old to new id for private first level numbers
	 */
	public static final String UPDATE_INCOMINGCALLS_FOR_PRIVATE_NUMBER = "UPDATE Incomingcalls SET GROUPID = :groupId , CALLTYPE = :callType , TELNUMBERSID = :telNumbersId  WHERE (GROUPID = :shortGroup OR GROUPID = :longGroup) AND USERID = :userId"; 
	
	
	/**
	 * This SQL statement is used to update outgoing calls TelNumbersID from old to new id for private first level numbers
	 */
	public static final String UPDATE_OUTGOINGCALLS_FOR_PRIVATE_NUMBER = "UPDATE Outgoingcalls SET GROUPID = :groupId , CALLTYPE = :callType , TELNUMBERSID = :telNumbersId  WHERE (GROUPID = :shortGroup OR GROUPID = :longGroup)  AND USERID = :userId";
	
	
	/**
	 * This SQL statement is used to delete numbers from WaitingForCallBack table
	 */
	public static final String DELETE_FROM_WAITINGFORCALLBACK_FOR_PRIVATE_NUMBER = "DELETE FROM WaitingForCallBack WHERE (GROUPID = :shortGroup OR GROUPID = :longGroup) AND UnitID = :userId  AND UnitType = 1 "
			+ "DELETE FROM WaitingForCallBack WHERE (GROUPID = :shortGroup OR GROUPID = :longGroup)  AND UnitType = 2 "
			+ "DELETE FROM WaitingForCallBack WHERE (GROUPID = :shortGroup OR GROUPID = :longGroup)  AND UnitType = 3 "
			+ "DELETE FROM WaitingForCallBack WHERE (GROUPID = :shortGroup OR GROUPID = :longGroup)  AND UnitType = 4 ";
		
	
	/**
	 * This SQL statement is used to update incoming calls TelNumbersID from old to new id for users, departments, companies, sites and constants first level numbers
	 */
	public static final String UPDATE_INCOMINGCALLS_FOR_COMPANY_NUMBER = "UPDATE Incomingcalls SET GROUPID = :groupId, TELNUMBERSID = :telNumbersId, CALLTYPE = :callType "
			                                     + " WHERE COMPANYID = :companyId AND (GROUPID = :shortGroup OR GROUPID = :longGroup)";
	
	
	/**
	 * This SQL statement is used to update outgoing calls TelNumbersID from old to new id for users, departments, companies, sites and constants first level numbers
	 */
	public static final String UPDATE_OUTGOINGCALLS_FOR_COMPANY_NUMBER = "UPDATE Outgoingcalls SET GROUPID = :groupId, TELNUMBERSID = :telNumbersId, CALLTYPE = :callType "
			                                     + " WHERE COMPANYID = :companyId AND (GROUPID = :shortGroup OR GROUPID = :longGroup)";
	
	
	/**
	 * This SQL statement is used to update numbers in WaitingForCallBack table
	 */
	public static final String UPDATE_WAITINGFORCALLBACK_FOR_COMPANY_NUMBER = "UPDATE WaitingForCallBack SET GroupID = :groupId , CallType = :callType "
			                                                                + "WHERE (GROUPID = :shortGroup OR GROUPID = :longGroup) "
                			                                                    + "AND (UnitID IN (SELECT USERID FROM Users WHERE DEFAULTDEPARTMENTID IN "
                			                                                    + "(SELECT DEPARTMENTID FROM Department WHERE COMPANYID = :companyId)) "
                			                                                    + "OR UnitID IN (SELECT DEPARTMENTID FROM Department WHERE COMPANYID = :companyId) "
                			                                                    + "OR UnitID IN (SELECT SITEID FROM Sites WHERE COMPANYID = :companyId) "
                			                                                    + "OR UnitID = :companyId)";
	

	
	
	/**
	 * This SQL statement is used to update incoming calls TelNumbersID from old to new id for private second level common numbers
	 */
	public static final String UPDATE_INCOMINGCALLS_FOR_COMMON_NUMBER = "UPDATE Incomingcalls SET GROUPID = :groupId , TELNUMBERSID = :telNumbersId , CALLTYPE = :callType "
			                                                            + " where (GROUPID = :longGroup OR GROUPID = :shortGroup)";
	
	
	/**
	 * This SQL statement is used to update outgoing calls TelNumbersID from old to new id for private second level common numbers
	 */
	public static final String UPDATE_OUTGOINGCALLS_FOR_COMMON_NUMBER = "UPDATE Outgoingcalls SET GROUPID = :groupId , TELNUMBERSID = :telNumbersId , CALLTYPE = :callType "
			                                                            + " where (GROUPID = :longGroup OR GROUPID = :shortGroup)";
	
	
	/**
	 * This SQL statement is used to update numbers in WaitingForCallBack table
	 */
	public static final String UPDATE_WAITINGFORCALLBACK_FOR_COMMON_NUMBER = "UPDATE WaitingForCallBack SET GroupID = :groupId , CallType = :callType "
			                                                                + " WHERE (GROUPID = :longGroup OR GROUPID = :shortGroup)";
	
	
	/**
	 * This SQL statement is used to update incoming calls TelNumbersID from old to new id for sites second level numbers
	 */
	public static final String UPDATE_INCOMINGCALLS_FOR_SITE_NUMBER = "UPDATE Incomingcalls SET GROUPID = :groupId, TELNUMBERSID = :telNumbersId, CALLTYPE = 4 "
			                                      + " WHERE COMPANYID != :companyId AND (GROUPID = :longGroup OR GROUPID = :shortGroup)";
	
	/**
	 * This SQL statement is used to update outgoing calls TelNumberID from old to new id for sites second level numbers
	 */
	public static final String UPDATE_OUTGOINGCALLS_FOR_SITE_NUMBER = "UPDATE Outgoingcalls SET GROUPID = :groupId, TELNUMBERSID = :telNumbersId, CALLTYPE = :callType "
			                                       + " WHERE COMPANYID = :companyId AND (GROUPID = :longGroup OR GROUPID = :shortGroup)";
	
	
	/**
	 * This SQL statement returns TELNUMBERSID according to telNumber
	 */
	public static final String GET_TELNUMBER_ID = "SELECT TOP 1 TELNUMBERSID FROM Telnumbers WHERE " + 
			                                         "USERID = :userId AND COUNTRYCODE = :countryCode AND " + 
			                                         "AREACODE = :areaCode AND TELNO = :telNo AND TYPE != -1 " + 
			                                         "ORDER BY CRT_DATE DESC";
	
	
	/**
	 * This SQL statement returns group id for given description if exists
	 */
	public static final String GET_GROUPID_BY_DESCRIPTION = "SELECT TOP 1 t.GROUPID FROM Telnumbers t WHERE (t.COMPANYID = :companyId or t.COMPANYID = 0) AND ((TYPE = 6 AND CRT_USERID = :userId) OR TYPE != 6) AND " + 
			"t.DESCCHECKSUM = CHECKSUM(CONVERT(VARCHAR(256), REPLACE(LTRIM(RTRIM(:description)), '  ', ' ')) COLLATE Latin1_General_CI_AI) " + 
			"ORDER BY t.CRT_DATE ASC";
	
	
	/**
	 *  Fills DESCCHECKSUM for older company and site records that do not have it yet
	 */
	public static final String UPDATE_TELNUMBERS_TABLE_FOR_DESCCHECKSUM = "UPDATE Telnumbers SET DESCCHECKSUM = CHECKSUM(CONVERT(varchar(256),REPLACE(LTRIM(RTRIM(DESCRIPTION)),'  ',' ')) COLLATE Latin1_General_CI_AI) WHERE DESCCHECKSUM is null and (TYPE=1 or TYPE=2)";
	
	
	/**
	 * Fills GROUPID for older records that do not have it yet
	 * 1. GROUPID is updated for those phone numbers which has same company ID, description and 
	 *    if such multiple rows with same companyID has already some groupID value then same value will be set for them
	 */
	public static final String UPDATE_TELNUMBERS_TABLE_FOR_GROUPID = "WITH UPDATELIST AS (SELECT TELNUMBERSID, COALESCE(MINT2ID, MINT1ID) UPDATETELNUMBERSID FROM "
																    + "(SELECT T1.TELNUMBERSID, T1.COMPANYID, T1.DESCCHECKSUM, MIN(T2.TELNUMBERSID) OVER (PARTITION BY T1.COMPANYID, T1.DESCCHECKSUM) MINT2ID, "
																    + "MIN(T1.TELNUMBERSID) OVER (PARTITION BY T1.COMPANYID, T1.DESCCHECKSUM) MINT1ID "
																    + "FROM Telnumbers T1 "
																    + "LEFT JOIN Telnumbers T2 ON T1.COMPANYID = T2.COMPANYID AND T1.DESCCHECKSUM = T2.DESCCHECKSUM AND T2.TYPE IN (1,2) AND T2.GROUPID IS NOT NULL "
																    + "WHERE T1.GROUPID IS NULL AND T1.TYPE IN (1,2)) A ) "
																    + "UPDATE T SET GROUPID = UL.UPDATETELNUMBERSID FROM Telnumbers T JOIN UPDATELIST UL ON T.TELNUMBERSID = UL.TELNUMBERSID";
	
	
	/**
	 * This SQL statement returns count of WaitingForCallback records for given group ids
	 */
	public static final String GET_WAITINGFORCALLBACK_COUNT_FOR_COMMON = "SELECT COUNT (*) FROM WaitingForCallBack WHERE (GROUPID = ? OR GROUPID = ?)";
	
	
	/**
	 * This SQL statement returns the companies of the departments of given userId 
	 */
	public static final String GET_COMPANY_DIRECTORY = 	  "select Company.COMPANYID as id, Company.COMPANYNAME from "
			                                            + "(select distinct COMPANYID from Department where DEPARTMENTID in (select DEPARTMENTID from Userextension where USERID = ?) ) tb "
			                                            + "inner join Company on Company.COMPANYID = tb.COMPANYID";
}
