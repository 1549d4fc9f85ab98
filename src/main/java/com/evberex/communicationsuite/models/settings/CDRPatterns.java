/*
 * Serializable bean that Jackson reads and writes under the snake_case keys named in each
 * JsonProperty, such as pattern_id. Lombok supplies the constructors, builder and accessors.
 */
package com.evberex.communicationsuite.models.settings;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@AllArgsConstructor
@Builder
@NoArgsConstructor
@Getter
@Setter
public class CDRPatterns implements Serializable {
    private static final long serialVersionUID = 4563571956071991360L;

    @JsonProperty("pattern_id")
    private Long patternId;

    @JsonProperty("status")
    private Integer status;

    @JsonProperty("type")
    private Integer type;

    @JsonProperty("user_full_name")
    private String userFullName;

    @JsonProperty("create_date_time")
    private String createDateTime;

    /**
     * The JSON key regex_string binds to the field regexStr, so the Java name can change without
     * changing the wire name.
     */
    @JsonProperty("regex_string")
    private String regexStr;

    @JsonProperty("description")
    private String description;

    @JsonProperty("pbx_id")
    private Integer pbxId;

    @JsonProperty("order")
    private Integer order;
}
