/*
 * Returns every cause code from the repository, wrapped in a map under the key "data".
 */
package com.evberex.communicationsuite.services.options.types;

import com.evberex.communicationsuite.models.options.CauseCode;
import com.evberex.communicationsuite.repositories.interfaces.options.ICauseCodeRepository;
import com.evberex.communicationsuite.services.interfaces.options.ICauseCodeService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CauseCodeService implements ICauseCodeService {

	/**
	 * Field-injected by Spring, so it stays null if the class is created with new outside the
	 * container.
	 */
	@Autowired
	private ICauseCodeRepository causeCodeRepository;

	@Override
	public Map<String, List<CauseCode>> findAll() {
		Map<String, List<CauseCode>> result = new HashMap<>();
		// The repository list goes into the map as returned, with no filtering or sorting here.
		List<CauseCode> causeCodeList = causeCodeRepository.findAll();
		result.put("data", causeCodeList);
		return result;
	}

}
