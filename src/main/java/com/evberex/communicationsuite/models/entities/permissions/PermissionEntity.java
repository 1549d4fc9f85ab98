/*
 * Carries one permission row as a serializable bean, where Jackson binds the upper-case keys
 * PAGEID, URL, SUPERREADF, READF and WRITEF to their fields and binds the others under their Java
 * names.
 */
package com.evberex.communicationsuite.models.entities.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class PermissionEntity implements Serializable {
    private static final long serialVersionUID = 2629763931203444115L;

    private Long rightId;

    /**
     * Because the annotation sits on the field, Jackson uses the upper-case key both when reading
     * and when writing JSON.
     */
    @JsonProperty("PAGEID")
    private String pageId;

    @JsonProperty("URL")
    private String url;

    /**
     * This flag binds as a String, while the read and write flags bind as Integer.
     */
    @JsonProperty("SUPERREADF")
    private String superReadF;

    @JsonProperty("READF")
    private Integer readF;

    @JsonProperty("WRITEF")
    private Integer writeF;

    private Integer type;

    private Integer menuId;

    private Integer urlId;

    private String description;
}
