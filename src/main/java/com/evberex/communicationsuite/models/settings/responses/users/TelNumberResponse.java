/*
 * Carries one telephone number entry of a user, built through the Lombok builder or setters and
 * read or written by Jackson with snake_case keys. Under default inclusion, the first six fields
 * are written even when null, while each field from line type down is left out of the JSON when
 * null.
 */
package com.evberex.communicationsuite.models.settings.responses.users;

import com.fasterxml.jackson.annotation.JsonInclude;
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
public class TelNumberResponse implements Serializable {

    private static final long serialVersionUID = -5695472507503260531L;
    @JsonProperty("country_code")
    private String countryCode;

    @JsonProperty("area_code")
    private String areaCode;

    @JsonProperty("tel_no")
    private String telNo;

    @JsonProperty("type")
    private String type;

    @JsonProperty("tmptype")
    private String tmpType;

    @JsonProperty("description")
    private String description;

    /**
     * Every field from here to the end is omitted when null, so clients must treat these keys as
     * optional.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("line_type")
    private String lineType;

    /**
     * The JSON key differs from the field name, and both reading and writing use the annotated
     * key, so renaming the field alone leaves the wire format unchanged.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("last_bill_date")
    private String billDate;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("min_data")
    private Integer minData;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("max_data")
    private Integer maxData;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("data_limit")
    private Integer dataLimit;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("voice_limit")
    private Integer voiceLimit;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("domestic_cost_limit")
    private Integer domesticCostLimit;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("perminant_tariff_id")
    private String tariffId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("perminant_tariff_name")
    private String tariffName;

    /**
     * Without a JsonProperty, the key comes from the accessor name and stays notes.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String notes;

}
