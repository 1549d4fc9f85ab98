/*
 * Base class whose @SuperBuilder lets every report row builder also set the optional values; with
 * NON_NULL, slots a row leaves empty are absent from its JSON.
 */
package com.evberex.communicationsuite.models.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * Base of every report row: the values of the request's custom (optional) columns, for the row,
 * its detail and the grand total. The collectors hold them by column index while a row is read.
 */
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReportModel {

    /**
     * Five fixed slots per level; a sixth optional column has no field here.
     */
    private Object optional1;
    private Object optional2;
    private Object optional3;
    private Object optional4;
    private Object optional5;
    private Object optional1Detail;
    private Object optional2Detail;
    private Object optional3Detail;
    private Object optional4Detail;
    private Object optional5Detail;
    /**
     * Grand-total slots use the same numbering as the row slots.
     */
    private Object grandTotalOptional1;
    private Object grandTotalOptional2;
    private Object grandTotalOptional3;
    private Object grandTotalOptional4;
    private Object grandTotalOptional5;
    /**
     * The collectors are kept out of the JSON; only the numbered fields are sent.
     */
    @JsonIgnore
    private Object[] optionalValueCollector;
    @JsonIgnore
    private Object[] optionalDetailValueCollector;
    @JsonIgnore
    private Object[] grandTotalOptionalValueCollector;
}
