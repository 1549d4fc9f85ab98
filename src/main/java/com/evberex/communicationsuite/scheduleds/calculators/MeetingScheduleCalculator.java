/*
 * Supplies a schedule value as text by asking a new EnginePeriod, built on every call, for the
 * entry with id 12.
 */
package com.evberex.communicationsuite.scheduleds.calculators;

import com.evberex.communicationsuite.scheduleds.EnginePeriod;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
class MeetingScheduleCalculator {
    public String calc() {
        EnginePeriod enginePeriod = new EnginePeriod();
        return String.valueOf(enginePeriod.getCronById(12));
    }

    /**
     * Bean lookups by the name "MeetingScheduleCalculator" receive the instance created here.
     */
    @Bean("MeetingScheduleCalculator")
    public MeetingScheduleCalculator createScheduleCalculator() {
        return new MeetingScheduleCalculator();
    }
}
