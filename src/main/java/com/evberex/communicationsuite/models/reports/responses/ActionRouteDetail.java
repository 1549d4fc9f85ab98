/*
 * Describes an action attached to a report response, made of an action string, a target, optional
 * values and an optional column, icon and add-button flag, for JSON output through Jackson.
 */
package com.evberex.communicationsuite.models.reports.responses;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.ArrayList;

@Getter
@Setter
public class ActionRouteDetail implements Serializable {
  private static final long serialVersionUID = 2107648404437079583L;
  /**
   * The wildcard element type accepts any list, but the getter returns ArrayList<?>, so callers
   * cannot add typed elements without a cast.
   */
  private ArrayList<?> values;
  /**
   * NON_NULL drops this key from the JSON when it is null, and icon and addButton follow the same
   * rule. Fields without the annotation follow the mapper's default inclusion.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private Integer column;
  private String action;
  private String target;
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String icon;
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private Boolean addButton;
  
  public ActionRouteDetail() {
    super();
  }
  
  /**
   * Stores all six arguments as given, with no null checks, so the caller's values list becomes
   * this object's list.
   */
  public ActionRouteDetail(final ArrayList<?> values, final Integer column, final String action, final String target,
      final String icon, final Boolean addButton) {
    super();
    this.values = values;
    this.column = column;
    this.action = action;
    this.target = target;
    this.icon = icon;
    this.addButton = addButton;
  }
  
}
