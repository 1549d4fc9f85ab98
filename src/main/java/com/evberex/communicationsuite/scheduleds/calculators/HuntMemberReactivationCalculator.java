/*
 * Supplies a schedule value as text by asking a new EnginePeriod, built on every call, for the
 * entry with id 13.
 */
package com.evberex.communicationsuite.scheduleds.calculators;

import com.evberex.communicationsuite.scheduleds.EnginePeriod;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class HuntMemberReactivationCalculator {
    public String calc() {
        EnginePeriod enginePeriod = new EnginePeriod();
        return String.valueOf(enginePeriod.getCronById(13));

    }

    /**
     * Bean lookups by the name "HuntMemberReactivationCalculator" receive the instance created
     * here.
     */
    @Bean(value = "HuntMemberReactivationCalculator")
    public HuntMemberReactivationCalculator createScheduleCalculator() {
        return new HuntMemberReactivationCalculator();
    }
}
