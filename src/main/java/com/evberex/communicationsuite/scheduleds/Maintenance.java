/*
 * Runs maintenance engine 6 on a cron expression supplied by the MaintenanceScheduleCalculator
 * bean. Each run first asks the scheduler for permission. When permitted, it marks duplicate
 * entries completed, then runs the maintenance jobs under a non-blocking lock. It records the
 * start time and the jobs' duration, then updates the engine's running status.
 */
package com.evberex.communicationsuite.scheduleds;

import com.evberex.communicationsuite.repositories.interfaces.scheduler.IMaintenanceEngineRepository;
import com.evberex.communicationsuite.scheduleds.interfaces.IScheduler;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableAsync
public class Maintenance {

    private IScheduler scheduler;
    private IMaintenanceEngineRepository maintenanceEngineRepository;
    /**
     * Prevents overlapping async runs within this bean: tryLock fails fast instead of waiting.
     */
    private final ReentrantLock lock = new ReentrantLock();

    @Async
    @Scheduled(cron = "#{MaintenanceScheduleCalculator.calc()}")
    public void maintenanceEngine() {
        LoggerSupport.getLogger("Maintenance").debug("Sending permission to run engine..");

        // A positive return means the scheduler granted engine 6 permission to run.
        if (scheduler.engineStart(6) > 0) {
            if (!lock.tryLock()) {
                LoggerSupport.getLogger("Maintenance").info("Previous Maintenance run still executing. Skipping.");
                return;
            }

            LoggerSupport.getLogger("Maintenance").info("Permitted to run Maintenance engine.");
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
            LocalDateTime time = LocalDateTime.now();
            String startTime = dtf.format(time).replace(",", ".");

            try {
                LoggerSupport.getLogger("Maintenance").info("Maintenance started.");
                maintenanceEngineRepository.markDuplicateEntriesCompleted();
                // The recorded duration covers only runMaintenanceJobs, not the duplicate marking
                // before it.
                long start = System.currentTimeMillis();
                maintenanceEngineRepository.runMaintenanceJobs();
                long executionDuration = System.currentTimeMillis() - start;

                LoggerSupport.getLogger("Maintenance").debug("Updating engine runtime.");
                this.scheduler.updateEngineRunTime(6, 0, startTime, executionDuration);
            } finally {
                lock.unlock();
            }

            LoggerSupport.getLogger("Maintenance").debug("Updating engine status.");
            this.scheduler.updateEngineRunning(6);
            LoggerSupport.getLogger("Maintenance").debug("Engine run finished.");
        } else
            LoggerSupport.getLogger("Maintenance").debug("Permission rejected.");
    }

    public Maintenance(final IScheduler scheduler, final IMaintenanceEngineRepository maintenanceEngineRepository) {
        this.scheduler = scheduler;
        this.maintenanceEngineRepository = maintenanceEngineRepository;
    }
}
