/*
 * Serializable data holder for one site's settings, with no logic of its own: Lombok generates the
 * getters, setters, no-argument and all-argument constructors, and builder. Several values come in
 * pairs, such as the timeout as Integer and as String, or the work hours as text and as LocalTime;
 * nothing here keeps each pair in step.
 */
package com.evberex.communicationsuite.models.entities.importOrganization.controlEntity;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TemporaryControlSiteEntity implements Serializable {

    /**
     * Pinned so that Java serialization keeps reading earlier streams of this class; changing it
     * makes those streams fail to deserialize.
     */
    @Serial
    private static final long serialVersionUID = -6053803442119262958L;

    private String siteName;
    private String description;
    private String companyName;
    private String departmentName;
    private String siteCode;
    private String workHours;
    private Boolean unifiedUnDefinedUser;
    private String unifiedUnDefinedUserString;
    private String extStart;
    private String city;
    private String country;
    private String extEnd;
    private Integer status;
    private String pbxs;
    private String workDays;
    private Integer timeout;
    private String extensionRange;
    private String telNumbers;
    private String telNumbersWithFormat;
    private String timeoutAsString;
    private LocalTime workEndHour;
    private LocalTime workStartHour;
}
