/*
 * Serializable paging and filter parameters for a company listing, created with the default
 * constructor and filled through the Lombok setters.
 */
package com.evberex.communicationsuite.models.settings.requests;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CompanyRequest implements Serializable {
    private static final long serialVersionUID = -7814880392859609270L;
    private String pageId;
    /**
     * Primitive, so it is false when never set, while the Integer fields stay null.
     */
    private boolean hideSelected;
    private String searchText;
    private Integer rowCount;
    private Integer viewerUserId;

}
