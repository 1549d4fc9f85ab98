/*
 * Keep-alive payload read from a mobile device's JSON. The phone number and battery arrive under
 * the short keys p and b, and the ring level and flags arrive under snake_case names. The version
 * field keeps its own name.
 */
package com.evberex.communicationsuite.models.mobiles;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MobileKeepAliveRequest implements Serializable {

    private static final long serialVersionUID = -9210786126450274345L;

    @JsonProperty("p")
    private String phoneNumber;
    private String version;
    /**
     * The boxed types let a key missing from the JSON stay null instead of defaulting to 0 or
     * false.
     */
    @JsonProperty("b")
    private Integer battery;
    @JsonProperty("ring_level")
    private Integer ringLevel;
    @JsonProperty("background_enabled")
    private Boolean backgroundEnabled;
    @JsonProperty("cdr_enabled")
    private Boolean cdrEnabled;

}
