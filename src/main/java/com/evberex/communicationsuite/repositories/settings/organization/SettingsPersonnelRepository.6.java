package com.evberex.communicationsuite.repositories.settings.organization;
import com.evberex.communicationsuite.models.entities.phonebook.TelNumbersEntity;
import com.evberex.communicationsuite.models.entities.settings.UserExtension;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.settings.requests.ExtensionRequest;
import com.evberex.communicationsuite.models.settings.responses.users.UserProfileResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.IUserExtensionRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsPersonnelRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Repository
public class SettingsPersonnelRepository implements ISettingsPersonnelRepository, LoggerSupport {

    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate jdbcTemplateNamed;
    private IUserExtensionRepository userExtensionRepository;
    private ISettingsCompanyRepository companyRepository;

    private void editExtensions(UserProfileResponse userModel, User user) {
        StringBuilder extensionBatchUpdate = new StringBuilder();

        if (Objects.nonNull(userModel.getSiteId())
                && Objects.nonNull(userModel.getDepartmentId())) {
            if (Objects.nonNull(userModel.getDateRange())
                    && Objects.nonNull(userModel.getDateRange().getStartDate())) {

                List<UserExtension> toBeUpdatedExtList = this.userExtensionRepository.getUserExtensionByUserDefaultSiteDept(userModel.getUserId(), userModel.getAddExtensions());

                for (UserExtension ext : toBeUpdatedExtList) {
                    ExtensionRequest extensionRequest = ExtensionRequest
                            .builder()
                            .userId(userModel.getUserId())
                            .dateRange(userModel.getDateRange())
                            .companyId(companyRepository.getCompanyIdFromDepartmentId(userModel.getDepartmentId()))
                            .siteId(userModel.getSiteId())
                            .departmentId(userModel.getDepartmentId())
                            .extension(ext.getExtension())
                            .build();
                    batchUpdateCallExtensions(userModel.getUserId().intValue(), user.getUserId(), extensionBatchUpdate, extensionRequest);
                }

                if (!StringUtils.isEmpty(extensionBatchUpdate))
                    this.jdbcTemplate.update(extensionBatchUpdate.toString());


            }

            ExtensionRequest extensionRequest = ExtensionRequest
                    .builder()
                    .userId(userModel.getUserId())
                    .dateRange(userModel.getDateRange())
                    .siteId(userModel.getSiteId())
                    .departmentId(userModel.getDepartmentId())
                    .build();

            //update extension's user, site and department in case of dept & site change
            userExtensionRepository.addExtension(extensionRequest, user.getUserId());
        }

        addExtensions(userModel, user, userModel.getUserId().intValue());

        if (!CollectionUtils.isEmpty(userModel.getValidEditExtensions())) {
            extensionBatchUpdate = new StringBuilder();
            for (ExtensionRequest request : userModel.getValidEditExtensions()) {
                request.setDateRange(userModel.getDateRange());

                if (Boolean.FALSE.equals(Objects.nonNull(request.getSiteId()) && Boolean.TRUE.equals(request.getSiteId().equals(request.getExtension2update().getSiteId())) && Objects.nonNull(request.getDepartmentId()) && Boolean.TRUE.equals(request.getDepartmentId().equals(request.getExtension2update().getDepartmentId())))) {

                    this.userExtensionRepository.addExtension(request, user.getUserId());
                    batchUpdateCallExtensions(userModel.getUserId().intValue(), user.getUserId(), extensionBatchUpdate, request);

                }

            }
            if (!StringUtils.isEmpty(extensionBatchUpdate))
                this.jdbcTemplate.update(extensionBatchUpdate.toString());
        }


        if (!CollectionUtils.isEmpty(userModel.getValidDeleteExtensions())) {
            for (String tel : userModel.getValidDeleteExtensions()) {
                this.userExtensionRepository.deactivateExtension(userModel.getUserId().intValue(), tel);
            }
        }


    }

