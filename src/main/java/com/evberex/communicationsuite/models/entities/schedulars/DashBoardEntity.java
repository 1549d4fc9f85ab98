/*
 * Serializable holder for dashboard series and item settings, their SQL text and computed values,
 * with Lombok-generated getters, setters, both constructors and a builder; it stores the query
 * strings but executes nothing itself.
 */
package com.evberex.communicationsuite.models.entities.schedulars;

import java.io.Serializable;

import org.joda.time.DateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DashBoardEntity implements Serializable {

    /**
     * Changing this number stops earlier serialized instances from being read back.
     */
    private static final long serialVersionUID = -3955696134377147294L;

    /**
     * Declaration order fixes the all-arguments constructor's parameter order, so reordering or
     * inserting fields breaks callers that pass arguments by position.
     */
    private String serieName;
    private String sql;
    private String sqlForRatio;
    private String name;
    private String sqlQuerySummary;
    private String sqlQueryForRatioSummary;
    private Integer id;
    private Integer period;
    private Integer valueType;
    private Integer itemId;
    private Integer graphicId;
    private Integer offset;
    private Integer offset2;
    private Integer periodDashBoard;
    private Integer status;
    private Integer seriesId;
    private Integer dashBoardItemId;
    private Integer isScheduled;
    private Integer valueSum;
    private Integer valueSum2;
    private Long createUser;
    private Long deleteUserId;
    private Boolean isValue;
    /**
     * Joda-Time DateTime is itself Serializable, so these fields do not block serialization; like
     * every boxed field here, they stay null until set.
     */
    private DateTime createDatetime;
    private DateTime deleteDatetime;
    private Double value;
    private Double value2;

}
