/*
 * Serializable record of one batch job with its timing, owner, query and logs, shaped for JSON by
 * Jackson annotations and built through Lombok's builder, constructors, getters and setters.
 */
package com.evberex.communicationsuite.models.entities.settings;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class BatchUpdatesEntity implements Serializable {

    private static final long serialVersionUID = 8444491719176479760L;

    /**
     * NON_NULL makes Jackson leave this field out of the JSON when it is null, so partly filled
     * objects give short payloads.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer id;

    /**
     * Written and read as job_name in JSON instead of the Java field name.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("job_name")
    private String jobName;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Short status;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String creteDate;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String description;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer userId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String lastRun;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long duration;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer frequency;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("run_type")
    private Short  runType;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String t1;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String t2;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String userName;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String query;

    /**
     * Never written to or read from JSON, though it still takes part in Java serialization.
     */
    @JsonIgnore
    private String datesAsJoinedStr;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Map> logs;

    /**
     * A primitive short is never null, so NON_NULL never drops it and its default of 0 is always
     * written.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private short editable;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer rowCount;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String rowCountString;
}
