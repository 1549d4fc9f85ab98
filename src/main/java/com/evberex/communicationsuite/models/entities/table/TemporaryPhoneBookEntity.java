/*
 * Holds one phone book row as mutable fields with Lombok-generated accessors, constructors and
 * builder, keeping telNumber beside separate countryCode, areaCode and telNo strings along with
 * import, warning and result fields.
 */
package com.evberex.communicationsuite.models.entities.table;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
public class TemporaryPhoneBookEntity implements Serializable {
    private static final long serialVersionUID = -2532259130523273145L;
    /**
     * Integer fields are boxed, so a field never set stays null rather than zero.
     */
    private Integer id;
    private Integer importRowId;
    private Integer importStatus;
    private String message;
    private String name;
    private String company;
    private String label;
    private String phoneBook;
    private String telNumber;
    private String countryCode;
    private String areaCode;
    private String telNo;
    private String result;
    private Integer warningStatus;
    private Integer total;
    private Integer resultType;
}
