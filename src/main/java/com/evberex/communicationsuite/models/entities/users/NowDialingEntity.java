/*
 * Serializable record of a number, the user and company ids, and a date-time, with
 * Lombok-generated accessors, builder and constructors.
 */
package com.evberex.communicationsuite.models.entities.users;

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
public class NowDialingEntity implements Serializable {

	private static final long serialVersionUID = -5261521726352321226L;
	
	private Integer number;
	
	private Integer userId;
	
	private Integer companyId;
	
	private Date dialDateTime;
}
