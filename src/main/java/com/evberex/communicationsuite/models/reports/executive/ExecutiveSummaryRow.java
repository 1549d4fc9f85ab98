/*
 * Holds one row of an executive summary report as a Serializable bean that Jackson turns to and
 * from JSON. A row is filled in one of three ways: the no-argument constructor plus setters, the
 * all-arguments constructor, or the nested builder, whose build() passes its collected values to
 * that constructor. JSON keys are mixed: some fields are renamed to snake_case or to itemId
 * through @JsonProperty, while the rest use their Java names. Fields marked NON_NULL are left out
 * of the output when null. Nothing is validated or defaulted, so any field left unset stays null.
 */
package com.evberex.communicationsuite.models.reports.executive;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Every field stays mutable through its setter, so a row made by the builder can still be changed
 * afterwards.
 */
public class ExecutiveSummaryRow implements Serializable
{
    
    /**
     * Fixed version number for Java serialization. Changing it makes rows serialized before the
     * change fail to read back, with InvalidClassException.
     */
    private static final long serialVersionUID = 598577435259633535L;
    
    /**
     * Read and written under the key itemId, not id. The matching setter and builder method repeat
     * the same name.
     */
    @JsonProperty("itemId")
    private Long id;
    
    /**
     * With NON_NULL the key is dropped from the output when the value is null. Fields without it,
     * such as id, overrideDescription, url, overrideParameters, overrideFilters, appendix and
     * description, are written out as explicit nulls.
     */
    @JsonInclude(Include.NON_NULL)
    @JsonProperty("row_name")
    private String rowName;
    
    /**
     * Has no NON_NULL, so an unset value still appears in the output as "override_description":
     * null.
     */
    @JsonProperty("override_description")
    private String overrideDescription;
    
    @JsonInclude(Include.NON_NULL)
    @JsonProperty("report_id")
    private Long reportId;
    
    @JsonInclude(Include.NON_NULL)
    @JsonProperty("favourite_report_id")
    private Long favouriteReportId;
    
    @JsonInclude(Include.NON_NULL)
    @JsonProperty("favourite_report_name")
    private String favouriteReportName;
    
    @JsonInclude(Include.NON_NULL)
    @JsonProperty("favourite_report_url")
    private String favouriteReportUrl;
    
    @JsonInclude(Include.NON_NULL)
    private String columns;
    private String url;
    
    @JsonProperty("override_parameters")
    private String overrideParameters;
    
    /**
     * Declared as Object so it can hold any JSON shape. When reading, Jackson fills it with a map,
     * list, string, number or boolean, depending on the input, and it writes back whatever it
     * holds. For Java serialization the held value must itself be Serializable, or writing the row
     * throws NotSerializableException.
     */
    @JsonProperty("override_filters")
    private Object overrideFilters;
    
    /**
     * Its key is the camelCase "executiveSummaryName", unlike the snake_case keys above, so
     * callers must send that exact spelling.
     */
    @JsonInclude(Include.NON_NULL)
    private String executiveSummaryName;
    
    private String appendix;
    
    private String description;
    
    @JsonInclude(Include.NON_NULL)
    private String format;
    
    /**
     * The annotation is repeated on the setter so that an incoming itemId key lands in id.
     */
    @JsonProperty("itemId")
    public void setId(final Long id)
    {
        this.id = id;
    }
    
    @JsonProperty("row_name")
    public void setRowName(final String rowName)
    {
        this.rowName = rowName;
    }
    
    @JsonProperty("override_description")
    public void setOverrideDescription(final String overrideDescription)
    {
        this.overrideDescription = overrideDescription;
    }
    
    @JsonProperty("report_id")
    public void setReportId(final Long reportId)
    {
        this.reportId = reportId;
    }
    
    @JsonProperty("favourite_report_id")
    public void setFavouriteReportId(final Long favouriteReportId)
    {
        this.favouriteReportId = favouriteReportId;
    }
    
    @JsonProperty("favourite_report_name")
    public void setFavouriteReportName(final String favouriteReportName)
    {
        this.favouriteReportName = favouriteReportName;
    }
    
    @JsonProperty("favourite_report_url")
    public void setFavouriteReportUrl(final String favouriteReportUrl)
    {
        this.favouriteReportUrl = favouriteReportUrl;
    }
    
