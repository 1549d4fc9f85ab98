/*
 * Runs the dashboard engine, engine id 2, on a cron schedule. Once IScheduler.engineStart grants
 * permission, it calls the repository's runEngine. It then records the start time and elapsed
 * milliseconds and calls updateEngineRunning.
 */
package com.evberex.communicationsuite.scheduleds;

import com.evberex.communicationsuite.repositories.interfaces.scheduler.IDashBoardEngineRepository;
import com.evberex.communicationsuite.scheduleds.interfaces.IScheduler;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The type Dash board.
 */
@Component
@EnableAsync
public class DashBoard {
	//region injected field
	private IScheduler scheduler;
	private IDashBoardEngineRepository dashBoardEngineRepository;
	//endregion
	//region public method

	@Async
	@Scheduled(cron="#{DashBoardScheduleCalculator.calc()}")
	public void cleanUpEngine() {
		LoggerSupport.getLogger("DashBoard").debug("Send permission for run engine");
		// A value above zero grants the run; anything else only logs the rejection and leaves the
		// engine's recorded state unchanged.
		if (scheduler.engineStart(2) >0) {
			LoggerSupport.getLogger("DashBoard").debug("DashBoard Engine has runned.");
			DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
			LocalDateTime time = LocalDateTime.now();
			String startTime = dtf.format(time).replaceAll(",", ".");
			// Epoch milliseconds at start, subtracted at the end to give the duration for
			// updateEngineRunTime, e.g. 2000 and 2750 give 750.
			Long start = System.currentTimeMillis();

			LoggerSupport.getLogger("DashBoard").debug("Start runEngine");
			// If runEngine throws, neither bookkeeping call below runs.
			dashBoardEngineRepository.runEngine();

			LoggerSupport.getLogger("DashBoard").debug("Start updateEngineRunTime");
			scheduler.updateEngineRunTime(2,0,startTime, (System.currentTimeMillis() - start));

			LoggerSupport.getLogger("DashBoard").debug("Start updateEngineRunning");
			// Called only after the run time has been recorded for id 2.
			scheduler.updateEngineRunning(2);
			LoggerSupport.getLogger("DashBoard").debug("engine run finished");
		}
		else {
			LoggerSupport.getLogger("DashBoard").debug("Permission reject");
		}
	}
	//endregion
	//region constructor
	public DashBoard( final IScheduler scheduler,
					  final IDashBoardEngineRepository  dashBoardEngineRepository) {
		this.scheduler = scheduler;
		this.dashBoardEngineRepository = dashBoardEngineRepository;
    }
	//endregion
}