    private void addExtensions(UserProfileResponse userModel, User user, int userId) {
        if (!CollectionUtils.isEmpty(userModel.getValidAddExtensions())) {
            StringBuilder extensionBatchUpdate = new StringBuilder();
            for (ExtensionRequest request : userModel.getValidAddExtensions()) {
                request.setUserId((long) userId);
                request.setDateRange(userModel.getDateRange());
                userExtensionRepository.addExtension(request, userId);
                batchUpdateCallExtensions(userId, user.getUserId(), extensionBatchUpdate, request);
            }
            if (!StringUtils.isEmpty(extensionBatchUpdate)) {
                jdbcTemplate.update(extensionBatchUpdate.toString());
            }
        }
    }

    private void batchUpdateCallExtensions(Integer updatedUser, Integer updaterUser, StringBuilder extensionBatchUpdate, ExtensionRequest request) {
        if (Objects.nonNull(request.getDateRange())
                && Objects.nonNull(request.getDateRange().getStartDate())) {
            // the extension and start date sit in a literal nested inside another literal, so each quote is doubled twice
            String extension = nestedLiteral(request.getExtension());
            String startDate = nestedLiteral(request.getDateRange().getStartDate());
            extensionBatchUpdate.append(" INSERT INTO BatchUpdates (USERID, REQUESTDATETIME, REQUESTSOURCE, UPDATEQUERYSTRING) VALUES( ")
                    .append(updaterUser).append(", GETDATE(), 'U.USER ext/ui', ")
                    .append(" 'UPDATE Incomingcalls SET USERID = ")
                    .append(updatedUser).append(", STARTERSITEID = ")
                    .append(request.getSiteId()).append(", DEPARTMENTID = ")
                    .append(request.getDepartmentId()).append(", COMPANYID = ")
                    .append(request.getCompanyId()).append(" WHERE EXT = ''")
                    .append(extension)
                    .append("'' AND STARTDATETIME >= ''").append(startDate)
                    .append("'' AND SOURCEID in (SELECT ID FROM Pbxs WHERE ID IN ( SELECT PBXID FROM Pbxsites WHERE SITEID = ")
                    .append(request.getSiteId()).append(" ) AND TYPE > 0) ")
                    .append(" ;UPDATE Outgoingcalls SET USERID = ")
                    .append(updatedUser).append(", STARTERSITEID = ")
                    .append(request.getSiteId()).append(", DEPARTMENTID = ")
                    .append(request.getDepartmentId()).append(", COMPANYID = ")
                    .append(request.getCompanyId()).append(" WHERE EXT = ''")
                    .append(extension)
                    .append("'' AND STARTDATETIME >= ''").append(startDate)
                    .append("'' AND SOURCEID in (SELECT ID FROM Pbxs WHERE ID IN ( SELECT PBXID FROM Pbxsites WHERE SITEID = ")
                    .append(request.getSiteId()).append(" ) AND TYPE > 0) ")
                    .append(" ;UPDATE Internalcalls SET STARTERUSERID = ")
                    .append(updatedUser).append(", STARTERSITEID = ")
                    .append(request.getSiteId()).append(", STARTERDEPTID = ")
                    .append(request.getDepartmentId()).append(", STARTERCOMPANYID = ")
                    .append(request.getCompanyId()).append(" WHERE STARTEREXT = ''")
                    .append(extension)
                    .append("'' AND STARTDATETIME >= ''").append(startDate)
                    .append("'' AND SOURCEID in (SELECT ID FROM Pbxs WHERE ID IN ( SELECT PBXID FROM Pbxsites WHERE SITEID = ")
                    .append(request.getSiteId()).append(" ) AND TYPE > 0) ")
                    .append(" ;UPDATE Internalcalls SET ENDUSERID = ")
                    .append(updatedUser).append(", ENDSITEID = ")
                    .append(request.getSiteId()).append(", ENDDEPTID = ")
                    .append(request.getDepartmentId()).append(", ENDCOMPANYID = ")
                    .append(request.getCompanyId()).append(" WHERE ENDEXT = ''")
                    .append(extension)
                    .append("'' AND STARTDATETIME >= ''").append(startDate)
                    .append("'' AND SOURCEID in (SELECT ID FROM Pbxs WHERE ID IN ( SELECT PBXID FROM Pbxsites WHERE SITEID = ")
                    .append(request.getSiteId()).append(" ) AND TYPE > 0) ")
                    .append(" '); ");
        }


    }

