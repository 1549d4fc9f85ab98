/*
 * Serializable entry of display text and a value of any type for Jackson output; two optional
 * fields are left out of the JSON while they are null.
 */
package com.evberex.communicationsuite.models.options;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GenericFilterModal implements Serializable {

  private static final long serialVersionUID = 2795916120147175196L;

  private String text;
  private Object value;
  /**
   * Because of the inclusion rule, a null flag is dropped from the JSON, while false is still
   * written.
   */
  @JsonInclude(Include.NON_NULL)
  private Boolean disabled;
  /**
   * Written under the sub_groups key and dropped when null; each entry is a free-form map from
   * String keys to Object values.
   */
  @JsonInclude(Include.NON_NULL)
  @JsonProperty("sub_groups")
  private List<Map<String, Object>> subGroupList;
}
