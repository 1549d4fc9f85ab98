/*
 * Describes a custom dashboard and its items as a Serializable bean; Jackson exposes only part of
 * it, since the date, name, user id and application fields are ignored, while the builder and
 * setters can still fill them in Java code.
 */
package com.evberex.communicationsuite.models.dashboards;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
public class CustomDashboard implements Serializable {

	private static final long serialVersionUID = -2787393684112623086L;
	@Setter(value = AccessLevel.PUBLIC)
	private Integer id;
	@Setter(value = AccessLevel.PUBLIC)
	private String title;
	/**
	 * Left out of the JSON output when null.
	 */
	@Setter(value = AccessLevel.PUBLIC)
	@JsonInclude(value = Include.NON_NULL)
	private String description;
	@Setter(value = AccessLevel.PUBLIC)
	private Integer status;
	@Setter(value = AccessLevel.PUBLIC)
	@JsonIgnore
	private String createDateTime;
	@Setter(value = AccessLevel.PUBLIC)
	@JsonIgnore
	private String editDateTime;
	@Setter(value = AccessLevel.PUBLIC)
	@JsonIgnore
	private String creatorName;
	@Setter(value = AccessLevel.PUBLIC)
	@JsonIgnore
	private String editorName;
	@Setter(value = AccessLevel.PUBLIC)
	private Boolean global;
	@Setter(value = AccessLevel.PUBLIC)
	@JsonProperty("view_parameters")
	private String viewParameters;
	/**
	 * NON_EMPTY omits this key when the value is null or an empty string.
	 */
	@Setter(value = AccessLevel.PUBLIC)
	@JsonInclude(value = Include.NON_EMPTY)
	@JsonProperty("view_authorization")
	private String viewAuthorization;
	@Setter(value = AccessLevel.PUBLIC)
	@JsonIgnore
	private Integer creatorUserId;
	@Setter(value = AccessLevel.PUBLIC)
	@JsonIgnore
	private Integer editorUserId;
	@Setter(value = AccessLevel.PUBLIC)
	private List<CustomDashboardItem> items;
	@Setter(value = AccessLevel.PUBLIC)
	@JsonIgnore
	private String application;

}