    private static String nestedLiteral(Object value) {
        return String.valueOf(value).replace("'", "''''");
    }

    private List<TelNumbersEntity> editTelNumbers(UserProfileResponse userModel, ResourceBundle bundle, MapSqlParameterSource map) {

        if (!CollectionUtils.isEmpty(userModel.getParsedEditTelNumbers()) && (Objects.nonNull(userModel.getSiteId()) || Objects.nonNull(userModel.getFullName()))) {
            for (TelNumberEntity telNumberEntity : userModel.getParsedEditTelNumbers()) {
                StringBuilder telQuery = new StringBuilder("UPDATE Telnumbers SET HAT = 1, ");
                int i = userModel.getParsedEditTelNumbers().indexOf(telNumberEntity);

                if (Objects.nonNull(userModel.getSiteId())) {
                    telQuery
                            .append("SITEID  = :defaultSiteId, ");
                    telQuery.append("COMPANYID = :defaultCompanyId, ");
                }

                if (Objects.nonNull(userModel.getFullName())) {
                    String desc =
                            userModel.getParsedEditTelNumbers().get(i).getTmpType()
                                    != null ? userModel.getFullName() + " " +
                                    this.getTelDescription(userModel.getParsedEditTelNumbers().get(i).getTmpType(),
                                            bundle) : userModel.getFullName();
                    map
                            .addValue("description" + i, desc);
                    telQuery.append("DESCRIPTION = ").append(":description").append(i).append(", ");
                    telQuery.append("DESCCHECKSUM = ").append("CHECKSUM(:description").append(i).append(") ");
                }

                if (telQuery.toString().endsWith(", ")) {
                    telQuery = new StringBuilder(telQuery.substring(0, telQuery.lastIndexOf(",")));
                }

                map
                        .addValue("countryCode" + i, userModel.getParsedEditTelNumbers().get(i).getCountryCode());
                telQuery.append(" WHERE COUNTRYCODE = ").append(":countryCode").append(i).append(" AND ");
                map
                        .addValue("areaCode" + i, userModel.getParsedEditTelNumbers().get(i).getAreaCode());
                telQuery.append("AREACODE = ").append(":areaCode").append(i).append(" AND ");
                map
                        .addValue("telNo" + i, userModel.getParsedEditTelNumbers().get(i).getTelNo());
                telQuery.append("TELNO = ").append(":telNo").append(i);

                this.jdbcTemplateNamed.update(telQuery.toString(), map);
            }
        }

        if (!CollectionUtils.isEmpty(userModel.getParsedDeleteTelNumbers())) {
            for (TelNumberEntity telNumberEntity : userModel.getParsedDeleteTelNumbers()) {
                StringBuilder telQuery = new StringBuilder("UPDATE Telnumbers SET TYPE = -1 ");
                int i = userModel.getParsedDeleteTelNumbers().indexOf(telNumberEntity);
                map
                        .addValue("countryCode" + i, userModel.getParsedDeleteTelNumbers().get(i).getCountryCode());
                telQuery.append(" WHERE COUNTRYCODE = ").append(":countryCode").append(i).append(" AND ");
                map
                        .addValue("areaCode" + i, userModel.getParsedDeleteTelNumbers().get(i).getAreaCode());
                telQuery.append("AREACODE = ").append(":areaCode").append(i).append(" AND ");
                map
                        .addValue("telNo" + i, userModel.getParsedDeleteTelNumbers().get(i).getTelNo());
                telQuery.append("TELNO = ").append(":telNo").append(i);

                this.jdbcTemplateNamed.update(telQuery.toString(), map);
            }
        }

        if (!CollectionUtils.isEmpty(userModel.getParsedSuspendTelNumbers())) {
            for (TelNumberEntity telNumberEntity : userModel.getParsedSuspendTelNumbers()) {
                StringBuilder telQuery = new StringBuilder("UPDATE Telnumbers SET TYPE = -1 ");
                int i = userModel.getParsedSuspendTelNumbers().indexOf(telNumberEntity);
                map
                        .addValue("countryCode" + i, userModel.getParsedSuspendTelNumbers().get(i).getCountryCode());
                telQuery.append(" WHERE COUNTRYCODE = ").append(":countryCode").append(i).append(" AND ");
                map
                        .addValue("areaCode" + i, userModel.getParsedSuspendTelNumbers().get(i).getAreaCode());
                telQuery.append("AREACODE = ").append(":areaCode").append(i).append(" AND ");
                map
                        .addValue("telNo" + i, userModel.getParsedSuspendTelNumbers().get(i).getTelNo());
                telQuery.append("TELNO = ").append(":telNo").append(i);

                this.jdbcTemplateNamed.update(telQuery.toString(), map);
            }
        }

        List<TelNumbersEntity> addedTelNumbers = addPhoneToTelNumbers(userModel, bundle, map, userModel.getUserId().intValue());

        return addedTelNumbers;
    }

