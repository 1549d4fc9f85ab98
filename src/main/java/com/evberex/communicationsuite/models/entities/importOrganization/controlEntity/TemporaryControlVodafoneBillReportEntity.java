/*
 * Mutable, serializable data holder for one bill report row; Lombok generates its getters,
 * setters, a no-argument constructor, an all-field constructor and a builder.
 */
package com.evberex.communicationsuite.models.entities.importOrganization.controlEntity;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TemporaryControlVodafoneBillReportEntity implements Serializable {

    private static final long serialVersionUID = -6053803447139262959L;

    /**
     * Row values are kept as text, and nothing in this class converts or checks them.
     */
    private String companyName;
    private String gsmNo;
    private String type;
    private String billDate;
    private String billItem1;
    private String billItem2;
    private String cost;
    private String discount;
    private String vat;

    /**
     * These typed fields share names with the text fields above, but this class never keeps the
     * two in sync.
     */
    private Date billDateAsFormat;
    private Double costAsFormat;
    private Double discountAsFormat;
    private Double vatAsFormat;

    private String result;

    private Integer total;
    private Integer resultType;

}
