/*
 * Reads every CDR field record from the repository and returns the list under the single key
 * "entity", so callers receive a one-entry map rather than a bare list.
 */
package com.evberex.communicationsuite.services.options;

import com.evberex.communicationsuite.models.options.CDRField;
import com.evberex.communicationsuite.repositories.interfaces.options.ICDRFieldRepository;
import com.evberex.communicationsuite.services.interfaces.options.ICDRFieldService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class CDRFieldService implements ICDRFieldService {
    /**
     * Set once through the constructor, which Spring uses for injection.
     */
    private ICDRFieldRepository cdrFieldRepository;

    @Override
    public Map<String, List<CDRField>> findAll() {
        Map<String, List<CDRField>> result = new HashMap<>();
        List<CDRField> cdrFieldList = cdrFieldRepository.findAll();
        // The repository's list is stored as is, so an empty table yields "entity" mapped to an
        // empty list.
        result.put("entity", cdrFieldList);
        return result;
    }

    public CDRFieldService(final ICDRFieldRepository cdrFieldRepository) {
        this.cdrFieldRepository = cdrFieldRepository;
    }
}
