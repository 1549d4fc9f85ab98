/*
 * Holds one operator's contact and duty settings: account manager name and email, on-duty email,
 * workdays and work start and end times, all as plain strings. Most keys are snake_case, but the
 * two time fields keep camelCase names.
 */
package com.evberex.communicationsuite.models.settings.responses.engine;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serial;
import java.io.Serializable;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class GsmParams implements Serializable {

    @Serial
    private static final long serialVersionUID = 3177676744880276418L;

    /**
     * operatorId is a primitive int, so a payload without operator_id leaves it at 0 rather than
     * null.
     */
    @JsonProperty("operator_id")
    private int operatorId;

    @JsonProperty("am_name")
    private String amName;

    @JsonProperty("am_email")
    private String amEmail;

    @JsonProperty("on_duty_email")
    private String onDutyEmail;

    @JsonProperty("workdays")
    private String workdays;

    @JsonProperty("workStartTime")
    private String workStartTime;

    @JsonProperty("workEndTime")
    private String workEndTime;
}
