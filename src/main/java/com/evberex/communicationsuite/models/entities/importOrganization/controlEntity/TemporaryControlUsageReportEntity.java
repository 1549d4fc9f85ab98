/*
 * Serializable holder for one usage line, with Lombok-generated accessors, constructors and
 * builder. Raw text fields sit beside typed forms and result fields.
 */
package com.evberex.communicationsuite.models.entities.importOrganization.controlEntity;

import java.io.Serial;
import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TemporaryControlUsageReportEntity implements Serializable {
    @Serial
    private static final long serialVersionUID = -6053803447119262959L;

    private String companyName;
    private String gsmNo;
    private String billDate;
    private String usageType;
    private String usageAmount;

    /**
     * Typed counterparts of the strings above; they stay null unless set separately.
     */
    private Date billDateAsFormat;
    private Double usageAmountAsFormat;
    private Integer usageTypeIndex;

    private String result;
    private Integer total;
    private Integer resultType;

}
