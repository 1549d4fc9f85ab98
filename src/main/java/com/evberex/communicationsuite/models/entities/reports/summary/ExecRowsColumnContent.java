/*
 * Holds the header attributes, grand totals, record total and favourite report description shown
 * with a summary report's rows and columns, with Lombok-generated accessors, builder and
 * constructors.
 */
package com.evberex.communicationsuite.models.entities.reports.summary;

import com.evberex.communicationsuite.models.entities.reports.Attribute;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ExecRowsColumnContent implements Serializable {
    private static final long serialVersionUID = 2244944908561862518L;

    /**
     * Held as text, not a number.
     */
    private String recordsTotal;
    private List<String> grandTotals;
    private String favouriteReportDescription;
    private List<Attribute> headers;
}
