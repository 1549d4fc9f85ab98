/*
 * Plain serializable data holder for an extension record with first name, title, department and
 * site; Lombok generates its accessors, builder and both constructors.
 */
package com.evberex.communicationsuite.models.entities.settings;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class OrganizationExtensionEntity implements Serializable {

    /**
     * Every field has NON_NULL, so Jackson leaves a null field out of the JSON entirely instead of
     * writing null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String extension;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String firstName;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String title;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String departmentName;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String siteName;
}
