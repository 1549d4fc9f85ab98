/*
 * Serializable record of one request's details (caller, URL, method, status, duration, client
 * address), with Lombok generating getters, setters, a builder and both constructors.
 */
package com.evberex.communicationsuite.models.reports;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class StarlingReportLogs implements Serializable {
    private static final long serialVersionUID = 1573644899685673423L;

    private Long userId;
    private String userName;
    private String parameter;
    private String url;
    private String logDate;
    private String rights;
    private Integer companyId;
    private Integer siteId;
    private Integer departmentId;
    private String method;
    private String urlParameters;
    private Long duration;
    /**
     * Typed as Object, so Java serialization of an instance succeeds only if the value stored here
     * is itself serializable.
     */
    private Object response;
    private String httpStatus;
    private String ipAddress;
    private Long length;
}
