package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.enums.TableAliasEnums;
import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.utilities.Formatter;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import java.util.Objects;
import org.springframework.util.CollectionUtils;

/*
 * Builds SQL condition fragments for call list report requests.
 */
public class FilterSelector extends Formatter implements LoggerSupport {

  // Adds the conditions for the custom character fields (A to G) and number fields (A, B).
  private static boolean clauseCustomField(CallListReportRequest request,
      TableAliasEnums tableAlias,
      StringBuilder condition, boolean addFirstAND) {
    if (Objects.nonNull(request.getCustomFields())) {
      if (Objects.nonNull(request.getCustomFields().getCdrFieldCharA()) && !CollectionUtils
          .isEmpty(request.getCustomFields().getCdrFieldCharA().getCdrFieldCharsData())) {
        condition.append(addFirstAND ? " AND " : "");
        StringBuilder included = new StringBuilder();
        StringBuilder excluded = new StringBuilder();
        for (int i = 0; i < request.getCustomFields().getCdrFieldCharA().getCdrFieldCharsData()
            .size(); i++) {
          if (request.getCustomFields().getCdrFieldCharA().getCdrFieldCharsData().get(i)
              .isInclude()) {
            if (included.length() > 0) {
              included.append(" OR ");
            }
            included.append("(").
                append(tableAlias.getValue()).append("CDRFIELDCHARA LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharA()
                    .getCdrFieldCharsData().get(i).getValue())).append("') ");
            addFirstAND = Boolean.TRUE;
          } else {
            if (excluded.length() > 0) {
              excluded.append(" AND ");
            }
            excluded.append("(").
                append(tableAlias.getValue()).append("CDRFIELDCHARA NOT LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharA()
                    .getCdrFieldCharsData().get(i).getValue()))
                .append("' OR ").append(tableAlias.getValue()).
                append("CDRFIELDCHARA IS NULL)");
            addFirstAND = Boolean.TRUE;
          }
        }
        condition.append("(").append(included.length() > 0 ? "(" : "")
            .append(included).append(included.length() > 0 ? ")" : "")
            .append(included.length() > 0 && excluded.length() > 0 ? " AND " : "")
            .append(excluded.length() > 0 ? "(" : "").append(excluded)
            .append(excluded.length() > 0 ? ")" : "").append(")");
      }
      if (Objects.nonNull(request.getCustomFields().getCdrFieldCharB()) && !CollectionUtils
          .isEmpty(request.getCustomFields().getCdrFieldCharB().getCdrFieldCharsData())) {
        condition.append(addFirstAND ? " AND " : "");
        StringBuilder included = new StringBuilder();
        StringBuilder excluded = new StringBuilder();
        for (int i = 0; i < request.getCustomFields().getCdrFieldCharB().getCdrFieldCharsData()
            .size(); i++) {
          if (request.getCustomFields().getCdrFieldCharB().getCdrFieldCharsData().get(i)
              .isInclude()) {
            if (included.length() > 0) {
              included.append(" OR ");
            }
            included.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARB LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharB()
                    .getCdrFieldCharsData().get(i).getValue())).append("') ");
            addFirstAND = Boolean.TRUE;
          } else {
            if (excluded.length() > 0) {
              excluded.append(" AND ");
            }
            excluded.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARB NOT LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharB()
                    .getCdrFieldCharsData().get(i).getValue()))
                .append("' OR ").append(tableAlias.getValue()).
                append("CDRFIELDCHARB IS NULL)");
            addFirstAND = Boolean.TRUE;
          }
        }
        condition.append("(").append(included.length() > 0 ? "(" : "")
            .append(included).append(included.length() > 0 ? ")" : "")
            .append(included.length() > 0 && excluded.length() > 0 ? " AND " : "")
            .append(excluded.length() > 0 ? "(" : "").append(excluded)
            .append(excluded.length() > 0 ? ")" : "").append(")");
      }
      if (Objects.nonNull(request.getCustomFields().getCdrFieldCharC()) && !CollectionUtils
          .isEmpty(request.getCustomFields().getCdrFieldCharC().getCdrFieldCharsData())) {
        condition.append(addFirstAND ? " AND " : "");
        StringBuilder included = new StringBuilder();
        StringBuilder excluded = new StringBuilder();
        for (int i = 0; i < request.getCustomFields().getCdrFieldCharC().getCdrFieldCharsData()
            .size(); i++) {
          if (request.getCustomFields().getCdrFieldCharC().getCdrFieldCharsData().get(i)
              .isInclude()) {
            if (included.length() > 0) {
              included.append(" OR ");
            }
            included.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARC LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharC()
                    .getCdrFieldCharsData().get(i).getValue())).append("') ");
            addFirstAND = Boolean.TRUE;
          } else {
            if (excluded.length() > 0) {
              excluded.append(" AND ");
            }
            excluded.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARC NOT LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharC()
                    .getCdrFieldCharsData().get(i).getValue()))
                .append("' OR ").append(tableAlias.getValue()).
                append("CDRFIELDCHARC IS NULL)");
            addFirstAND = Boolean.TRUE;
          }
        }
        condition.append("(").append(included.length() > 0 ? "(" : "")
            .append(included).append(included.length() > 0 ? ")" : "")
            .append(included.length() > 0 && excluded.length() > 0 ? " AND " : "")
            .append(excluded.length() > 0 ? "(" : "").append(excluded)
            .append(excluded.length() > 0 ? ")" : "").append(")");
      }
      if (Objects.nonNull(request.getCustomFields().getCdrFieldCharD()) && !CollectionUtils
          .isEmpty(request.getCustomFields().getCdrFieldCharD().getCdrFieldCharsData())) {
        condition.append(addFirstAND ? " AND " : "");
        StringBuilder included = new StringBuilder();
        StringBuilder excluded = new StringBuilder();
        for (int i = 0; i < request.getCustomFields().getCdrFieldCharD().getCdrFieldCharsData()
            .size(); i++) {
          if (request.getCustomFields().getCdrFieldCharD().getCdrFieldCharsData().get(i)
              .isInclude()) {
            if (included.length() > 0) {
              included.append(" OR ");
            }
            included.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARD LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharD()
                    .getCdrFieldCharsData().get(i).getValue())).append("') ");
            addFirstAND = Boolean.TRUE;
          } else {
            if (excluded.length() > 0) {
              excluded.append(" AND ");
            }
            excluded.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARD NOT LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharD()
                    .getCdrFieldCharsData().get(i).getValue()))
                .append("' OR ").append(tableAlias.getValue()).
                append("CDRFIELDCHARD IS NULL)");
            addFirstAND = Boolean.TRUE;
          }
        }
        condition.append("(").append(included.length() > 0 ? "(" : "")
            .append(included).append(included.length() > 0 ? ")" : "")
            .append(included.length() > 0 && excluded.length() > 0 ? " AND " : "")
            .append(excluded.length() > 0 ? "(" : "").append(excluded)
            .append(excluded.length() > 0 ? ")" : "").append(")");
      }
      if (Objects.nonNull(request.getCustomFields().getCdrFieldCharE()) && !CollectionUtils
          .isEmpty(request.getCustomFields().getCdrFieldCharE().getCdrFieldCharsData())) {
        condition.append(addFirstAND ? " AND " : "");
        StringBuilder included = new StringBuilder();
        StringBuilder excluded = new StringBuilder();
        for (int i = 0; i < request.getCustomFields().getCdrFieldCharE().getCdrFieldCharsData()
            .size(); i++) {
          if (request.getCustomFields().getCdrFieldCharE().getCdrFieldCharsData().get(i)
              .isInclude()) {
            if (included.length() > 0) {
              included.append(" OR ");
            }
            included.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARE LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharE()
                    .getCdrFieldCharsData().get(i).getValue())).append("') ");
            addFirstAND = Boolean.TRUE;
          } else {
            if (excluded.length() > 0) {
              excluded.append(" AND ");
            }
            excluded.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARE NOT LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharE()
                    .getCdrFieldCharsData().get(i).getValue()))
                .append("' OR ").append(tableAlias.getValue()).
                append("CDRFIELDCHARE IS NULL)");
            addFirstAND = Boolean.TRUE;
          }
        }
        condition.append("(").append(included.length() > 0 ? "(" : "")
            .append(included).append(included.length() > 0 ? ")" : "")
            .append(included.length() > 0 && excluded.length() > 0 ? " AND " : "")
            .append(excluded.length() > 0 ? "(" : "").append(excluded)
            .append(excluded.length() > 0 ? ")" : "").append(")");
      }
      if (Objects.nonNull(request.getCustomFields().getCdrFieldCharF()) && !CollectionUtils
          .isEmpty(request.getCustomFields().getCdrFieldCharF().getCdrFieldCharsData())) {
        condition.append(addFirstAND ? " AND " : "");
        StringBuilder included = new StringBuilder();
        StringBuilder excluded = new StringBuilder();
        for (int i = 0; i < request.getCustomFields().getCdrFieldCharF().getCdrFieldCharsData()
            .size(); i++) {
          if (request.getCustomFields().getCdrFieldCharF().getCdrFieldCharsData().get(i)
              .isInclude()) {
            if (included.length() > 0) {
              included.append(" OR ");
            }
            included.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARF LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharF()
                    .getCdrFieldCharsData().get(i).getValue())).append("') ");
            addFirstAND = Boolean.TRUE;
          } else {
            if (excluded.length() > 0) {
              excluded.append(" AND ");
            }
            excluded.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARF NOT LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharF()
                    .getCdrFieldCharsData().get(i).getValue()))
                .append("' OR ").append(tableAlias.getValue()).
                append("CDRFIELDCHARF IS NULL)");
            addFirstAND = Boolean.TRUE;
          }
        }
        condition.append("(").append(included.length() > 0 ? "(" : "")
            .append(included).append(included.length() > 0 ? ")" : "")
            .append(included.length() > 0 && excluded.length() > 0 ? " AND " : "")
            .append(excluded.length() > 0 ? "(" : "").append(excluded)
            .append(excluded.length() > 0 ? ")" : "").append(")");
      }
      if (Objects.nonNull(request.getCustomFields().getCdrFieldCharG()) && !CollectionUtils
          .isEmpty(request.getCustomFields().getCdrFieldCharG().getCdrFieldCharsData())) {
        condition.append(addFirstAND ? " AND " : "");
        StringBuilder included = new StringBuilder();
        StringBuilder excluded = new StringBuilder();
        for (int i = 0; i < request.getCustomFields().getCdrFieldCharG().getCdrFieldCharsData()
            .size(); i++) {
          if (request.getCustomFields().getCdrFieldCharG().getCdrFieldCharsData().get(i)
              .isInclude()) {
            if (included.length() > 0) {
              included.append(" OR ");
            }
            included.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARG LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharG()
                    .getCdrFieldCharsData().get(i).getValue())).append("') ");
            addFirstAND = Boolean.TRUE;
          } else {
            if (excluded.length() > 0) {
              excluded.append(" AND ");
            }
            excluded.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDCHARG NOT LIKE '")
                .append(replaceParams(request.getCustomFields().getCdrFieldCharG()
                    .getCdrFieldCharsData().get(i).getValue()))
                .append("' OR ").append(tableAlias.getValue()).
                append("CDRFIELDCHARG IS NULL)");
            addFirstAND = Boolean.TRUE;
          }
        }
        condition.append("(").append(included.length() > 0 ? "(" : "")
            .append(included).append(included.length() > 0 ? ")" : "")
            .append(included.length() > 0 && excluded.length() > 0 ? " AND " : "")
            .append(excluded.length() > 0 ? "(" : "").append(excluded)
            .append(excluded.length() > 0 ? ")" : "").append(")");
      }
      if (Objects.nonNull(request.getCustomFields().getCdrFieldNumberA()) && !CollectionUtils
          .isEmpty(request.getCustomFields().getCdrFieldNumberA().getCdrFieldNumbers())) {
        for (int i = 0; i < request.getCustomFields().getCdrFieldNumberA().getCdrFieldNumbers()
            .size(); i++) {
          if (Objects.nonNull(request.getCustomFields().getCdrFieldNumberA().getCdrFieldNumbers()
              .get(i).getMin()) && Objects
              .nonNull(request.getCustomFields().getCdrFieldNumberA().getCdrFieldNumbers().get(i)
                  .getMax())) {
            condition.append(addFirstAND ? " AND " : "").append("(")
                .append(tableAlias.getValue()).append("CDRFIELDNUMBERA BETWEEN '").append(request
                    .getCustomFields().getCdrFieldNumberA().getCdrFieldNumbers().get(i).getMin())
                .append("' AND '").append(request.getCustomFields().getCdrFieldNumberA()
                    .getCdrFieldNumbers().get(i).getMax()).append("') ");
            addFirstAND = Boolean.TRUE;
          } else {
            if (Objects.nonNull(request.getCustomFields().getCdrFieldNumberA().getCdrFieldNumbers()
                .get(i).getMin())) {
              condition.append(addFirstAND ? " AND " : "").append("(")
                  .append(tableAlias.getValue()).append("CDRFIELDNUMBERA >= ").append(request
                      .getCustomFields().getCdrFieldNumberA().getCdrFieldNumbers().get(i).getMin())
                  .append(") ");
              addFirstAND = Boolean.TRUE;
            } else if (Objects.nonNull(request.getCustomFields().getCdrFieldNumberA()
                .getCdrFieldNumbers().get(i).getMax())) {
              condition.append(addFirstAND ? " AND " : "").append("(")
                  .append(tableAlias.getValue()).append("CDRFIELDNUMBERA <= ")
                  .append(request.getCustomFields().getCdrFieldNumberA().getCdrFieldNumbers().get(i)
                      .getMax()).append(") ");
              addFirstAND = Boolean.TRUE;
            }
          }
        }
      }
      if (Objects.nonNull(request.getCustomFields().getCdrFieldNumberB()) && !CollectionUtils
          .isEmpty(request.getCustomFields().getCdrFieldNumberB().getCdrFieldNumbers())) {
        condition.append(addFirstAND ? " AND " : "").append("(");
        for (int i = 0; i < request.getCustomFields().getCdrFieldNumberB().getCdrFieldNumbers()
            .size(); i++) {
          if (i > 0) {
            condition.append(" AND ");
          }
          if (Objects.nonNull(request.getCustomFields().getCdrFieldNumberB().getCdrFieldNumbers()
              .get(i).getMin()) && Objects
              .nonNull(request.getCustomFields().getCdrFieldNumberB().getCdrFieldNumbers().get(i)
                  .getMax())) {
            condition.append("(")
                .append(tableAlias.getValue()).append("CDRFIELDNUMBERB BETWEEN '").append(request
                    .getCustomFields().getCdrFieldNumberB().getCdrFieldNumbers().get(i).getMin())
                .append("' AND '").append(request.getCustomFields().getCdrFieldNumberB()
                    .getCdrFieldNumbers().get(i).getMax()).append("') ");
            addFirstAND = Boolean.TRUE;
          } else {
            if (Objects.nonNull(request.getCustomFields().getCdrFieldNumberB().getCdrFieldNumbers()
                .get(i).getMin())) {
              condition.append("(")
                  .append(tableAlias.getValue()).append("CDRFIELDNUMBERB >= ").append(request
                      .getCustomFields().getCdrFieldNumberB().getCdrFieldNumbers().get(i).getMin())
                  .append(") ");
              addFirstAND = Boolean.TRUE;
            } else if (Objects.nonNull(request.getCustomFields().getCdrFieldNumberB()
                .getCdrFieldNumbers().get(i).getMax())) {
              condition.append("(")
                  .append(tableAlias.getValue()).append("CDRFIELDNUMBERB <= ")
                  .append(request.getCustomFields().getCdrFieldNumberB().getCdrFieldNumbers().get(i)
                      .getMax()).append(") ");
                  addFirstAND = Boolean.TRUE;
            }
          }
        }
        condition.append(")");
      }
    }
    return addFirstAND;
  }

  /**
   * @param request      report request
   * @param tableAlias   table alias
   * @param condition    stringBuilder query
   * @param addFirstAND  boolean for first AND part of Query
   * @return whether a following condition needs a leading AND
   */
  protected static boolean clausePort(CallListReportRequest request, TableAliasEnums tableAlias,
      StringBuilder condition, boolean addFirstAND) {
    if (!CollectionUtils.isEmpty(request.getPorts())) {
      condition.append(addFirstAND ? " AND " : "");
      condition.append("(").append(tableAlias.getValue()).append("PORT IN (");
      for (int i = 0; i < request.getPorts().size(); i++) {
        if (i > 0) {
          condition.append(",");
        }
        condition.append(request.getPorts().get(i));
      }
      condition.append(")) ");
      addFirstAND = Boolean.TRUE;
    }
    return addFirstAND;
  }

}
