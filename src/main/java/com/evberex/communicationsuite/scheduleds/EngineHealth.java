/*
 * Queues e-mail alerts about engines whose health check reports a problem. Each scheduled run
 * keeps the health records with status 1 that have no prior notification for their alert subject.
 * If any remain, it loads the users holding administrator permission on engine.list and removes
 * duplicate user ids. It then inserts one queued e-mail per user with an address per failing
 * engine through the export report repository. It does not ask IScheduler for permission and
 * records no run time.
 */
package com.evberex.communicationsuite.scheduleds;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.entities.Engine.EngineRunningEntity;
import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.entities.users.UserEntity;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.repositories.interfaces.IExportReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.engine.IEngineRepository;
import com.evberex.communicationsuite.repositories.interfaces.scheduler.IEngineHealthRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.ReportHelper;
import com.evberex.communicationsuite.utilities.mail.MailUtility;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * The type Engine health.
 */
@Component
@EnableAsync
public class EngineHealth {
    private MailUtility mailUtility;
    private IUserRepository userRepository;
    private IEngineRepository engineRepository;
    private IExportReportRepository exportReportRepository;
    private IEngineHealthRepository engineHealthRepository;

    @Async
    @Scheduled(cron="#{EngineHealthCalculator.calc()}")
    public void engineHealthNotifier() {
        LoggerSupport.getLogger("EngineHealth").debug("Engine Health Control Job Run.");
        // The filter checks isNotified with the same text the subject uses below, the engine name
        // plus " Engine is not Running Properly.", so changing one format without the other
        // changes which engines pass. Status is compared with equals(1), so a null status throws.
        List<EngineRunningEntity> engineRunningEntityList = engineHealthRepository.runEngineHealthCheckups().stream().filter(engine ->
            (engine.getStatus().equals(1) && !engineHealthRepository.isNotified(engineRepository.convertEngineIdToName(engine.getEngineId()).concat(" Engine is not Running Properly."))))
                .toList();

        // An empty list skips the user lookup and queueing; only the completion log runs.
        if (CollectionUtils.isEmpty(engineRunningEntityList) == false) {
            // The guard avoids building the joined engine-name list, which calls
            // convertEngineIdToName per engine, when debug logging is off.
            if (LoggerSupport.getLogger("EngineHealth").isDebugEnabled()) {
                LoggerSupport.getLogger("EngineHealth").debug(String.format("%s engine/s found to have run into a problem during execution. Sending notification to admins...", String.join(", ", engineRunningEntityList.stream().map(engine -> engineRepository.convertEngineIdToName(engine.getEngineId())).toList())));
            }

            List<UserEntity> userEntities = userRepository.getUserByPageIdAndReadF("engine.list", PermissionTypeEnums.ADMINISTRATOR.getValue());
            // Duplicates by user id are removed with ReportHelper.distinctByKey before the mail
            // loop.
            userEntities = userEntities.stream().filter(ReportHelper.distinctByKey(UserEntity::getUserId)).toList();
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
            // One queue time is taken before the loops, so every e-mail queued in this run carries
            // the same millisecond timestamp.
            String queueTime = dtf.format(LocalDateTime.now());
            for (UserEntity entity : userEntities) {
                // Users with a null or empty e-mail are skipped, since StringUtils.isEmpty treats
                // both alike.
                if (!StringUtils.isEmpty(entity.getEmail())) {
                    // For u users with e-mail and e failing engines, the nested loops queue u × e
                    // rows, e.g. 3 admins and 2 engines give 6.
                    engineRunningEntityList.forEach(engineRunningEntity -> {
                        String engineName = engineRepository.convertEngineIdToName(engineRunningEntity.getEngineId());
                        String subject = engineName + " Engine is not Running Properly.";
                        // The body embeds the user's first name and the engine's last success time
                        // as text; concat throws NullPointerException if either is null, which
                        // ends the run.
                        String message = "Dear ".concat(entity.getFirstName()).concat("<br><br>")
                                .concat(engineName).concat(" Engine has not successfully completed it's run since ")
                                .concat(engineRunningEntity.getSuccessDateTime()).concat(".<br><br>");
                        // The built content is stored in the params field of the queued row, while
                        // the subject fills both subject and title.
                        String content = mailUtility.buildContent(
                                Mail.builder()
                                        .header(subject)
                                        .contentHeader("")
                                        .contentBody(message)
                                        .build()
                        );
                        // Each alert becomes a queued row with report type 21, keyed to the
                        // recipient's user id.
                        this.exportReportRepository.insert(
                                EmailQueueEntity.builder()
                                        .userId(Long.valueOf(entity.getUserId().intValue()))
                                        .queueTime(queueTime)
                                        .subject(subject)
                                        .title(subject)
                                        .params(content)
                                        .reportType(21)
                                        .build()
                        );
                    });
                }
            }
        }

        // Logged whether or not any alert was queued.
        LoggerSupport.getLogger("EngineHealth").debug("Engine Health Control Job Completed.");
    }

    public EngineHealth(final MailUtility mailUtility, final IUserRepository userRepository, final IEngineRepository engineRepository, final IExportReportRepository exportReportRepository, final IEngineHealthRepository engineHealthRepository) {
        this.mailUtility = mailUtility;
        this.userRepository = userRepository;
        this.engineRepository = engineRepository;
        this.exportReportRepository = exportReportRepository;
        this.engineHealthRepository = engineHealthRepository;
    }
}
