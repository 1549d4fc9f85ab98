package com.evberex.communicationsuite.repositories.webhooks;

import com.evberex.communicationsuite.models.entities.webhooks.InboxRule;
import com.evberex.communicationsuite.models.entities.webhooks.OauthToken;
import com.evberex.communicationsuite.models.entities.webhooks.WatchMetadata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Stores Gmail OAuth tokens, watch metadata, processed message ids and the active inbox rules.
 */
@Repository
public class GmailWebhookRepository {
    private JdbcTemplate jdbc;
    private NamedParameterJdbcTemplate parameterJdbcTemplate;
    /**
     * The method saves or updates the gmail OAuth tokens.
     * @param token the OAuth token related to gmail user.
     */
    public void saveOrUpdateTokens(OauthToken token) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", token.getEmail());
        params.put("accessToken", token.getAccessToken());
        params.put("refreshToken", token.getRefreshToken());
        params.put("expiryTime", token.getExpiryTime());

        // The MERGE is keyed on EMAIL, giving one row per address. Only the update branch sets
        // LASTUPDATEDATETIME; the insert leaves it out.
        String sql = """
                MERGE INTO GmailTokens AS target
                USING (SELECT :email AS EMAIL) AS src
                ON target.EMAIL = src.EMAIL
                WHEN MATCHED THEN
                    UPDATE SET ACCESSTOKEN = :accessToken, REFRESHTOKEN = :refreshToken, EXPIRY = :expiryTime, LASTUPDATEDATETIME = GETDATE()
                WHEN NOT MATCHED THEN
                    INSERT (EMAIL, ACCESSTOKEN, REFRESHTOKEN, EXPIRY)
                    VALUES (:email, :accessToken, :refreshToken, :expiryTime);""";
        parameterJdbcTemplate.update(sql, params);
    }
    /**
     * The method retrieves the gmail oauth tokens by email.
     * @param email the email for which to find tokens
     * @return the OauthToken
     */
    public Optional<OauthToken> findTokensByEmail(String email) {
        String sql = "SELECT * FROM GmailTokens WHERE EMAIL = ?";
        // Only the first matching row is used. EXPIRY is read back as a string.
        return jdbc.query(sql, rs -> {
            if (rs.next()) {
                return Optional.of(new OauthToken(
                        rs.getString("EMAIL"),
                        rs.getString("ACCESSTOKEN"),
                        rs.getString("REFRESHTOKEN"),
                        rs.getString("EXPIRY")));
            }
            return Optional.empty();
        }, email);
    }
    /**
     * The method saves the gmail watch metadata
     * @param metadata the watch metadata related to gmail instance
     */
    public void saveWatchMetaData(WatchMetadata metadata) {
        // The values are positional and follow the SQL order: the email for the source, then
        // historyId and expiration for the update, then all three again for the insert.
        jdbc.update("""
                        MERGE INTO GmailWatchMetadata AS target
                        USING (SELECT ? AS EMAIL) AS source
                        ON target.EMAIL = source.EMAIL
                        WHEN MATCHED THEN
                            UPDATE SET HISTORYID = ?, EXPIRY = ?, LASTUPDATEDATETIME = GETDATE()
                        WHEN NOT MATCHED THEN
                            INSERT (EMAIL, HISTORYID, EXPIRY)
                            VALUES (?, ?, ?);""",
                metadata.getEmail(),
                metadata.getHistoryId(),
                metadata.getExpiration(),
                metadata.getEmail(),
                metadata.getHistoryId(),
                metadata.getExpiration()
        );
    }
    /**
     * The method finds the gmail watch metadata by email.
     * @param email the email id for which to find the metadata
     * @return the optional wathmetadata related to email
     */
    public Optional<WatchMetadata> findWatchMetaDataByEmail(String email) {
        List<WatchMetadata> results = jdbc.query("SELECT EMAIL, HISTORYID, EXPIRY FROM GmailWatchMetadata WHERE EMAIL = ?",
                new Object[]{email}, (rs, rowNum) -> {
                    WatchMetadata metadata = new WatchMetadata();
                    metadata.setEmail(rs.getString("EMAIL"));
                    metadata.setHistoryId(rs.getString("HISTORYID"));
                    metadata.setExpiration(rs.getString("EXPIRY"));
                    return metadata;
                });
        // If several rows match, only the first is returned.
        return results.isEmpty() ? Optional.empty() : Optional.of(results.get(0));
    }
    /**
     * The method marks the message as processed to avoid duplication processing.
     * @param messageId the id of message to mark as processed
     * @return true if message was newly marked as processed, false if already marked.
     */
    public boolean tryMarkProcessed(String messageId) {
        // There is no MATCHED branch, so a known id changes no row. The update then returns 0 and
        // the method returns false; a new id inserts one row and returns true.
        String sql = """
                MERGE INTO GmailProcessedMessage AS target
                USING (SELECT ? AS MESSAGEID) AS source
                ON target.MESSAGEID = source.MESSAGEID
                WHEN NOT MATCHED THEN
                    INSERT (MESSAGEID) VALUES (source.MESSAGEID);""";

        return jdbc.update(sql, messageId) > 0;
    }
    public List<InboxRule> getInboxRules(){
        // ORDER is bracketed because it is a reserved word. JSON_VALUE yields NULL when PARAMETERS
        // lacks the key, so filePattern, path and forwardTo can be null.
        String sql = """
                SELECT *, JSON_VALUE(PARAMETERS, '$.filename') AS FilePattern,
                JSON_VALUE(PARAMETERS, '$.path') AS path,
                JSON_VALUE(PARAMETERS, '$.forwardTo') AS forwardTo
                
                FROM InboxRules WHERE STATUS=1 ORDER BY [ORDER]""";
        // The map is empty because the query has no named parameters.
        return parameterJdbcTemplate.query(sql,new HashMap<>(),(rs,rowNum)->
                InboxRule.builder()
                    .id(rs.getInt("ID"))
                    .name(rs.getString("NAME"))
                    .action(rs.getString("ACTION"))
                    .from(rs.getString("FROM"))
                    .subject(rs.getString("SUBJECT"))
                    .reply(rs.getObject("REPLYONRECEIVE")==null?null:rs.getString("REPLYONRECEIVE"))
                    .parameters(rs.getString("PARAMETERS"))
                            .filePattern(rs.getString("FilePattern"))
                            .path(rs.getString("path"))
                            .forwardTo(rs.getString("forwardTo"))
                    .build()
        );
    }
    public GmailWebhookRepository(final JdbcTemplate jdbc,final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.jdbc = jdbc;
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }
}
