/*
 * Lombok class extending ReportModel that serves both as a grid row and as a mail draft. The to,
 * cc, subject and body fields sit beside the row fields, and NON_NULL drops whatever the current
 * use leaves unset.
 */
package com.evberex.communicationsuite.models.entities.reports.grid;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;
import java.util.List;

/**
 * One job order row, and the mail draft built from it with its instruction lines.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobOrdersResponse extends ReportModel implements Serializable {

    /**
     * Changing it makes earlier serialized rows unreadable.
     */
    private static final long serialVersionUID = 581828441242748476L;

    private String body;
    private Integer count;
    /**
     * Null unless set; the list is stored as given.
     */
    private List<JobOrderInstructionRow> instructionRows;
    private Boolean offlineExists;
    private String jobLists;
    private String firstName;
    private String lineType;
    private String gsmNo;
    private Integer id;
    private String title;
    private String organization;
    private String userType;
    private String notes;
    private String employeeNumber;
    private String email;
    private String currentTariff;
    /**
     * The operations cell is ActionableData, while operationCode and operationCount are plain
     * values.
     */
    private ActionableData operations;
    private String createdUser;
    private String createDateTime;
    private String processTime;
    private Integer operationCount;
    private String completedTime;
    /**
     * Lombok accessors are getRCount and setRCount.
     */
    private Long rCount;
    private Integer companyId;
    private String t1;
    private String t2;
    private String currentTariffIds;
    private String operationCode;
    private Integer operationTariffId;
    private Integer minData;
    private Integer maxData;
    private Integer dataLimit;
    private Integer voiceLimit;
    /**
     * Recipient fields are single strings; this class does not split or check addresses.
     */
    private String to;
    private String cc;
    private String name;
    private String subject;
    private String userMail;
    private String userFirstName;
    private String trackingID;
    private String companyName;
}
