/*
 * Supplies a schedule value as text by asking a new EnginePeriod, built on every call, for the
 * entry with id 3.
 */
package com.evberex.communicationsuite.scheduleds.calculators;

import com.evberex.communicationsuite.scheduleds.EnginePeriod;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
class CallNoteScheduleCalculator {
    public String calc() {
        EnginePeriod enginePeriod = new EnginePeriod();
        return String.valueOf(enginePeriod.getCronById(3));
    }

    /**
     * Bean lookups by the name "CallNoteScheduleCalculator" receive the instance created here.
     */
    @Bean("CallNoteScheduleCalculator")
    public CallNoteScheduleCalculator createScheduleCalculator() {
        return new CallNoteScheduleCalculator();
    }
}
