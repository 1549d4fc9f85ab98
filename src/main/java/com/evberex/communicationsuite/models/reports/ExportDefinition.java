/*
 * Serializable Lombok value holder for a report export; @Data, @Builder and both constructors are
 * generated, so callers can build it fluently or fill it field by field.
 */
package com.evberex.communicationsuite.models.reports;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ExportDefinition implements Serializable {
    private static final long serialVersionUID = -1964946679970634731L;
    private String exportType;
    private Integer exportTypeValue;
    private List<Integer> usersToSend;
    private String subject;
    private String body;
    private Integer favouriteReportId;
    /**
     * LinkedHashMap keeps each entry's keys in the order they were inserted.
     */
    private List<LinkedHashMap<String, Object>> fVisibility;
    private String fName;
    private String fDescription;
}
