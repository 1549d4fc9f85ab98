/*
 * Serializable pair of String text and String value, with Lombok-generated accessors, builder and
 * constructors.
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
public class CauseCode implements Serializable {

  /**
   * A fixed stream version keeps Java serialization from using a computed default.
   */
  private static final long serialVersionUID = 2848920636886972870L;

  private String text;
  private String value;
}
