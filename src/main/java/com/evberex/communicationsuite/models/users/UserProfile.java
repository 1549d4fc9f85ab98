/*
 * Holds a user's profile for JSON output: name, email, title, profile name and locale are written
 * only when non-null, and department, site and their default ids are never written.
 */
package com.evberex.communicationsuite.models.users;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter

public class UserProfile implements Serializable {
    private static final long serialVersionUID = 2168366342059272089L;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String full_name;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String email;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String title;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String profile_name;
    @JsonIgnore
    private String departmentName;
    @JsonIgnore
    private String siteName;
    @JsonIgnore
    private Integer defaultSiteId;
    @JsonIgnore
    private Integer defaultDepartmentId;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String locale;
    /**
     * With no inclusion rule here, these two follow the mapper's default and may appear as null.
     */
    private String organization;
    private Integer status;
}
