/*
 * Reads the "SystemCheckPeriod" setting from the properties repository and returns it as a
 * millisecond count in text form, registered under the name "keepAliveScheduleCalculator".
 */
package com.evberex.communicationsuite.scheduleds.calculators;

import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
class ScheduleCalculator {

    @Autowired
    private IPropertiesRepository propertiesRepository;

    public String calc() {

        // findByKey must return an entity for this key, and its value must parse as an int or
        // parseInt throws NumberFormatException. Example: "2" gives 7200000. The int product fits
        // only up to 596 hours.
        String periodString = propertiesRepository.findByKey("SystemCheckPeriod").getValue();
        // period is stored in hours, returned in milliseconds
        return String.valueOf(Integer.parseInt(periodString) * 3600000);
    }

    @Bean(value = "keepAliveScheduleCalculator")
    public ScheduleCalculator createScheduleCalculator() {
        return new ScheduleCalculator();
    }
}
