/*
 * Declares one void operation that takes a single DashBoardEntity.
 */
package com.evberex.communicationsuite.repositories.interfaces.scheduler;

import com.evberex.communicationsuite.models.entities.schedulars.DashBoardEntity;

public interface IRunDashboardSeries {
    void run(DashBoardEntity dashBoardEntity);
}
