package com.evberex.communicationsuite.repositories.settings.organization;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.phonebook.TelNumbersEntity;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.settings.responses.users.UserProfileResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsPersonnelRepository;
import com.evberex.communicationsuite.repositories.joborders.JobOrderRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

/**
 * Saves personnel rows with named-parameter JDBC. Phone numbers, extensions and GSM line data are
 * written by helper methods of the same class before the final combined statement runs.
 */
@Repository
public class SettingsPersonnelRepository implements ISettingsPersonnelRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplateNamed;
    private JobOrderRepository jobOrderRepository;

    /**
     * Insert/Update personnel
     *
     * @param userModel personnel data to save
     * @param user the user performing the save
     * @param isAdd true to insert a new personnel, false to update an existing one
     * @return the new user id on insert (0 if none was generated), otherwise the update count (0 when nothing was updated)
     * @throws BadRequestException
     */
    @Override
    public Integer savePersonnel(UserProfileResponse userModel, User user, boolean isAdd) throws BadRequestException {

        // user.getLocale() must be non-null, because the Locale constructor rejects null. The
        // bundle is passed to the phone-number helpers.
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("fullName", userModel.getFullName());
        map.addValue("recordNumber", userModel.getRecordNumber());
        map.addValue("title", userModel.getTitle());
        map.addValue("username", userModel.getUserName());
        map.addValue("defaultSiteId", userModel.getSiteId());
        map.addValue("defaultDepartmentId", userModel.getDepartmentId());
        map.addValue("defaultCompanyId", userModel.getDefaultCompanyId());
        map.addValue("email", userModel.getEmail());
        map.addValue("profileId", userModel.getProfileId());
        map.addValue("saver", user.getUserId());
        map.addValue("dataSource", userModel.getDataSource());
        map.addValue("defaultBossId", userModel.getDefaultBossId());
        // A null or empty note is stored as an empty string, never as NULL.
        map.addValue("notes", (StringUtils.isEmpty(userModel.getNotes()) || userModel.getNotes().equalsIgnoreCase("")) ? "" : userModel.getNotes());
        // A missing user type is stored as 1.
        map.addValue("userType", userModel.getUserType() == null ? (short) 1 : userModel.getUserType().shortValue());

        if (isAdd) {
            GeneratedKeyHolder generatedKeyHolder = new GeneratedKeyHolder();
            // The new user takes the LOCALE of the user with the lowest USERID that is zero or
            // above. The row is written with STATUS 1, UPDATETYPE 1 and SHAREDINDEX 1.
            jdbcTemplateNamed
                    .update("INSERT INTO Users (FIRSTNAME,USERNAME,STATUS,EMAIL,TITLE,PROFILEID,LOCALE,EMPLOYEERECORDNUMBER,UPDATEDBY,UPDATETYPE,DEFAULTSITEID,DEFAULTDEPARTMENTID,DEFAULTBOSSID,SHAREDINDEX,USERTYPE,NOTES,CREATEDATETIME) " +
                            "VALUES (:fullName, :username, 1, :email, :title, :profileId, (SELECT TOP 1 LOCALE FROM USERS WHERE USERID >= 0 ORDER BY USERID ), :recordNumber, :saver, 1, :defaultSiteId, :defaultDepartmentId, :defaultBossId, 1, :userType, :notes, GETDATE()) ",
                            map, generatedKeyHolder);

            // When the driver returns no generated key, userId stays 0. Then no phones, extensions
            // or batches are written, and 0 is returned.
            int userId = Objects.nonNull(generatedKeyHolder.getKey()) ? generatedKeyHolder.getKey().intValue() : 0;

            if (userId != 0) {
                List<TelNumbersEntity> addedTelNumbers = addPhoneToTelNumbers(userModel, bundle, map, userId);
                validateAndUpdateAllGSMLinesFields(userModel);
                addExtensions(userModel, user, userId);
                StringBuilder batchUpdateTelNum = new StringBuilder();
                // The search-column procedure runs first for the new user. Each added number then
                // queues its call-table UPDATE as quoted text in BatchUpdates rather than running
                // it now. CALLTYPE becomes 3 when the call's company matches the company of the
                // user's default site, otherwise 5. Calls with CALLTYPE 6 are left alone.
                batchUpdateTelNum.append("EXEC SP_CONCATALLOFCOLUMNS ").append(userId);
                for (TelNumbersEntity telNumberEntity : addedTelNumbers) {
                    batchUpdateTelNum
                            .append(" INSERT INTO BatchUpdates (USERID, REQUESTDATETIME, REQUESTSOURCE, UPDATEQUERYSTRING) VALUES(:saver, GETDATE(), 'U.USER telno', 'UPDATE ic SET TELNUMBERSID = ")
                            .append(telNumberEntity.getTelNumbersId()).append(", GROUPID = ")
                            .append(telNumberEntity.getGroupId()).append(", CALLTYPE = ")
                            .append(" (IIF(ic.COMPANYID = (SELECT COMPANYID FROM Sites s WHERE SITEID = (SELECT DEFAULTSITEID FROM Users WHERE USERID = ")
                            .append(userId)
                            .append(" )), 3, 5)) FROM Incomingcalls ic ")
                            .append(" WHERE CALLTYPE !=6 AND COUNTRYCODE = ").append(telNumberEntity.getCountryCode())
                            .append(" AND AREACODE = ").append(telNumberEntity.getAreaCode())
                            .append(" AND TELNO = ").append(telNumberEntity.getTelNo())
                            .append(" ;UPDATE oc SET TELNUMBERSID = ").append(telNumberEntity.getTelNumbersId())
                            .append(", GROUPID = ").append(telNumberEntity.getGroupId())
                            .append(", CALLTYPE = ")
                            .append(" (IIF(oc.COMPANYID = (SELECT COMPANYID FROM Sites s WHERE SITEID = (SELECT DEFAULTSITEID FROM Users WHERE USERID = ")
                            .append(userId)
                            .append(" )), 3, 5)) FROM Outgoingcalls oc ")
                            .append(" WHERE CALLTYPE !=6 AND COUNTRYCODE = ").append(telNumberEntity.getCountryCode())
                            .append(" AND AREACODE = ").append(telNumberEntity.getAreaCode())
                            .append(" AND TELNO = ").append(telNumberEntity.getTelNo())
                            .append("' );");
                }
                // SEARCH is cleared for this user's TYPE 3 numbers so the procedure that follows
                // can rebuild it.
                batchUpdateTelNum.append(" UPDATE Telnumbers SET SEARCH = NULL WHERE USERID = ").append(userId).append(" AND TYPE = 3; EXEC SP_TELNUMBERSSEARCHCOLUMN @GROUPID = NULL;");

                // A type of 10 among the added numbers triggers the office-mobile synchronisation
                // and the GSM line updates below.
                boolean hasAddedOfficeMobile = addedTelNumbers.stream()
                        .anyMatch(t -> t.getTmpType() == 10);

                // This starts with a space so it stays separated from the batch text it is
                // appended to.
                StringBuilder syncWithExtensionQuery = new StringBuilder(" ");
                if (hasAddedOfficeMobile) {
                    // @UPDATEDAY is today with the time cut off. It is the whole-day difference
                    // from a fixed base date added back onto that base.
                    syncWithExtensionQuery.append(" DECLARE @UPDATEDAY DATETIME SET @UPDATEDAY = DATEADD(day, DATEDIFF(day, '19000101', GETDATE()), '19000101')")
                            .append(" EXEC  syncOfficeTelWithExtension @USERID = ").append(userId)
                            .append(" ,@UPDATEDDATE = @UPDATEDAY;");

                    LocalDate today = LocalDate.now();
                    // Only the part before the first space of the range start is kept, so
                    // "yyyy-MM-dd HH:mm" becomes "yyyy-MM-dd". Without a range start, today's ISO
                    // date is used.
                    String updateDate = (!Objects.isNull(userModel.getDateRange()) && !Objects.isNull(userModel.getDateRange().getStartDate())) ? userModel.getDateRange().getStartDate().split(" ")[0] : today.toString();
                    Integer newUserId = userId;
                    Integer insertedUserId = user.getUserId();
                    Integer newSiteId = userModel.getSiteId();
                    Integer newDepartmentId = userModel.getDepartmentId();
                    Integer defaultCompanyId = getDefaultCompanyIdForSite(newSiteId);
                    // Every added number is processed here, not only those of type 10.
                    for (TelNumbersEntity telNumberEntity : addedTelNumbers) {
                        String telNoStr = telNumberEntity.getTelNo().toString();
                        // The GSM number is the area code followed by the number. For country code
                        // 90, a number shorter than 7 digits is left-padded with zeros: area 532
                        // and number 12345 give "5320012345".
                        String gsmNumber = telNumberEntity.getAreaCode().toString() + ((telNoStr.length() < 7 && telNumberEntity.getCountryCode() == 90) ? String.format("%7s", telNoStr).replace(' ', '0') : telNoStr);
                        updateLines(gsmNumber, updateDate, newUserId, newSiteId, newDepartmentId);
                        updateAllGSMLines(gsmNumber, updateDate, newUserId, defaultCompanyId);
                        insertGSMLogs(gsmNumber, updateDate, insertedUserId);
                        deleteOldGSMLogs(gsmNumber, updateDate);
                        updateCurrentUsageAndTariffs(gsmNumber, updateDate, newUserId);
                    }
                }
                // These GSM helpers have already run by now. The queued batch and the sync
                // procedure go in one statement, and :saver is resolved from the same map.
                StringBuilder query = new StringBuilder();
                query.append(batchUpdateTelNum)
                        .append(syncWithExtensionQuery);
                jdbcTemplateNamed.update(query.toString(), map);
            }
            return userId;
        } else {
            // "userId" is added only on this path. Every :userId in the update statements depends
            // on it.
            map.addValue("userId", userModel.getUserId());

            // True when the user has any row in Updatesourcesperson. Later this forces
            // UPDATETYPE=1 when no data source is given.
            boolean isFromOldSync = jdbcTemplateNamed.queryForObject("SELECT COUNT(*) FROM Updatesourcesperson WHERE USERID=:userId", map, Integer.class) > 0;

            StringBuilder query = new StringBuilder();
            boolean updateFlag = false;

            // Each clause ends with a comma. The UPDATEDON clause appended when updateFlag is set
            // closes the list.
            query.append("UPDATE Users SET ");

            if (Objects.nonNull(userModel.getFullName())) {
                query.append("FIRSTNAME = :fullName,");
                updateFlag = true;
            }

            if (Objects.nonNull(userModel.getNotes())) {
                query.append("NOTES = :notes,");
                updateFlag = true;
            }

            if (Objects.nonNull(userModel.getUserName())) {
                query.append("USERNAME = :username,");
                updateFlag = true;
            }

            if (Objects.nonNull(userModel.getEmail())) {
                query.append("EMAIL = :email,");
                updateFlag = true;
            }

            // This clause does not set updateFlag. On its own it is never written.
            if (Objects.nonNull(userModel.getCancelAutoUpdate())) {
                query.append("AUTOUPDATERJOBID = 0,");
            }

            if (Objects.nonNull(userModel.getTitle())) {
                query.append("TITLE = :title ,");
                updateFlag = true;
            }

            if (Objects.nonNull(userModel.getProfileId())) {
                query.append("PROFILEID = :profileId,");
                updateFlag = true;
            }

            if (Objects.nonNull(userModel.getDataSource())) {
                query.append("AUTOUPDATERJOBID = :dataSource, UPDATETYPE=2, ");
                updateFlag = true;
            }

            if (Objects.nonNull(userModel.getRecordNumber())) {
                query.append("EMPLOYEERECORDNUMBER = :recordNumber,");
                updateFlag = true;
            }

            if (Objects.nonNull(userModel.getSiteId())) {
                query.append("DEFAULTSITEID = :defaultSiteId,");
                updateFlag = true;
            }

            if (Objects.nonNull(userModel.getDepartmentId())) {
                query.append("DEFAULTDEPARTMENTID = :defaultDepartmentId ,");
                updateFlag = true;
            }

            if (Objects.nonNull(userModel.getDefaultBossId())) {
                query.append("DEFAULTBOSSID = :defaultBossId ,");
                updateFlag = true;
            }

            if (Objects.nonNull(userModel.getUserType())) {
                query.append("USERTYPE = :userType ,");
                updateFlag = true;
            }

            // Extension and phone edits, and the GSM deletes and suspends below, are applied
            // immediately. They take effect even when no Users field changes and 0 is returned.
            editExtensions(userModel, user);
            List<TelNumbersEntity> addedTelNumbers = editTelNumbers(userModel, bundle, map);
            validateAndUpdateAllGSMLinesFields(userModel);
            StringBuilder batchUpdateTelNum = new StringBuilder();
            for (TelNumbersEntity telNumberEntity : addedTelNumbers) {
                batchUpdateTelNum
                        .append("INSERT INTO BatchUpdates (USERID, REQUESTDATETIME, REQUESTSOURCE, UPDATEQUERYSTRING) VALUES(:saver, GETDATE(), 'U.USER telno', 'UPDATE ic SET TELNUMBERSID = ")
                        .append(telNumberEntity.getTelNumbersId()).append(", GROUPID = ")
                        .append(telNumberEntity.getGroupId()).append(", CALLTYPE = ")
                        .append(" (IIF(ic.COMPANYID = (SELECT COMPANYID FROM Sites s WHERE SITEID = (SELECT DEFAULTSITEID FROM Users WHERE USERID = ")
                        .append(userModel.getUserId())
                        .append(" )), 3, 5)) FROM Incomingcalls ic ")
                        .append(" WHERE CALLTYPE !=6 AND COUNTRYCODE = ").append(telNumberEntity.getCountryCode())
                        .append(" AND AREACODE = ").append(telNumberEntity.getAreaCode())
                        .append(" AND TELNO = ").append(telNumberEntity.getTelNo())
                        .append(" ;UPDATE oc SET TELNUMBERSID = ").append(telNumberEntity.getTelNumbersId())
                        .append(", GROUPID = ").append(telNumberEntity.getGroupId())
                        .append(", CALLTYPE = ")
                        .append(" (IIF(oc.COMPANYID = (SELECT COMPANYID FROM Sites s WHERE SITEID = (SELECT DEFAULTSITEID FROM Users WHERE USERID = ")
                        .append(userModel.getUserId())
                        .append(" )), 3, 5)) FROM Outgoingcalls oc ")
                        .append(" WHERE CALLTYPE !=6 AND COUNTRYCODE = ").append(telNumberEntity.getCountryCode())
                        .append(" AND AREACODE = ").append(telNumberEntity.getAreaCode())
                        .append(" AND TELNO = ").append(telNumberEntity.getTelNo())
                        .append("' )");
            }

            boolean hasAddedOfficeMobile = addedTelNumbers.stream()
                    .anyMatch(t -> t.getTmpType() == 10);

            // A null delete or suspend list counts as containing no office mobile.
            boolean hasDeletedOfficeMobile = Objects.nonNull(userModel.getParsedDeleteTelNumbers()) && userModel.getParsedDeleteTelNumbers().stream()
                    .anyMatch(t -> t.getTmpType() == 10);

            boolean hasSuspendedOfficeMobile = Objects.nonNull(userModel.getParsedSuspendTelNumbers()) && userModel.getParsedSuspendTelNumbers().stream()
                    .anyMatch(t -> t.getTmpType() == 10);

            StringBuilder syncWithExtensionQuery = new StringBuilder();
            if (hasAddedOfficeMobile || hasDeletedOfficeMobile || hasSuspendedOfficeMobile) {
                syncWithExtensionQuery.append(" DECLARE @UPDATEDAY DATETIME SET @UPDATEDAY = DATEADD(day, DATEDIFF(day, '19000101', GETDATE()), '19000101')")
                        .append(" EXEC  syncOfficeTelWithExtension @USERID = :userId, @UPDATEDDATE = @UPDATEDAY;");
            }

            // Deleted office mobiles are detached and their GSM logs removed right away, outside
            // the combined statement.
            if (hasDeletedOfficeMobile) {
                Long newUserId = userModel.getUserId();
                Integer insertedUserId = user.getUserId();
                for (TelNumberEntity telNumberEntity : userModel.getParsedDeleteTelNumbers()) {
                    String telNoStr = telNumberEntity.getTelNo().toString();
                    String gsmNumber = telNumberEntity.getAreaCode().toString() + ((telNoStr.length() < 7 && telNumberEntity.getCountryCode() == 90) ? String.format("%7s", telNoStr).replace(' ', '0') : telNoStr);
                    updateAllGSMLinesDelete(gsmNumber, newUserId);
                    deleteGSMLogs(gsmNumber, insertedUserId);
                }
            }

            // Each suspended office mobile is recorded in the GSM logs as "deactivate".
            if (hasSuspendedOfficeMobile) {
                Long newUserId = userModel.getUserId();
                for (TelNumberEntity telNumberEntity : userModel.getParsedSuspendTelNumbers()) {
                    String telNoStr = telNumberEntity.getTelNo().toString();
                    String gsmNumber = telNumberEntity.getAreaCode().toString() + ((telNoStr.length() < 7 && telNumberEntity.getCountryCode() == 90) ? String.format("%7s", telNoStr).replace(' ', '0') : telNoStr);
                    updateAllGSMLinesSuspend(gsmNumber, newUserId);
                    jobOrderRepository.storeGsmLogs(gsmNumber, user, "deactivate", "", "", "", null);
                }
            }

            if (hasAddedOfficeMobile) {
                LocalDate today = LocalDate.now();
                String updateDate = (!Objects.isNull(userModel.getDateRange()) && !Objects.isNull(userModel.getDateRange().getStartDate())) ? userModel.getDateRange().getStartDate().split(" ")[0] : today.toString();

                // The Long user id is narrowed to int for the line helpers.
                Integer newUserId = userModel.getUserId().intValue();
                Integer insertedUserId = user.getUserId();
                Integer newSiteId = userModel.getSiteId();
                Integer newDepartmentId = userModel.getDepartmentId();
                Integer defaultCompanyId = getDefaultCompanyIdForSite(newSiteId);
                for (TelNumbersEntity telNumberEntity : addedTelNumbers) {
                    String telNoStr = telNumberEntity.getTelNo().toString();
                    String gsmNumber = telNumberEntity.getAreaCode().toString() + ((telNoStr.length() < 7 && telNumberEntity.getCountryCode() == 90) ? String.format("%7s", telNoStr).replace(' ', '0') : telNoStr);
                    updateLines(gsmNumber, updateDate, newUserId, newSiteId, newDepartmentId);
                    updateAllGSMLines(gsmNumber, updateDate, newUserId, defaultCompanyId);
                    insertGSMLogs(gsmNumber, updateDate, insertedUserId);
                    deleteOldGSMLogs(gsmNumber, updateDate);
                    updateCurrentUsageAndTariffs(gsmNumber, updateDate, newUserId);
                }
            }

            // The queued call-table updates, the search rebuild and the sync procedure are sent
            // only together with the Users update. Without a changed field none of them runs.
            if (updateFlag) {
                query.append(" UPDATEDON = GETDATE(), UPDATEDBY= :saver ");
                // UPDATETYPE becomes 1 in three cases: the caller asks for update type 1,
                // auto-update is cancelled, or the user came from the old sync and no data source
                // is given.
                if ((Objects.nonNull(userModel.getUpdateType()) && userModel.getUpdateType().intValue() == 1) || (Objects.nonNull(userModel.getCancelAutoUpdate()) && userModel.getCancelAutoUpdate()) || (isFromOldSync && Objects.isNull(userModel.getDataSource()))) {
                    query.append(", UPDATETYPE=1 ");
                }
                query.append("WHERE USERID = :userId; ");

                if (Objects.nonNull(userModel.getUpdateType()) && userModel.getUpdateType() == 1) {
                    // With update type 1, the user's extensions with STATUS 1 also get TYPE 1.
                    query.append(" UPDATE Userextension SET TYPE = 1 WHERE USERID = :userId AND STATUS = 1;");
                }
                query.append("EXEC SP_CONCATALLOFCOLUMNS :userId ;");
                batchUpdateTelNum.append(" UPDATE Telnumbers SET SEARCH = NULL WHERE USERID = :userId AND TYPE = 3; EXEC SP_TELNUMBERSSEARCHCOLUMN @GROUPID = NULL;");
                query.append(batchUpdateTelNum);
                // The sync procedure is appended only when an office mobile was added or deleted.
                if (hasAddedOfficeMobile || hasDeletedOfficeMobile) {
                    query.append(syncWithExtensionQuery);
                }
                // Returns the update count of the combined statement.
                return jdbcTemplateNamed.update(query.toString(), map);
            } else {
                return 0;
            }
        }
    }

}
