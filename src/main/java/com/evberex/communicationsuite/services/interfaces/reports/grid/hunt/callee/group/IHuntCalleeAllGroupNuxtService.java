/*
 * Contract for a hunt-group callee report across all groups, returned as a grid of ReportModel
 * rows for a request, user and view name.
 */
package com.evberex.communicationsuite.services.interfaces.reports.grid.hunt.callee.group;

import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.dto.GridResponse;
import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.models.users.User;

public interface IHuntCalleeAllGroupNuxtService  {


      /**
       * Unlike the call-direction grid contracts, takes no isFirst or isSwitched flags; still
       * declares the checked UnprocessableEntityException.
       */
      public GridResponse<ReportModel>  getHuntCallee(CallListReportNuxtRequest request, User user, String viewName) throws UnprocessableEntityException;
}
