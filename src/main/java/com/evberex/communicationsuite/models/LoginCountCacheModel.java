/*
 * Serializable wrapper around a single login count, with accessors and no-args and all-args
 * constructors.
 */
package com.evberex.communicationsuite.models;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class LoginCountCacheModel implements Serializable {
	
	private static final long serialVersionUID = -4200374604193945658L;
	
	/**
	 * Declared as Integer rather than int, so an instance made with the no-args constructor holds
	 * null, not zero.
	 */
	private Integer loginCount;
	

}
