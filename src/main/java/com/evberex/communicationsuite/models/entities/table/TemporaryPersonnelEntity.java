/*
 * Holds one row of personnel data as mutable fields, with Lombok generating accessors, both
 * constructors and a builder. Nearly all fields are Strings, the user type, hunt group and update
 * date included, while importId, resultType and total are boxed Integers that can be null.
 */
package com.evberex.communicationsuite.models.entities.table;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The all-argument constructor, which the builder uses, takes fields in declaration order, so
 * reordering fields reorders its parameters.
 */
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
public class TemporaryPersonnelEntity  implements Serializable {
    private static final long serialVersionUID = -2532259130523273145L;
    private String siteName;
    private String departmentName;
    private String companyName;
    private String firstName;
    private String userName;
    private String employeeRecordNumber;
    private String email;
    private String title;
    private String profileName;
    private String locale;
    private String extensionNames;
    private String homePhone;
    private String bossName;
    private String mobilePhone;
    private String officePhone;
    private String otherPhone;
    private String directPhone;
    private String notes;
    private Integer importId;
    private String userTypeAsString;
    private String huntGroupAsString;
    private String updateDateAsString;
    private Integer resultType;
    private String result;
    private Integer total;
}
