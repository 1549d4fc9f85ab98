/*
 * Fetches the operators of the type carried in the request and returns them under the key "data".
 */
package com.evberex.communicationsuite.services.options.types;

import com.evberex.communicationsuite.models.options.Operators;
import com.evberex.communicationsuite.repositories.interfaces.options.IOperatorListRepository;
import com.evberex.communicationsuite.services.interfaces.options.IOperatorListService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class OperatorListService implements IOperatorListService {
	private IOperatorListRepository operatorListRepository;

	@Override
	public Map<String, List<Operators>> getOperators(Operators request) {
		Map<String, List<Operators>> result = new HashMap<>();
		// Only the request's type is passed to the repository, and request must be non-null.
		List<Operators> operatorsList = operatorListRepository.getOperatorList(request.getType());
		result.put("data", operatorsList);
		return result;
	}

	/**
	 * The repository arrives through the constructor and is the only state the service holds.
	 */
	public OperatorListService(final IOperatorListRepository operatorListRepository) {
		this.operatorListRepository = operatorListRepository;
	}

}
