/*
 * Serializable holder of a String key, a String value and a Short type, with getters, setters, a
 * builder and constructors generated by Lombok.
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
public class CDRField implements Serializable {

  private static final long serialVersionUID = 5498204039680345553L;

  private String key;
  private String value;
  /**
   * Boxed, so the type can be null when unset.
   */
  private Short type;
}
