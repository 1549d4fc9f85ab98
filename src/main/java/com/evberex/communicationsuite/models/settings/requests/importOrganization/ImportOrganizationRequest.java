/*
 * Carries the choices for one organization import as a serializable Lombok bean with getters,
 * setters, a builder and both constructors; every field is a nullable wrapper or string.
 */
package com.evberex.communicationsuite.models.settings.requests.importOrganization;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@NoArgsConstructor
@Builder
@Getter
@AllArgsConstructor
@Setter
public class ImportOrganizationRequest implements Serializable {

    private static final long serialVersionUID = 9054849347243798624L;

    private Integer progressType;
    private Integer columnMatched;
    private Integer importId;
    /**
     * Kept as raw text; nothing in this class parses or checks it.
     */
    private String columnJson;
    private Integer columnMatchId;
    private String fileType;
    private Integer sourceId;
}
