/*
 * Carries one travel form (date range, country and contact details) as a serializable Lombok bean
 * with accessors, constructors and a builder.
 */
package com.evberex.communicationsuite.models.entities.Alarm;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.time.LocalDate;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TravelFormEntity implements Serializable {
	private static final long serialVersionUID = 3766903783279711977L;

	/**
	 * Nothing here checks that startDate precedes endDate, and either date may be null.
	 */
	private LocalDate startDate;
	private LocalDate endDate;
	private String countryName;
	private String gsmNo;
	private Integer countryCode;
	private String email;
}
