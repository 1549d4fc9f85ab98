/*
 * Personnel row built through @SuperBuilder on top of ReportModel, with Lombok accessors and both
 * constructors, and a fixed serialVersionUID that keeps serialized rows readable. Every field is a
 * reference type, so whatever a query does not fill is null rather than a default value.
 */
package com.evberex.communicationsuite.models.options.settings;

import com.evberex.communicationsuite.models.dto.ReportModel;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.io.Serializable;
import java.util.List;

/**
 * One personnel row, for the personnel grids and for the people of a site or department. Field
 * names are the column values of the report metadata; columns a query leaves out stay null and
 * are not written.
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OrganizationPersonnelResponse extends ReportModel implements Serializable {

    private static final long serialVersionUID = 7829031245561178034L;

    /**
     * The user id first; the grids add a second element that repeats it only when the requester
     * may edit the user, and null otherwise.
     */
    private List<Integer> userId;
    private String name;
    private String recordNumber;
    private String title;
    private String email;
    private String site;
    private String department;
    /**
     * The text site and department columns exist under two names each (site and siteName,
     * department and departmentName), and each grid fills the ones its metadata names.
     */
    private String siteName;
    private String departmentName;
    private String profile;
    private String extension;
    private String huntGroup;
    private String businessNumber;
    private String personnelNumber;
    private String directNumber;
    private String homeNumber;
    private String otherNumber;
    /**
     * Dates and times are kept as text, so no parsing or time-zone conversion happens in this
     * class.
     */
    private String updateDate;
    private String updateType;
    private String dataSource;
    private String language;
    private String createdDateTime;
    private String type;
    /**
     * Integer keys next to the text columns, null when the query does not select them.
     */
    private Integer siteId;
    private Integer departmentId;
    private Integer companyId;
    private String boss;
    private String loginDate;
    private Short isLoogedIn;
    private String notes;
}
