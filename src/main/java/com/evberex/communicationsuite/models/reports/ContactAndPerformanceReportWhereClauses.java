/*
 * Mutable holder of ten StringBuilder fields with Lombok getters and setters and only the implicit
 * no-argument constructor, so every field starts null. It carries no Jackson annotations.
 */
package com.evberex.communicationsuite.models.reports;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * ContactAndPerformanceReportWhereClauses
 */
@Getter
@Setter
public class ContactAndPerformanceReportWhereClauses implements Serializable {

	// CONSTANT FIELDS
	private static final long serialVersionUID = 3887960903120855181L;

	// PERSISTENT FIELDS
	private StringBuilder incoming;
	private StringBuilder outgoing;
	private StringBuilder ints;
	private StringBuilder inte;
	private StringBuilder w4cb;
	private StringBuilder w4cbStatus;
	private StringBuilder w4cbDate;
	private StringBuilder w4cbDateContact;
	private StringBuilder direction;
	/**
	 * The getter returns the stored builder, so appending through it changes this object's state
	 * in place.
	 */
	private StringBuilder number;

}
