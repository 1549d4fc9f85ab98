/*
 * Declares call-table updates: daily and call-transfer runs over a company id and a String date
 * range, a monthly run with no arguments, and a per-id update with an insert flag.
 */
package com.evberex.communicationsuite.repositories.interfaces;

public interface IUpdateCallTablesRepository {

    void updateCallTablesDaily(Integer companyId, String dateBeg, String dateEnd);

    void updateCallTablesForCallTransfer(Integer companyId, String dateBeg, String dateEnd);

    void updateCallTablesMonthly();

    void updateUser1stDaily(Integer id, Boolean insertMode);
}
