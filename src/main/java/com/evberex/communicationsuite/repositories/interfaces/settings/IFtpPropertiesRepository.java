package com.evberex.communicationsuite.repositories.interfaces.settings;

import com.evberex.communicationsuite.models.settings.FtpProperties;

import java.util.List;

public interface IFtpPropertiesRepository {

    /**
     * Finds all records stored in FTP Properties table
     * @return List of FtpProperties
     */
    List<FtpProperties> getFtpProperties();
    /**
     * The orderByLatestModifiedDate flag controls how this company's records are ordered.
     */
    List<FtpProperties> getFtpPropertiesByCompanyId(Integer companyId, boolean orderByLatestModifiedDate);
    Integer addFtpProperty(FtpProperties ftpProperties);
    Integer updateFtpProperty(FtpProperties ftpProperties);

    /**
     * Delete and in-use checks take a Long id, while add and update return an Integer.
     */
    void deleteFtpProperty(Long id);
    boolean isFtpInUse(Long id);
}
