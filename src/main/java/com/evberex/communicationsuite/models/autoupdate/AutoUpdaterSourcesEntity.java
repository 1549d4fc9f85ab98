/*
 * Serializable Lombok data holder for one update source, read and written by Jackson. Most fields
 * are left out of JSON output when null, four use snake_case keys, and two are never mapped to
 * JSON at all.
 */
package com.evberex.communicationsuite.models.autoupdate;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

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
public class AutoUpdaterSourcesEntity implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java-serialized instances readable after compatible field
     * changes.
     */
    private static final long serialVersionUID = -9193023918755084441L;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer id;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer order;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer jobId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer matchId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Short mode;

    @JsonProperty("source_type")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Short sourceType;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String param;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String filter;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String password;

    @JsonProperty("last_run")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String lastRun;

    /**
     * Unlike its neighbours, jobType has no NON_NULL rule, so a null value follows the mapper's
     * default inclusion.
     */
    private Integer jobType;

    @JsonProperty("match_string")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String matchStr;

    @JsonProperty("result")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String result;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String notes;

    @JsonIgnore
    private String companyName;

    @JsonIgnore
    private Integer lastImportRowCount;
}
