/*
 * Holds one site record as a plain mutable value; Lombok generates getters, setters, a builder and
 * both all-arguments and no-arguments constructors, and the class has no logic of its own.
 */
package com.evberex.communicationsuite.models.entities.table;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-arguments constructor takes fields in declaration order, so reordering or inserting
 * fields changes its parameters for positional callers; the builder is unaffected.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TemporarySiteEntity implements Serializable {
    /**
     * A fixed serial version keeps Java serialization compatible across recompiles.
     */
    private static final long serialVersionUID = -2532259130523273145L;
    private Integer siteId;
    private String siteName;
    private String description;
    private Integer ustSiteId;
    private Integer companyId;
    private Integer status;
    private Integer pbxId;
    private String extStart;
    private String extEnd;
    private String supportName;
    private String supportTel;
    private String personInCharge;
    private String personGsm;
    private Integer defaultPriceGroup;
    private String siteTag;
    private String siteCode;
    private Integer siteCountryCode;
    private Integer siteAreaCode;
    private Boolean unifiedUnDefinedUser;
    private Long unifiedUnDefinedUserId;
    private String workDays;
    private String startWorkHour;
    private String endWorkHour;
    private Integer timeout;
    private Short workDaysDefineType;
    private String companyName;
    private String country;
    private String city;
    private String pbxs;
    private String extensionRange;
    private String telNumbersString;
    private String workHours;
    private String unifiedUnDefinedUserString;
    private String pbxNames;
    private String result;
    private Integer importId;
    private Integer resultType;
    private Integer total;
}
