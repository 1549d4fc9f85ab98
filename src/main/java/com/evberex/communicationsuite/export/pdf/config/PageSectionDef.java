package com.evberex.communicationsuite.export.pdf.config;

import java.io.Serializable;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Definition of a logical page section in a PDF report.
 *
 * @ModelAttribute label       : section label
 * @ModelAttribute columnKeys  : ordered list of column identifiers
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@Builder
public class PageSectionDef implements Serializable {
	private static final long serialVersionUID = 1L;

	private String label;
	/**
	 * Neither the builder nor the no-args constructor supplies a value here, so this stays null
	 * until set.
	 */
	private List<String> columnKeys;
}
