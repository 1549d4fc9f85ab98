/*
 * Holds one personnel record as mostly string fields, plus one Date, for passing around and
 * serializing; Lombok generates its accessors, builder and constructors, so the class contains no
 * logic.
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
@AllArgsConstructor
@NoArgsConstructor
public class TemporaryControlPersonnelEntity implements Serializable
{
    /**
     * A fixed serialVersionUID keeps Java deserialization working for serialized instances after
     * compatible field changes.
     */
    private static final long serialVersionUID = -6053803447119262958L;
    private String personnelName;
    private String companyName;
    private String companyNameRefined;
    private String employeeNumber;
    private String manager;
    private String title;
    private String email;
    private String site;
    private String department;
    private String profileAsString;
    private String extensionNames;
    /**
     * Each "WithFormat" field is stored separately from its raw counterpart; nothing here derives
     * one from the other, so callers set both.
     */
    private String extensionNamesWithFormat;
    private String officeTel;
    private String mobileTel;
    private String homeTel;
    private String directTel;
    private String othersTel;
    private String language;
    private String username;
    private String userTypeAsString;
    private String huntGroup;
    private String updateDateAsString;
    private String notes;
    /**
     * Nothing in this class links this Date to updateDateAsString.
     */
    private Date updatedDate;
    private String officeTelWithFormat;
    private String mobileTelWithFormat;
    private String homeTelWithFormat;
    private String othersTelWithFormat;
    private String directTelWithFormat;
    private String huntGroupWithFormat;

}