    /**
     * Has no annotation, so Jackson matches this setter to the key "columns" by its bean name.
     */
    public void setColumns(final String columns)
    {
        this.columns = columns;
    }
    
    public void setUrl(final String url)
    {
        this.url = url;
    }
    
    @JsonProperty("override_parameters")
    public void setOverrideParameters(final String overrideParameters)
    {
        this.overrideParameters = overrideParameters;
    }
    
    @JsonProperty("override_filters")
    public void setOverrideFilters(final Object overrideFilters)
    {
        this.overrideFilters = overrideFilters;
    }
    
    public void setExecutiveSummaryName(final String executiveSummaryName)
    {
        this.executiveSummaryName = executiveSummaryName;
    }
    
    public void setAppendix(final String appendix)
    {
        this.appendix = appendix;
    }
    
    public void setDescription(final String description)
    {
        this.description = description;
    }
    
    public void setFormat(final String format)
    {
        this.format = format;
    }
    
    /**
     * Gives Jackson an empty row to create before it calls the setters. Every field starts as
     * null.
     */
    public ExecutiveSummaryRow()
    {
    }
    
    /**
     * The parameter order must match the call in build(). Many neighbouring parameters are
     * Strings, so swapping two of them still compiles but silently exchanges their values.
     */
    public ExecutiveSummaryRow(final Long id, final String rowName, final String overrideDescription,
        final Long reportId, final Long favouriteReportId, final String favouriteReportName,
        final String favouriteReportUrl, final String columns, final String url, final String overrideParameters,
        final Object overrideFilters, final String executiveSummaryName, final String appendix,
        final String description, final String format)
    {
        this.id = id;
        this.rowName = rowName;
        this.overrideDescription = overrideDescription;
        this.reportId = reportId;
        this.favouriteReportId = favouriteReportId;
        this.favouriteReportName = favouriteReportName;
        this.favouriteReportUrl = favouriteReportUrl;
        this.columns = columns;
        this.url = url;
        this.overrideParameters = overrideParameters;
        this.overrideFilters = overrideFilters;
        this.executiveSummaryName = executiveSummaryName;
        this.appendix = appendix;
        this.description = description;
        this.format = format;
    }
    
    /**
     * The only way to get a builder from outside this package, because the builder's constructor
     * is package-private.
     */
    public static ExecutiveSummaryRowBuilder builder()
    {
        return new ExecutiveSummaryRowBuilder();
    }
    
    public Long getId()
    {
        return this.id;
    }
    
    public String getRowName()
    {
        return this.rowName;
    }
    
    public String getOverrideDescription()
    {
        return this.overrideDescription;
    }
    
    public Long getReportId()
    {
        return this.reportId;
    }
    
    public Long getFavouriteReportId()
    {
        return this.favouriteReportId;
    }
    
    public String getFavouriteReportName()
    {
        return this.favouriteReportName;
    }
    
    public String getFavouriteReportUrl()
    {
        return this.favouriteReportUrl;
    }
    
    public String getColumns()
    {
        return this.columns;
    }
    
    public String getUrl()
    {
        return this.url;
    }
    
    public String getOverrideParameters()
    {
        return this.overrideParameters;
    }
    
    /**
     * Returns the held object itself, not a copy. Changes made through a mutable map or list it
     * returns show up in this row.
     */
    public Object getOverrideFilters()
    {
        return this.overrideFilters;
    }
    
    public String getExecutiveSummaryName()
    {
        return this.executiveSummaryName;
    }
    
    public String getAppendix()
    {
        return this.appendix;
    }
    
    public String getDescription()
    {
        return this.description;
    }
    
    public String getFormat()
    {
        return this.format;
    }
    
    /**
     * Keeps its own copy of each value and creates a row only when build() is called. Any method
     * never called leaves that field null in the result.
     */
    public static class ExecutiveSummaryRowBuilder
    {
        private Long id;
        private String rowName;
        private String overrideDescription;
        private Long reportId;
        private Long favouriteReportId;
        private String favouriteReportName;
        private String favouriteReportUrl;
        private String columns;
        private String url;
        private String overrideParameters;
        private Object overrideFilters;
        private String executiveSummaryName;
        private String appendix;
        private String description;
        private String format;
        
        /**
         * Package-private, so code in other packages must go through
         * ExecutiveSummaryRow.builder().
         */
        ExecutiveSummaryRowBuilder()
        {
        }
        
