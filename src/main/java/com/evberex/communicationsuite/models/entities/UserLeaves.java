/*
 * Describes one user's leave record with who, where, when, what kind and approval state, all as
 * strings, in a serializable Lombok bean.
 */
package com.evberex.communicationsuite.models.entities;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class UserLeaves implements Serializable{

	private static final long serialVersionUID = -8232182572596086010L;

	private String name;
	private String title;
	private String site;
	private String department;
	/**
	 * Start, end and period are plain strings, so no date format or ordering is enforced here.
	 */
	private String leaveStart;
	private String leaveEnd;
	private String leavePeriod;
	private String leaveType;
	private String approval;
	
}
