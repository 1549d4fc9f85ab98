/*
 * Collects the result of validating imported package-usage rows: all rows, the rows failing the
 * GSM number or update-date checks, and the database results. Lombok supplies accessors,
 * constructors and a builder, and any list not given stays null.
 */
package com.evberex.communicationsuite.models.entities.importOrganization;

import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlPackageUsageEntity;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.LinkedList;
import java.util.List;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ImportPackageUsageValidatorEntity {
    private static final long serialVersionUID = -1478464881761486813L;
    
    /**
     * The concrete LinkedList type means the setter, builder and all-args constructor accept only
     * a LinkedList.
     */
    private LinkedList<TemporaryControlPackageUsageEntity> packageUsageEntityList;
    private List<TemporaryControlPackageUsageEntity> incorrectGsmNoList;
    private List<TemporaryControlPackageUsageEntity> incorrectUpdateDateList;
    private List<OrganizationControlResultEntity> resultFromDb;
}
