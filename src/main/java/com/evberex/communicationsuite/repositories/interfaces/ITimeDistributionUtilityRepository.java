/*
 * Declares two date lookups that take the same CallListReportRequest and return dates as Strings,
 * one for the oldest record and one for the newest.
 */
package com.evberex.communicationsuite.repositories.interfaces;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

public interface ITimeDistributionUtilityRepository {

  String getOldestRecordDate(CallListReportRequest request);
  String getNewestRecordDate(CallListReportRequest request);


}
