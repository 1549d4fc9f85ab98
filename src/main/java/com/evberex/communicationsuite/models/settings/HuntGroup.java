/*
 * Holds one hunt group record as a serializable, mutable bean with plain getters and setters and a
 * hand-written builder. A caller gets a builder from builder(), sets fields through chained calls
 * and calls build(), which hands the ten collected values to the Lombok all-argument constructor.
 * Unset fields stay null, and nothing checks the number, status or creation date strings.
 */
package com.evberex.communicationsuite.models.settings;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * The generated all-argument constructor takes fields in declaration order, id first and siteId
 * last, matching the order used in build().
 */
@AllArgsConstructor
@NoArgsConstructor
public class HuntGroup implements Serializable {
    /**
     * Fixed serialization version; changing it makes instances serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = -8646640067306007485L;

    /**
     * Identifiers mix boxed types: id, departmentId and siteId are Long, while userId and pbxId
     * are Integer. Callers must pass the matching wrapper, for example 5L for siteId.
     */
    private Long id;
    private String name;
    private String number;
    private String status;
    private Integer userId;
    private Integer pbxId;
    private String description;
    private String createDate;
    private Long departmentId;
    private Long siteId;

    /**
     * Returns a new, empty builder on each call.
     */
    public static HuntGroupBuilder builder() {
        return new HuntGroupBuilder();
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getStatus() {
        return status;
    }

    public Integer getUserId() {
        return userId;
    }

    public Integer getPbxId() {
        return pbxId;
    }

    public String getDescription() {
        return description;
    }

    public String getCreateDate() {
        return createDate;
    }

    public Long getDepartmentId() {
        return departmentId;
    }

    public Long getSiteId() {
        return siteId;
    }

    // setters
    public void setId(final Long id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setNumber(final String number) {
        this.number = number;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public void setUserId(final Integer userId) {
        this.userId = userId;
    }

    public void setPbxId(final Integer pbxId) {
        this.pbxId = pbxId;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setCreateDate(final String createDate) {
        this.createDate = createDate;
    }

    public void setDepartmentId(final Long departmentId) {
        this.departmentId = departmentId;
    }

    public void setSiteId(final Long siteId) {
        this.siteId = siteId;
    }

    /**
     * Holds values apart from any HuntGroup until build(). The builder is not reset afterwards, so
     * repeated build() calls produce distinct objects with equal values.
     */
    public static class HuntGroupBuilder {
        private Long id;
        private String name;
        private String number;
        private String status;
        private Integer userId;
        private Integer pbxId;
        private String description;
        private String createDate;
        private Long departmentId;
        private Long siteId;

        /**
         * Package-private, so outside this package builder() is the only way to get one.
         */
        HuntGroupBuilder() {}

        /**
         * Each field method overwrites the previous value and returns this builder for chaining.
         */
        public HuntGroupBuilder id(final Long id) {
            this.id = id;
            return this;
        }

        public HuntGroupBuilder name(final String name) {
            this.name = name;
            return this;
        }

        public HuntGroupBuilder number(final String number) {
            this.number = number;
            return this;
        }

        public HuntGroupBuilder status(final String status) {
            this.status = status;
            return this;
        }

        public HuntGroupBuilder userId(final Integer userId) {
            this.userId = userId;
            return this;
        }

        public HuntGroupBuilder pbxId(final Integer pbxId) {
            this.pbxId = pbxId;
            return this;
        }

        public HuntGroupBuilder description(final String description) {
            this.description = description;
            return this;
        }

        public HuntGroupBuilder createDate(final String createDate) {
            this.createDate = createDate;
            return this;
        }

        public HuntGroupBuilder departmentId(final Long departmentId) {
            this.departmentId = departmentId;
            return this;
        }

        public HuntGroupBuilder siteId(final Long siteId) {
            this.siteId = siteId;
            return this;
        }

        /**
         * Argument order must follow field declaration. Name, number, status, description and
         * createDate are all String, so swapping any two still compiles but puts data in the wrong
         * fields.
         */
        public HuntGroup build() {
            return new HuntGroup(this.id, this.name, this.number, this.status, this.userId, this.pbxId, this.description, this.createDate, this.departmentId, this.siteId);
        }

        @Override
        public String toString() {
            return "HuntGroup.HuntGroupBuilder(id=" + this.id + ", name=" + this.name + ", number=" + this.number + ", status=" + this.status + ", userId=" + this.userId + ", pbxId=" + this.pbxId + ", description=" + this.description + ", createDate=" + this.createDate + ", departmentId=" + this.departmentId + ", siteId=" + this.siteId + ")";
        }
    }
}
