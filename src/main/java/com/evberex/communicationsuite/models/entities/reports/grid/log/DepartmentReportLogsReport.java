/*
 * Holds one department row of the report logs grid as a plain Lombok bean with a builder. It
 * counts logged actions by category, as a total, as Detail values and as Grand values. Without a
 * JsonInclude filter, null fields are written as null by default.
 */
package com.evberex.communicationsuite.models.entities.reports.grid.log;

import com.evberex.communicationsuite.models.entities.reports.ActionableData;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

/**
 * One department row of the report logs grid.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DepartmentReportLogsReport implements Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 4477270681905717155L;

    private Integer userCount;
    private Integer loginCount;
    private Integer reportCount;
    private Integer exportCount;
    private Integer settingsCount;
    private Integer updateCount;
    private Integer insertCount;
    private Integer deleteCount;
    private Integer otherCount;
    /**
     * total is set on its own and is not summed from the category counts here.
     */
    private Integer total;
    private Integer rCount;
    private String detail;
    private Integer denseRank;
    private Integer distinctCount;
    private Integer userCountDetail;
    private Integer loginCountDetail;
    private Integer reportCountDetail;
    private Integer exportCountDetail;
    private Integer settingsCountDetail;
    private Integer updateCountDetail;
    private Integer insertCountDetail;
    private Integer deleteCountDetail;
    private Integer otherCountDetail;
    private Integer totalDetail;
    private Integer departmentId;
    /**
     * department is an ActionableData object written as nested JSON, alongside the plain
     * departmentId.
     */
    private ActionableData department;
    /**
     * The Grand set covers every count except userCount. No userCountGrand field exists.
     */
    private Integer loginCountGrand;
    private Integer reportCountGrand;
    private Integer exportCountGrand;
    private Integer settingsCountGrand;
    private Integer updateCountGrand;
    private Integer insertCountGrand;
    private Integer deleteCountGrand;
    private Integer otherCountGrand;
    private Integer totalGrand;
}
