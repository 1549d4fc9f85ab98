/*
 * Lists the FTP targets that the current user may pick for scheduled reports, as text/value pairs
 * of target name and id. The user comes from ContextManager's current context. The user's write
 * permission on the "report.scheduled" page sets the scope: the COMPANY level sees only their own
 * company's targets, and higher levels up to ADMINISTRATOR see all targets. A missing permission,
 * or a level outside that range, yields an empty list.
 */
package com.evberex.communicationsuite.services.options;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.models.settings.FtpProperties;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IFtpPropertiesRepository;
import com.evberex.communicationsuite.services.interfaces.options.IFtpTargetService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class FtpTargetService implements IFtpTargetService {

    private IFtpPropertiesRepository ftpPropertiesRepository;
    private IPermissionsRepository permissionsRepository;

    @Override
    public List<Map<String, Object>> getFtpTargets() {
        // A user must already be set in the current context before this method is called.
        User user = ContextManager.get().getUser();
        List<Map<String, Object>> ftpList = new ArrayList<>();

        Integer write = permissionsRepository.findWritePermissionByUserIdAndPageId(user.getUserId(), "report.scheduled");
        // A null result means no permission row exists. The range check is inclusive at both ends,
        // using the enum values.
        if(!Objects.isNull(write) && write >= PermissionTypeEnums.COMPANY.getValue() && write <= PermissionTypeEnums.ADMINISTRATOR.getValue()) {

            List<FtpProperties> ftpProperties;

            // Company-level users are filtered by their own company id. Every other level that
            // passed the check above gets the unfiltered list.
            if(write == PermissionTypeEnums.COMPANY.getValue())
                ftpProperties = ftpPropertiesRepository.getFtpPropertiesByCompanyId(user.getCompanyId(), true);
            else
                ftpProperties = ftpPropertiesRepository.getFtpProperties();

            // The output keeps the repository's order, and each target contributes only its name
            // and id.
            for(FtpProperties props: ftpProperties){
                Map<String, Object> ftpMap = new HashMap<>();
                ftpMap.put("text", props.getName());
                ftpMap.put("value", props.getId());
                ftpList.add(ftpMap);
            }

            return ftpList;

        }
        else
            return new ArrayList<>();
    }

    /**
     * Spring injects both repositories through this constructor.
     */
    public FtpTargetService(final IFtpPropertiesRepository ftpPropertiesRepository, final IPermissionsRepository permissionsRepository){
        this.ftpPropertiesRepository = ftpPropertiesRepository;
        this.permissionsRepository = permissionsRepository;
    }

}
