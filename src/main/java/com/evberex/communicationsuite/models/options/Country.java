/*
 * Serializable record of an Integer country code and three String name fields, with Lombok
 * getters, setters, builder and constructors.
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
public class Country implements Serializable {

  private static final long serialVersionUID = -1737751721429830961L;

  private Integer countryCode;
  private String countryName;
  private String en;
  /**
   * Held as one String rather than as a list.
   */
  private String aliases;
}
