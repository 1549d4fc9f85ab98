/*
 * Runs the data clean-up engine, engine id 11, on a cron schedule. Once IScheduler.engineStart
 * grants permission, it calls the repository's cleanData. It then records the start time and
 * elapsed milliseconds and calls updateEngineRunning for the same id.
 */
package com.evberex.communicationsuite.scheduleds;

import com.evberex.communicationsuite.repositories.interfaces.scheduler.IDataCleanUpEngineRepository;
import com.evberex.communicationsuite.scheduleds.interfaces.IScheduler;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The type Data clean up.
 */
@Component
@EnableAsync
public class DataCleanUp {
	//region injected field
	private IScheduler scheduler;
	private IDataCleanUpEngineRepository dataCleanUpEngineRepository;
	//endregion
	//region public method

	@Async
	@Scheduled(cron="#{DataCleanUpScheduleCalculator.calc()}")
	public void cleanUpEngine() {
		LoggerSupport.getLogger("DataCleanUp").debug("Send permission for run engine");
		// A result above zero grants the run; zero or less only logs the rejection.
		if (scheduler.engineStart(11) >0) {
			LoggerSupport.getLogger("DataCleanUp").debug("Clean up Engine has runned.");
			DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
			LocalDateTime time = LocalDateTime.now();
			// The start time is kept as yyyy/MM/dd HH:mm:ss text for updateEngineRunTime,
			// alongside epoch milliseconds for the duration.
			String startTime = dtf.format(time).replace(",", ".");
			Long start = System.currentTimeMillis();
			// If cleanData throws, the run time and running state for id 11 are not updated.
			dataCleanUpEngineRepository.cleanData();
			// The duration is wall-clock milliseconds between the two currentTimeMillis readings.
			scheduler.updateEngineRunTime(11,0,startTime, (System.currentTimeMillis() - start));
			scheduler.updateEngineRunning(11);
			LoggerSupport.getLogger("DataCleanUp").debug("engine run finished");
		}
		else {
			LoggerSupport.getLogger("DataCleanUp").debug("Permission reject");
		}
	}
	//endregion
	//region constructor
	public DataCleanUp( final IScheduler scheduler,
						final IDataCleanUpEngineRepository  dataCleanUpEngineRepository) {
		this.scheduler = scheduler;
		this.dataCleanUpEngineRepository = dataCleanUpEngineRepository;
    }
	//endregion
}
