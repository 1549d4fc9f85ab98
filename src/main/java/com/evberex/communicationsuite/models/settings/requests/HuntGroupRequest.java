/*
 * Serializable hunt group request that adds search text, identity fields, ownership ids and a
 * status to the fields it inherits from CallListReportRequest, with Lombok generating accessors
 * and both constructors.
 */
package com.evberex.communicationsuite.models.settings.requests;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class HuntGroupRequest extends CallListReportRequest implements Serializable {
    private static final long serialVersionUID = -972940637239612506L;
    private String search;
    private String name;
    private String number;
    /**
     * This id is an Integer, while the other ids in this class are Long.
     */
    private Integer pbxId;
    private String description;
    private Long companyId;
    private Long departmentId;
    private Long siteId;
    private Long userId;
    private Long id;
    private Integer status;

}
