package com.evberex.communicationsuite.repositories.mobiles;

import com.evberex.communicationsuite.models.mobiles.QRCode;
import com.evberex.communicationsuite.models.settings.MobileStatus;
import com.evberex.communicationsuite.repositories.interfaces.mobiles.IMobileQRCodesRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * MobileQRCodesRepository implementation of DAO layer.
 *
 */
@Repository
@AllArgsConstructor
public class MobileQRCodesRepository implements IMobileQRCodesRepository, LoggerSupport {

    /**
     * jdbcTemplate serves the parameterless property lookup; the named template serves the queries
     * bound to userId.
     */
    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Get the necessary fields from DB to compose qr code link
     *
     * @param userId id of the user the qr code is for
     * @return QRCode model with gateway, company info and phone number
     */
    @Override
    public QRCode getQrCodeData(Integer userId) {
        // Every field falls back to an empty string, not null, when no data is found.
        QRCode qrCode = new QRCode();

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);

        // Gateway
        String query = "SELECT PVALUE FROM Properties WHERE PKEY = 'MobileGateway'";
        getLogger().debug("QUERY:: " + query);
        // This throws when there is no MobileGateway property row; null arises only when the
        // stored PVALUE is NULL.
        String gateway = jdbcTemplate.queryForObject(query, String.class);
        qrCode.setGateway(gateway == null ? "" : gateway);

        // Company Info
        Map<String, String> companyInfo = new HashMap<>();
        // The company is resolved through the user's default department. With no match the row
        // mapper never runs, and both company fields become empty.
        query = "SELECT COMPANYID, COMPANYFULLNAME FROM Company WHERE COMPANYID = " +
                "(SELECT COMPANYID FROM Department WHERE DEPARTMENTID = (SELECT DEFAULTDEPARTMENTID FROM Users WHERE USERID = :userId))";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        // The returned list is ignored; results reach companyInfo only through the mapper's side
        // effect.
        namedParameterJdbcTemplate.query(query,
                mapParams,
                (resultSet, i) -> {
                    companyInfo.put("companyId", resultSet.getString("COMPANYID"));
                    companyInfo.put("companyFullName", resultSet.getString("COMPANYFULLNAME"));
                    return companyInfo;
                });
        qrCode.setCompanyId(companyInfo.get("companyId") == null ? "" : companyInfo.get("companyId"));
        qrCode.setCompanyFullName(companyInfo.get("companyFullName") == null ? "" : companyInfo.get("companyFullName"));

        // Phone Number
        query = "SELECT TOP 1 CONCAT('+', COUNTRYCODE, ' (', AREACODE, ') ', TELNO) " +
                "FROM Telnumbers " +
                "WHERE USERID = :userId " +
                "AND TMPTYPE IN (10,11) " +
                "AND TYPE = 3 " +
                "ORDER BY TMPTYPE ASC";
        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        // The result has the form "+CC (AREA) TELNO", with TMPTYPE 10 preferred over 11.
        // When the user has no matching number, the result is null.
        String phoneNumber = DataAccessUtils.singleResult(namedParameterJdbcTemplate.queryForList(query, mapParams, String.class));
        if (phoneNumber != null) {
            // Splitting on spaces gives ["+CC", "(AREA)", "TELNO"]. Index 2 assumes the country
            // and area codes contain no spaces.
            String[] splittedPhoneNumber = phoneNumber.split(" ");
            String telnoPart = splittedPhoneNumber[2];

            // Adding 0 to the phone number if it's less than 7 digits long
            while (telnoPart.length() < 7) {
                telnoPart = "0".concat(telnoPart);
            }
            // Example: "+46 (8) 12345" becomes "+46 (8) 0012345".
            phoneNumber = splittedPhoneNumber[0] + " " + splittedPhoneNumber[1] + " " + telnoPart;

            qrCode.setPhoneNumber(phoneNumber);

        } else {
            phoneNumber = "";
            qrCode.setPhoneNumber(phoneNumber);
        }

        return qrCode;
    }

    /**
     * Insert tokenEmpty
     *
     * @param extension extension the token belongs to
     * @param userId    id of the user the token belongs to
     */
    @Override
    public void insertEmptyToken(String extension, Integer userId) {

        // The steps run in order. First, if another user holds the active token on this extension,
        // those rows are set to 0 and an active empty token is inserted for this user. Next, this
        // user's inactive rows on the extension move to status 2. Finally, a token is inserted
        // only if the extension still has no row at all, so the first step's insert is never
        // duplicated. If this user already holds the active token, nothing changes.
        String query = "IF EXISTS (SELECT * FROM MobileToken WHERE EXTENSION = :extension AND STATUS = 1 AND USERID != :userId) " +
                "BEGIN " +
                "UPDATE MobileToken SET STATUS = 0 WHERE EXTENSION = :extension AND STATUS = 1 AND USERID != :userId " +
                " INSERT INTO MobileToken (EXTENSION, TOKEN, TOKENGETDATETIME, STATUS, BATTERY, LASTSEENDATE, USERID) " +
                "VALUES (:extension, '', GETDATE(), 1, NULL, NULL, :userId) " +
                " END " +

                " IF EXISTS (SELECT * FROM MobileToken WHERE EXTENSION = :extension AND STATUS = 0 AND USERID = :userId) " +
                " BEGIN" +
                " UPDATE MobileToken SET STATUS = 2 " +
                "WHERE EXTENSION = :extension AND STATUS = 0 AND USERID = :userId " +
                " END" +

                " IF NOT EXISTS (SELECT * FROM MobileToken WHERE EXTENSION = :extension) " +
                " BEGIN " +
                "INSERT INTO MobileToken (EXTENSION, TOKEN, TOKENGETDATETIME, STATUS, BATTERY, LASTSEENDATE, USERID) " +
                "VALUES (:extension, '', GETDATE(), 1, NULL, NULL, :userId) " +
                " END ";

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("extension", extension);
        // userId must be non-null; it is bound as a Long.
        mapParams.addValue("userId", Long.parseLong(userId.toString()));
        try {
            getLogger().debug("QUERY:: " + query);
            getLogger().debug(getParameterString(mapParams));
            namedParameterJdbcTemplate.update(query, mapParams);
        } catch (Exception e) {
            // Failures are printed and not rethrown, so the caller cannot tell whether the token
            // was written.
            e.printStackTrace();
        }
    }

    /**
     * Reset the token for the account specified by the userId.
     *
     * @param userId of the account to be reset.
     * @return A mobile status model storing the new token value.
     */
    @Override
    public MobileStatus tokenReset(int userId) {
        // Only the active token is cleared, and the select returns only the user's active rows.
        // queryForObject throws unless exactly one row comes back.
        String query = "UPDATE MobileToken SET TOKEN = '' " +
                "WHERE USERID = :userId AND STATUS = 1 " +
                "SELECT * FROM MobileToken WHERE USERID = :userId AND STATUS = 1 ";

        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", userId);

        getLogger().debug("QUERY:: " + query);
        getLogger().debug(getParameterString(mapParams));
        return namedParameterJdbcTemplate.queryForObject(query, mapParams, (resultSet, i) ->
                MobileStatus.builder()
                        .token(resultSet.getString("TOKEN"))
                        .userExtension(resultSet.getString("EXTENSION"))
                        .build());
    }

}
