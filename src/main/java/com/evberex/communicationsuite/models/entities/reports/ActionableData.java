/*
 * Holds a display text, a value and a values entry of any type, and a disabled flag, as a
 * serializable object filled through setters or through the Lombok builder.
 */
package com.evberex.communicationsuite.models.entities.reports;

import lombok.Builder;

import java.io.Serializable;

public class ActionableData implements Serializable {

	private static final long serialVersionUID = 6001385198157439862L;

	private String text;

	private Object value;

	private Object values;

	/**
	 * Primitive, so it defaults to false when neither a setter nor the builder sets it.
	 */
	private boolean disabled;

	public String getText() {
		return text;
	}

	public Object getValue() {
		return value;
	}

	public Object getValues() {
		return values;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setValues(Object values) {
		this.values = values;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	@Builder
	public ActionableData(String text, Object value, Object values, boolean disabled) {
		this.text = text;
		this.value = value;
		this.values = values;
		this.disabled = disabled;
	}

	public static class ActionableDataBuilder {
	}

	public ActionableData() {
	}
}
