/*
 * Supplies a schedule value as text by asking a new EnginePeriod, built on every call, for the
 * entry with id 5.
 */
package com.evberex.communicationsuite.scheduleds.calculators;

import com.evberex.communicationsuite.scheduleds.EnginePeriod;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
class ReportServiceCalculator {
    public String calc() {
        EnginePeriod enginePeriod = new EnginePeriod();
        return String.valueOf(enginePeriod.getCronById(5));
    }

    /**
     * Bean lookups by the name "ReportServiceCalculator" receive the instance created here.
     */
    @Bean(value = "ReportServiceCalculator")
    public ReportServiceCalculator createScheduleCalculator() {
        return new ReportServiceCalculator();
    }
}
