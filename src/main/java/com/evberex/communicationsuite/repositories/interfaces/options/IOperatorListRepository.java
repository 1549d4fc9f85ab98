/*
 * Declares one lookup that returns a list of Operators models for an Integer operator id.
 */
package com.evberex.communicationsuite.repositories.interfaces.options;

import com.evberex.communicationsuite.models.options.Operators;

import java.util.List;

public interface IOperatorListRepository {

    List<Operators> getOperatorList(Integer operatorId);
}
