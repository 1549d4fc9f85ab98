/*
 * Holds one phone book entry as a serializable bean that Jackson reads and writes. Lombok supplies
 * getters, setters, a builder and both constructors. A few fields carry explicit snake_case JSON
 * names, and the rest go by their Java names.
 */
package com.evberex.communicationsuite.models.entities.phonebook;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Builder
@Getter @Setter
@NoArgsConstructor @AllArgsConstructor
public class PhoneBookEntity implements Serializable
{
    /**
     * Fixed version id so that Java serialization of stored instances stays compatible while it is
     * unchanged.
     */
    private static final long serialVersionUID = 8683912781127114264L;

    @JsonProperty("editable")
    private boolean editable;
    @JsonProperty("name")
    private String name;
    @JsonProperty("type")
    private Integer type;
    @JsonProperty("group_id")
    private Integer groupId;
    /**
     * The JSON key company_name differs from the Java name company, so renaming either side breaks
     * the mapping.
     */
    @JsonProperty("company_name")
    private String company;
    private String numbersAsUnifiedString;
    /**
     * Left out of JSON output when null, so an unset user id produces no key at all.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer userId;
    private String extension;
    private String extensionDepartmentName;
    private String extensionSiteName;
    /**
     * Primitive int, unlike the nearby Integer fields, so it reads 0 rather than null when never
     * set.
     */
    private int extensionSiteId;
    private int extensionDepartmentId;
    private Integer countryCode;
    private Integer areaCode;
    private Long telNo;
    private Integer tmpType;
    private String label;
    private Integer labelCount;
    private String email;
    private String title;
    private String profileName;
    private String defaultDepartmentId;
    private String defaultDepartmentName;
    private String locale;
    private String defaultSiteId;
    private String defaultSiteName;
    private String dialChannel;
    private String profileId;
    private String recordNumber;
    private String userName;
    private Long defaultBossId;
    private Integer updateType;
    private String jobName;
    private Short userType;
    private String bossName;
    private String affectedFields;
}
