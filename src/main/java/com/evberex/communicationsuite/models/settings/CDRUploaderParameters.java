/*
 * Serializable settings bean that Jackson maps through the snake_case keys named in each
 * JsonProperty. Lombok adds the constructors, builder and accessors.
 */
package com.evberex.communicationsuite.models.settings;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@AllArgsConstructor
@Builder
@NoArgsConstructor
@Getter
@Setter
public class CDRUploaderParameters implements Serializable {
    private static final long serialVersionUID = -3152634743033999326L;

    @JsonProperty("upload_frequency")
    private Integer uploadFrequency;

    @JsonProperty("max_number_of_cdr_line")
    private Integer maxNumberOfCDRLine;

    @JsonProperty("cdr_type")
    private Integer cdrType;

    @JsonProperty("path")
    private String path;

    /**
     * These flags are Boolean wrappers, so a key missing from the JSON leaves the value null
     * rather than false.
     */
    @JsonProperty("copy_cdr_file_before_reading")
    private Boolean copyCDRFileBeforeReading;

    @JsonProperty("use_encrypted_communication")
    private Boolean useEncryptedCommunication;

    /**
     * The JSON key skip_first_rows fills skipFirstRowValue, whose name differs from the key's
     * wording.
     */
    @JsonProperty("skip_first_rows")
    private Integer skipFirstRowValue;

    @JsonProperty("column_separator")
    private String columnSeparator;
}
