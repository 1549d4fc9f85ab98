/*
 * Stores and reads token-keyed link records in the linkConfirmation table, and marks the matching
 * EmailQueue rows as confirmed or expired. insertLinkConfirmation writes a link, fetchByToken
 * looks it up, and updateStatusByToken moves it between statuses. The two list queries pick
 * travel-form links by status and age so a caller can act on them. getContent and the two subject
 * updates tie a link to its queued email through the link's creation time and the same
 * userId/email pair. All SQL runs through one injected NamedParameterJdbcTemplate and uses SQL
 * Server syntax such as TOP, DATEADD and GETDATE.
 */
package com.evberex.communicationsuite.repositories.reports;

import com.evberex.communicationsuite.models.entities.reports.LinkConfirmationEntity;
import com.evberex.communicationsuite.models.entities.reports.TravelsNoTokenEntity;
import com.evberex.communicationsuite.repositories.interfaces.reports.ILinkConfirmationRepository;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class LinkConfirmationRepository implements ILinkConfirmationRepository {

    /**
     * Shared by every query in the class; assigned only by the constructor.
     */
    private NamedParameterJdbcTemplate parameterJdbcTemplate;

    public LinkConfirmationRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate) {
        this.parameterJdbcTemplate = parameterJdbcTemplate;
    }

    @Override
    public void insertLinkConfirmation(final LinkConfirmationEntity entity) {

        // Parameter names differ from the column names: creationDate fills CREATEDATE and
        // expirationDate fills EXPIRYDATE. No ID is supplied, and the row count returned by update
        // is discarded.
        final String query = "INSERT INTO linkConfirmation (URL, PARAMETERS, STATUS, CHECKSUM, TOKEN, CREATEDATE, EXPIRYDATE) " +
                "VALUES (:url, :parameters, :status, :checksum, :token, :creationDate, :expirationDate)";

        final MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("url", entity.getUrl())
                .addValue("parameters", entity.getParameters())
                .addValue("status", entity.getStatus())
                .addValue("checksum", entity.getChecksum())
                .addValue("token", entity.getToken())
                .addValue("creationDate", entity.getCreationDate())
                .addValue("expirationDate", entity.getExpirationDate());

        this.parameterJdbcTemplate.update(query, params);
    }

    @Override
    public LinkConfirmationEntity fetchByToken(String token) {
        final String query = "SELECT ID, URL, PARAMETERS, STATUS, CHECKSUM, TOKEN, CREATEDATE, EXPIRYDATE " +
                "FROM linkConfirmation WHERE TOKEN = :token";

        MapSqlParameterSource params = new MapSqlParameterSource().addValue("token", token);

        // queryForObject expects exactly one row. No row raises EmptyResultDataAccessException,
        // which becomes null below; more than one row raises
        // IncorrectResultSizeDataAccessException, which is not caught. This mapper sets no id,
        // unlike the two list queries.
        try {
            return this.parameterJdbcTemplate.queryForObject(query, params, (rs, rowNum) -> LinkConfirmationEntity.builder()
                    .url(rs.getString("URL"))
                    .parameters(rs.getString("PARAMETERS"))
                    .status(rs.getString("STATUS"))
                    .checksum(rs.getString("CHECKSUM"))
                    .token(rs.getString("TOKEN"))
                    .creationDate(rs.getString("CREATEDATE"))
                    .expirationDate(rs.getString("EXPIRYDATE"))
                    .build());
        } catch (EmptyResultDataAccessException exception) {
            return null;
        }
    }

    @Override
    public void updateStatusByToken(String token, String status) {
        // Changes every row that carries the token; an unknown token updates nothing and raises no
        // error.
        final String query = "UPDATE linkConfirmation SET STATUS = :status WHERE TOKEN = :token";

        final MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("status", status)
                .addValue("token", token);

        this.parameterJdbcTemplate.update(query, params);
    }

    @Override
    public String getContent(LinkConfirmationEntity linkEntity, TravelsNoTokenEntity entity) {
        // TOP 1 without ORDER BY returns whichever matching row the database yields when several
        // match. QUEUTIME must equal the link's creation date string exactly, and the type is
        // fixed at 20. No match yields null.
        final String query = "SELECT TOP 1 PARAMS FROM EmailQueue " +
                " WHERE TYPE=:type AND QUEUTIME=:queueTime AND (USERID=:userId OR " +
                "(USERID=0 AND EMAIL=:email)) ";
        // A request user with a non-zero ID is matched on USERID, with email bound to null. With
        // no user or user ID 0, userId is bound to null, so only rows with USERID=0 and this email
        // match.
        final MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("type", 20)
                .addValue("queueTime", linkEntity.getCreationDate())
                .addValue("userId", !Objects.isNull(entity.getRequestUser()) &&
                        !entity.getRequestUser().getUserId().equals(0) ? entity.getRequestUser().getUserId(): null)
                .addValue("email", !Objects.isNull(entity.getRequestUser()) &&
                        !entity.getRequestUser().getUserId().equals(0) ? null: entity.getEmail());
        try {
            return this.parameterJdbcTemplate.queryForObject(query, params, String.class);
        } catch (EmptyResultDataAccessException exception) {
            return null;
        }
    }

    @Override
    public void updateSubjectConfirmed(LinkConfirmationEntity linkEntity, TravelsNoTokenEntity entity) {
        // Appends ' ✓' to the subject of at most two EmailQueue rows, picked by the TOP 2 subquery
        // and joined back by ID. A row must have STATUS=3 or NOTIFY=1 and type 20, and it must be
        // queued at the link's creation time or one hour later. Rows already ending in ' ✓' are
        // excluded, so calling this again adds no second mark.
        final String query = "UPDATE E SET E.SUBJECT=CONCAT(TMP.SUBJECT, N' ✓') " +
                "FROM EmailQueue E JOIN " +
                "(SELECT TOP 2 * FROM EmailQueue " +
                " WHERE (STATUS=3 OR NOTIFY=1) AND TYPE=:type AND (QUEUTIME=:queueTime OR QUEUTIME=:requeueTime) AND " +
                "SUBJECT NOT LIKE N'% ✓' AND SUBJECT NOT LIKE N'%[x]%' "  +
                " AND (USERID=:userId OR (USERID=0 AND EMAIL=:email))) TMP " +
                " ON E.ID=TMP.ID ";

        // The pattern has no fraction of a second, so the string returned by removeMillis must end
        // at the seconds, or parse throws DateTimeParseException before any SQL runs. For example,
        // a creation time ending in 10:15:30 gives a requeueTime of 11:15:30. queueTime itself is
        // bound as the raw string, not reformatted.
        final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        final LocalDateTime requeueTime = LocalDateTime.parse(ReportHelper.removeMillis(linkEntity.getCreationDate()), dtf).plusHours(1);

        final MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("type", 20)
                .addValue("queueTime", linkEntity.getCreationDate())
                .addValue("requeueTime", requeueTime.format(dtf))
                .addValue("userId", !Objects.isNull(entity.getRequestUser()) &&
                        !entity.getRequestUser().getUserId().equals(0) ? entity.getRequestUser().getUserId(): null)
                .addValue("email", !Objects.isNull(entity.getRequestUser()) &&
                        !entity.getRequestUser().getUserId().equals(0) ? null: entity.getEmail());
        this.parameterJdbcTemplate.update(query, params);
    }

    @Override
    public void updateSubjectExpired(LinkConfirmationEntity linkEntity, TravelsNoTokenEntity entity) {
        // Uses the same row selection as updateSubjectConfirmed but appends ' [x]'. The same NOT
        // LIKE filters apply, so a row already ending in ' ✓' keeps its confirmed subject.
        final String query = "UPDATE E SET E.SUBJECT=CONCAT(TMP.SUBJECT, N' [x]') " +
                "FROM EmailQueue E JOIN " +
                "(SELECT TOP 2 * FROM EmailQueue " +
                " WHERE (STATUS=3 OR NOTIFY=1) AND TYPE=:type AND (QUEUTIME=:queueTime OR QUEUTIME=:requeueTime)  AND " +
                "SUBJECT NOT LIKE N'% ✓' AND SUBJECT NOT LIKE N'%[x]%' "  +
                " AND (USERID=:userId OR (USERID=0 AND EMAIL=:email))) TMP " +
                " ON E.ID=TMP.ID ";

        final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        final LocalDateTime requeueTime = LocalDateTime.parse(ReportHelper.removeMillis(linkEntity.getCreationDate()), dtf).plusHours(1);

        final MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("type", 20)
                .addValue("queueTime", linkEntity.getCreationDate())
                .addValue("requeueTime", requeueTime.format(dtf))
                .addValue("userId", !Objects.isNull(entity.getRequestUser()) &&
                        !entity.getRequestUser().getUserId().equals(0) ? entity.getRequestUser().getUserId(): null)
                .addValue("email", !Objects.isNull(entity.getRequestUser()) &&
                        !entity.getRequestUser().getUserId().equals(0) ? null: entity.getEmail());
        this.parameterJdbcTemplate.update(query, params);
    }

    @Override
    public List<LinkConfirmationEntity> getConfirmationAwaitingLinks() {
        // Selects travel-form links still at STATUS=1 and created more than an hour before
        // GETDATE, which reads the database server's clock, not the JVM's. STATUS is compared with
        // a numeric literal here but mapped to a String.
        final String query = "SELECT * FROM linkConfirmation WHERE URL='form/travels' AND STATUS=1 AND " +
                "CREATEDATE < DATEADD(HOUR, -1, GETDATE())";

        return this.parameterJdbcTemplate.query(query, new HashMap<>(), (rs, rowNum) -> LinkConfirmationEntity.builder()
                .id(rs.getLong("ID"))
                .url(rs.getString("URL"))
                .parameters(rs.getString("PARAMETERS"))
                .status(rs.getString("STATUS"))
                .checksum(rs.getString("CHECKSUM"))
                .token(rs.getString("TOKEN"))
                .creationDate(rs.getString("CREATEDATE"))
                .expirationDate(rs.getString("EXPIRYDATE"))
                .build());
    }

    @Override
    public List<LinkConfirmationEntity> getExpiredLinks() {
        // Status 1 is not required here: STATUS=2 rows match at any age, and rows of any status
        // match once they are older than four hours. A STATUS=1 link created five hours ago
        // therefore appears both here and in getConfirmationAwaitingLinks.
        final String query = "SELECT * FROM linkConfirmation WHERE URL='form/travels' AND (STATUS=2 OR " +
                "CREATEDATE < DATEADD(HOUR, -4, GETDATE()))";

        return this.parameterJdbcTemplate.query(query, new HashMap<>(), (rs, rowNum) -> LinkConfirmationEntity.builder()
                .id(rs.getLong("ID"))
                .url(rs.getString("URL"))
                .parameters(rs.getString("PARAMETERS"))
                .status(rs.getString("STATUS"))
                .checksum(rs.getString("CHECKSUM"))
                .token(rs.getString("TOKEN"))
                .creationDate(rs.getString("CREATEDATE"))
                .expirationDate(rs.getString("EXPIRYDATE"))
                .build());
    }
}
