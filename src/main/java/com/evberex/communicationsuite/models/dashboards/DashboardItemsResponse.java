/*
 * Pairs a list of dashboard items with an edit-mode flag in one serializable Lombok bean, built
 * like the item and alarm models.
 */
package com.evberex.communicationsuite.models.dashboards;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
public class DashboardItemsResponse implements Serializable {

	private static final long serialVersionUID = -2020682259369802284L;
	
	private Boolean editMode;
	
	private List<DashboardItem> items;

}
