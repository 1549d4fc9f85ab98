/*
 * Supplies a schedule value as text by asking a newly built EnginePeriod for the entry with id 1
 * and passing it through String.valueOf.
 */
package com.evberex.communicationsuite.scheduleds.calculators;

import com.evberex.communicationsuite.scheduleds.EnginePeriod;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class CallBackScheduleCalculator {
    public String calc() {
        EnginePeriod enginePeriod = new EnginePeriod();
        return String.valueOf(enginePeriod.getCronById(1));

    }

    @Bean(value = "CallBackScheduleCalculator")
    public CallBackScheduleCalculator createScheduleCalculator() {
        return new CallBackScheduleCalculator();
    }
}
