/*
 * Carries one import history record: import and user ids, a creation timestamp held as text, Short
 * status, type and mod codes, a headers string, and an optional auto-update source id. It is built
 * through the Lombok builder or the no-argument constructor plus setters. All fields use wrapper
 * types, so any value left unset stays null.
 */
package com.evberex.communicationsuite.models.entities.importOrganization;

import lombok.Builder;

import java.io.Serializable;

public class ImportHistoryEntity implements Serializable {

    /**
     * A fixed value keeps serialized instances readable after the class is recompiled, as long as
     * later field changes stay serialization-compatible.
     */
    private static final long serialVersionUID = 2450996308546760799L;
    private Long importId;
    private Long userId;
    /**
     * Kept as a String, so no date parsing or format check happens here, and the caller's text is
     * returned unchanged.
     */
    private String createDateTime;
    private Short status;
    private String headers;
    private Short type;
    private Short mod;

    /**
     * An Integer, while the two ids above are Long, so it holds a narrower range of values.
     */
    private Integer autoUpdateSourceId;

    /**
     * The generated builder() passes null for any field not set on it, and the constructor stores
     * each value as given.
     */
    @Builder
    public ImportHistoryEntity(Long importId, Long userId, String createDateTime, Short status, String headers, Short type, Short mod, Integer autoUpdateSourceId) {
        this.importId = importId;
        this.userId = userId;
        this.createDateTime = createDateTime;
        this.status = status;
        this.headers = headers;
        this.type = type;
        this.mod = mod;
        this.autoUpdateSourceId = autoUpdateSourceId;
    }

    public ImportHistoryEntity() {
    }

    public Long getImportId() {
        return importId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getCreateDateTime() {
        return createDateTime;
    }

    public Short getStatus() {
        return status;
    }

    public String getHeaders() {
        return headers;
    }

    public Short getType() {
        return type;
    }

    public Short getMod() {
        return mod;
    }

    public Integer getAutoUpdateSourceId() {
        return autoUpdateSourceId;
    }

    public void setImportId(Long importId) {
        this.importId = importId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setCreateDateTime(String createDateTime) {
        this.createDateTime = createDateTime;
    }

    public void setStatus(Short status) {
        this.status = status;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public void setType(Short type) {
        this.type = type;
    }

    public void setMod(Short mod) {
        this.mod = mod;
    }

    public void setAutoUpdateSourceId(Integer autoUpdateSourceId) {
        this.autoUpdateSourceId = autoUpdateSourceId;
    }
}
