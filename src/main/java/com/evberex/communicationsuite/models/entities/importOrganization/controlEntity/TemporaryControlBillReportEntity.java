/*
 * Holds one bill report row as plain data, with Lombok generating getters, setters, a builder and
 * both constructors. Each value comes first as text, and several of them also have typed
 * counterparts.
 */
package com.evberex.communicationsuite.models.entities.importOrganization.controlEntity;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TemporaryControlBillReportEntity implements Serializable {

    private static final long serialVersionUID = -6053803447119262959L;

    private String companyName;
    private String gsmNo;
    private String lineType;
    private String billDate;
    private String level1;
    private String level3;
    private String cost;
    private String vat;

    /**
     * These are typed copies of billDate, cost and vat. The Lombok setters do no parsing, so these
     * fields stay null unless they are set separately.
     */
    private Date billDateAsFormat;
    private Double costAsFormat;
    private Double vatAsFormat;

    /**
     * The result fields are independent of the row values above, and the builder leaves them null
     * when they are not given.
     */
    private String result;
    private Integer total;
    private Integer resultType;
}
