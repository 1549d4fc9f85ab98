/*
 * Picks one of six filter repositories for a request from an integer filter type and, for the user
 * type, the request path. Spring builds it as a component and injects every repository through the
 * constructor. getRepository only reads these fields and returns each one as the shared
 * INestedFavFilterRepository type.
 */
package com.evberex.communicationsuite.utilities.factory.filter;

import com.evberex.communicationsuite.enums.NestedFilterTypeEnums;
import com.evberex.communicationsuite.repositories.filters.NestedOrgCompanyFavFilterRepository;
import com.evberex.communicationsuite.repositories.filters.NestedOrgDepartmentFavFilterRepository;
import com.evberex.communicationsuite.repositories.filters.NestedOrgPersonFavFilterRepository;
import com.evberex.communicationsuite.repositories.filters.NestedOrgSiteFavFilterRepository;
import com.evberex.communicationsuite.repositories.filters.NestedPersonnelFavFilterRepository;
import com.evberex.communicationsuite.repositories.interfaces.filter.INestedFavFilterRepository;
import com.evberex.communicationsuite.repositories.settings.MobileStatusRepository;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class NestedFavFilterRepositoryFactory {

	private  NestedOrgCompanyFavFilterRepository nestedOrgCompanyFavFilterRepository;
	private  NestedOrgSiteFavFilterRepository nestedOrgSiteFavFilterRepository;
	private NestedOrgDepartmentFavFilterRepository nestedOrgDepartmentFavFilterRepository;
	private NestedOrgPersonFavFilterRepository nestedOrgPersonFavFilterRepository;
	private NestedPersonnelFavFilterRepository nestedPersonnelFavFilterRepository;
	private MobileStatusRepository mobileStatusRepository;
	
	public INestedFavFilterRepository getRepository(String url, Integer filterType){
	
		// Company, site and department types are checked first, and for them the url is ignored
		// entirely.
		if(filterType == NestedFilterTypeEnums.ORG_COMPANY.getValue()){
			return  nestedOrgCompanyFavFilterRepository;
		} else if(filterType == NestedFilterTypeEnums.ORG_SITE.getValue()){
			return nestedOrgSiteFavFilterRepository;
		} else if(filterType == NestedFilterTypeEnums.ORG_DEPARTMENT.getValue()){
			return nestedOrgDepartmentFavFilterRepository;
		}
		else if(StringUtils.hasLength(url) && url.equals("settings/personnel/mobile") && filterType == NestedFilterTypeEnums.ORG_USER.getValue()){
			return mobileStatusRepository;
		}
		else if(StringUtils.hasLength(url) && url.matches("^settings/personnel/.*") && filterType == NestedFilterTypeEnums.ORG_USER.getValue()){
			return nestedPersonnelFavFilterRepository;
		}
		else{
			// Fallback for every remaining case, such as ORG_USER with a null, empty or
			// non-settings url, or any type not matched above.
			return nestedOrgPersonFavFilterRepository;
		}			
	}
	
	/**
	 * Spring supplies each repository bean here, and getRepository never reassigns these fields.
	 */
	public NestedFavFilterRepositoryFactory(final NestedOrgCompanyFavFilterRepository nestedOrgCompanyFavFilterRepository,
			final NestedOrgSiteFavFilterRepository nestedOrgSiteFavFilterRepository,
			final NestedOrgDepartmentFavFilterRepository nestedOrgDepartmentFavFilterRepository,
			final NestedOrgPersonFavFilterRepository nestedOrgPersonFavFilterRepository,
			final NestedPersonnelFavFilterRepository nestedPersonnelFavFilterRepository,
			final MobileStatusRepository mobileStatusRepository){
		this.nestedOrgCompanyFavFilterRepository = nestedOrgCompanyFavFilterRepository;
		this.nestedOrgSiteFavFilterRepository = nestedOrgSiteFavFilterRepository;
		this.nestedOrgDepartmentFavFilterRepository = nestedOrgDepartmentFavFilterRepository;
		this.nestedOrgPersonFavFilterRepository = nestedOrgPersonFavFilterRepository;
		this.nestedPersonnelFavFilterRepository = nestedPersonnelFavFilterRepository;	
		this.mobileStatusRepository = mobileStatusRepository;
		
	}
	
	
}
