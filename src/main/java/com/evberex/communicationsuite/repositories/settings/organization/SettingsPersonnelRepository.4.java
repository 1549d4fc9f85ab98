package com.evberex.communicationsuite.repositories.settings.organization;
import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.users.TelNumberEntity;
import com.evberex.communicationsuite.models.filters.reports.PersonnelListFilterSelector;
import com.evberex.communicationsuite.models.options.settings.OrganizationPersonnelResponse;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;
import com.evberex.communicationsuite.models.settings.responses.users.UserProfileResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsGsmRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsPersonnelRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
public class SettingsPersonnelRepository implements ISettingsPersonnelRepository, LoggerSupport {

    private NamedParameterJdbcTemplate jdbcTemplateNamed;

    private PersonnelListFilterSelector filterSelector;

    private ISettingsGsmRepository gsmRepository;


    private static final StringBuilder SELECT = new StringBuilder(" SELECT ");

    public static final StringBuilder FROM_USERS = new StringBuilder(" FROM Users U LEFT JOIN UserTypes UT ON U.USERTYPE = UT.ID ");
    public static final StringBuilder FILTER_ACTIVE_USERS = new StringBuilder(" WHERE U.STATUS=1 ");
    public static final StringBuilder FILTER_ACTIVE_USERS_BILL = new StringBuilder(" WHERE U.STATUS=1 AND UT.TYPENAME NOT IN ('Hunt Group', 'Auto Attendant') ");
    public static final StringBuilder EXCLUDE_AUTOMATICALLY_CREATED_USERS = new StringBuilder(" AND U.UPDATETYPE != 0 ");

