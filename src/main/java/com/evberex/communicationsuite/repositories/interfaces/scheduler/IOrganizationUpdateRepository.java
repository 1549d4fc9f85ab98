/*
 * Declares two void, parameterless operations; callers observe neither through a return value.
 */
package com.evberex.communicationsuite.repositories.interfaces.scheduler;

public interface IOrganizationUpdateRepository {
    void runExec();

    void updateNullValuesForCreateDatetime();
}
