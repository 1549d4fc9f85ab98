/*
 * SQL text for reading the Properties table with NOLOCK, bound through named parameters such as
 * :key and :keys.
 */
package com.evberex.communicationsuite.persistence.statements.properties;

public class PropertiesSqlStatements {
	public static final String MAX_TEL_LENGTH = "SELECT PVALUE FROM Properties WITH (NOLOCK) WHERE PKEY = 'TelnoLocalMaxLen'";
	/**
	 * Rows whose group name is null or empty are skipped, so ungrouped keys never show up in this
	 * list.
	 */
	public static final String FIND_ALL = "SELECT * FROM Properties WITH (NOLOCK) WHERE PGROUPNAME IS NOT NULL AND PGROUPNAME != '' ORDER BY ORDERNO ASC, PKEY ASC";
	public static final String FIND_BY_KEY = "SELECT * FROM Properties WITH (NOLOCK) WHERE PKEY = :key";
	public static final String FIND_BY_KEYS = "SELECT * FROM Properties WITH (NOLOCK) WHERE PKEY IN (:keys)";
	/**
	 * The statement adds no wildcards, so the caller puts any % or _ inside :key.
	 */
	public static final String FIND_BY_KEY_LIKE = "SELECT * FROM Properties WITH (NOLOCK) WHERE PKEY LIKE :key";
}
