package com.evberex.communicationsuite.services.interfaces.options;

import com.evberex.communicationsuite.models.options.Operators;

import java.util.List;
import java.util.Map;

/**
 * This interface contains methods for Operator List Service.
 */
public interface IOperatorListService {

    /**
     * Function : getOperators()
     *
     * @param oprtIds
     * @return list of Operators
     */
    Map<String, List<Operators>> getOperators(Operators oprtIds);

}
