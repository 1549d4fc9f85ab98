/*
 * Serializable request model whose annotated fields Jackson binds to snake_case JSON keys, while
 * Lombok supplies a builder, both constructors, getters and setters.
 */
package com.evberex.communicationsuite.models.telnumbers;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class TelNumbersRequest implements Serializable {
  private static final long serialVersionUID = 9054849347243798624L;

  @JsonProperty("description")
  private String description;
  @JsonProperty("site_id")
  private Integer siteId;
  /**
   * The JSON key tmp_type binds to the Java field tempType, so the wire name and the field name
   * differ.
   */
  @JsonProperty("tmp_type")
  private Integer tempType;
  @JsonProperty("country_code")
  private String countryCode;
  @JsonProperty("area_code")
  private String areaCode;
  @JsonProperty("tel_number")
  private String telNumber;
  @JsonProperty("label")
  private String label;
  @JsonProperty("line_count")
  private Integer lineCount;
  @JsonProperty("company_id")
  private Integer companyId;
  @JsonProperty("formatted_number")
  private String formattedNumber;
  @JsonProperty("type")
  private Integer type;
  private String companyName;
  private Integer phoneCompanyId;
}
