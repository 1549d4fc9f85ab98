/*
 * Runs one timed pass of the meeting engine on a cron schedule, but only after the scheduler
 * grants engine 12 permission to start. A granted run records the start time and how long
 * meetingRepository.runEngine took, writes them back through the scheduler, then reports the
 * engine as finished. Both collaborators arrive through the constructor and stay unchanged
 * afterwards.
 */
package com.evberex.communicationsuite.scheduleds;

import com.evberex.communicationsuite.repositories.interfaces.scheduler.IMeetingEngineRepository;
import com.evberex.communicationsuite.scheduleds.interfaces.IScheduler;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableAsync
public class Meeting {

    private IScheduler scheduler;
    private IMeetingEngineRepository meetingRepository;


    @Async
    @Scheduled(cron = "#{MeetingScheduleCalculator.calc()}")
    public void meetingEngine() {
        LoggerSupport.getLogger("Meeting").debug("Send permission for run engine");
        // A result of zero or less means permission was refused, and nothing is run or recorded
        // for this tick.
        if (scheduler.engineStart(12) > 0) {
            LoggerSupport.getLogger("Meeting").debug("Meeting Engine has ran.");
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
            LocalDateTime time = LocalDateTime.now();
            // The start is kept as formatted text, because updateEngineRunTime takes it as a
            // String.
            String startTime = dtf.format(time).replace(",", ".");
            long start = System.currentTimeMillis();
            meetingRepository.runEngine();
            // Only the runEngine call is timed, so the figure excludes the scheduler bookkeeping
            // that follows.
            long engineDuration = System.currentTimeMillis() - start;
            LoggerSupport.getLogger("Meeting").debug("Meeting job completed in {} ms", engineDuration);
            LoggerSupport.getLogger("Meeting").debug("Meeting engine totally took {} ms", engineDuration);
            LoggerSupport.getLogger("Meeting").debug("Start updateEngineRunTime");
            // Row 0 of engine 12 gets the whole duration, since this engine has only one step.
            scheduler.updateEngineRunTime(12, 0, startTime, engineDuration);
            LoggerSupport.getLogger("Meeting").debug("Start updateEngineRunning");
            // This is reached only when runEngine and updateEngineRunTime return normally, so an
            // exception leaves the finished call unmade.
            scheduler.updateEngineRunning(12);
            LoggerSupport.getLogger("Meeting").debug("Engine run finished");
        } else {
            LoggerSupport.getLogger("Meeting").debug("Permission reject");
        }
    }


    public Meeting(final IScheduler scheduler, final IMeetingEngineRepository meetingRepository) {
        this.scheduler = scheduler;
        this.meetingRepository = meetingRepository;
    }
}
