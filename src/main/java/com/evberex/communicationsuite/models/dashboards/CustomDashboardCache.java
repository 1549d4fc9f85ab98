/*
 * Stores one cached entry as a Serializable bean with a builder, getters and public setters; with
 * no Jackson annotations, any JSON mapping would use the field names directly.
 */
package com.evberex.communicationsuite.models.dashboards;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@Getter
@NoArgsConstructor
@Builder
public class CustomDashboardCache implements Serializable{
	

	private static final long serialVersionUID = -7083714997289158620L;
	@Setter(value = AccessLevel.PUBLIC)
	private Integer id;
	@Setter(value = AccessLevel.PUBLIC)
	private Integer itemId;
	@Setter(value = AccessLevel.PUBLIC)
	private Integer userId;
	@Setter(value = AccessLevel.PUBLIC)
	private String readPermission;
	@Setter(value = AccessLevel.PUBLIC)
	private String createDatetime;
	/**
	 * A plain String, so this class does no parsing of the stored content.
	 */
	@Setter(value = AccessLevel.PUBLIC)
	private String response;

}
