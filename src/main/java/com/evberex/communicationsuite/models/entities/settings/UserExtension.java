/*
 * Holds one user's extension record as a serializable value: ids tying a user to an extension,
 * department, site, boss and PBX, plus two ask flags, a status, a type, start and end dates, a tag
 * and a numeric limit. Lombok generates one getter per field, a builder and both constructors,
 * while the setters are written by hand and only assign.
 */
package com.evberex.communicationsuite.models.entities.settings;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The builder leaves any field it is not given as null, because every field is a wrapper type.
 */
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserExtension implements Serializable {
    /**
     * Fixed so that serialized instances stay readable; changing it makes earlier serialized forms
     * fail to deserialize.
     */
    private static final long serialVersionUID = -204474683073597468L;

    // Getters
    @Getter
    private Integer userId;
    @Getter
    private String extension;
    @Getter
    private Integer departmentId;
    @Getter
    private Integer siteId;
    @Getter
    private Integer bossId;
    @Getter
    private Integer askUser;
    @Getter
    private Integer askBoss;
    @Getter
    private Integer status;
    @Getter
    private Short type;
    /**
     * Both dates are plain strings, so no format or start-before-end order is checked here.
     */
    @Getter
    private String startDate;
    @Getter
    private String endDate;
    @Getter
    private String extensionTag;
    /**
     * Being a Double, null means no limit was set, which differs from 0.0.
     */
    @Getter
    private Double extensionLimit;
    @Getter
    private Integer pbxId;

    // Setters
    public void setUserId(final Integer userId) {
        this.userId = userId;
    }

    public void setExtension(final String extension) {
        this.extension = extension;
    }

    public void setDepartmentId(final Integer departmentId) {
        this.departmentId = departmentId;
    }

    public void setSiteId(final Integer siteId) {
        this.siteId = siteId;
    }

    public void setBossId(final Integer bossId) {
        this.bossId = bossId;
    }

    public void setAskUser(final Integer askUser) {
        this.askUser = askUser;
    }

    public void setAskBoss(final Integer askBoss) {
        this.askBoss = askBoss;
    }

    public void setStatus(final Integer status) {
        this.status = status;
    }

    public void setType(final Short type) {
        this.type = type;
    }

    public void setStartDate(final String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(final String endDate) {
        this.endDate = endDate;
    }

    public void setExtensionTag(final String extensionTag) {
        this.extensionTag = extensionTag;
    }

    public void setExtensionLimit(final Double extensionLimit) {
        this.extensionLimit = extensionLimit;
    }

    public void setPbxId(final Integer pbxId) {
        this.pbxId = pbxId;
    }
}
