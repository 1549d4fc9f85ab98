/*
 * Holds a unit's work-time settings in serializable form: hours, days, a timeout, a unit type and
 * owning ids. Lombok generates all accessors, a builder and constructors.
 */
package com.evberex.communicationsuite.models.entities.settings;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class WorkTime implements Serializable {
    private static final long serialVersionUID = -6805629144037940455L;

    private Long unitId;
    /**
     * Hours and days are plain strings and are never parsed.
     */
    private String startHour;
    private String endHour;
    private String workDays;
    private Integer timeout;
    private Short unitType;
    private Long companyId;
    private Long siteId;
    private Long departmentId;
}
