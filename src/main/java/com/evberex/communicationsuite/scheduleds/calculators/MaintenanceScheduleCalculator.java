/*
 * Supplies a schedule value as text by asking a new EnginePeriod, built on every call, for the
 * entry with id 6.
 */
package com.evberex.communicationsuite.scheduleds.calculators;

import com.evberex.communicationsuite.scheduleds.EnginePeriod;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
class MaintenanceScheduleCalculator {
    public String calc() {
        EnginePeriod enginePeriod = new EnginePeriod();
        return String.valueOf(enginePeriod.getCronById(6));
    }

    /**
     * Bean lookups by the name "MaintenanceScheduleCalculator" receive the instance created here.
     */
    @Bean("MaintenanceScheduleCalculator")
    public MaintenanceScheduleCalculator createScheduleCalculator() {
        return new MaintenanceScheduleCalculator();
    }
}
