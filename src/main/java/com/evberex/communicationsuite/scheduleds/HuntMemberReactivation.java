/*
 * Re-adds hunt group members to their hunt lists through CUCMUtility and marks them reactivated in
 * the application, running as engine id 13 on a cron schedule. After IScheduler.engineStart grants
 * permission, members due for reactivation are loaded and grouped by hunt id. Each group is first
 * sent to addToHuntList as a whole; if that does not return true, its members are retried one at a
 * time. Extensions that still fail are joined into one comma-separated string, which
 * sendWarningMail sends to the users the permissions repository returns. Run time and running
 * state are recorded at the end unless an uncaught exception escapes.
 */
package com.evberex.communicationsuite.scheduleds;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.models.settings.ConnectionProperties;
import com.evberex.communicationsuite.models.settings.HuntMember;
import com.evberex.communicationsuite.notifications.INotification;
import com.evberex.communicationsuite.repositories.interfaces.IHuntMemberReactivationEngineRepository;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.ISettingsPbxDefinitionRepository;
import com.evberex.communicationsuite.scheduleds.interfaces.IScheduler;
import com.evberex.communicationsuite.utilities.CUCMUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.context.Context;
import com.evberex.communicationsuite.utilities.context.ContextManager;
import com.evberex.communicationsuite.utilities.mail.MailUtility;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The type Hunt Member Reactivation.
 */
@Component
@EnableAsync
public class HuntMemberReactivation {
    //region injected field
    private IScheduler scheduler;
    private MailUtility mailUtility;
    private CUCMUtility cucmUtility;
    private INotification notificationSenderService;
    private IPermissionsRepository permissionsRepository;
    private ISettingsPbxDefinitionRepository pbxDefinitionRepository;
    private IHuntMemberReactivationEngineRepository huntMemberReactivationEngineRepository;
    //endregion
    //region public method

    @Async
    @Scheduled(cron = "#{HuntMemberReactivationCalculator.calc()}")
    public void huntMemberReactivationEngine() {
        LoggerSupport.getLogger("HuntMemberReactivation").debug("Send permission for run engine");
        // Anything above zero grants the run; otherwise the method only logs the rejection.
        if (scheduler.engineStart(13) > 0) {
            LoggerSupport.getLogger("HuntMemberReactivation").debug("Hunt Member Reactivation Engine has ran.");
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
            // The start time is kept as yyyy/MM/dd HH:mm:ss text for updateEngineRunTime, with
            // epoch milliseconds kept separately for the duration.
            String startTime = dtf.format(LocalDateTime.now()).replace(",", ".");
            Long start = System.currentTimeMillis();
            // The lambdas below can only capture effectively final locals, so this builder is
            // mutated rather than reassigned.
            final StringBuilder unsentMailExtensions = new StringBuilder();
            try {
                List<HuntMember> huntMembers = huntMemberReactivationEngineRepository.getMembersToBeReactivated();
                // A null or empty result skips the CUCM calls and the mail, but the run time is
                // still recorded below.
                if (Objects.nonNull(huntMembers) && !huntMembers.isEmpty()) {
                    // Connection details come from the first member only and are reused for every
                    // hunt group in this run.
                    final ConnectionProperties connectionProperties = pbxDefinitionRepository.getPbxConnectionInfoByHuntMember(huntMembers.get(0));
                    // A fresh Context with no user is installed on ContextManager before any CUCM
                    // call.
                    ContextManager.set(new Context());
                    ContextManager.get().setUser(null);

                    // groupingBy gives no guaranteed hunt-id order, e.g. members in hunts 5, 5 and
                    // 8 form two groups processed in either order.
                    Map<Long, List<HuntMember>> groupedByHuntId = huntMembers.stream()
                            .collect(Collectors.groupingBy(HuntMember::getHuntId));

                    // Try the whole hunt group first, then fall back to adding members one by one
                    groupedByHuntId.forEach((id, members) -> {
                        try {
                            // The group call passes no single member, the whole list and true.
                            // Only a Boolean TRUE counts as success, so false or null sends the
                            // group to the per-member pass.
                            if (Boolean.TRUE.equals(cucmUtility.addToHuntList(connectionProperties, null, members, true))) {
                                // Reactivation in the application is recorded only after CUCM
                                // reports success for the whole group.
                                huntMemberReactivationEngineRepository.reactivateHuntMemberApp(members);
                            } else {
                                members.stream().forEach(
                                        member -> {
                                            try {
                                                // The per-member call mirrors the group call, with
                                                // the member set, the list null and false.
                                                if (Boolean.TRUE.equals(cucmUtility.addToHuntList(connectionProperties, member, null, false))) {
                                                    huntMemberReactivationEngineRepository.reactivateHuntMemberApp(List.of(member));
                                                } else {
                                                    // Failed extensions are appended with a trailing ",
                                                    // ", e.g. 101 then 102 give "101, 102, ".
                                                    unsentMailExtensions.append(member.getExtension()).append(", ");
                                                }
                                            } catch (UnprocessableEntityException ignored) {
                                                // An UnprocessableEntityException for one member
                                                // only marks that extension; the remaining members
                                                // still get their attempt.
                                                unsentMailExtensions.append(member.getExtension()).append(", ");
                                            }
                                        }
                                );
                            }
                        } catch (Exception ex) {
                            // Any other exception escaping the group call or the per-member pass
                            // lists every member of the group.
                            members.stream().forEach(member -> unsentMailExtensions.append(member.getExtension()).append(", "));
                        }
                    });
                    // Mail goes out only when at least one extension failed. The trim relies on
                    // every append ending in ", ", e.g. "101, 102, " of length 10 is cut to 8,
                    // leaving "101, 102".
                    if (unsentMailExtensions.length() > 0) {
                        // drop the trailing ", "
                        unsentMailExtensions.setLength(unsentMailExtensions.length() - 2);
                        sendWarningMail(unsentMailExtensions.toString());
                    }
                }
            } catch (UnprocessableEntityException | EmptyResultDataAccessException ex) {
                // Only these two types are caught here, from loading members or connection info or
                // from sending the warning mail; after logging, the run time and running state are
                // still recorded. Other exception types leave the method before that bookkeeping.
                LoggerSupport.getLogger("HuntMemberReactivation").error("Hunt Member Reactivation could not complete because of " + ex.getMessage());
            }

            LoggerSupport.getLogger("HuntMemberReactivation").debug("start updateEngineRunTime");
            // The duration is wall-clock milliseconds from the start reading, including all CUCM
            // calls and the warning mail.
            scheduler.updateEngineRunTime(13, 0, startTime, (System.currentTimeMillis() - start));
            LoggerSupport.getLogger("HuntMemberReactivation").debug("start updateEngineRunning");
            // Called after the run-time update on every path through the try block above,
            // including an empty member list.
            scheduler.updateEngineRunning(13);
            LoggerSupport.getLogger("HuntMemberReactivation").debug("engine run finished");
        } else {
            LoggerSupport.getLogger("HuntMemberReactivation").debug("Permission reject");
        }
    }

