/*
 * Contract that receives elapsed milliseconds for an import's control and save steps.
 */
package com.evberex.communicationsuite.utilities.importOrganization.interfaces;

public interface  IImportDuration{
    void setControlDuration(Integer id,long milles);
    void setSaveDuration(int result,long milles);
}
