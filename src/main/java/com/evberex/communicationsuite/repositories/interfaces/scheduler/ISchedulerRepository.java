/*
 * Declares one parameterless accessor returning a String.
 */
package com.evberex.communicationsuite.repositories.interfaces.scheduler;

public interface ISchedulerRepository {
    String getQueryWithStartDateTime();
}
