/*
 * Serializable holder for a caller class, several string-to-string column maps and one flag.
 * Lombok generates the accessors, equals, hashCode, toString, a builder and both constructors.
 */
package com.evberex.communicationsuite.models.reports;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CustomColumnMeta implements Serializable {

	private static final long serialVersionUID = -8068466681862121102L;

	private Class<?> caller;
	private Map<String, String> customColumnDataTypes;
	private Map<String, String> customColumnSqlNames;
	
	private Map<String, String> grandTotalCustomColumnSqlNames;
	private Map<String, String> detailCustomColumnSqlNames;
	private Map<String, String> detailGrandTotalCustomColumnSqlNames;
	
	/**
	 * Lombok keeps the boolean name, so the getter and builder method are isCountQuerySeparate()
	 * and the setter is setCountQuerySeparate().
	 */
	private boolean isCountQuerySeparate;
	
}