    private StringBuilder queryBuilderPie(PersonnelListReportRequest request, boolean isSummary) {
        StringBuilder query = new StringBuilder();
        // Only a non-summary request on column 8 takes the hunt group branch below. A summary
        // request on column 8 and any request on column 18 count by DATASOURCE instead.
        if (isSummary || request.getOrderColumnIndex() != 8) {
            query.append(SELECT);
            switch (request.getOrderColumnIndex()) {
                case 4:
                    query.append(" SITENAME AS COLUMNNAME, COUNT(SITEID) COUNTCOLUMNNAME ").append(FROM_USERS).append(" LEFT JOIN Sites S ON U.DEFAULTSITEID = S.SITEID ");
                    // The "bill" login type also drops Hunt Group and Auto Attendant user types. A
                    // missing context or login type falls back to the plain active-user filter.
                    if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) &&
                            ContextManager.get().getLoginType().equals("bill")) {
                        query.append(FILTER_ACTIVE_USERS_BILL);
                    } else {
                        query.append(FILTER_ACTIVE_USERS);
                    }
                    // Automatically created users (UPDATETYPE 0) are excluded only for summaries.
                    // The filter clause is appended straight after the WHERE conditions, so it has
                    // to continue them.
                    query.append(isSummary ? EXCLUDE_AUTOMATICALLY_CREATED_USERS : "").append(filterSelector.getClauseString(request)).append(" GROUP BY SITENAME ");
                    break;
                case 5:
                    query.append(" DEPARTMENTNAME AS COLUMNNAME, COUNT(DEPARTMENTID) COUNTCOLUMNNAME ");
                    query.append(FROM_USERS).append(" LEFT JOIN Department D ON U.DEFAULTDEPARTMENTID = D.DEPARTMENTID ");
                    if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) &&
                            ContextManager.get().getLoginType().equals("bill")) {
                        query.append(FILTER_ACTIVE_USERS_BILL);
                    } else {
                        query.append(FILTER_ACTIVE_USERS);
                    }
                    query.append(isSummary ? EXCLUDE_AUTOMATICALLY_CREATED_USERS : "").append(filterSelector.getClauseString(request)).append(" GROUP BY DEPARTMENTNAME ");
                    break;
                case 6:
                    query.append(" PROFILENAME AS COLUMNNAME, COUNT(PROFILENAME) COUNTCOLUMNNAME ");
                    query.append(FROM_USERS).append(" LEFT JOIN Profiles P ON U.PROFILEID = P.PROFILEID ");
                    if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) &&
                            ContextManager.get().getLoginType().equals("bill")) {
                        query.append(FILTER_ACTIVE_USERS_BILL);
                    } else {
                        query.append(FILTER_ACTIVE_USERS);
                    }
                    query.append(isSummary ? EXCLUDE_AUTOMATICALLY_CREATED_USERS : "").append(filterSelector.getClauseString(request)).append(" GROUP BY PROFILENAME ");
                    break;
                case 8:
                case 18:
                    query.append(" DATASOURCE AS COLUMNNAME, COUNT(DATASOURCE) COUNTCOLUMNNAME FROM ( ")
                            .append(QUERY_BEGIN).append(COMMON_JOINS);
                    if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) &&
                            ContextManager.get().getLoginType().equals("bill")) {
                        query.append(" LEFT JOIN UserTypes UT ON U.USERTYPE = UT.ID ")
                                .append(FILTER_ACTIVE_USERS_BILL);
                    } else {
                        query.append(FILTER_ACTIVE_USERS);
                    }
                    query.append(isSummary ? EXCLUDE_AUTOMATICALLY_CREATED_USERS : "").append(filterSelector.getClauseString(request))
                            .append(")A GROUP BY DATASOURCE ");
                    break;
                case 14:
                    query.append(" LOCALE AS COLUMNNAME, COUNT(LOCALE) COUNTCOLUMNNAME ");
                    query.append(FROM_USERS);
                    if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) &&
                            ContextManager.get().getLoginType().equals("bill")) {
                        query.append(FILTER_ACTIVE_USERS_BILL);
                    } else {
                        query.append(FILTER_ACTIVE_USERS);
                    }
                    query.append(filterSelector.getClauseString(request));
                    // Unlike most columns, LOCALE always excludes UPDATETYPE 0, summary or not.
                    query.append(" AND UPDATETYPE != 0 GROUP BY LOCALE ");
                    break;
                case 15:
                    query.append(" UPDATETYPE AS COLUMNNAME, COUNT(UPDATETYPE) COUNTCOLUMNNAME ");
                    query.append(FROM_USERS);
                    if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) &&
                            ContextManager.get().getLoginType().equals("bill")) {
                        query.append(FILTER_ACTIVE_USERS_BILL);
                    } else {
                        query.append(FILTER_ACTIVE_USERS);
                    }
                    query.append(filterSelector.getClauseString(request));
                    // UPDATETYPE is the grouped column here, so type 0 is never excluded.
                    query.append(" GROUP BY UPDATETYPE ");
                    break;
                case 19:
                    query.append(" TYPENAME AS COLUMNNAME, COUNT(TYPENAME) COUNTCOLUMNNAME ");
                    query.append(FROM_USERS).append(" LEFT JOIN UserTypes UT ON U.USERTYPE = UT.ID ");
                    if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) &&
                            ContextManager.get().getLoginType().equals("bill")) {
                        query.append(FILTER_ACTIVE_USERS_BILL);
                    } else {
                        query.append(FILTER_ACTIVE_USERS);
                    }
                    query.append(filterSelector.getClauseString(request));
                    // TYPENAME, like LOCALE, always excludes UPDATETYPE 0.
                    query.append(" AND UPDATETYPE != 0 GROUP BY TYPENAME ");
                    break;
                default:
                    query.append(" TITLE AS COLUMNNAME, COUNT(TITLE) COUNTCOLUMNNAME  ");
                    query.append(FROM_USERS);
                    if (Objects.nonNull(ContextManager.get()) && Objects.nonNull(ContextManager.get().getLoginType()) &&
                            ContextManager.get().getLoginType().equals("bill")) {
                        query.append(FILTER_ACTIVE_USERS_BILL);
                    } else {
                        query.append(FILTER_ACTIVE_USERS);
                    }
                    query.append(isSummary ? EXCLUDE_AUTOMATICALLY_CREATED_USERS : "").append(filterSelector.getClauseString(request))
                            .append(" GROUP BY TITLE ");
                    break;
            }
            // Largest group first.
            query.append(" ORDER BY COUNTCOLUMNNAME DESC ");
        } else {
            // Non-summary request on column 8: count members per hunt group
            query.append(" SELECT FIRSTNAME COLUMNNAME,  COUNT(HUNTID) COUNTCOLUMNNAME FROM (")
                    .append(" SELECT DISTINCT U.FIRSTNAME, h.USERID, HUNTID FROM Users U JOIN HuntMembers h ON h.HUNTID = u.USERID WHERE U.STATUS = 1 AND '1' = (SELECT STATUS FROM Users WHERE USERID = h.USERID) ");
            query.append(filterSelector.getClauseString(request));
            // The second half of the union adds one row labelled 'HH'. It counts active users who
            // belong to no hunt group. The filter clause is appended to each half, and the final
            // ORDER BY sorts the combined rows.
            query.append(" GROUP BY HUNTID, U.FIRSTNAME, h.USERID ) A GROUP BY FIRSTNAME UNION ALL SELECT 'HH' AS COLUMNNAME, COUNT(USERID) COUNTCOLUMNNAME FROM Users U WHERE U.STATUS = 1 AND USERID NOT IN (SELECT USERID FROM HuntMembers) ");
            query.append(filterSelector.getClauseString(request));
            query.append(" ORDER BY COUNTCOLUMNNAME DESC ");
        }
        return query;
    }

    @Override
    public List<OrganizationPersonnelResponse> getOrganizationPersonnelList(CallListReportRequest request) {
        // Defaults to 30 rows when no count is given. The int is written directly into the TOP
        // clause.
        final int rowCount = Objects.nonNull(request.getRowCount()) ? request.getRowCount() : 30;
        // A site id, when present, takes precedence over a department id. The inner joins drop
        // users who have no matching site or department row.
        final String query = "  SELECT TOP " + rowCount + " FIRSTNAME, USERID, ISNULL(TITLE,'-') AS TITLE , ISNULL(EMAIL,'-') AS EMAIL,   SITENAME, DEPARTMENTNAME FROM Users join Sites on Users.DEFAULTSITEID = Sites.SITEID " +
                "join Department on Users.DEFAULTDEPARTMENTID = Department.DEPARTMENTID  WHERE  Users.status = 1 AND " + (request.getSiteOrganizationId() == null ? "DEFAULTDEPARTMENTID" : "DEFAULTSITEID") + " = :id ";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // The bound value mirrors the column chosen above. If both ids are null, the comparison
        // with NULL matches no row and the list is empty.
        mapParams.addValue("id", request.getSiteOrganizationId() == null ? request.getDepartmentOrganizationId() : request.getSiteOrganizationId());

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.query(query,
                mapParams,
                (rs, rowNum) -> OrganizationPersonnelResponse.builder().name(rs.getString("FIRSTNAME"))
                        .userId(List.of(rs.getInt("USERID"))).title(rs.getString("TITLE")).email(rs.getString("EMAIL")).siteName(rs.getString("SITENAME"))
                        .departmentName(rs.getString("DEPARTMENTNAME")).build());
    }

    @Override
    public List<OrganizationPersonnelResponse> getUsersExtensionList(CallListReportRequest request) {
        final String organization = request.getSiteOrganizationId() == null ? " DEFAULTDEPARTMENTID" : "DEFAULTSITEID";
        final int rowCount = Objects.nonNull(request.getRowCount()) ? request.getRowCount() : 30;
        // TOP limits extension rows, not users, so a user with several extensions uses several
        // rows. Both the user and the extension must have status 1. Extension values '-1' and '-2'
        // are left out.
        final String query = "SELECT TOP " + rowCount + " USERID,EXTENSION FROM Userextension  WHERE USERID IN " +
                "(SELECT USERID FROM Users WHERE " + organization + " = :id AND status = 1) AND STATUS =1 AND TYPE < 2 AND EXTENSION != '-1' AND EXTENSION != '-2' ";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("id", request.getSiteOrganizationId() == null ? request.getDepartmentOrganizationId() : request.getSiteOrganizationId());

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return jdbcTemplateNamed.query(query,
                mapParams,
                (rs, rowNum) -> OrganizationPersonnelResponse.builder()
                        .userId(List.of(rs.getInt("USERID")))
                        .extension(rs.getString("EXTENSION"))
                        .build());
    }

    /**
     * Lines are updated one by one inside the loop. If a later line fails the tariff check, the
     * lines before it have already been updated.
     */
    private void validateAndUpdateAllGSMLinesFields(UserProfileResponse userModel) throws BadRequestException {
        // Requires a context user with a locale. The error message is taken from the "messages"
        // bundle in that locale.
        User user = ContextManager.get().getUser();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));
        List<TelNumberEntity> inputList = new ArrayList<>();
        // Added lines are handled before edited ones. A null or empty list is skipped.
        if (!CollectionUtils.isEmpty(userModel.getParsedAddTelNumbers())) {
            inputList.addAll(userModel.getParsedAddTelNumbers());
        }
        if (!CollectionUtils.isEmpty(userModel.getParsedEditTelNumbers())) {
            inputList.addAll(userModel.getParsedEditTelNumbers());
        }
        for (TelNumberEntity telNumberEntity : inputList) {
            // Only the limits, notes, force flags and tariff ids are carried over. The line itself
            // is identified by gsmKey.
            TelNumberEntity lineEntity = new TelNumberEntity();
            Integer areaCode = telNumberEntity.getAreaCode();
            String telNo = telNumberEntity.getTelNo().toString();
            Integer countryCode = telNumberEntity.getCountryCode();
            String gsmKey;
            // For country code 90, numbers shorter than 7 digits get a "0" between the area code
            // and the number. For example, area 212 with number 123456 gives "2120123456", while
            // 1234567 gives "2121234567". The country code is unboxed only when the number is
            // short.
            if (telNo.length() < 7 && countryCode == 90) {
                gsmKey = areaCode + "0" + telNo;
            } else {
                gsmKey =  areaCode + telNo;
            }
            // The tariff check runs only when permanent tariffs are given. Any invalid id rejects
            // the whole request with the line's key in the message.
            if (telNumberEntity.getPermanentTariffIds() != null && !telNumberEntity.getPermanentTariffIds().isEmpty()) {
                List<Integer> invalidTariffs = gsmRepository.findInvalidTariffIdsByLineType(telNumberEntity.getPermanentTariffIds(), gsmKey);
                if (!invalidTariffs.isEmpty()) {
                    throw new BadRequestException(MessageFormat.format(bundle.getString("invalid_tariffs_found_for_gsm"), gsmKey));
                }
            }
            lineEntity.setMinData(telNumberEntity.getMinData());
            lineEntity.setMaxData(telNumberEntity.getMaxData());
            lineEntity.setDataLimit(telNumberEntity.getDataLimit());
            lineEntity.setVoiceLimit(telNumberEntity.getVoiceLimit());
            lineEntity.setDomesticCostLimit(telNumberEntity.getDomesticCostLimit());
            lineEntity.setNotes(telNumberEntity.getNotes());
            lineEntity.setMaxDataForce(telNumberEntity.isMaxDataForce());
            lineEntity.setMinDataForce(telNumberEntity.isMinDataForce());
            lineEntity.setDataLimitForce(telNumberEntity.isDataLimitForce());
            lineEntity.setVoiceLimitForce(telNumberEntity.isVoiceLimitForce());
            lineEntity.setDomesticCostForce(telNumberEntity.isDomesticCostForce());
            lineEntity.setPermanentTariffIds(telNumberEntity.getPermanentTariffIds());
            updateAllGSMLinesFieldsByGsmNumber(gsmKey, lineEntity);
        }
    }
}
