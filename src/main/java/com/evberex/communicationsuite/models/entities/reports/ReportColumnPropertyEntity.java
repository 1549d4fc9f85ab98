/*
 * Lombok holder for posted column settings, with no validation of its own.
 */
package com.evberex.communicationsuite.models.entities.reports;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Column settings the client posts for a report page: the visibility and width of each column and
 * the pinned column count.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ReportColumnPropertyEntity implements Serializable {

    private static final long serialVersionUID = 3754277473510076279L;

    private String reportId;
    /**
     * One map per column; the keys and value types come from the client and are not checked here.
     */
    private List<Map<String, Object>> visibility;
    private Integer fixLeft;
}
