/*
 * Serializable mutable holder of numeric ids, two date-time strings and a JSON string; Lombok
 * generates accessors, a builder and both constructors.
 */
package com.evberex.communicationsuite.models.entities.table;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ColumnMatchEntity implements Serializable {

	private static final long serialVersionUID = -6053803442119262953L;

	private Long id;
	private Long type;
	private Long userId;
	private Long hashColumn;
	private Long companyId;
	private Long autoUpdaterSourceId;
	/**
	 * Timestamps stay plain strings, so this class checks no date format.
	 */
	private String createDateTime;
	private String lastUsedDateTime;
	private String matchJson;

};
