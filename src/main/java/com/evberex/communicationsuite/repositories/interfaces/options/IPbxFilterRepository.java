package com.evberex.communicationsuite.repositories.interfaces.options;

import com.evberex.communicationsuite.models.options.PbxFilter;

import java.util.List;

/**
 * findAll : method to return List of PBx
 */

public interface IPbxFilterRepository {

    /**
     * Takes no arguments; callers get whatever PBX filters are stored.
     */
    List<PbxFilter> findAll();

}
