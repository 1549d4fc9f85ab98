/*
 * Describes one entry inside a comparison report by linking a favourite report's id, URL, name and
 * description. Null fields are omitted from the JSON.
 */
package com.evberex.communicationsuite.models.entities.reports.comparison;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ComparisonReportContent implements Serializable {
    private static final long serialVersionUID = -5448036966285920877L;

    private Integer id;
    private String description;

    private Integer favouriteReportId;
    private String favouriteReportUrl;
    private String favouriteReportName;
    private String favouriteReportDescription;
    /**
     * Holds the owning ComparisonReport's id, but nothing here checks that the two ids match.
     */
    private Integer comparisonReportId;
}
