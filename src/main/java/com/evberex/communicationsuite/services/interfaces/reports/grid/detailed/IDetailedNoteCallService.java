/*
 * Declares a detailed note grid call. It takes a CallListReportNuxtRequest, user, timezone and
 * export flag, returns a GridResponse of ReportModel rows, and may throw
 * UnprocessableEntityException.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.detailed;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

public interface IDetailedNoteCallService {

	/**
	 * Takes the timezone before the export flag, the reverse of the detailed company, person and
	 * site grid calls.
	 */
	GridResponse<ReportModel> getNoteDetailsCalls(CallListReportNuxtRequest request, User user, String timezone, boolean isExport) throws UnprocessableEntityException;

}
