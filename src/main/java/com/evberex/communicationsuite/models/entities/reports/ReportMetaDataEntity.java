/*
 * Serializable Lombok bean holding report page metadata: a page id, attributes kept both as a
 * string and as a list of Attribute, a fixLeft value and an application name.
 */
package com.evberex.communicationsuite.models.entities.reports;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReportMetaDataEntity implements Serializable {

    private static final long serialVersionUID = 7062496942353347124L;

    private String pageId;

    private String attributesAsStr;

    private List<Attribute> attributes;

    private Integer fixLeft;

    private String application;

}