    /**
     * Send email to users having permission for hunt member activation to inform possible hunt member activation issues
     *
     * @param unsentMailExtensions : a comma separated list of extensions for which cisco method cannot complete successfully
     */
    private void sendWarningMail(final String unsentMailExtensions) {
        // The notification service receives a single channel named emailQueue.
        ArrayList<String> emailQueueChannel = new ArrayList<String>(Arrays.asList("emailQueue"));
        HashMap<String, Object> alertEmailParameters = new HashMap<>();
        List<Integer> usersToAlert = permissionsRepository.usersToAlertForHuntMemberActivation();
        // Recipients are flattened into numbered keys, e.g. users [7, 9] become userId0=7 and
        // userId1=9, with userCount=2 set below.
        for (int i = 0; i < usersToAlert.size(); i++) {
            alertEmailParameters.put("userId" + i, usersToAlert.get(i));
        }

        // With no users to alert, userCount is 0, no userId keys exist, and the notification is
        // still sent.
        alertEmailParameters.put("userCount", usersToAlert.size());
        // The same title fills the mail header, the content header and the header parameter; only
        // the body lists the failed extensions.
        alertEmailParameters.put("content", mailUtility.buildContent(Mail.builder().header("Hunt Member Reactivation Could not Be Achieved").
                contentHeader("Hunt Member Reactivation Could not Be Achieved").
                contentBody("Hunt Member Reactivation Could not Be Achieved for Members: " + unsentMailExtensions + ", please contact support team.").build()));
        alertEmailParameters.put("header", "Hunt Member Reactivation Could not Be Achieved");
        this.notificationSenderService.sendNotification(emailQueueChannel, alertEmailParameters);
    }

    //endregion
    //region constructor
    public HuntMemberReactivation(final IScheduler scheduler, final MailUtility mailUtility, final CUCMUtility cucmUtility,
                                  final INotification notificationSenderService, final IPermissionsRepository permissionsRepository,
                                  final ISettingsPbxDefinitionRepository pbxDefinitionRepository,
                                  final IHuntMemberReactivationEngineRepository huntMemberReactivationEngineRepository) {
        this.scheduler = scheduler;
        this.mailUtility = mailUtility;
        this.cucmUtility = cucmUtility;
        this.notificationSenderService = notificationSenderService;
        this.permissionsRepository = permissionsRepository;
        this.pbxDefinitionRepository = pbxDefinitionRepository;
        this.huntMemberReactivationEngineRepository = huntMemberReactivationEngineRepository;
    }
    //endregion
}
