package com.evberex.communicationsuite.services.options.types;

import com.evberex.communicationsuite.models.options.GenericFilterModal;
import com.evberex.communicationsuite.repositories.interfaces.options.IPortRepository;
import com.evberex.communicationsuite.services.interfaces.options.IPortService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Looks up port filter entries for a list of port ids.
 */
@Service
public class PortService implements IPortService {
	private IPortRepository portRepository;

	/**
	 * The repository receives the ports list itself, unchanged, and its result is returned as is. An
	 * empty list gives an empty result without a query.
	 */
	@Override
	public List<GenericFilterModal> getPorts(List<Integer> ports) {
		if (ports.isEmpty()) {
			return new ArrayList<>();
		}
		StringBuilder portListAsString = new StringBuilder();
		for (int i = 0; i < ports.size(); i++) {
			portListAsString.append(ports.get(i));
			portListAsString.append(",");
		}

		portListAsString.deleteCharAt(portListAsString.length() - 1);
		return portRepository.getPorts(ports);
	}

	public PortService(final IPortRepository portRepository) {
		this.portRepository = portRepository;
	}

}
