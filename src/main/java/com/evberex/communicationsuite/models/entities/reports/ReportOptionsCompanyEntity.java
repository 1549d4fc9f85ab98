/*
 * Serializable Lombok bean pairing a company id and a report id with column status text, with
 * getters, setters, a builder and both constructors.
 */
package com.evberex.communicationsuite.models.entities.reports;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReportOptionsCompanyEntity implements Serializable {

    private static final long serialVersionUID = -4469545938625860145L;

    private Integer companyId;

    private String reportId;

    private String columnStatus;
}
