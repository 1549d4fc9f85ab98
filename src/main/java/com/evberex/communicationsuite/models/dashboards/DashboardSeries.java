/*
 * Serializable bean for one dashboard chart series. The JSON form carries only the series values,
 * name, id, alarm count and level, and the list under the "sql" key. Every @JsonIgnore field is
 * skipped by Jackson in both directions, so queries, offsets, run time, colour, owner, creation
 * time and values stay on the server side.
 */
package com.evberex.communicationsuite.models.dashboards;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DashboardSeries implements Serializable  {

    private static final long serialVersionUID = 425329016419484727L;

    private Integer alarmCount;

    /**
     * Left out of JSON when null, whereas a null alarmCount is still written as null.
     */
    @JsonInclude(NON_NULL)
    private Integer alarmLevel;

    private List<Double> data = new ArrayList<>();

    private String name;

    private Long seriesId;

    /**
     * Exposed in JSON as "sql", not as sqlArray.
     */
    @JsonProperty("sql")
    private ArrayList<String> sqlArray;

    @JsonIgnore
    private Long dashboardId;

    @JsonIgnore
    private String sqlQuery;

    @JsonIgnore
    private String sqlQuery2;

    @JsonIgnore
    private String sqlQuerySummary;

    @JsonIgnore
    private String sqlQuery2Summary;

    /**
     * As primitives, both offsets default to 0 rather than null when they are never set.
     */
    @JsonIgnore
    private int offset;

    @JsonIgnore
    private int offset2;

    @JsonIgnore
    private LocalDateTime lastRunTime;

    @JsonIgnore
    private Double color;

    @JsonIgnore
    private Long createUserId;

    @JsonIgnore
    private Date createdTime;

    @JsonIgnore
    private List<Values> valuesList;

    /**
     * The list exists only after the no-args constructor; the builder and all-args constructor
     * assign data from their argument instead, so a missing list is created here.
     */
    public void addToDataList(Double value){
        if (this.data == null) {
            this.data = new ArrayList<>();
        }
        this.data.add(value);
    }
}
