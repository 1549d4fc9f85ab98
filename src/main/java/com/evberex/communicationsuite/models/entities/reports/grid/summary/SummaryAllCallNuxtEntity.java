/*
 * Carries one row of the summary all-calls grid as a ReportModel subclass with Lombok accessors,
 * constructors and a @SuperBuilder builder. Jackson omits null fields.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.summary;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;

/**
 * One row of the summary all-calls grid report.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SummaryAllCallNuxtEntity extends ReportModel implements Serializable {

    private static final long serialVersionUID = -3590047197147227409L;

    private String callDirection;
    private String nameSurname;
    private String callDate;
    private String description;
    private String groupId;
    /**
     * number and note are typed Object, so their JSON shape is whatever object is stored. Java
     * serialization of the row needs both values to be serializable.
     */
    private Object number;
    private Boolean add2Phonebook;
    private String callTypeString;
    private Object note;
    private String duration;
    private String cost;
}
