/*
 * Holds the job order figures of one company for a grid row. Lombok generates the accessors, both
 * constructors and a builder that also sets the inherited ReportModel fields. Jackson leaves null
 * fields out of the JSON.
 */
package com.evberex.communicationsuite.models.entities.reports.grid;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;

/**
 * Job order counts of one company by status.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SummaryJobOrdersResponseCompany extends ReportModel implements Serializable {

    private static final long serialVersionUID = 1170645756314501225L;

    private Long rcount;
    private Integer companyId;
    /**
     * companyName, cancelled, waiting, sent and total are typed Object, so a caller may store a
     * number or any other value, and Jackson writes whichever runtime type is held.
     */
    private Object companyName;
    private Long oim;
    private Object cancelled;
    private Object waiting;
    private Object sent;
    private Long delivered;
    private Long processEnded;
    private Long completed;
    private Object total;
}
