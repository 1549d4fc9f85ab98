/*
 * Serializable pair of start and end dates with Lombok getters, setters, builder and constructors,
 * but without generated equals or hashCode.
 */
package com.evberex.communicationsuite.models.reports;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DateRange implements Serializable {

	private static final long serialVersionUID = 4678096250189816460L;

	/**
	 * Both bounds are unparsed strings, so any text or null is stored as given.
	 */
	private String startDate;
	private String endDate;

}
