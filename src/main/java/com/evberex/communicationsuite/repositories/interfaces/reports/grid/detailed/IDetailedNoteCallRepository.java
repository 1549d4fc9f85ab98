/*
 * Pairs a DetailedNoteCallEntity list query with a CountsOfReports total. Both take a
 * CallListReportNuxtRequest and the selectedCheckBox flag.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.detailed;

import com.evberex.communicationsuite.models.entities.reports.CountsOfReports;
import com.evberex.communicationsuite.models.entities.reports.grid.detailed.DetailedNoteCallEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;

import java.util.List;

public interface IDetailedNoteCallRepository {

	/**
	 * selectedCheckBox is a primitive boolean, so it cannot be null; getTotal takes the same pair,
	 * so rows and count can share one argument set.
	 */
	List<DetailedNoteCallEntity> getCallNotesDetails(CallListReportNuxtRequest request, boolean selectedCheckBox);
	
	CountsOfReports getTotal(CallListReportNuxtRequest request, boolean selectedCheckBox);
	
}
