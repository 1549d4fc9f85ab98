/*
 * Carries one member entry as a serializable Lombok bean with builder, getters, setters and both
 * constructors: user identity, login state, audit stamps, time-windowed counters and site and
 * company details.
 */
package com.evberex.communicationsuite.models.entities.settings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.time.LocalDateTime;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HuntMembers implements Serializable {

    /**
     * Fixed serial version keeps Java-serialized instances compatible across recompiles.
     */
    private static final long serialVersionUID = 2833372698393278762L;

    private Short loginStatus;
    private Long userId;
    private String userName;
    private String firstName;
    private String extension;
    private Short status;
    private LocalDateTime createDate;
    private Short createdBy;
    private LocalDateTime editDate;
    private Integer editedBy;
    private String latest;
    /**
     * Counter widths differ: Long here, Integer for last24Hours and today, so copying between them
     * needs a cast.
     */
    private Long last30Days;
    private Integer last24Hours;
    private Integer today;
    private String title;
    private String siteName;
    private String departmentName;
    private Short manageMembers;
    private Integer siteId;
    private Integer companyId;
    private LocalDateTime reactivateAt;

}
