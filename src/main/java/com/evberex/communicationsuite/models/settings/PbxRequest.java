/*
 * Holds a JSON request body about a PBX as plain fields. Jackson binds each snake_case key named
 * in @JsonProperty to its camelCase field, and Lombok generates the getters, setters, builder and
 * both constructors. Site lists and CDR pattern changes arrive as lists alongside the scalar
 * settings.
 */
package com.evberex.communicationsuite.models.settings;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PbxRequest implements Serializable {

    private static final long serialVersionUID = 4681336884828519124L;

    @JsonProperty("name")
    private String pbxName;

    @JsonProperty("time_offset")
    private Integer timeOffset;

    @JsonProperty("control_interval")
    private Integer controlInterval;

    @JsonProperty("start_hour")
    private String startHour;

    @JsonProperty("end_hour")
    private String endHour;

    @JsonProperty("control_weekend")
    private Integer controlWeekend;

    @JsonProperty("model")
    private String model;

    @JsonProperty("ip")
    private String ip;

    @JsonProperty("status")
    private Integer status;

    @JsonProperty("notes")
    private String notes;


    @JsonProperty("connected_sites")
    private List<Integer> connectedSites;
    @JsonProperty("disconnected_sites")
    private List<Integer> disconnectedSites;
    private ConnectionProperties connectionProperties;
    private CDRUploaderParameters cdrUploaderParameters;
    @JsonProperty("uploader_password")
    private String uploaderPassword;
    @JsonProperty("check_pbx_connection")
    private Integer checkPbxConnection;
    /**
     * Added and edited patterns arrive as whole CDRPatterns objects, while the deleted, suspended,
     * unsuspended and order lists below carry only Long values.
     */
    @JsonProperty("added_cdr_patterns")
    private List<CDRPatterns> addedCdrPatterns;
    @JsonProperty("edited_cdr_patterns")
    private List<CDRPatterns> editedCdrPatterns;
    @JsonProperty("deleted_cdr_patterns")
    private List<Long> deletedCdrPatterns;
    @JsonProperty("suspended_cdr_patterns")
    private List<Long> suspendedCdrPatterns;
    @JsonProperty("unsuspended_cdr_patterns")
    private List<Long> unsuspendedCdrPatterns;
    @JsonProperty("cdr_pattern_order")
    private List<Long> cdrPatternOrder;
    @JsonProperty("cdr_columns")
    private String cdrColumns;
    /**
     * These are Integer counterparts of the String startHour and endHour, and nothing in this
     * class derives them from those strings.
     */
    private Integer startHourInt;
    private Integer endHourInt;
}
