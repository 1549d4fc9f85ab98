/*
 * Declares one read that returns a list of ContactReportStatisticEntity rows, driven by a
 * CallListReportRequest plus a separate guidCallList string argument.
 */
package com.evberex.communicationsuite.repositories.interfaces.reports.grid.contact;

import com.evberex.communicationsuite.models.entities.reports.grid.contact.ContactReportStatisticEntity;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.util.List;

public interface IContactReportStatisticReportRepository {

    List<ContactReportStatisticEntity> getCallList(CallListReportRequest request, String guidCallList);
}
