/*
 * Declares two checkform overloads, taking two or three untyped Object arguments, and both declare
 * MissingFormInformationException.
 */
package com.evberex.communicationsuite.services.interfaces.reports;

import com.evberex.communicationsuite.exceptions.MissingFormInformationException;

public interface IReportOptionFormChecker{
    void checkform(Object reportOptionMetaData, Object processVisibilityWidth) throws MissingFormInformationException;
    void checkform(Object MetaDataList, Object visibility,Object report) throws MissingFormInformationException;
}
