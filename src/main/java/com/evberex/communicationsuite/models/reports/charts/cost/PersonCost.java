/*
 * Serializable holder for one person's cost figures in a cost chart: identity and department
 * details, count, duration and cost totals, a user-defined value, an extension and an optional
 * start, finish and total time. Lombok supplies accessors, a builder and no-arg and all-field
 * constructors. The hand-written twelve-argument constructor leaves the last three fields null.
 */
package com.evberex.communicationsuite.models.reports.charts.cost;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.sql.Timestamp;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PersonCost implements Serializable {

    private static final long serialVersionUID = 8255974561698633347L;

    private Integer userId;
    private String firstName;
    private String lastName;
    private String department;
    private String departmentCode;
    private String employeeRecordNumber;
    private String userTitle;
    private Long count;
    private Long duration;
    private Double cost;
    private String userDefinedValue;
    private String extension;
    private Timestamp startedAt;
    private Timestamp finishedAt;
    private Long totalCallTime;

    /**
     * Assigns the fields from userId through extension in parameter order; startedAt, finishedAt
     * and totalCallTime stay null until set through setters, the builder or the all-field
     * constructor.
     */
    public PersonCost(Integer userIdToSet, String firstNameToSet, String lastNameToSet, String departmentToSet,
                      String departmentCodeToSet, String employeeRecordNumberToSet, String userTitleToSet,
                      Long countToSet, Long durationToSet, Double costToSet, String userDefinedValueToSet,
                      String extensionToSet) {
        this.userId = userIdToSet;
        this.firstName = firstNameToSet;
        this.lastName = lastNameToSet;
        this.department = departmentToSet;
        this.departmentCode = departmentCodeToSet;
        this.employeeRecordNumber = employeeRecordNumberToSet;
        this.userTitle = userTitleToSet;
        this.count = countToSet;
        this.duration = durationToSet;
        this.cost = costToSet;
        this.userDefinedValue = userDefinedValueToSet;
        this.extension = extensionToSet;
    }

    /**
     * Joins the names with one space, so A and B give "A B"; by string concatenation a null part
     * appears as the text null.
     */
    public String getFullName() {
        return this.firstName + " " + this.lastName;
    }

}
