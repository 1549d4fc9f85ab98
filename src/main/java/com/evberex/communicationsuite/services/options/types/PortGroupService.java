/*
 * Passes the repository's full port group list straight to the caller, with no wrapping or
 * filtering.
 */
package com.evberex.communicationsuite.services.options.types;

import com.evberex.communicationsuite.models.options.PortGroup;
import com.evberex.communicationsuite.repositories.interfaces.options.IPortGroupRepository;
import com.evberex.communicationsuite.services.interfaces.options.IPortGroupService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PortGroupService implements IPortGroupService {
    /**
     * Field-injected by Spring; it is the only state the class holds.
     */
    @Autowired
    private IPortGroupRepository portGroupRepository;

    @Override
    public List<PortGroup> findAll(){
    	return portGroupRepository.findAll();
    } 
}
