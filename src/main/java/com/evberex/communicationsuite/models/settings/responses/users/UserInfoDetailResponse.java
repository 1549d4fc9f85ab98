/*
 * Wraps a UserDataResponse with the permission map, global options, feature flags and export
 * limits in one JSON response. With no class-level NON_NULL, only the three annotated fields are
 * dropped when null, and the boxed Booleans are written as null.
 */
package com.evberex.communicationsuite.models.settings.responses.users;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evberex.communicationsuite.models.dashboards.CustomDashboardResponse;
import com.evberex.communicationsuite.models.settings.responses.permissions.Permission;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UserInfoDetailResponse implements Serializable {

    private static final long serialVersionUID = 1848525455641587433L;
    private UserDataResponse data;

    private Map<String, Permission> permissions;

    /**
     * Primitive fields such as status and both export limits default to 0 or false when missing
     * from input, so a missing value looks the same as a real zero.
     */
    private int status;

    /**
     * Lombok names this getter isPasswordEditable, and the JsonProperty keeps the key as
     * password_editable.
     */
    @JsonProperty("password_editable")
    private boolean passwordEditable;

    @JsonProperty("global_options")
    private Map<String, ?> globalOptions;

    @JsonProperty("quick_search")
    private boolean quickSearch;

    @JsonProperty("trim_company")
    private Boolean companyNameTrim;

    @JsonProperty("subordinates")
    private Boolean subordinates;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("archive_date")
    private String archiveDate;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String version;
    
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<CustomDashboardResponse> customDashboards;
    
    private int exportLimit;
    
    private int exportQueryDurationLimit;

}
