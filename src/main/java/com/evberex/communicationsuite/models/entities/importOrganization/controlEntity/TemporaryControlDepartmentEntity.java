/*
 * Carries one department record as a serializable Lombok bean, keeping text inputs alongside their
 * typed forms.
 */
package com.evberex.communicationsuite.models.entities.importOrganization.controlEntity;

import java.io.Serializable;
import java.time.LocalTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TemporaryControlDepartmentEntity implements Serializable {

    private static final long serialVersionUID = -6053803442119262958L;

    /**
     * The text form of timeout. Nothing here converts it into the Integer field below.
     */
    private String timeoutAsString;

    private Integer timeout;

    private String departmentName;

    private String description;

    private String companyName;

    private String workDays;

    private String workHours;

    private String departmentCode;

    private Integer status;

    /**
     * The LocalTime bounds sit beside workHours as typed values. They are not derived from it in
     * this class, so both must be set.
     */
    private LocalTime startWorkHour;

    private LocalTime endWorkHour;
}
