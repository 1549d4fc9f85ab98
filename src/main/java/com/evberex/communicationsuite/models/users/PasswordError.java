/*
 * Gathers password problems both as a flat list and as lists keyed by name, plus a status and a
 * message. Lombok supplies the getters, setters, constructors and builder, with no Jackson naming
 * annotations.
 */
package com.evberex.communicationsuite.models.users;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class PasswordError implements Serializable {

	private static final long serialVersionUID = -6610857057102363539L;

	/**
	 * Declared as ArrayList, so only an ArrayList, not any other List, can be assigned here.
	 */
	private ArrayList<String> errorList;

	private Map<String, List<String>> errListMap;

	private String status;

	private String message;

}
