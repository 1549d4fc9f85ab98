/*
 * Holds the criteria for an organization filter query as a serializable bean. Lombok generates
 * getters, setters, a builder, and both an all-arguments and a no-arguments constructor, so the
 * object can be built fluently or filled in field by field.
 */
package com.evberex.communicationsuite.models.options.settings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

/**
 * Every field is a wrapper type or a list, so any field the builder does not set stays null rather
 * than taking a primitive default such as zero or false.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationFilterRequest implements Serializable {

    private static final long serialVersionUID = 6707872967802821806L;

    private String pageId;
    private Boolean hideSelected;
    private String searchText;
    private Integer rowCount;
    private Integer listManager;
    private Integer siteId;
    private Integer departmentId;
    private Integer companyId;
    private Integer site;
    private Integer department;
    private List<Integer> companyIds;
    private List<Integer> siteIds;
    private List<Integer> departmentIds;
    private List<Integer> userIds;
    private List<String> companySrc;
    private List<String> siteSrc;
    private List<String> departmentSrc;
    private List<String> userSrc;
    private Boolean onlyUser;
    private Boolean onlyUnauthorized;
    private Integer pbxId;
    private Integer excludedPbxId;
    private String gsm;
    private Integer realUsers;
    private Integer subscribers;
}
