/*
 * Carries a type string, three flags, a redirect URL, a direction value of any type and an icon
 * class, and is serialized to JSON by Jackson. The NON_NULL rules leave redirectUrl, direction and
 * iconClass out of the JSON when they are null. The three flags are primitives, so they can never
 * be null and are always written, false included.
 */
package com.evberex.communicationsuite.models.entities.reports;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Builder;

import java.io.Serializable;

public class ActionAttr implements Serializable {

	private static final long serialVersionUID = 4229676731460915550L;

	private String type;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private boolean scopeRedirect;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String redirectUrl;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private boolean redirectToDifferentReport;

	/**
	 * Typed as Object, so Jackson writes whatever is stored here, whether a string, number, map or
	 * list, in that value's own JSON shape.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private Object direction;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private boolean multipleAction;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String iconClass;

	public String getType() {
		return type;
	}

	public boolean isScopeRedirect() {
		return scopeRedirect;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public boolean isRedirectToDifferentReport() {
		return redirectToDifferentReport;
	}

	public Object getDirection() {
		return direction;
	}

	public boolean isMultipleAction() {
		return multipleAction;
	}

	public String getIconClass() {
		return iconClass;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setScopeRedirect(boolean scopeRedirect) {
		this.scopeRedirect = scopeRedirect;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public void setRedirectToDifferentReport(boolean redirectToDifferentReport) {
		this.redirectToDifferentReport = redirectToDifferentReport;
	}

	public void setDirection(Object direction) {
		this.direction = direction;
	}

	public void setMultipleAction(boolean multipleAction) {
		this.multipleAction = multipleAction;
	}

	public void setIconClass(String iconClass) {
		this.iconClass = iconClass;
	}

	/**
	 * Through the builder, any flag that is not set stays false and any reference that is not set
	 * stays null, so an unset URL, direction or icon is left out of the JSON.
	 */
	@Builder
	public ActionAttr(String type, boolean scopeRedirect, String redirectUrl, boolean redirectToDifferentReport,
			Object direction, boolean multipleAction, String iconClass) {
		this.type = type;
		this.scopeRedirect = scopeRedirect;
		this.redirectUrl = redirectUrl;
		this.redirectToDifferentReport = redirectToDifferentReport;
		this.direction = direction;
		this.multipleAction = multipleAction;
		this.iconClass = iconClass;
	}

	public static class ActionAttrBuilder {
	}

	public ActionAttr() {
	}
}
