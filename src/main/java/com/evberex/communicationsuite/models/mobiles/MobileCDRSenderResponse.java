/*
 * Response sent back to a mobile CDR sender, carrying the result and busy flags, call records, a
 * message and settings maps. Jackson writes each of these only when it is non-null, so unset
 * fields are omitted from the JSON rather than sent as null.
 */
package com.evberex.communicationsuite.models.mobiles;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.http.HttpStatus;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class MobileCDRSenderResponse implements Serializable {

    private static final long serialVersionUID = 8509855227547831336L;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean result;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean busy;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<CDR> calls;
    /**
     * Kept on the object but never serialized, so it can hold the HTTP status without appearing in
     * the body.
     */
    @JsonIgnore
    private HttpStatus status;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String message;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Map<String, String>> settings;

}
