/*
 * Supplies a schedule value as text by asking a new EnginePeriod, built on every call, for the
 * entry with id 0.
 */
package com.evberex.communicationsuite.scheduleds.calculators;

import com.evberex.communicationsuite.scheduleds.EnginePeriod;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
class EngineHealthCalculator {
    public String calc() {
        EnginePeriod enginePeriod = new EnginePeriod();
        return String.valueOf(enginePeriod.getCronById(0));
    }

    /**
     * Bean lookups by the name "EngineHealthCalculator" receive the instance created here.
     */
    @Bean(value = "EngineHealthCalculator")
    public EngineHealthCalculator createScheduleCalculator() {
        return new EngineHealthCalculator();
    }
}
