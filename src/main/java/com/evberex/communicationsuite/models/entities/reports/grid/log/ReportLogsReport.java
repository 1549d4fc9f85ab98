/*
 * Holds one logged request of the report logs grid. It extends ReportModel through Lombok's
 * SuperBuilder, and its all-arguments constructor covers only the fields declared here. Jackson
 * omits null fields, so an entry shows only what was recorded for it.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.log;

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
 * One logged request of the report logs grid.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReportLogsReport extends ReportModel implements Serializable {

    /**
     * Changing this value makes instances serialized under the old one unreadable.
     */
    private static final long serialVersionUID = -3232812007962600636L;

    private Integer duration;
    private Integer responseSize;
    /**
     * With Jackson's default naming, the getter getRCount is written as rcount.
     */
    private Integer rCount;
    private Integer id;
    private Integer userId;
    /**
     * user, url, type and httpStatus are ActionableData objects serialized as nested JSON.
     * userName and the other plain fields stay text.
     */
    private ActionableData user;
    private String userName;
    private ActionableData url;
    private String logDate;
    private String urlParameters;
    private ActionableData type;
    private String rights;
    private ActionableData httpStatus;
    private String ipAddress;
    private String parameter;
    private String response;
    private Integer timestamp;
    private Integer noOfReqs;
    /**
     * Serialized as a JSON array of integers. A null list is omitted, but an empty list is written
     * as an empty array.
     */
    private List<Integer> responseId;
}
