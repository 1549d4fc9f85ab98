/*
 * Serializable response bean describing a report's schedule: publish target, creator, suspension
 * flag and schedule settings, with snake_case JSON names set per field through JsonProperty.
 */
package com.evberex.communicationsuite.models.entities.reports;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Null fields are left out of the serialized JSON, so unset schedule settings are omitted rather
 * than written as null.
 */
@Getter
@Setter
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ScheduledInfoResponse implements Serializable {

    private static final long serialVersionUID = -7437544848609804911L;

    private Integer global;

    @JsonProperty("publish_to")
    private String publishTo;

    @JsonProperty("created_by")
    private String createdBy;

    private Boolean suspended;

    private Integer scheduled;

    @JsonProperty("schedule_options")
    private String scheduleOptions;

    @JsonProperty("scheduled_frequency_if_daily")
    private Integer scheduledFrequencyIfDaily;

    @JsonProperty("scheduled_last_time_if_daily")
    private String scheduledLastTimeIfDaily;


}
