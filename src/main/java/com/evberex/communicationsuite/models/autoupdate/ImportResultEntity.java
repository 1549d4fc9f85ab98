/*
 * Outcome of one import run, written to JSON with snake_case keys. It holds per-category row
 * counts, duration, source details and an optional file name and error message.
 */
package com.evberex.communicationsuite.models.autoupdate;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.json.JSONObject;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ImportResultEntity implements Serializable {

    private static final long serialVersionUID = -8645320931915581575L;

    @JsonProperty(value = "import_id")
    private Integer importId;

    /**
     * The creation time is kept as a String, so no date parsing or formatting happens here.
     */
    @JsonProperty(value = "create_date")
    private String createDateTime;

    @JsonProperty(value = "incoming")
    private Integer incomingRowCount;

    @JsonProperty(value = "inserted")
    private Integer insertedRowCount;

    @JsonProperty(value = "updated")
    private Integer updatedRowCount;

    @JsonProperty(value = "deleted")
    private Integer deletedRowCount;

    @JsonProperty(value = "invalid")
    private Integer invalidRowCount;

    @JsonProperty(value = "existing")
    private Integer existingRowCount;

    @JsonProperty(value = "duration")
    private Integer duration;

    private Integer sourceType;

    private JSONObject sourceParams;

    /**
     * fileName and errorMsg are omitted when null. The count fields carry no such rule and follow
     * the mapper's default.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String fileName;

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonProperty(value = "error_msg")
    private String errorMsg;

}
