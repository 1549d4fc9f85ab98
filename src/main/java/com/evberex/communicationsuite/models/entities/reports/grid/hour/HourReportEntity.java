/*
 * A serializable data holder for one report row, carrying an organization's name and id, a count
 * and type, twenty-four numbered value columns, twenty-four matching sum columns, and a title and
 * record number. Lombok generates its accessors, builder and constructors, so it holds no logic of
 * its own.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.hour;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The builder relies on the all-args constructor, and the no-args constructor allows creation
 * before setters run; unset fields stay null.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class HourReportEntity implements Serializable{

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -6011265804527531361L;

    private String organizationName;

    private Integer organizationId;

    /**
     * Lombok names these accessors getRCount and getRType.
     */
    private Long rCount;

    private Long rType;

    /**
     * Each column is a nullable Double, so null stays distinct from zero.
     */
    private Double column0;
    private Double column1;
    private Double column2;
    private Double column3;
    private Double column4;
    private Double column5;
    private Double column6;
    private Double column7;
    private Double column8;
    private Double column9;
    private Double column10;
    private Double column11;
    private Double column12;
    private Double column13;
    private Double column14;
    private Double column15;
    private Double column16;
    private Double column17;
    private Double column18;
    private Double column19;
    private Double column20;
    private Double column21;
    private Double column22;
    private Double column23;

    /**
     * Each sumColumnN pairs with columnN by index; the caller fills these, as nothing here
     * computes them.
     */
    private Double sumColumn0;
    private Double sumColumn1;
    private Double sumColumn2;
    private Double sumColumn3;
    private Double sumColumn4;
    private Double sumColumn5;
    private Double sumColumn6;
    private Double sumColumn7;
    private Double sumColumn8;
    private Double sumColumn9;
    private Double sumColumn10;
    private Double sumColumn11;
    private Double sumColumn12;
    private Double sumColumn13;
    private Double sumColumn14;
    private Double sumColumn15;
    private Double sumColumn16;
    private Double sumColumn17;
    private Double sumColumn18;
    private Double sumColumn19;
    private Double sumColumn20;
    private Double sumColumn21;
    private Double sumColumn22;
    private Double sumColumn23;

    private String title;
    private String recordNo;


}
