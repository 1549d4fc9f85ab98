/*
 * Row data for the PBX grids with no JSON annotations, so its property names come from the Lombok
 * accessors rather than from snake_case keys like those used by Pbx. @SuperBuilder gives one
 * builder that sets these fields together with those inherited from ReportModel.
 */
package com.evberex.communicationsuite.models.settings;

import com.evberex.communicationsuite.models.dto.ReportModel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;

/**
 * One PBX row of the PBX definition grids. The counts compare today's calls with the same time a
 * week ago; the differences are percentage texts. status starts as the numeric status code and
 * is replaced by its text on exports, so it is typed as Object.
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class PbxDefinition extends ReportModel implements Serializable {

    private static final long serialVersionUID = -3125648702275140991L;

    private Long rCount;
    private Long pbxId;
    private String pbxName;
    private String controlTimeBegin;
    private String controlTimeEnd;
    private Integer controlWeekend;
    private Integer controlInterval;
    /**
     * Spelled timeOffSet, so its accessors are getTimeOffSet and setTimeOffSet, not the
     * getTimeOffset of Pbx; copying values between the two classes must pair them by hand.
     */
    private Integer timeOffSet;
    private String workTime;
    private String lastCDRDateTime;
    private Object status;
    /**
     * Each current count pairs with the last-week count declared after it; the difference texts
     * are stored as given, not derived in this class.
     */
    private Long incomingCallCurrentCount;
    private Long incomingCallLastWeekCount;
    private Long outgoingCallCurrentCount;
    private Long outgoingCallLastWeekCount;
    private Long internalCallCurrentCount;
    private Long internalCallLastWeekCount;
    private String incomingDifference;
    private String outgoingDifference;
    private String internalDifference;
    private String totalDifference;
}
