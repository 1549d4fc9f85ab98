/*
 * Runs the callback aggregation engine, engine id 1, on a cron schedule. Each run first asks
 * IScheduler.engineStart for permission. It then asks the repository whether to end early;
 * otherwise it fetches the active aggregation works and hands them to runNecessaryAggregations.
 * Finally it records the start time and elapsed milliseconds and calls updateEngineRunning. The
 * repository and scheduler come from the constructor and are shared by every run.
 */
package com.evberex.communicationsuite.scheduleds;

import com.evberex.communicationsuite.models.settings.Properties;
import com.evberex.communicationsuite.repositories.interfaces.scheduler.ICallBackEngineRepository;
import com.evberex.communicationsuite.scheduleds.interfaces.IScheduler;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The type Call back.
 */
@Component
@EnableAsync
public class CallBack {
	//region injected filed
	private ICallBackEngineRepository callBackEngineRepository;
	private IScheduler scheduler;
	//endregion

	//region publictmethods
	@Async
	@Scheduled(cron = "#{CallBackScheduleCalculator.calc()}")
	public void callBackEngine() {
		LoggerSupport.getLogger("CallBack").debug("Send permission for run engine");
		// A result above zero grants the run; zero or less only logs the rejection and touches no
		// engine state.
		if (scheduler.engineStart(1) > 0) {
			LoggerSupport.getLogger("CallBack").info("Callback Engine has run.");
			DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
			LocalDateTime time = LocalDateTime.now();
			// The start time is kept as text in yyyy/MM/dd HH:mm:ss form for updateEngineRunTime,
			// and as epoch milliseconds so the duration can be subtracted at the end.
			String startTime = dtf.format(time).replace(",", ".");
			Long start = System.currentTimeMillis();

			LoggerSupport.getLogger("CallBack").debug("Start isItNecessaryToRunAggregations");
			// When this returns true, the run ends here: updateEngineRunning is still called but
			// updateEngineRunTime is not, so no run time is recorded for this pass.
			if (callBackEngineRepository.isItNecessaryToRunAggregations()) {
				scheduler.updateEngineRunning(1);
				LoggerSupport.getLogger("CallBack").debug("return and exist isItNecessaryToRunAggregations ");
				return;
			}



			LoggerSupport.getLogger("CallBack").debug("Start  runNecessaryAggregations");
			List<Properties> properties = callBackEngineRepository.fetchActiveAggWorks();
			callBackEngineRepository.runNecessaryAggregations(properties);

			LoggerSupport.getLogger("CallBack").debug("Start  updateEngineRunTime");
			// The duration is wall-clock milliseconds, e.g. a start of 1000 and a current time of
			// 4500 give 3500.
			scheduler.updateEngineRunTime(1, 0, startTime, (System.currentTimeMillis() - start));

			LoggerSupport.getLogger("CallBack").debug("Start  updateEngineRunning");
			// An exception from either repository call above leaves the method before this call
			// and the run-time update.
			scheduler.updateEngineRunning(1);
			LoggerSupport.getLogger("CallBack").debug("engine run finished");

		} else {
			LoggerSupport.getLogger("CallBack").debug("Permission reject");
		}
	}
	//endregion

	//region constructor
	public CallBack(
		final ICallBackEngineRepository callBackEngineRepository,
		final IScheduler scheduler
	) {
		this.callBackEngineRepository = callBackEngineRepository;
		this.scheduler = scheduler;
	}
	//endregion
}
