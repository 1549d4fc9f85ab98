/*
 * Holds one log entry as a serializable, mutable bean with plain getters and setters and a
 * hand-written builder. Callers get a builder from builder(), chain the field methods, and call
 * build(), which passes every collected value to the Lombok all-argument constructor. Fields left
 * unset on the builder arrive as null, and times are kept as strings without parsing or checks.
 */
package com.evberex.communicationsuite.models.settings;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * Lombok generates the all-argument constructor with its parameters in field declaration order,
 * which is the order build() relies on.
 */
@AllArgsConstructor
@NoArgsConstructor
public class GsmLogs implements Serializable {
    /**
     * Fixed serialization version; changing it makes instances serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = -8321685781297702030L;

    private Integer id;
    private String gsm;
    /**
     * Date and time values are stored as strings, so their format is whatever the caller supplies.
     */
    private String dateTime;
    private Integer userId;
    private String operationCode;
    private String operationDetail;
    private String notes;
    private String processTime;
    private String completionTime;
    private String tariffName;
    private String t1;
    private String t2;
    private String info;


    /**
     * Each call returns a new, empty builder, so builders are never shared between callers.
     */
    public static GsmLogsBuilder builder() {
        return new GsmLogsBuilder();
    }

    public Integer getId() {
        return id;
    }

    public String getGsm() {
        return gsm;
    }

    public String getDateTime() {
        return dateTime;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getOperationCode() {
        return operationCode;
    }

    public String getOperationDetail() {
        return operationDetail;
    }

    public String getNotes() {
        return notes;
    }

    public String getProcessTime() {
        return processTime;
    }

    public String getCompletionTime() {
        return completionTime;
    }

    public String getTariffName() {
        return tariffName;
    }

    public String getT1() {
        return t1;
    }

    public String getT2() {
        return t2;
    }

    public String getInfo() {
        return info;
    }

    // setters
    public void setId(final Integer id) {
        this.id = id;
    }

    public void setGsm(final String gsm) {
        this.gsm = gsm;
    }

    public void setDateTime(final String dateTime) {
        this.dateTime = dateTime;
    }

    public void setUserId(final Integer userId) {
        this.userId = userId;
    }

    public void setOperationCode(final String operationCode) {
        this.operationCode = operationCode;
    }

    public void setOperationDetail(final String operationDetail) {
        this.operationDetail = operationDetail;
    }

    public void setNotes(final String notes) {
        this.notes = notes;
    }

    public void setProcessTime(final String processTime) {
        this.processTime = processTime;
    }

    public void setCompletionTime(final String completionTime) {
        this.completionTime = completionTime;
    }

    public void setTariffName(final String tariffName) {
        this.tariffName = tariffName;
    }

    public void setT1(final String t1) {
        this.t1 = t1;
    }

    public void setT2(final String t2) {
        this.t2 = t2;
    }

    public void setInfo(final String info) {
        this.info = info;
    }

    /**
     * The builder keeps its own copy of each field and creates no GsmLogs until build(). It is not
     * reset afterwards, so calling build() twice yields two separate objects with the same values.
     */
    public static class GsmLogsBuilder {
        private Integer id;
        private String gsm;
        private String dateTime;
        private Integer userId;
        private String operationCode;
        private String operationDetail;
        private String notes;
        private String processTime;
        private String completionTime;
        private String tariffName;
        private String t1;
        private String t2;
        private String info;

        /**
         * Package-private, so code outside this package can get a builder only through
         * GsmLogs.builder().
         */
        GsmLogsBuilder() {}

        /**
         * Each field method overwrites any earlier value and returns the same builder so calls can
         * be chained; setting a field twice keeps the last value.
         */
        public GsmLogsBuilder id(final Integer id) {
            this.id = id;
            return this;
        }

        public GsmLogsBuilder gsm(final String gsm) {
            this.gsm = gsm;
            return this;
        }

        public GsmLogsBuilder dateTime(final String dateTime) {
            this.dateTime = dateTime;
            return this;
        }

        public GsmLogsBuilder userId(final Integer userId) {
            this.userId = userId;
            return this;
        }

        public GsmLogsBuilder operationCode(final String operationCode) {
            this.operationCode = operationCode;
            return this;
        }

        public GsmLogsBuilder operationDetail(final String operationDetail) {
            this.operationDetail = operationDetail;
            return this;
        }

        public GsmLogsBuilder notes(final String notes) {
            this.notes = notes;
            return this;
        }

        public GsmLogsBuilder processTime(final String processTime) {
            this.processTime = processTime;
            return this;
        }

        public GsmLogsBuilder completionTime(final String completionTime) {
            this.completionTime = completionTime;
            return this;
        }

        public GsmLogsBuilder tariffName(final String tariffName) {
            this.tariffName = tariffName;
            return this;
        }

        public GsmLogsBuilder t1(final String t1) {
            this.t1 = t1;
            return this;
        }

        public GsmLogsBuilder t2(final String t2) {
            this.t2 = t2;
            return this;
        }

        public GsmLogsBuilder info(final String info) {
            this.info = info;
            return this;
        }

        /**
         * Arguments must follow field declaration order. Most parameters are String, so swapping
         * two fields in either place still compiles but silently puts values in the wrong fields,
         * for example gsm into dateTime.
         */
        public GsmLogs build() {
            return new GsmLogs(this.id, this.gsm, this.dateTime, this.userId, this.operationCode, this.operationDetail, this.notes, this.processTime, this.completionTime, this.tariffName, this.t1, this.t2, this.info);
        }

        /**
         * Prints the values collected so far, which helps when checking a builder before build();
         * fields not yet set appear as null.
         */
        @Override
        public String toString() {
            return "GsmLogs.GsmLogsBuilder(id=" + this.id + ", gsm=" + this.gsm + ", dateTime=" + this.dateTime + ", userId=" + this.userId + ", operationCode=" + this.operationCode + ", operationDetail=" + this.operationDetail + ", notes=" + this.notes + ", processTime=" + this.processTime + ", completionTime=" + this.completionTime + ", tariffName=" + this.tariffName + ", t1=" + this.t1 + ", t2=" + this.t2 + ", info=" + this.info + ")";
        }
    }
}
