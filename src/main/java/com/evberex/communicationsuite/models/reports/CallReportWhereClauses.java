/*
 * Mutable holder with Lombok getters and setters and only the implicit no-argument constructor, so
 * every field starts null. It carries no Jackson annotations.
 */
package com.evberex.communicationsuite.models.reports;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * CallReportWhereClauses
 */
@Getter
@Setter
public class CallReportWhereClauses implements Serializable {

	// CONSTANT FIELDS
	private static final long serialVersionUID = -5439189256276682521L;

	// PERSISTENT FIELDS
	private StringBuilder incoming;
	/**
	 * The getters return the stored builder itself, so a caller that appends through a getter
	 * changes this object's state directly.
	 */
	private StringBuilder outgoing;
	private StringBuilder internalStarter;
	private StringBuilder internalEnd;
	private StringBuilder waitingForCallback;
	private StringBuilder waitingForCallbackStatus;
	/**
	 * The only field that is not a StringBuilder. As a Boolean it can be null as well as true or
	 * false.
	 */
	private Boolean hideCallCount;
	private StringBuilder withData;
	private StringBuilder internal;
	private StringBuilder user;

}
