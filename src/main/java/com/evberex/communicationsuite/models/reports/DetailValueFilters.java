/*
 * Serializable set of four strings: a function, a column and min and max bounds. Lombok generates
 * accessors, value-based equality, a builder and constructors.
 */
package com.evberex.communicationsuite.models.reports;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DetailValueFilters implements Serializable {

	private static final long serialVersionUID = -1831345757661264821L;

	private String function;
	private String column;
	private String min;
	private String max;
	
}
