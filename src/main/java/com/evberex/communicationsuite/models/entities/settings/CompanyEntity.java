/*
 * Holds one company's settings record, which Jackson reads from and writes to upper-case JSON keys
 * such as COMPANYID, and which Lombok equips with builder, constructors, getters and setters.
 */
package com.evberex.communicationsuite.models.entities.settings;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.time.LocalTime;

/**
 * Lombok's all-args constructor takes fields in declaration order, so reordering fields changes
 * its parameter order.
 */
@Builder
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Setter
public class CompanyEntity implements Serializable {

    /**
     * Fixed id for Java serialization; changing it makes earlier serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = -3153262581639052343L;

    @JsonProperty("COMPANYID")
    private Integer companyId;

    @JsonProperty("COMPANYNAME")
    private String companyName;

    @JsonProperty("DESCRIPTION")
    private String description;

    @JsonProperty("USTCOMPANYID")
    private Integer ustCompanyId;

    /**
     * Primitive boolean, so an absent STATUS key or an unset builder field yields false, while the
     * Integer fields stay null.
     */
    @JsonProperty("STATUS")
    private boolean status;

    @JsonProperty("AUTODEFINEINTERVAL")
    private Integer autoDefineInterval;

    @JsonProperty("AUTODEFINECALLLIMIT")
    private Integer autoDefineCallLimit;

    @JsonProperty("AUTODEFINEREUNDEFINELIMIT")
    private Integer autoDefineReunDefineLimit;

    @JsonProperty("UNDEFINEDTELNOCONTROLINTERVAL")
    private Integer unDefinedTelNoControlInterval;

    @JsonProperty("COMPANYFULLNAME")
    private String companyFullName;

    @JsonProperty("COMPANYCODE")
    private String companyCode;

    @JsonProperty("WORKDAYS")
    private String workDays;

    @JsonProperty("STARTWORKHOUR")
    private LocalTime startWorkHour;

    @JsonProperty("ENDWORKHOUR")
    private LocalTime endWorkHour;

    @JsonProperty("TIMEOUT")
    private Integer timeout;

    @JsonProperty("VERIFYNUMBER")
    private Integer verifyNumber;

    @JsonProperty("APIKEY")
    private String apiKey;
}
