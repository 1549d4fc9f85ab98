/*
 * Sends call-note e-mails as engine id 3 on a cron schedule, once IScheduler.engineStart grants
 * permission. It gathers call notes from four repository queries into one list. For each note it
 * loads the viewer's user profile, picks the messages resource bundle for that user's locale, and
 * passes the note's fields to the repository's sendMail. After the loop it records the run's start
 * time and elapsed milliseconds and calls updateEngineRunning for id 3.
 */
package com.evberex.communicationsuite.scheduleds;

import com.evberex.communicationsuite.models.entities.schedulars.CallNoteEntity;
import com.evberex.communicationsuite.models.entities.users.UserEntity;
import com.evberex.communicationsuite.repositories.interfaces.scheduler.ICallNoteRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.scheduleds.interfaces.IScheduler;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The type Call note.
 */
@Component
@EnableAsync
public class CallNote {
    //region injected field
    private IScheduler scheduler;
    private ICallNoteRepository callNoteRepository;
    private IUserRepository userRepository;
    //endregion
    //region public method

    @Async
    @Scheduled(cron = "#{CallNoteScheduleCalculator.calc()}")
    public void callNoteEngine() {
        LoggerSupport.getLogger("CallNote").debug("Send permission for run engine");
        // A result above zero grants the run; anything else only logs the rejection.
        if (scheduler.engineStart(3) > 0) {
            LoggerSupport.getLogger("CallNote").debug("Call Note Engine has ran.");
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
            LocalDateTime time = LocalDateTime.now();
            String startTime = dtf.format(time).replaceAll(",", ".");
            // Epoch milliseconds at start, subtracted after the mail loop to give the duration
            // passed to updateEngineRunTime.
            Long start = System.currentTimeMillis();
            LoggerSupport.getLogger("CallNote").debug("start runengine");
            // The three following queries append to this list in place, so it must be mutable. The
            // combined order is the before-5-minute results, their answer-code variant, then the
            // regular and answer-code results.
            List<CallNoteEntity> entities = callNoteRepository.runEngineBefore5Min();
            entities.addAll(callNoteRepository.runEngineForAnswerCodeBefore5Min());

            entities.addAll(callNoteRepository.runEngine());
            entities.addAll(callNoteRepository.runEngineForAnswerCode());

            for (CallNoteEntity entity : entities) {
                LoggerSupport.getLogger("CallNote").debug("start getUserProfileByUserId");
                // The viewer id goes through its string form to an int, so a value that is not a
                // plain integer within int range throws NumberFormatException and ends the run
                // before the bookkeeping calls.
                UserEntity userEntity = userRepository.getUserProfileByUserId(
                    Integer.parseInt(entity.getViewerID().toString())
                );

                // Each note uses the locale of its own viewer, so notes for different users in one
                // run can be worded in different languages. A missing messages bundle throws
                // MissingResourceException.
                ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", new Locale(userEntity.getLocale()));

                LoggerSupport.getLogger("CallNote").debug("start sendMail");
                // The unit, viewer and interviewed ids are passed as strings; the note, header,
                // callback request and the two times are passed as the entity returns them.
                callNoteRepository.sendMail(entity.getUnitId().toString(), entity.getViewerID().toString(), entity.getInterviewed().toString(),
                    entity.getNote(), entity.getHeader(), entity.getCallBackRequest(), entity.getCallBackTime(),
                    entity.getNoteLeaveTime(), resourceBundle);
            }
            LoggerSupport.getLogger("CallNote").debug("start updateEngineRunTime");
            // Reached only after every collected note has gone through sendMail; any exception in
            // the queries or the loop skips both bookkeeping calls.
            scheduler.updateEngineRunTime(3, 0, startTime, (System.currentTimeMillis() - start));
            LoggerSupport.getLogger("CallNote").debug("start updateEngineRunning");
            scheduler.updateEngineRunning(3);
            LoggerSupport.getLogger("CallNote").debug("engine run finished");
        } else {
            LoggerSupport.getLogger("CallNote").debug("Permission reject");
        }
    }
    //endregion

    //region constructor
    public CallNote(final IScheduler scheduler, final ICallNoteRepository callNoteRepository, final IUserRepository userRepository) {
        this.scheduler = scheduler;
        this.callNoteRepository = callNoteRepository;
        this.userRepository = userRepository;
    }
    //endregion
}
