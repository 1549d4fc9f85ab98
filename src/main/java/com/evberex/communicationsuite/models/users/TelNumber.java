/*
 * Holds one telephone number with its country and area codes, a description and two integer type
 * fields as a serializable bean. Lombok generates the accessors, both constructors and the
 * builder, and Jackson omits each field that is null when serializing.
 */
package com.evberex.communicationsuite.models.users;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class TelNumber implements Serializable
{
    /**
     * Fixed serialization id, so instances serialized earlier still deserialize while the id stays
     * unchanged.
     */
    private static final long serialVersionUID = 3826904048883874326L;

    //telephone number
    @JsonInclude(Include.NON_NULL)
    private String tel_no;

    //country code
    @JsonInclude(Include.NON_NULL)
    private Integer country_code;

    //area code
    @JsonInclude(Include.NON_NULL)
    private Integer area_code;

    //description
    @JsonInclude(Include.NON_NULL)
    private String description;

    //phone type
    @JsonInclude(Include.NON_NULL)
    private Integer type;

    //temporary phone type
    @JsonInclude(Include.NON_NULL)
    private Integer tmp_type;
}
