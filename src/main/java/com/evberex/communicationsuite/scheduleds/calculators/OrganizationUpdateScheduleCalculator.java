/*
 * Supplies a schedule value as text by asking a new EnginePeriod, built on every call, for the
 * entry with id 4.
 */
package com.evberex.communicationsuite.scheduleds.calculators;

import com.evberex.communicationsuite.scheduleds.EnginePeriod;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
class OrganizationUpdateScheduleCalculator {
    public String calc() {
        EnginePeriod enginePeriod = new EnginePeriod();
        return String.valueOf(enginePeriod.getCronById(4));
    }


    /**
     * Lookups by the name "WorkTimesUpdateScheduleCalculator" receive this class's instance, so
     * search for that name as written rather than by the class name.
     */
    @Bean(value = "WorkTimesUpdateScheduleCalculator")
    public OrganizationUpdateScheduleCalculator createScheduleCalculator() {
        return new OrganizationUpdateScheduleCalculator();
    }
}
