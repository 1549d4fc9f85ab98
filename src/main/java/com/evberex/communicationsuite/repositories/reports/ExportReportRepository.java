/*
 * Records report exports and queues the emails that announce them. Both insert(ReportExport, ...)
 * overloads first add a ReportExport row and read its generated key. They then add an EmailQueue
 * row that references it, with priority 9, sharing one parameter source. The recipient address
 * comes from Users for the export user. insert(EmailQueueEntity) queues a standalone email whose
 * priority depends on its report type. alreadyQueuedEmail reports the newest still-pending export
 * email for a user and page from the last day.
 */
package com.evberex.communicationsuite.repositories.reports;

import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.reports.ReportExport;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IExportReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.utilities.EmailQueueUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class ExportReportRepository implements IExportReportRepository, LoggerSupport {

    private NamedParameterJdbcTemplate parameterJdbcTemplate;
    private IUserRepository userRepository;
    private EmailQueueUtility emailQueueUtility;
    private final StringBuilder insertIntoReportExport = new StringBuilder("INSERT INTO ReportExport (URL, EXPORTUSERID, PARAMETERS, ADDDATETIME, REPORTTYPE, APPLICATION)  values (:url, :exportUserId, :params, :queueTime, :reportType, :appType)");
    /**
     * A blank or whitespace-only Users.EMAIL becomes NULL through NULLIF(LTRIM(RTRIM(...))).
     * :exportUserId is bound twice, once as USERID and once for the email lookup. The reportType
     * value goes to TYPE, and content goes to PARAMS.
     */
    private final StringBuilder insertReportExportIntoEmailQueue = new StringBuilder(" INSERT INTO [dbo].[EmailQueue]([REPORTEXPORTID],[QUEUTIME],[STATUS],[EngineID],[PRIORITY],[USERID], [TYPE], [SUBJECT], [TITLE], [PARAMS], [EMAIL])  VALUES (:id, :queueTime, NULL, NULL, 9, :exportUserId, :reportType, :subject, :title, :content, (SELECT NULLIF(LTRIM(RTRIM(EMAIL)), '') FROM Users WHERE USERID = :exportUserId)) ");
    /**
     * The VALUES list is left open. insert(EmailQueueEntity) appends the final EMAIL value and the
     * closing parentheses.
     */
    private final StringBuilder insertIntoEmailQueue = new StringBuilder(" INSERT INTO [dbo].[EmailQueue]([PARAMS],[QUEUTIME],[SENTTIME],[STATUS],[EngineID],[PRIORITY],[USERID], [TYPE], [SUBJECT], [TITLE], [EMAIL])  VALUES (:params, :queueTime, :sentTime, :status, NULL, :priority, :userId, :type, :subject, :title, ");

    @Override
    public void insert(ReportExport reportExport, String subject) {
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        // The export user's record supplies the locale for the "messages" bundle and the name used
        // in the mail body.
        User receiver = userRepository.getUserInfoById(reportExport.getExportUserId().toString());

        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(receiver.getLocale()));
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

        mapSqlParameterSource.addValue("exportUserId", reportExport.getExportUserId());
        mapSqlParameterSource.addValue("url", reportExport.getUrl());
        mapSqlParameterSource.addValue("params", reportExport.getParameters());
        mapSqlParameterSource.addValue("reportType", reportExport.getReportType());
        mapSqlParameterSource.addValue("subject", subject);
        mapSqlParameterSource.addValue("content", emailQueueUtility.getMailForReportExport(receiver.getName(), bundle));
        mapSqlParameterSource.addValue("title", bundle.getString("Export_header_message"));
        mapSqlParameterSource.addValue("appType", reportExport.getApplication());
        // The queue time is bound as a formatted string with milliseconds, not as a date value.
        mapSqlParameterSource.addValue("queueTime", dtf.format(LocalDateTime.now()));
        GeneratedKeyHolder generatedKeyHolder = new GeneratedKeyHolder();
        getLogger().debug("QUERY:: " + insertIntoReportExport);
        getLogger().debug(getParameterString(mapSqlParameterSource));
        // The key holder captures the ID generated for the new ReportExport row.
        parameterJdbcTemplate.update(insertIntoReportExport.toString(),mapSqlParameterSource, generatedKeyHolder);
        // requireNonNull throws if no key was returned. The id is added to the same parameter
        // source, so the EmailQueue insert reuses every earlier value and must run after this
        // insert.
        mapSqlParameterSource.addValue("id", Objects.requireNonNull(generatedKeyHolder.getKey()).intValue());
        getLogger().debug("QUERY:: " + insertReportExportIntoEmailQueue);
        getLogger().debug(getParameterString(mapSqlParameterSource));
        parameterJdbcTemplate.update(insertReportExportIntoEmailQueue.toString(), mapSqlParameterSource);
        getLogger().info("Report added to ReportExport and EmailQueue");

    }

    @Override
    public void insert(ReportExport reportExport, String subject, String content, User receiver, String senderName) {
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(receiver.getLocale()));
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

        mapSqlParameterSource.addValue("exportUserId", reportExport.getExportUserId());
        mapSqlParameterSource.addValue("url", reportExport.getUrl());
        mapSqlParameterSource.addValue("params", reportExport.getParameters());
        mapSqlParameterSource.addValue("reportType", reportExport.getReportType());
        mapSqlParameterSource.addValue("subject", subject);
        mapSqlParameterSource.addValue("content", emailQueueUtility.getMailForInstantExport(bundle, receiver.getName(), senderName, content, reportExport.getApplication()));
        mapSqlParameterSource.addValue("title", bundle.getString("Instant_export_header_message"));
        mapSqlParameterSource.addValue("appType", reportExport.getApplication());
        mapSqlParameterSource.addValue("queueTime", dtf.format(LocalDateTime.now()));
        GeneratedKeyHolder generatedKeyHolder = new GeneratedKeyHolder();
        getLogger().debug("QUERY:: " + insertIntoReportExport);
        getLogger().debug(getParameterString(mapSqlParameterSource));
        parameterJdbcTemplate.update(insertIntoReportExport.toString(),mapSqlParameterSource, generatedKeyHolder);
        mapSqlParameterSource.addValue("id", Objects.requireNonNull(generatedKeyHolder.getKey()).intValue());
        getLogger().debug("QUERY:: " + insertReportExportIntoEmailQueue);
        getLogger().debug(getParameterString(mapSqlParameterSource));
        parameterJdbcTemplate.update(insertReportExportIntoEmailQueue.toString(), mapSqlParameterSource);
        getLogger().info("Report added to ReportExport and EmailQueue");
    }

    @Override
    public Map<String, Object> alreadyQueuedEmail(Integer userId, String pageId) {
        MapSqlParameterSource parameterSource = new MapSqlParameterSource();
        parameterSource.addValue("userId", userId);
        parameterSource.addValue("pageId", pageId);
        // Pending means a STATUS that is NULL or below 3. Only EmailQueue rows tied to a report
        // export whose URL equals pageId and queued within the past day count.
        String query = "SELECT EQ.STATUS, QUEUTIME FROM EmailQueue EQ " +
                "LEFT JOIN ReportExport RE on RE.ID = EQ.REPORTEXPORTID " +
                "WHERE USERID = :userId AND REPORTEXPORTID IS NOT NULL AND " +
                "(STATUS IS NULL OR STATUS < 3) AND RE.URL = :pageId " +
                "AND QUEUTIME > DATEADD(day, -1, GETDATE()) ORDER BY QUEUTIME DESC";
        List<Map<String, Object>> result = parameterJdbcTemplate.queryForList(query, parameterSource);
        // Only the newest match is returned, as a map keyed by STATUS and QUEUTIME. When nothing
        // matches, the map is empty.
        return  result.isEmpty() ? new HashMap<>() : result.get(0);
    }

    @Override
    public void insert(EmailQueueEntity emailQueue) {
        MapSqlParameterSource mapSqlParameterSource = new MapSqlParameterSource();
        mapSqlParameterSource.addValue("userId", emailQueue.getUserId());
        mapSqlParameterSource.addValue("queueTime", emailQueue.getQueueTime());
        // An empty or null sentTime is stored as NULL.
        mapSqlParameterSource.addValue("sentTime", StringUtils.hasLength(emailQueue.getSentTime()) ? emailQueue.getSentTime() : null);
        mapSqlParameterSource.addValue("params", emailQueue.getParams());
        mapSqlParameterSource.addValue("subject", emailQueue.getSubject());
        mapSqlParameterSource.addValue("title", emailQueue.getTitle());
        mapSqlParameterSource.addValue("type", emailQueue.getReportType());
        mapSqlParameterSource.addValue("status", Objects.nonNull(emailQueue.getStatus()) ? emailQueue.getStatus() : null);
        // An empty email is stored as NULL, and it also selects the query form below that looks
        // the address up.
        mapSqlParameterSource.addValue("email", StringUtils.hasLength(emailQueue.getEmail()) ? emailQueue.getEmail() : null);
        // queue priority depends on the report type
        if(emailQueue.getReportType().equals(20))
            mapSqlParameterSource.addValue("priority", 8);
        else if(emailQueue.getReportType().equals(30))
            mapSqlParameterSource.addValue("priority", 7);
        else if(emailQueue.getReportType().equals(21))
            mapSqlParameterSource.addValue("priority", 6);
        else if(emailQueue.getReportType().equals(22))
            mapSqlParameterSource.addValue("priority", 5);
        else
            mapSqlParameterSource.addValue("priority", 15);

        // The query closes the open VALUES list either with the given :email or with a Users
        // lookup by :userId. In that lookup, blank addresses become NULL.
        String query = StringUtils.hasLength(emailQueue.getEmail())
                ? insertIntoEmailQueue + " :email) "
                : insertIntoEmailQueue + " (SELECT NULLIF(LTRIM(RTRIM(EMAIL)), '') FROM Users WHERE USERID = :userId)) " ;
        getLogger().debug("QUERY:: {}", query);
        parameterJdbcTemplate.update(query, mapSqlParameterSource);
    }

    public ExportReportRepository(final NamedParameterJdbcTemplate parameterJdbcTemplate, final IUserRepository userRepository, final EmailQueueUtility emailQueueUtility) {
        this.parameterJdbcTemplate = parameterJdbcTemplate;
        this.userRepository = userRepository;
        this.emailQueueUtility = emailQueueUtility;
    }
}
