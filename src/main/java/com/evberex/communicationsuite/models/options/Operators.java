package com.evberex.communicationsuite.models.options;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Serializable record of an Integer id, four String fields and an Integer type; the class-level
 * Jackson rule drops every null field from the JSON output.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(Include.NON_NULL)
public class Operators implements Serializable {

  private static final long serialVersionUID = 1143218244612502001L;

  /**
   * Boxed, so an unset id is null and is left out of the JSON.
   */
  private Integer operatorId;
  private String name;
  private String telNo;
  private String url;
  private String areaCode;
  private Integer type;
}
