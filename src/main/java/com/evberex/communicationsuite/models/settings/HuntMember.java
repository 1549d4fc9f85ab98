/*
 * Serializable data holder for one member of a hunt, with Lombok generating getters, setters, a
 * builder, a no-argument constructor and an all-arguments constructor. Four fields carry explicit
 * JSON names for Jackson.
 */
package com.evberex.communicationsuite.models.settings;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HuntMember implements Serializable {

    /**
     * A fixed UID keeps serialized instances readable as long as this value is unchanged.
     */
    private static final long serialVersionUID = -6678179461286270450L;

    private Long id;
    /**
     * Read and written as the snake_case key hunt_id in JSON.
     */
    @JsonProperty("hunt_id")
    private Long huntId;
    private Long userId;
    @JsonProperty("status")
    private Short status;
    private String createDateTime;
    private Long createUserId;
    @JsonProperty("extension")
    private String extension;
    private Integer pbxId;
    private String lastSuspendDateTime;
    private Long lastSuspendUserId;
    private String deleteDateTime;
    private Long deleteUserId;
    /**
     * Kept as plain text, so no parsing is applied to this value.
     */
    @JsonProperty("suspend_for")
    private String suspendFor;
    private String huntName;
}
