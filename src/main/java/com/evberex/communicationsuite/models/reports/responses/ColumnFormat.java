/*
 * Pairs a format string with the number of the column it applies to.
 */
package com.evberex.communicationsuite.models.reports.responses;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
public class ColumnFormat implements Serializable {
  private static final long serialVersionUID = -8503301231396054776L;
  private String format;
  private Integer column;
  
  public ColumnFormat() {
    super();
  }
  
  /**
   * Neither argument is checked, and because column is an Integer a null column is accepted and
   * stored.
   */
  public ColumnFormat(final String format, final Integer column) {
    super();
    this.format = format;
    this.column = column;
  }
  
}
