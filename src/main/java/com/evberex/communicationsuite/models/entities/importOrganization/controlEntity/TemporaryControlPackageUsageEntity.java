/*
 * Holds one package usage row as a serializable Lombok bean. The activation date and amount values
 * arrive as text, and each has a separately set typed counterpart. The result, total and
 * resultType fields sit alongside the row values.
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
public class TemporaryControlPackageUsageEntity implements Serializable {

    private static final long serialVersionUID = -6053803447119262959L;

    private String companyName;

    private String gsmNo;
    private String activationDate;

    private String packageName;
    private String packageType;
    private String usedAmount;
    private String remainingAmount;
    private String remainingPercent;

    /**
     * The typed form of activationDate. It stays null unless it is assigned, because no setter
     * parses the text value.
     */
    private Date activationDateAsFormat;

    /**
     * These are the Integer forms of usedAmount, remainingAmount and remainingPercent, each set
     * independently of its String field.
     */
    private Integer usedAmountAsFormat;
    private Integer remainingAmountAsFormat;
    private Integer remainingPercentAsFormat;

    /**
     * These fields behave the same way as the matching fields in the bill report row class.
     */
    private String result;
    private Integer total;
    private Integer resultType;
}
