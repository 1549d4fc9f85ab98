/*
 * Supplies the SQL fragments and message bundle keys for splitting travels by country. They cover
 * a join to the Country table on country code, a localized label column, the country code as id,
 * and the keys for the chart title and the "Other" bucket.
 */
package com.evberex.communicationsuite.services.reports.travels.detail;

import com.evberex.communicationsuite.models.users.User;

import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public final class CountryDistributionStrategyTravel implements TravelDetailDistributionStrategy {

  private static final String DETAIL_KEY = "country";
  private static final String LOCALE_TR = "tr";
  /**
   * LEFT JOIN keeps travels with no matching country, giving them null label and id. The
   * surrounding query must alias the travel table as t.
   */
  private static final String JOIN_SQL =
      " LEFT JOIN Country CO ON t.COUNTRYCODE = CO.COUNTRYCODE ";
  private static final String LABEL_TR = "CO.COUNTRYNAME";
  private static final String LABEL_EN = "CO.EN";
  private static final String ID_EXPRESSION = "CO.COUNTRYCODE";
  private static final String CHART_TITLE_KEY = "Travels_distribution_by_country";
  private static final String OTHER_KEY = "Other";

  @Override
  public String getDetailKey() {
    return DETAIL_KEY;
  }

  @Override
  public String getJoinSql() {
    return JOIN_SQL;
  }

  /**
   * A locale of "tr" in any letter case, e.g. "TR", selects CO.COUNTRYNAME. A null user, a null
   * locale or any other locale falls back to CO.EN.
   */
  @Override
  public String getLabelExpression(final User user) {
    if (Objects.nonNull(user)
        && Objects.nonNull(user.getLocale())
        && LOCALE_TR.equalsIgnoreCase(user.getLocale())) {
      return LABEL_TR;
    }
    return LABEL_EN;
  }

  @Override
  public String getIdExpression() {
    return ID_EXPRESSION;
  }

  @Override
  public String getChartTitleBundleKey() {
    return CHART_TITLE_KEY;
  }

  @Override
  public String getOtherBundleKey() {
    return OTHER_KEY;
  }
}
