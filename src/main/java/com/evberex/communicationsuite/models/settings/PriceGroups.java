/*
 * Plain data holder for a price group's id, name, area and country code, mapped to and from JSON
 * with Jackson. The area and country fields use snake_case JSON names, and the explicit setters
 * carry the same names so reading JSON uses them too.
 */
package com.evberex.communicationsuite.models.settings;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class PriceGroups implements Serializable {
    private static final long serialVersionUID = -807581954778385676L;
    private Integer priceGroupId;
    private String priceGroupName;
    /**
     * Read from and written to JSON as "area_code", not by the field name.
     */
    @JsonProperty("area_code")
    private String validArea;
    @JsonProperty("country_code")
    private Integer countryCode;

    /**
     * Declared by hand only to repeat the "area_code" mapping on the setter Jackson calls when
     * reading JSON.
     */
    @JsonProperty("area_code")
    public void setValidArea(String validArea) {
        this.validArea = validArea;
    }

    @JsonProperty("country_code")
    public void setCountryCode(Integer countryCode) {
        this.countryCode = countryCode;
    }
}
