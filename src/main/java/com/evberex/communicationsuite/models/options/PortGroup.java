/*
 * Serializable pair of display text and a boxed Long value, built with Lombok.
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
public class PortGroup implements Serializable {

  /**
   * A fixed stream version keeps Java serialization from using a computed default.
   */
  private static final long serialVersionUID = 5438381967991738159L;

  private String text;
  private Long value;
}