        /**
         * Each method stores its argument and returns this same builder so calls can be chained.
         * If a method is called twice, the last value wins, for example id(1L).id(2L) yields id 2.
         */
        @JsonProperty("itemId")
        public ExecutiveSummaryRowBuilder id(final Long id)
        {
            this.id = id;
            return this;
        }
        
        @JsonProperty("row_name")
        public ExecutiveSummaryRowBuilder rowName(final String rowName)
        {
            this.rowName = rowName;
            return this;
        }
        
        @JsonProperty("override_description")
        public ExecutiveSummaryRowBuilder overrideDescription(final String overrideDescription)
        {
            this.overrideDescription = overrideDescription;
            return this;
        }
        
        @JsonProperty("report_id")
        public ExecutiveSummaryRowBuilder reportId(final Long reportId)
        {
            this.reportId = reportId;
            return this;
        }
        
        @JsonProperty("favourite_report_id")
        public ExecutiveSummaryRowBuilder favouriteReportId(final Long favouriteReportId)
        {
            this.favouriteReportId = favouriteReportId;
            return this;
        }
        
        @JsonProperty("favourite_report_name")
        public ExecutiveSummaryRowBuilder favouriteReportName(final String favouriteReportName)
        {
            this.favouriteReportName = favouriteReportName;
            return this;
        }
        
        @JsonProperty("favourite_report_url")
        public ExecutiveSummaryRowBuilder favouriteReportUrl(final String favouriteReportUrl)
        {
            this.favouriteReportUrl = favouriteReportUrl;
            return this;
        }
        
        public ExecutiveSummaryRowBuilder columns(final String columns)
        {
            this.columns = columns;
            return this;
        }
        
        public ExecutiveSummaryRowBuilder url(final String url)
        {
            this.url = url;
            return this;
        }
        
        @JsonProperty("override_parameters")
        public ExecutiveSummaryRowBuilder overrideParameters(final String overrideParameters)
        {
            this.overrideParameters = overrideParameters;
            return this;
        }
        
        /**
         * Stores the reference as given. A mutable object passed here is shared with every row
         * built afterwards.
         */
        @JsonProperty("override_filters")
        public ExecutiveSummaryRowBuilder overrideFilters(final Object overrideFilters)
        {
            this.overrideFilters = overrideFilters;
            return this;
        }
        
        public ExecutiveSummaryRowBuilder executiveSummaryName(final String executiveSummaryName)
        {
            this.executiveSummaryName = executiveSummaryName;
            return this;
        }
        
        public ExecutiveSummaryRowBuilder appendix(final String appendix)
        {
            this.appendix = appendix;
            return this;
        }
        
        public ExecutiveSummaryRowBuilder description(final String description)
        {
            this.description = description;
            return this;
        }
        
        public ExecutiveSummaryRowBuilder format(final String format)
        {
            this.format = format;
            return this;
        }
        
        /**
         * Passes the fields by position to the all-arguments constructor. The builder is not
         * reset, so two calls to build() give two separate rows with equal values, and both rows
         * share the same overrideFilters object.
         */
        public ExecutiveSummaryRow build()
        {
            return new ExecutiveSummaryRow(this.id, this.rowName, this.overrideDescription, this.reportId,
                this.favouriteReportId, this.favouriteReportName, this.favouriteReportUrl, this.columns, this.url,
                this.overrideParameters, this.overrideFilters, this.executiveSummaryName, this.appendix,
                this.description, this.format);
        }
        
        /**
         * Used for debugging. It prints the builder's current values, shows unset fields as
         * "null", and renders overrideFilters through that object's own toString.
         */
        @Override
        public String toString()
        {
            return "ExecutiveSummaryRow.ExecutiveSummaryRowBuilder(id=" + this.id + ", rowName=" + this.rowName
                + ", overrideDescription=" + this.overrideDescription + ", reportId=" + this.reportId
                + ", favouriteReportId=" + this.favouriteReportId + ", favouriteReportName="
                + this.favouriteReportName + ", favouriteReportUrl=" + this.favouriteReportUrl + ", columns="
                + this.columns + ", url=" + this.url + ", overrideParameters=" + this.overrideParameters
                + ", overrideFilters=" + this.overrideFilters + ", executiveSummaryName=" + this.executiveSummaryName
                + ", appendix=" + this.appendix + ", description=" + this.description + ", format=" + this.format
                + ")";
        }
    }
}
