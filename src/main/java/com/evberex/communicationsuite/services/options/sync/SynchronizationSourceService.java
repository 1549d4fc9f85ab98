/*
 * Returns the synchronization sources the current user may choose, wrapped under "data". It takes
 * the user from the request context, reads the write level of the
 * "settings.personnel.summary.list" page permission and the user's authorized company ids, and
 * filters the repository rows by them in applyPermission. Two localized fixed entries with values
 * "-1" and "-2" are then appended. The three collaborators come from the constructor and are the
 * only state held.
 */
package com.evberex.communicationsuite.services.options.sync;

import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.options.ISynchronizationSourceRepository;
import com.evberex.communicationsuite.services.interfaces.options.ISynchronizationSourceService;
import com.evberex.communicationsuite.services.interfaces.permissions.IPermissionsService;
import com.evberex.communicationsuite.services.interfaces.settings.organization.ISettingsCompanyService;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class SynchronizationSourceService implements ISynchronizationSourceService {
	private ISynchronizationSourceRepository synchronizationSourceRepository;
	private IPermissionsService permissionsService;
	private ISettingsCompanyService companyService;

	@Override
	public Map<Object, Object> getSyncSources() {
		User user = ContextManager.get().getUser();
		ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

		// The write level of this page permission decides filtering; applyPermission treats 6 or
		// more as access to every source.
		int writePermission = permissionsService
				.userPermissionByUserIdAndPageId(user.getUserId(), "settings.personnel.summary.list")
				.getWrite();
		List<Integer> userCompanyList = companyService.getUserAuthorizedCompanies(user);
		// Each row is a string map; applyPermission reads its "value", "text" and "validCompanies"
		// keys.
		List<Map<String, String>> list = synchronizationSourceRepository.getSyncSources();
		// The fixed entries are added after filtering, so they appear at the end of the list for
		// every user.
		list = applyPermission(list, userCompanyList, writePermission);

		// Add -1 and -2 synchronization source values
		list.add(Stream.of(
				new AbstractMap.SimpleEntry<>("value", "-1"),
				new AbstractMap.SimpleEntry<>("text", bundle.getString("Created_By_UI")))
				.collect(
						Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue)));
		list.add(Stream.of(
				new AbstractMap.SimpleEntry<>("value", "-2"),
				new AbstractMap.SimpleEntry<>("text", bundle.getString("Created_By_System")))
				.collect(
						Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue)));

		Map<Object, Object> result = new HashMap<>();
		result.put("data", list);
		return result;
	}

	/**
	 * With permission 6 or above, every row is kept and only its "validCompanies" key is removed,
	 * changing the repository's maps in place. Below 6, new maps holding just "value" and "text"
	 * are built for rows whose comma-separated company list names at least one id in companyList.
	 */
	private List<Map<String, String>> applyPermission(List<Map<String, String>> list, List<Integer> companyList,
			int permission) {
        if (permission >= 6) {
            for (Map<String, String> entry : list) {
                entry.remove("validCompanies");
            }
            return list;
        } else {
            List<Map<String, String>> result = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                // Example: "3,7" splits into ["3", "7"]; with companyList [7], the second element
                // matches and the row is kept.
                List<String> validCompanyList = Arrays.asList(list.get(i).get("validCompanies").split(","));
                for (int j = 0; j < validCompanyList.size(); j++) {
                    // An empty "validCompanies" string splits into one empty element, so this
                    // check runs once and keeps the row for any user.
                    if (StringUtils.isEmpty(list.get(i).get("validCompanies")) ||
                            companyList.contains(Integer.parseInt(validCompanyList.get(j)))) {
                        Map<String, String> entity = new HashMap<>();
                        entity.put("value", list.get(i).get("value"));
                        entity.put("text", list.get(i).get("text"));
                        result.add(entity);
                        // Stopping at the first match means a row naming several of the user's
                        // companies is added only once.
                        break;
                    }
                }
            }
            return result;
        }
	}

	public SynchronizationSourceService(final ISynchronizationSourceRepository synchronizationSourceRepository,
			final IPermissionsService permissionsService,
			final ISettingsCompanyService companyService) {
		this.synchronizationSourceRepository = synchronizationSourceRepository;
		this.permissionsService = permissionsService;
		this.companyService = companyService;
	}
}