    @Override
    public void updateAllGSMLinesFieldsByGsmNumber(String gsmKey, TelNumberEntity updateModel) {

        StringBuilder sql = new StringBuilder("UPDATE AllGSMLines SET ");
        MapSqlParameterSource params = new MapSqlParameterSource();

        List<String> updates = new ArrayList<>();

        if (updateModel.getPermanentTariffIds() != null) {
            if (!updateModel.getPermanentTariffIds().isEmpty()) {
                String tariffIds = "," + updateModel.getPermanentTariffIds()
                        .stream()
                        .map(Object::toString)
                        .collect(Collectors.joining(","))
                        + ",";
                updates.add("PERMINENTTARIFFS = :tariffIds");
                params.addValue("tariffIds", tariffIds);
            } else {
                updates.add("PERMINENTTARIFFS = NULL");
            }
        }

        if (updateModel.isMinDataForce()) {
            updates.add("MINDATA = NULL");
        }

        if (updateModel.isMaxDataForce()) {
            updates.add("MAXDATA = NULL");
        }

        if (updateModel.isVoiceLimitForce()) {
            updates.add("VOICELIMIT = NULL");
        }

        if (updateModel.isDataLimitForce()) {
            updates.add("DATALIMIT = NULL");
        }

        if (updateModel.isDomesticCostForce()) {
            updates.add("DOMESTICCOSTLIMIT = NULL");
        }

        if (updateModel.getMinData() != null) {
            updates.add("MINDATA = :minData");
            params.addValue("minData", updateModel.getMinData());
        }

        if (updateModel.getMaxData() != null) {
            updates.add("MAXDATA = :maxData");
            params.addValue("maxData", updateModel.getMaxData());
        }

        if (updateModel.getDataLimit() != null) {
            updates.add("DATALIMIT = :dataLimit");
            params.addValue("dataLimit", updateModel.getDataLimit());
        }

        if (updateModel.getVoiceLimit() != null) {
            updates.add("VOICELIMIT = :voiceLimit");
            params.addValue("voiceLimit", updateModel.getVoiceLimit());
        }

        if (updateModel.getDomesticCostLimit() != null) {
            updates.add("DOMESTICCOSTLIMIT = :domesticCostLimit");
            params.addValue("domesticCostLimit", updateModel.getDomesticCostLimit());
        }

        if (updateModel.getNotes() != null) {
            updates.add("NOTES = :notes");
            params.addValue("notes", updateModel.getNotes());
        }

        if (updates.isEmpty())
            return;

        sql.append(String.join(", ", updates));
        sql.append(" WHERE GSMNO = :gsmKey");

        params.addValue("gsmKey", gsmKey);

        jdbcTemplateNamed.update(sql.toString(), params);
    }


