/*
 * Serializable bean for one page entry within a URL group, with its ordering and read and write
 * flags, built through Lombok.
 */
package com.evberex.communicationsuite.models.entities.settings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProfileDefinitionEntity implements Serializable {

    private static final long serialVersionUID = 4554957631334327396L;
    /**
     * Typed as Object, so the group id can hold a value of any type.
     */
    private Object urlGroupId;
    private String urlGroupName;
    private Short writable;
    private String pageId;
    private String title;
    private Integer urlId;
    private Short read;
    private Short write;
    private Integer urlGroupOrder;
}
