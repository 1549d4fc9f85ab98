/*
 * Lombok holder for one instruction line with a builder; it holds values and has no logic.
 */
package com.evberex.communicationsuite.models.entities.reports.grid;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * One instruction line of a job order: the GSM line, the operation and the tariff or package it
 * applies.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class JobOrderInstructionRow implements Serializable {

    private static final long serialVersionUID = 1085287907801195720L;

    private String operationCode;
    private String tariffName;
    private String additionalInstruction;
    private Integer tariffId;
    private String activateDeactivateText;
    private Integer packageType;
    private Double fee;
    private String gsmNo;
    /**
     * Primitive booleans default to false, also when the builder leaves them unset; Lombok names
     * their getters isHasTravel and isHasVoiceTariff.
     */
    private boolean hasTravel;
    private boolean hasVoiceTariff;
    private Integer lineType;
    /**
     * Boxed, so unlike the flags above it can be null.
     */
    private Boolean activateDeactivate;
}
