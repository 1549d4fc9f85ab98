/*
 * Lists PBX filter choices for a locale: every repository entry, preceded by a translated
 * "Undefined" entry.
 */
package com.evberex.communicationsuite.services.options.types;

import com.evberex.communicationsuite.models.options.PbxFilter;
import com.evberex.communicationsuite.repositories.interfaces.options.IPbxFilterRepository;
import com.evberex.communicationsuite.services.interfaces.options.IPbxFilterService;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PbxFilterService implements IPbxFilterService{

    @Autowired
    private IPbxFilterRepository pbxFilterRepository;

    @Override
    public List<PbxFilter> findAll(String locale) {
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(locale));
        List<PbxFilter> pbxs = pbxFilterRepository.findAll();
        // The placeholder pairs the translated "Undefined" label with 0L.
        PbxFilter undefined = new PbxFilter(bundle.getString("Undefined"), 0L);
        // Inserting at index 0 puts the placeholder first and changes the list the repository
        // returned, so that list must allow add.
        pbxs.add(0, undefined);
        return pbxs;
    }
    
}
