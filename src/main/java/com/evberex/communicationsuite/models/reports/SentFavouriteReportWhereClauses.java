package com.evberex.communicationsuite.models.reports;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * SentFavouriteReportWhereClauses
 */
@Getter
@Setter
public class SentFavouriteReportWhereClauses implements Serializable {

	// CONSTANT FIELDS
	private static final long serialVersionUID = 4185296730518834162L;

	// PERSISTENT FIELDS
	/**
	 * The whole " WHERE ..." clause of the sent e-mail queries: date-time, organization and
	 * sent-report filters in that order. It stays null until the filter selector sets it.
	 */
	private StringBuilder sentEmailClause;

}
