/*
 * Supplies a schedule value as text by asking a new EnginePeriod, built on every call, for the
 * entry with id 2.
 */
package com.evberex.communicationsuite.scheduleds.calculators;

import com.evberex.communicationsuite.scheduleds.EnginePeriod;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
class DashBoardScheduleCalculator {
    public String calc() {
        EnginePeriod enginePeriod = new EnginePeriod();
        return String.valueOf(enginePeriod.getCronById(2));

    }

    /**
     * Bean lookups by the name "DashBoardScheduleCalculator" receive the instance created here.
     */
    @Bean(value = "DashBoardScheduleCalculator")
    public DashBoardScheduleCalculator createScheduleCalculator() {
        return new DashBoardScheduleCalculator();
    }
}
