/*
 * Lombok-built description carried by a GridResponse; Jackson skips null fields and the three
 * @JsonIgnore fields, so the row class, cell styles and PDF settings stay server side.
 */
package com.evberex.communicationsuite.models.dto;

import com.evberex.communicationsuite.enums.ExportCellFormatEnums;
import com.evberex.communicationsuite.export.pdf.config.PdfExportConfig;
import com.evberex.communicationsuite.models.entities.reports.Attribute;
import com.evberex.communicationsuite.models.entities.reports.ReportMetaDataEntity;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * Describes a grid response: its row type, title, columns, date ranges and export formats.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Meta {

    /**
     * A Class object is not sent to the client; it is read server side only.
     */
    @JsonIgnore
    private Class<?> type;
    private String name;
    private ReportMetaDataEntity reportMetaDataEntity;
    private Integer fixLeft;
    private String dateRange;
    private String dateRange1;
    private String dateRange2;
    private String dateRange3;
    @JsonIgnore
    private Map<String, ExportCellFormatEnums> styleMap;
    /**
     * Integer, so null when unset rather than zero.
     */
    private Integer digitsAfterFloatPoint;
    private Attribute rowDetail;
    private Long total;
    private String lastBillDate;
    /**
     * Object-typed, so Jackson writes whatever number or text is stored.
     */
    private Object maxValue;
    private Object minValue;
    private String fDescription;
    @JsonIgnore
    private PdfExportConfig pdfExportConfig;
}
