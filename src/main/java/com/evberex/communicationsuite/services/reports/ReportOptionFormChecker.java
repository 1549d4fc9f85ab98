/*
 * Checks that the required report-option form values are present and turns any null into a
 * MissingFormInformationException. The two overloads differ only in how many values they check.
 */
package com.evberex.communicationsuite.services.reports;

import com.evberex.communicationsuite.exceptions.MissingFormInformationException;
import com.evberex.communicationsuite.services.interfaces.reports.IReportOptionFormChecker;

import org.springframework.stereotype.Service;

@Service
public class ReportOptionFormChecker implements IReportOptionFormChecker {

    @Override
    public void checkform(Object reportId, Object firstVariable) throws MissingFormInformationException{
        try{
            // The NullPointerException is thrown and caught at once so that the null case goes
            // through one handler. Because it has no message, the wrapped exception's message is
            // null, and the stack trace goes to standard error.
            if(reportId == null || firstVariable == null){
                throw new NullPointerException();
            }
        } catch (NullPointerException nullPointer) {
            nullPointer.printStackTrace();
            throw new MissingFormInformationException(nullPointer.getMessage(), nullPointer);
        }
    }

    @Override
    public void checkform(Object reportId, Object firstVariable, Object secondVariable) throws MissingFormInformationException{
        try{
            // The same null check and wrapping as the two-argument form, with a third value added.
            if(reportId == null || firstVariable == null || secondVariable == null){
                throw new NullPointerException();
            }
        } catch (NullPointerException nullPointer) {
            nullPointer.printStackTrace();
            throw new MissingFormInformationException(nullPointer.getMessage(), nullPointer);
        }

    }

}
