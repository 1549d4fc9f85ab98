package com.evberex.communicationsuite.services.reports.travels.detail;

import com.evberex.communicationsuite.models.users.User;

/**
 * Strategy pattern — her dağılım türü için bu arayüz implemente edilir.
 */
public interface TravelDetailDistributionStrategy {

  String getDetailKey();

  /**
   * The label and id expressions must use the aliases this join defines.
   */
  String getJoinSql();

  String getLabelExpression(User user);

  String getIdExpression();

  String getChartTitleBundleKey();

  String getOtherBundleKey();
}
