/*
 * Serializable record of an Integer country, a city code, a name and an Integer type, with
 * Lombok-generated accessors, builder and constructors.
 */
package com.evberex.communicationsuite.models.options;

import java.io.Serializable;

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
public class City implements Serializable {

  private static final long serialVersionUID = -6590985947109276981L;

  private Integer country;
  private String cityCode;
  /**
   * Set apart from cityCode, and nothing in this class keeps the two values in step.
   */
  private Integer cityCodeAsInteger;
  private String cityName;
  private Integer type;
}
