/*
 * Holds one bulk authorization entry for Jackson, with Lombok accessors, builder and constructors.
 * Three fields are exchanged under snake_case keys, and the rest keep their Java field names.
 */
package com.evberex.communicationsuite.models.settings.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@NoArgsConstructor
@Builder
@Getter
@AllArgsConstructor
@Setter
public class BulkAuthorizationResponse implements Serializable {

    private static final long serialVersionUID = -4504048946873681580L;

    private Long id;
    private String name;

    /**
     * Typed as Object, so Jackson binds whatever JSON shape arrives under filter_tags, such as a
     * map, a list or a scalar.
     */
    @JsonProperty(value = "filter_tags")
    private Object filterParams;

    @JsonProperty(value = "username_type")
    private String usernameType;

    @JsonProperty(value = "create_password")
    private Integer createPw;

    private String profile;
    private Integer order;

}