    private List<TelNumbersEntity> addPhoneToTelNumbers(UserProfileResponse userModel, ResourceBundle bundle, MapSqlParameterSource map, int userId) {

        List<TelNumbersEntity> addedTelNumbersEntity = new ArrayList<>();

        if (!CollectionUtils.isEmpty(userModel.getParsedAddTelNumbers())) {
            for (TelNumberEntity telNumberEntity : userModel.getParsedAddTelNumbers()) {
                int i = userModel.getParsedAddTelNumbers().indexOf(telNumberEntity);

                StringBuilder typeUpdateQuery = new StringBuilder();

                typeUpdateQuery
                        .append(" UPDATE Telnumbers SET TYPE = -1 WHERE TYPE = 1 ")
                        .append(" AND COUNTRYCODE = :countryCode").append(i)
                        .append(" AND AREACODE = :areaCode").append(i)
                        .append(" AND TELNO = :telNo").append(i);

                StringBuilder query = new StringBuilder("DECLARE @TmpTable table( TELNUMBERSID bigint, GROUPID bigint, CALLTYPE smallint, COUNTRYCODE bigint, AREACODE bigint, TELNO bigint) INSERT INTO Telnumbers(COUNTRYCODE, AREACODE, TELNO, TMPTYPE, DESCRIPTION, DESCCHECKSUM, HAT, TYPE, USERID, SITEID, COMPANYID,  CRT_DATE, CRT_USERID, ISRESERVED) OUTPUT INSERTED.TELNUMBERSID, INSERTED.GROUPID, INSERTED.TMPTYPE, INSERTED.COUNTRYCODE, INSERTED.AREACODE, INSERTED.TELNO INTO @TMPTABLE VALUES ( ");
                map
                        .addValue("countryCode" + i, userModel.getParsedAddTelNumbers().get(i).getCountryCode());
                query.append(":countryCode").append(i).append(", ");
                map
                        .addValue("areaCode" + i, userModel.getParsedAddTelNumbers().get(i).getAreaCode());
                query.append(":areaCode").append(i).append(", ");
                map
                        .addValue("telNo" + i, userModel.getParsedAddTelNumbers().get(i).getTelNo());
                query.append(":telNo").append(i).append(", ");
                map
                        .addValue("tmpType" + i, userModel.getParsedAddTelNumbers().get(i).getTmpType());
                query.append(":tmpType").append(i).append(", ");
                map
                        .addValue("description" + i, userModel.getFullName() + " " +
                                this.getTelDescription(userModel.getParsedAddTelNumbers().get(i).getTmpType(),
                                        bundle));
                query.append(":description").append(i).append(", ");
                query.append("CHECKSUM(:description").append(i).append(" ) ").append(", ");
                map.addValue("personnelUserId", userId);
                query.append(" 1, 3, :personnelUserId, :defaultSiteId, :defaultCompanyId, GETDATE(), :saver, 0 )");

                query.append(" select * from @TmpTable");

                addedTelNumbersEntity.addAll(this.jdbcTemplateNamed.query(query.toString(), map, (resultSet, rowNum) ->
                        TelNumbersEntity.builder().telNumbersId(resultSet.getInt("TELNUMBERSID"))
                                .groupId(resultSet.getLong("GROUPID"))
                                .tmpType(resultSet.getShort("CALLTYPE"))
                                .countryCode(resultSet.getInt("COUNTRYCODE"))
                                .areaCode(resultSet.getInt("AREACODE"))
                                .telNo(resultSet.getLong("TELNO")).build()));

                this.jdbcTemplateNamed.update(typeUpdateQuery.toString(), map);

            }
        }
        return addedTelNumbersEntity;
    }

}
