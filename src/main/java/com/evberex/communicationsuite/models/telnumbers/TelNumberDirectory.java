/*
 * Serializable value-and-text pair with a Lombok builder, no-arg and all-args constructors,
 * getters and setters; value is a boxed Integer and may be null.
 */
package com.evberex.communicationsuite.models.telnumbers;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class TelNumberDirectory implements Serializable {
  private static final long serialVersionUID = 1433128357194030274L;
  private Integer value;
  private String text;
}
