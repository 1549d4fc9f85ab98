/*
 * Holds a pair of LocalDate bounds with Lombok-generated accessors, equality, builder and
 * constructors.
 */
package com.evberex.communicationsuite.models.entities.reports;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DateRangeBounds {
	private LocalDate min, max;
}
