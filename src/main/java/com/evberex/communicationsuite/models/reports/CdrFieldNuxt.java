/*
 * Plain bean with a builder and no Jackson annotations, describing a column by name together with
 * a value, a sign, a sign position and a negation flag.
 */
package com.evberex.communicationsuite.models.reports;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * CdrFieldNuxt
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CdrFieldNuxt implements Serializable {

	// CONSTANT FIELDS
	private static final long serialVersionUID = 8683452581122892189L;

	// PERSISTENT FIELDS
	private String columnName;
	private String columnValue;
	/**
	 * Integer form of the value, held alongside the String form in columnValue. Nothing here keeps
	 * the two consistent.
	 */
	private Integer columnValueInteger;
	private String sign;
	private String signPosition;
	/**
	 * Boolean, so it can be null as well as true or false.
	 */
	private Boolean negationStatus;

}
