/*
 * Serializable record of a named file's total size, used space and free space, along with its path
 * and type.
 */
package com.evberex.communicationsuite.models;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class FreeDbSize implements Serializable {
	
	private static final long serialVersionUID = -6994846992965722748L;
	
	/**
	 * The Double fields stay null until set and allow fractional sizes; this class fixes no unit
	 * for them.
	 */
	private Double fileSize;
	private Double usedSpace;
	private Double freeSpace;
	private String name;
	private String path;
	private String type;
	

}
