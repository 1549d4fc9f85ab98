/*
 * Declares one lookup returning a String for a report id code and a uid.
 */
package com.evberex.communicationsuite.repositories.interfaces.settings;

public interface IReportDetailRepository {

    String getDetailSet(String reportIdCode, String uid);
}
