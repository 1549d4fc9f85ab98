package com.evberex.communicationsuite.repositories.settings.organization;
import com.evberex.communicationsuite.enums.TelNumberTmpTypeEnums;
import com.evberex.communicationsuite.models.entities.settings.AuthorizationUpdateEntity;
import com.evberex.communicationsuite.models.entities.settings.BulkAuthorizationEntity;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.settings.PersonnelLoginEntity;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsPersonnelRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class SettingsPersonnelRepository implements ISettingsPersonnelRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;

    private NamedParameterJdbcTemplate jdbcTemplateNamed;

    private IPermissionsRepository permissionsRepository;
    
    /**
     * Any type not listed falls back to the office-phone label. A null tmpType throws.
     */
    private String getTelDescription(Integer tmpType, ResourceBundle bundle) {
        if (tmpType.equals(TelNumberTmpTypeEnums.DIRECT.getValue())) return bundle.getString("DirectNumber");
        if (tmpType.equals(TelNumberTmpTypeEnums.HOME.getValue())) return bundle.getString("HomeNumber");
        if (tmpType.equals(TelNumberTmpTypeEnums.OTHER.getValue())) return bundle.getString("OtherNumber");
        if (tmpType.equals(TelNumberTmpTypeEnums.PERSONNEL.getValue())) return bundle.getString("PersonnelNumber");
        return bundle.getString("import_header_office_phone");
    }

    /**
     * Returns one row per existing user. Users that are active, have UPDATETYPE above 0 and a
     * profile other than profileId2Set (or none) are updated. Every other user gets a row with
     * only NO_UPDATE set. The PASSWORD column holds the plain password only on
     * PROFILE_USERNAME_PASSWORD_UPDATED rows; Users stores the PWDENCRYPT hash.
     */
    @Override
    public List<AuthorizationUpdateEntity> bulkAuthorize(List<Integer> userIds, Integer usernameType, Integer createPw,
                                                         List<String> passwords, Integer profileId2Set, Integer authorizingUserId) {
        
        final MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("userIds", userIds);
        
        map.addValue("profileId", profileId2Set);
        map.addValue("authorizingUserId", authorizingUserId);
        
        map.addValue("usernameType", usernameType);
        map.addValue("createPw", createPw);
        
        // Passwords go into a table whose PID starts at 1 and rises by one per insert. When
        // createPw is 1, the user at position n in @userIds gets the n-th entry of passwords, so
        // both lists must be in the same order.
        StringBuilder query = new StringBuilder("DECLARE @passwords TABLE (PID INT NOT NULL PRIMARY KEY IDENTITY(1,1), PASSWORD NVARCHAR(30)); ");
        int i = 0;
        // Each password gets its own parameter (password0, password1, ...) and its own INSERT. An
        // empty list inserts nothing, and @password is then NULL for every user.
        for (String p : passwords) {
            map.addValue("password" + i, p);
            query.append("INSERT INTO @passwords VALUES (:passwords) ".replace(":passwords", ":password" + i));
            i++;
        }
        // @rowsToProcess reads @@ROWCOUNT, so it must stay directly after the @userIds insert.
        // Only user ids that exist in Users are counted; userIds must not be empty, because it
        // expands into an IN list.
        query.append("/*insert_passwords_here*/ " +
        "DECLARE @authorizingUserId INT = :authorizingUserId; " +
        "DECLARE @profileId INT = :profileId; "+
        "DECLARE @createPw INT = :createPw; " +
        "DECLARE @usernameType INT = :usernameType; " +
        "DECLARE @userIds TABLE (ID INT NOT NULL PRIMARY KEY IDENTITY(1,1), USERID INT); " +
        "INSERT INTO @userIds (USERID) SELECT DISTINCT USERID FROM Users WHERE USERID IN (:userIds) " +
        "DECLARE @rowsToProcess INT = @@ROWCOUNT "+
        "DECLARE @return TABLE (ID INT NOT NULL PRIMARY KEY IDENTITY(1,1), USERID INT NOT NULL, ONLY_PROFILE_UPDATED BIT, "+
        "PROFILE_USERNAME_UPDATED BIT, PROFILE_USERNAME_PASSWORD_UPDATED BIT, NO_UPDATE BIT, USERNAME NVARCHAR(500), "+
        "PASSWORD NVARCHAR(30), EMAIL NVARCHAR(100), LOCALE NVARCHAR(5), FIRSTNAME NVARCHAR(100), PROFILEID INT); "+
        "INSERT INTO @return (USERID) SELECT DISTINCT USERID FROM Users WHERE USERID IN (:userIds) AND "+
        "(Users.PROFILEID != @profileId OR Users.PROFILEID IS NULL) AND UPDATETYPE > 0 AND Users.STATUS='1' " +
        "DECLARE @currentRow INT = 0 "+
        "WHILE @currentRow < @rowsToProcess BEGIN "+
            "SET @currentRow = @currentRow + 1 "+
            "DECLARE @userName NVARCHAR(500) = (SELECT USERNAME FROM Users WHERE USERID = (SELECT USERID FROM @userIds WHERE ID = @currentRow)) " +
            "DECLARE @userId INT = (SELECT USERID FROM @userIds WHERE ID = @currentRow) "+
            "IF EXISTS(SELECT USERID FROM @return WHERE USERID = @userId) "+
            "BEGIN "+
                "DECLARE @email NVARCHAR(100) = (SELECT EMAIL FROM Users WHERE USERID = @userId) "+
                "DECLARE @locale NVARCHAR(5) = (SELECT LOCALE FROM Users WHERE USERID = @userId) "+
                "DECLARE @firstname NVARCHAR(100) = (SELECT FIRSTNAME FROM Users WHERE USERID = @userId) "+
                "IF @userName IS NULL OR @userName = ''  /*Update username and profile (optionally password)*/ "+
                "BEGIN "+
                    "DECLARE @employeeNo NVARCHAR(500) = (SELECT EMPLOYEERECORDNUMBER FROM Users WHERE USERID = @userId) "+
                    "DECLARE @name NVARCHAR(500) = (SELECT FIRSTNAME FROM Users WHERE USERID = @userId) "+
                    "EXEC @userName =  dbo.createUsername @name, @employeeNo, @email, @usernameType "+
                    "IF @createPw = 1 "+
                    "BEGIN "+
                        "DECLARE @password NVARCHAR(30) = (SELECT PASSWORD FROM @passwords WHERE PID = @currentRow) "+
                        "UPDATE Users SET Users.USERNAME =  @userName, Users.PASSWORD = CONVERT(VARBINARY(255), PWDENCRYPT(@password)), " +
                        "Users.PROFILEID = @profileId, Users.UPDATEDON = GETDATE(), Users.UPDATEDBY = @authorizingUserId WHERE USERID = @userId " +
                        "UPDATE @return SET PROFILE_USERNAME_PASSWORD_UPDATED = 1, USERNAME = @userName, PASSWORD = @password, EMAIL = @email, " +
                        "LOCALE = @locale, FIRSTNAME = @firstname, PROFILEID = @profileId WHERE USERID = @userId; "+           
                    "END ELSE BEGIN "+
                        "UPDATE Users SET Users.USERNAME =  @userName, Users.PROFILEID=@profileId, Users.UPDATEDON=GETDATE(), Users.UPDATEDBY=@authorizingUserId "+ 
                            "WHERE USERID = @userId " +
                        "UPDATE @return SET PROFILE_USERNAME_UPDATED = 1, USERNAME = @userName, EMAIL = @email, " +
                        "LOCALE = @locale, FIRSTNAME = @firstname, PROFILEID = @profileId WHERE USERID = @userId; "+
                    "END "+
                "END ELSE  /*Update only profile*/ "+
                "BEGIN "+
                    "UPDATE Users SET Users.PROFILEID=@profileId, Users.UPDATEDON=GETDATE(), Users.UPDATEDBY=@authorizingUserId "+
                        "WHERE USERID = @userId " +
                    "UPDATE @return SET ONLY_PROFILE_UPDATED = 1, EMAIL = @email, LOCALE = @locale, FIRSTNAME = @firstname, PROFILEID = @profileId WHERE USERID = @userId; "+
                "END "+
            "END ELSE  /*Users with no updates possible*/ "+
            "BEGIN "+
                "INSERT INTO @return VALUES (@userId, NULL, NULL, NULL, 1, NULL, NULL, NULL, NULL, NULL, NULL); "+
            "END "+
            "END "+
            "SELECT * FROM @return");
        
        getLogger().debug("QUERY:: " + query);
        // NULL flag columns read as false and a NULL PROFILEID reads as 0.
        return  jdbcTemplateNamed.query(query.toString(), map, (rs, rowNum) -> 
            AuthorizationUpdateEntity.builder().userId(rs.getInt("USERID")).onlyProfileUpdated(rs.getBoolean("ONLY_PROFILE_UPDATED"))
                .profileUsernameUpdated(rs.getBoolean("PROFILE_USERNAME_UPDATED"))
                .profileUsernamePasswordUpdated(rs.getBoolean("PROFILE_USERNAME_PASSWORD_UPDATED"))
                .noUpdate(rs.getBoolean("NO_UPDATE")).username(rs.getString("USERNAME")).password(rs.getString("PASSWORD"))
                .email(rs.getString("EMAIL")).locale(rs.getString("LOCALE"))
                .fName(rs.getString("FIRSTNAME")).profileId(rs.getInt("PROFILEID")).build()
        );
    }

    @Override
    public void addToBulkAuthorization(BulkAuthorizationEntity bulkAuthorizationEntity) {
        final MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("name", bulkAuthorizationEntity.getName());
        map.addValue("filter", bulkAuthorizationEntity.getFilterParams());
        map.addValue("usernameType", bulkAuthorizationEntity.getUsernameType());
        // createPw is stored as text; a null createPw throws here.
        map.addValue("creatPw", bulkAuthorizationEntity.getCreatePw().toString());
        map.addValue("profileId", bulkAuthorizationEntity.getProfileId());
        map.addValue("order", bulkAuthorizationEntity.getOrder());
        
        // The values are positional, so their order must match the column order of
        // BulkAuthorization.
        jdbcTemplateNamed.update("INSERT INTO BulkAuthorization VALUES(:name, :filter, :usernameType, :creatPw, :profileId, :order)", map);
    }

    @Override
    public Integer getMaxBulkAuthorizationOrder() {
        
        // MAX over an empty table yields NULL, so this returns null when no entries exist.
        return jdbcTemplateNamed.queryForObject("SELECT MAX([ORDER]) FROM BulkAuthorization ", new MapSqlParameterSource(), 
                Integer.class);
        
    }

    /**
     * Deactivates the filtered personnel rather than deleting rows. The steps run in order:
     * extensions are closed, type-3 numbers are set to -1, active mobile tokens are disabled, and
     * the users are marked last. Returns the number of Users rows updated.
     */
    @Override
    public Integer deletePersonnelInBulk(PersonnelListReportRequest request, Integer userId) {
        MapSqlParameterSource mapParam = new MapSqlParameterSource();
        // The page id decides whether the summary or the detail filter selects the ids.
        boolean isSummary = request.getRequestPageId().equalsIgnoreCase("settings.personnel.summary.list");
        List<Integer> userIds = getFilteredPersonnelIds(request, isSummary);
        if (!userIds.isEmpty()) {
            // personnelExtension should set as inactive
            mapParam.addValue("userId", userId);
            mapParam.addValue("userIds", userIds);
            mapParam.addValue("type", -1);
            jdbcTemplateNamed.update(" UPDATE Userextension SET STATUS= '0', ENDDATE = GETDATE() " +
                    "WHERE USERID IN ( :userIds ) ", mapParam);
            // updating Telnumbers if any available
            jdbcTemplateNamed.update(" UPDATE Telnumbers SET TYPE = :type WHERE TYPE = 3 AND USERID IN ( :userIds ) ", mapParam);

            // Update mobile token
            jdbcTemplateNamed.update(" UPDATE MobileToken SET STATUS = 0 WHERE STATUS = 1 AND USERID IN (:userIds) ", mapParam);
            // finally personnel should update
            return jdbcTemplateNamed.update(" UPDATE Users SET STATUS = '0',  PROFILEID = 0, UPDATEDBY = :userId, UPDATEDON = GETDATE(), UPDATETYPE =1 " +
                    "WHERE USERID IN (:userIds) ", mapParam);
        }
        // When the filter matches nobody, no statement runs.
        return 0;
    }

    @Override
    public void updateSyncSources() {
        // Both statements run in one batch. The first sets UPDATETYPE 2 back to 1 for active users
        // with no update source and no job. The second does the same for users whose
        // AUTOUPDATERJOBID points to a job that no longer exists, and also clears that id.
        final int count = jdbcTemplate.update("UPDATE Users SET UPDATETYPE = 1 WHERE UPDATETYPE = 2 AND STATUS = 1 AND USERID NOT IN (SELECT USERID FROM Updatesourcesperson WITH (NOLOCK)) AND AUTOUPDATERJOBID IS NULL " +
                "  UPDATE d  SET UPDATETYPE = 1, AUTOUPDATERJOBID = NULL " +
                "  FROM Users d " +
                "  JOIN (  " +
                "SELECT u.* FROM Users u WITH (NOLOCK) LEFT JOIN AutoUpdaterJobs AUJ WITH (NOLOCK) ON u.AUTOUPDATERJOBID = AUJ.ID " +
                " WHERE u.UPDATETYPE = 2 AND AUTOUPDATERJOBID IS NOT NULL AND AUJ.ID IS NULL) A ON A.USERID = d.USERID  ");
        if(count > 0)
            getLogger().info(count +" personels sync source is updated.");
    }

    /**
     * Before answering, this always marks imports with no status that are older than 15 minutes as
     * status 4, even when the result is false.
     */
    @Override
    public Boolean doesImportContinue() {
        final User user = ContextManager.get().getUser();
        final Integer write = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(),
                "settings.personnel.summary.list").getWriteF();

        StringBuilder query2 = new StringBuilder();
        StringBuilder query = new StringBuilder("UPDATE ImportHistory SET STATUS = 4 WHERE CREATEDATETIME < (DATEADD(MINUTE,-15, GETDATE())) AND (STATUS IS NULL) ");
        MapSqlParameterSource param = new MapSqlParameterSource();
        jdbcTemplateNamed.update(query.toString(),param);
        // With write level 6, any type-1 import started in the last 15 minutes and still without a
        // status counts as running.
        if (write == 6) {
            query2.append(" SELECT COUNT(*) FROM ImportHistory WHERE TYPE = 1 AND (STATUS IS NULL) " +
                    " AND DATEDIFF(MINUTE, ImportHistory.CREATEDATETIME, getdate()) < 15 ");
        } else if (write == 5) {
            // With write level 5, only type-3 imports count, and only if one of their listed
            // companies is a company of the current user. That user's companies come from the
            // extension site or the default site.
            query2.append(" SELECT COUNT(*) FROM ( " +
                    "(SELECT DISTINCT value " +
                    "FROM ImportHistory " +
                    "CROSS APPLY STRING_SPLIT(COMPANIES, ',') " +
                    "WHERE TYPE = 3 AND DATEDIFF(MINUTE, ImportHistory.CREATEDATETIME, getdate()) < 15 AND (STATUS IS NULL) AND VALUE IN (SELECT COMPANYID FROM Company)) " +
                    ")b " +
                    "WHERE value in (SELECT DISTINCT * FROM " +
                    "( SELECT COMPANYID " +
                    "from Users u " +
                    "JOIN Userextension us on us.USERID = u.USERID " +
                    "JOIN Sites s on us.SITEID = s.SITEID " +
                    "WHERE u.USERID = "+ user.getUserId() +
                    " UNION ALL " +
                    "SELECT COMPANYID " +
                    "from Users u " +
                    " JOIN Sites s on u.DEFAULTSITEID = s.SITEID " +
                    "WHERE u.USERID = "+ user.getUserId()+
                    " )A) ");
        } else {
            // Any other write level reports no running import. A null write level throws on
            // unboxing in the checks above.
            return false;
        }
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        // COUNT(*) never returns NULL, so the comparison is always defined.
        return (jdbcTemplateNamed.queryForObject(query2.toString(),param,Integer.class)) > 0;
    }

    @Override
    public Boolean doesCompanyImportContinue(Integer companyId) {
        String query = "SELECT  ISNULL(COMPANIES,'')  FROM ImportHistory " +
                " where " +
                "TYPE = 1 " +
                " and  " +
                "DATEDIFF(MINUTE, ImportHistory.CREATEDATETIME, getdate()) < 15 " +
                " AND ISAVAIBLENOW = 0";
        MapSqlParameterSource param = new MapSqlParameterSource();
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(param));
        List<String> result = jdbcTemplateNamed.queryForList(query, param, String.class);
        // The whole COMPANIES string must equal the id. For example, '12' matches 12, but '12,15'
        // does not.
        return result.contains(companyId.toString());
    }

    @Override
    public List<PersonnelLoginEntity> getLoginHistory(Integer userId) {
        final MapSqlParameterSource param = new MapSqlParameterSource();
        param.addValue("userId", userId);
        try {
            // Returns the 50 most recent logins. ISLOGGEDIN is 1 while LOGOUTDATETIME is NULL, and
            // an unknown application code gives an empty APPTYPE.
            return jdbcTemplateNamed.query("SELECT TOP 50 ID,LOGINDATETIME, DURATION, CASE WHEN [APPLICATION] ='cs' THEN 'Communication Suite' WHEN [APPLICATION]='cc'" +
                            " THEN 'Care Center' WHEN [APPLICATION]= 'vcr' THEN 'Video Konferans Raporlama' WHEN [APPLICATION]='bill' " +
                            "THEN 'Fatura Yönetimi' ELSE '' END AS APPTYPE, CASE WHEN LOGOUTDATETIME IS NULL THEN 1 ELSE 0 END AS ISLOGGEDIN FROM UserLogin WHERE USERID = :userId " +
                            "ORDER BY LOGINDATETIME DESC",
                    param,
                    (resultSet, i) -> PersonnelLoginEntity.builder()
                            .id(resultSet.getInt("ID")).duration(resultSet.getLong("DURATION"))
                            .loginDate(resultSet.getString("LOGINDATETIME")).appType(resultSet.getString("APPTYPE"))
                            .isLoggedIn(resultSet.getShort("ISLOGGEDIN"))
                            .build());
        } catch (EmptyResultDataAccessException e) {
            return new ArrayList<>();
        }
    }

}
