/*
 * Bundles Apache POI workbook, sheet, row and cell references into one mutable holder, filled
 * through the Lombok builder or either constructor.
 */
package com.evberex.communicationsuite.models.entities.importOrganization.exportOrganization;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class ImportExportEntity {

	private static final long serialVersionUID = -1478464881761486813L;
	
	/**
	 * Nothing here links the four references, so callers must keep sheet, row and cell belonging
	 * to this workbook.
	 */
	private Workbook workbook;
	private Sheet sheet;
	private Row row;
	private Cell cell;

}
