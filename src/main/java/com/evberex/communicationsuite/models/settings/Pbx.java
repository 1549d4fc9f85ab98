/*
 * Carries one PBX between the data layer and JSON. Every JSON key is pinned in snake_case with
 * @JsonProperty, so renaming a Java field leaves the JSON unchanged, while renaming a key changes
 * it. Lombok adds getters, setters, a no-argument constructor and an all-argument constructor
 * whose parameters follow field order. The builder calls that all-argument constructor, so
 * reordering the fields reorders its parameters.
 */
package com.evberex.communicationsuite.models.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * A PBX as listed by ISettingsPbxDefinitionRepository (findAll, getPbxList, getPbxSummary) and
 * carried by PbxResult. findAll fills id, name and the stored status; the list and the summary
 * fill the control settings, with status as the adjusted code 1 to 4; only the list fills the
 * last CDR time, the last week's counts and the differences. Null fields are left out of JSON.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Pbx implements Serializable {

    /**
     * Fixed so that saved Java-serialized instances still read after recompiling; change it only
     * when a field change makes older serialized forms unreadable.
     */
    private static final long serialVersionUID = 2675193864473012235L;

    @JsonProperty("id")
    private Long id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("status")
    private Integer status;

    /**
     * Control times are HHMM numbers as stored, for example "930" for 09:30.
     */
    @JsonProperty("control_time_begin")
    private String controlTimeBegin;

    /**
     * Being strings, these times misorder when compared as text: "930" sorts after "1700", so
     * parse both to numbers before any range check.
     */
    @JsonProperty("control_time_end")
    private String controlTimeEnd;

    @JsonProperty("control_weekend")
    private Integer controlWeekend;

    @JsonProperty("control_interval")
    private Integer controlInterval;

    @JsonProperty("time_offset")
    private Integer timeOffset;

    @JsonProperty("last_cdr_date_time")
    private String lastCdrDateTime;

    @JsonProperty("incoming_call_last_week_count")
    private Long incomingCallLastWeekCount;

    @JsonProperty("outgoing_call_last_week_count")
    private Long outgoingCallLastWeekCount;

    @JsonProperty("internal_call_last_week_count")
    private Long internalCallLastWeekCount;

    /**
     * Percentage texts such as "+12%", or null when there is nothing to compare.
     */
    @JsonProperty("incoming_difference")
    private String incomingDifference;

    @JsonProperty("outgoing_difference")
    private String outgoingDifference;

    @JsonProperty("internal_difference")
    private String internalDifference;

    @JsonProperty("total_difference")
    private String totalDifference;
}
