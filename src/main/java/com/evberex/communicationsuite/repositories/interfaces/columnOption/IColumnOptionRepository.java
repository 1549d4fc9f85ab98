/*
 * Declares one lookup that returns strings for a column name and key.
 */
package com.evberex.communicationsuite.repositories.interfaces.columnOption;

import java.util.List;

public interface IColumnOptionRepository {
    List<String> getColumnOption(String columnName, String columnKey);
}
