/*
 * Serializable request whose fields Jackson maps to snake_case JSON keys; it is filled through the
 * Lombok builder, the all-args constructor or per-field setters.
 */
package com.evberex.communicationsuite.models.mobiles;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class MobileNoteRequest implements Serializable {
    private static final long serialVersionUID = -5069936337689092008L;

    /**
     * Serialized under the key user_id, so the Java name to never appears in the JSON.
     */
    @Setter
    @JsonProperty("user_id")
    private String to;

    @Setter
    @JsonProperty("body")
    private String body;

    @Setter
    @JsonProperty("header")
    private String header;

    @Setter
    @JsonProperty("extension")
    private String extension;

    @Setter
    @JsonProperty("start_date_time")
    private String startDateTime;

    @Setter
    @JsonProperty("timestamp")
    private String timestamp;

    /**
     * The three numeric codes are boxed Integers, so each stays null when not set.
     */
    @Setter
    @JsonProperty("unit_type")
    private Integer unitType;

    @Setter
    @JsonProperty("call_direction")
    private Integer callDirection;

    @Setter
    @JsonProperty("call_back_request")
    private Integer callBackRequest;

    /**
     * Jackson neither writes nor reads this field; it is reachable only through the Java getter,
     * setter, builder and constructor.
     */
    @Setter
    @JsonIgnore
    private String telNo;
}
