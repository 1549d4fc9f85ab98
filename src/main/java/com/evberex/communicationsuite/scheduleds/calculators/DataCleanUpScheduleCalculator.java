/*
 * Supplies a schedule value as text by asking a new EnginePeriod, built on every call, for the
 * entry with id 11.
 */
package com.evberex.communicationsuite.scheduleds.calculators;

import com.evberex.communicationsuite.scheduleds.EnginePeriod;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
class DataCleanUpScheduleCalculator {
    public String calc() {
        EnginePeriod enginePeriod = new EnginePeriod();
        return String.valueOf(enginePeriod.getCronById(11));

    }

    /**
     * Bean lookups by the name "DataCleanUpScheduleCalculator" receive the instance created here.
     */
    @Bean(value = "DataCleanUpScheduleCalculator")
    public DataCleanUpScheduleCalculator createScheduleCalculator() {
        return new DataCleanUpScheduleCalculator();
    }
}
