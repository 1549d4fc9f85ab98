/*
 * Picks one of 72 injected report repositories for an internal-call grid and, as a side output,
 * appends a localized title naming the chosen grouping to a caller-supplied StringBuilder. Spring
 * builds the component once and passes every repository to the constructor, which stores each in a
 * field that only the constructor assigns. getRepository lowercases the request's caller and
 * callee units, defaulting a missing one to site, and a boolean flag chooses between a
 * caller-first set of 36 repositories and a callee-first set of 36. Two nested switches then map
 * the unit pair to one repository, and the same branch writes the matching title before returning.
 */
package com.evberex.communicationsuite.utilities.factory.report;

import com.evberex.communicationsuite.models.reports.requests.CallListReportNuxtRequest;
import com.evberex.communicationsuite.repositories.reports.grid.internal.InternalCallReportNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.company.InternalCalleeCompanyCompanyNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.company.InternalCalleeCompanyDepartmentNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.company.InternalCalleeCompanyPersonNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.company.InternalCalleeCompanySiteNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.company.InternalCalleeCompanyTitleNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.company.InternalCalleeCompanyUserTypeNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.department.InternalCalleeDepartmentCompanyNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.department.InternalCalleeDepartmentDepartmentNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.department.InternalCalleeDepartmentPersonNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.department.InternalCalleeDepartmentSiteNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.department.InternalCalleeDepartmentTitleNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.department.InternalCalleeDepartmentUserTypeNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.person.InternalCalleePersonCompanyNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.person.InternalCalleePersonDepartmentNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.person.InternalCalleePersonPersonNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.person.InternalCalleePersonSiteNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.person.InternalCalleePersonTitleNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.person.InternalCalleePersonUserTypeNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.site.InternalCalleeSiteCompanyNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.site.InternalCalleeSiteDepartmentNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.site.InternalCalleeSitePersonNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.site.InternalCalleeSiteSiteNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.site.InternalCalleeSiteTitleNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.site.InternalCalleeSiteUserTypeNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.title.InternalCalleeTitleCompanyNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.title.InternalCalleeTitleDepartmentNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.title.InternalCalleeTitlePersonNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.title.InternalCalleeTitleSiteNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.title.InternalCalleeTitleTitleNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.title.InternalCalleeTitleUserTypeNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.usertype.InternalCalleeUserTypeCompanyNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.usertype.InternalCalleeUserTypeDepartmentNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.usertype.InternalCalleeUserTypePersonNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.usertype.InternalCalleeUserTypeSiteNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.usertype.InternalCalleeUserTypeTitleNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.usertype.InternalCalleeUserTypeUserTypeNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.company.InternalCallerCompanyCompanyNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.company.InternalCallerCompanyDepartmentNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.company.InternalCallerCompanyPersonNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.company.InternalCallerCompanySiteNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.company.InternalCallerCompanyTitleNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.company.InternalCallerCompanyUserTypeNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.department.InternalCallerDepartmentCompanyNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.department.InternalCallerDepartmentDepartmentNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.department.InternalCallerDepartmentPersonNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.department.InternalCallerDepartmentSiteNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.department.InternalCallerDepartmentTitleNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.department.InternalCallerDepartmentUserTypeNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.person.InternalCallerPersonCompanyNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.person.InternalCallerPersonDepartmentNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.person.InternalCallerPersonPersonNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.person.InternalCallerPersonSiteNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.person.InternalCallerPersonTitleNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.person.InternalCallerPersonUserTypeNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.site.InternalCallerSiteCompanyNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.site.InternalCallerSiteDepartmentNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.site.InternalCallerSitePersonNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.site.InternalCallerSiteSiteNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.site.InternalCallerSiteTitleNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.site.InternalCallerSiteUserTypeNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.title.InternalCallerTitleCompanyNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.title.InternalCallerTitleDepartmentNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.title.InternalCallerTitlePersonNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.title.InternalCallerTitleSiteNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.title.InternalCallerTitleTitleNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.title.InternalCallerTitleUserTypeNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.usertype.InternalCallerUserTypeCompanyNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.usertype.InternalCallerUserTypeDepartmentNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.usertype.InternalCallerUserTypePersonNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.usertype.InternalCallerUserTypeSiteNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.usertype.InternalCallerUserTypeTitleNuxtRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.usertype.InternalCallerUserTypeUserTypeNuxtRepository;

import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class InternalCallReportNuxtRepositoryFactory {

    /**
     * Caller-first repositories for a person caller; the second unit in each name is the callee
     * grouping. getRepository returns one of these six when isStarterMain is true and the caller
     * unit is person. For example callee company selects internalCallerPersonCompanyRepository,
     * while callee user type or any unrecognized callee text selects
     * internalCallerPersonUserTypeRepository.
     */
    private InternalCallerPersonPersonNuxtRepository         internalCallerPersonPersonRepository;
    private InternalCallerPersonDepartmentNuxtRepository     internalCallerPersonDepartmentRepository;
    private InternalCallerPersonSiteNuxtRepository           internalCallerPersonSiteRepository;
    private InternalCallerPersonCompanyNuxtRepository        internalCallerPersonCompanyRepository;
    private InternalCallerPersonTitleNuxtRepository          internalCallerPersonTitleRepository;
    private InternalCallerPersonUserTypeNuxtRepository       internalCallerPersonUserTypeRepository;

    /**
     * Six caller-first repositories for a department caller, indexed by callee unit in the same
     * way as the person group. With callerUnit "DEPARTMENT" and calleeUnit "title", lowercasing
     * yields department and title, and getRepository returns
     * internalCallerDepartmentTitleRepository.
     */
    private InternalCallerDepartmentPersonNuxtRepository     internalCallerDepartmentPersonRepository;
    private InternalCallerDepartmentDepartmentNuxtRepository internalCallerDepartmentDepartmentRepository;
    private InternalCallerDepartmentSiteNuxtRepository       internalCallerDepartmentSiteRepository;
    private InternalCallerDepartmentCompanyNuxtRepository    internalCallerDepartmentCompanyRepository;
    private InternalCallerDepartmentTitleNuxtRepository      internalCallerDepartmentTitleRepository;
    private InternalCallerDepartmentUserTypeNuxtRepository   internalCallerDepartmentUserTypeRepository;

    /**
     * Caller-first repositories for a site caller. This group also receives requests whose caller
     * unit is null or empty, because getRepository substitutes site for a missing unit; a request
     * with neither unit set and isStarterMain true lands on internalCallerSiteSiteRepository.
     */
    private InternalCallerSitePersonNuxtRepository           internalCallerSitePersonRepository;
    private InternalCallerSiteDepartmentNuxtRepository       internalCallerSiteDepartmentRepository;
    private InternalCallerSiteSiteNuxtRepository             internalCallerSiteSiteRepository;
    private InternalCallerSiteCompanyNuxtRepository          internalCallerSiteCompanyRepository;
    private InternalCallerSiteTitleNuxtRepository            internalCallerSiteTitleRepository;
    private InternalCallerSiteUserTypeNuxtRepository         internalCallerSiteUserTypeRepository;

    /**
     * Caller-first repositories for a company caller. They are reached only through the explicit
     * company label, so the request must name company; callerUnit "Company" with calleeUnit
     * "person" gives internalCallerCompanyPersonRepository.
     */
    private InternalCallerCompanyPersonNuxtRepository        internalCallerCompanyPersonRepository;
    private InternalCallerCompanyDepartmentNuxtRepository    internalCallerCompanyDepartmentRepository;
    private InternalCallerCompanySiteNuxtRepository          internalCallerCompanySiteRepository;
    private InternalCallerCompanyCompanyNuxtRepository       internalCallerCompanyCompanyRepository;
    private InternalCallerCompanyTitleNuxtRepository         internalCallerCompanyTitleRepository;
    private InternalCallerCompanyUserTypeNuxtRepository      internalCallerCompanyUserTypeRepository;

    /**
     * Caller-first repositories for a title caller. Their declaration order differs from the other
     * groups, which has no effect, since selection depends on the switch labels in getRepository
     * and not on field order; callerUnit "title" with calleeUnit "title" returns
     * internalCallerTitleTitleRepository.
     */
    private InternalCallerTitleTitleNuxtRepository           internalCallerTitleTitleRepository;
    private InternalCallerTitlePersonNuxtRepository          internalCallerTitlePersonRepository;
    private InternalCallerTitleSiteNuxtRepository            internalCallerTitleSiteRepository;
    private InternalCallerTitleCompanyNuxtRepository         internalCallerTitleCompanyRepository;
    private InternalCallerTitleDepartmentNuxtRepository      internalCallerTitleDepartmentRepository;
    private InternalCallerTitleUserTypeNuxtRepository        internalCallerTitleUserTypeRepository;

    /**
     * Caller-first repositories for the user type caller, which is the outer default branch: any
     * caller unit that is present but not company, site, department, person or title ends up here.
     * For instance callerUnit "usertype", "type" or a misspelling such as "compnay" all select
     * from this group.
     */
    private InternalCallerUserTypeCompanyNuxtRepository      internalCallerUserTypeCompanyRepository;
    private InternalCallerUserTypeDepartmentNuxtRepository   internalCallerUserTypeDepartmentRepository;
    private InternalCallerUserTypeSiteNuxtRepository         internalCallerUserTypeSiteRepository;
    private InternalCallerUserTypePersonNuxtRepository       internalCallerUserTypePersonRepository;
    private InternalCallerUserTypeTitleNuxtRepository        internalCallerUserTypeTitleRepository;
    private InternalCallerUserTypeUserTypeNuxtRepository     internalCallerUserTypeUserTypeRepository;

    /**
     * Callee-first repositories, used when isStarterMain is false. In these names the first unit
     * after Callee is the callee grouping and the second is the caller grouping, so
     * internalCalleePersonSiteRepository answers calleeUnit person with callerUnit site.
     */
    private InternalCalleePersonCompanyNuxtRepository internalCalleePersonCompanyRepository;
    private InternalCalleePersonSiteNuxtRepository    internalCalleePersonSiteRepository;
    private InternalCalleePersonDepartmentNuxtRepository    internalCalleePersonDepartmentRepository;
    private InternalCalleePersonPersonNuxtRepository  internalCalleePersonPersonRepository;
    private InternalCalleePersonTitleNuxtRepository   internalCalleePersonTitleRepository;
    private InternalCalleePersonUserTypeNuxtRepository   internalCalleePersonUserTypeRepository;

    /**
     * Callee-first repositories for a department callee, chosen by callerUnit in the inner switch;
     * callerUnit "Person" with calleeUnit "department" yields
     * internalCalleeDepartmentPersonRepository and a title that lists the department callee first
     * and the person caller second.
     */
    private InternalCalleeDepartmentCompanyNuxtRepository internalCalleeDepartmentCompanyRepository;
    private InternalCalleeDepartmentSiteNuxtRepository    internalCalleeDepartmentSiteRepository;
    private InternalCalleeDepartmentDepartmentNuxtRepository    internalCalleeDepartmentDepartmentRepository;
    private InternalCalleeDepartmentPersonNuxtRepository  internalCalleeDepartmentPersonRepository;
    private InternalCalleeDepartmentTitleNuxtRepository internalCalleeDepartmentTitleRepository;
    private InternalCalleeDepartmentUserTypeNuxtRepository   internalCalleeDepartmentUserTypeRepository;

    /**
     * Callee-first repositories for a site callee, which also collect requests whose callee unit
     * is null or empty, since that defaults to site. With isStarterMain false and both units
     * missing, the result is internalCalleeSiteSiteRepository.
     */
    private InternalCalleeSiteCompanyNuxtRepository    internalCalleeSiteCompanyRepository;
    private InternalCalleeSiteSiteNuxtRepository    internalCalleeSiteSiteRepository;
    private InternalCalleeSiteDepartmentNuxtRepository    internalCalleeSiteDepartmentRepository;
    private InternalCalleeSitePersonNuxtRepository    internalCalleeSitePersonRepository;
    private InternalCalleeSiteTitleNuxtRepository   internalCalleeSiteTitleRepository;
    private InternalCalleeSiteUserTypeNuxtRepository   internalCalleeSiteUserTypeRepository;

    /**
     * Callee-first repositories for a company callee. With calleeUnit "COMPANY" and callerUnit
     * unset, the caller defaults to site and internalCalleeCompanySiteRepository is returned.
     */
    private InternalCalleeCompanyCompanyNuxtRepository internalCalleeCompanyCompanyRepository;
    private InternalCalleeCompanySiteNuxtRepository    internalCalleeCompanySiteRepository;
    private InternalCalleeCompanyDepartmentNuxtRepository    internalCalleeCompanyDepartmentRepository;
    private InternalCalleeCompanyPersonNuxtRepository  internalCalleeCompanyPersonRepository;
    private InternalCalleeCompanyTitleNuxtRepository internalCalleeCompanyTitleRepository;
    private InternalCalleeCompanyUserTypeNuxtRepository   internalCalleeCompanyUserTypeRepository;

    /**
     * Callee-first repositories for a title callee. Each field is tied to one caller unit, and the
     * user type variant also serves any unrecognized caller value; callerUnit "group" gives
     * internalCalleeTitleUserTypeRepository.
     */
    private InternalCalleeTitleCompanyNuxtRepository internalCalleeTitleCompanyRepository;
    private InternalCalleeTitleDepartmentNuxtRepository    internalCalleeTitleDepartmentRepository;
    private InternalCalleeTitleSiteNuxtRepository    internalCalleeTitleSiteRepository;
    private InternalCalleeTitlePersonNuxtRepository  internalCalleeTitlePersonRepository;
    private InternalCalleeTitleTitleNuxtRepository   internalCalleeTitleTitleRepository;
    private InternalCalleeTitleUserTypeNuxtRepository   internalCalleeTitleUserTypeRepository;

    /**
     * Callee-first repositories for the user type callee, the outer default of the callee switch.
     * Only a pair where both units are user type or unrecognized reaches
     * internalCalleeUserTypeUserTypeRepository, whose title pairs Callee_type with Caller_type.
     */
    private InternalCalleeUserTypeCompanyNuxtRepository internalCalleeUserTypeCompanyRepository;
    private InternalCalleeUserTypePersonNuxtRepository    internalCalleeUserTypePersonRepository;
    private InternalCalleeUserTypeDepartmentNuxtRepository    internalCalleeUserTypeDepartmentRepository;
    private InternalCalleeUserTypeSiteNuxtRepository  internalCalleeUserTypeSiteRepository;
    private InternalCalleeUserTypeTitleNuxtRepository   internalCalleeUserTypeTitleRepository;
    private InternalCalleeUserTypeUserTypeNuxtRepository   internalCalleeUserTypeUserTypeRepository;

    /**
     * Takes every repository as its own argument and stores it unchanged. Every parameter has a
     * distinct type, so the container can resolve each one by type alone. Arguments are stored
     * without checks, so a null argument would surface only when getRepository hands that null
     * back to its caller for the matching unit pair.
     */
    public InternalCallReportNuxtRepositoryFactory(final InternalCallerPersonPersonNuxtRepository internalCallerPersonPersonRepository,
                                                   final InternalCallerPersonDepartmentNuxtRepository internalCallerPersonDepartmentRepository,
                                                   final InternalCallerPersonSiteNuxtRepository internalCallerPersonSiteRepository,
                                                   final InternalCallerPersonCompanyNuxtRepository internalCallerPersonCompanyRepository,
                                                   final InternalCallerPersonTitleNuxtRepository internalCallerPersonTitleRepository,
                                                   final InternalCallerPersonUserTypeNuxtRepository internalCallerPersonUserTypeRepository,
                                                   final InternalCallerDepartmentPersonNuxtRepository internalCallerDepartmentPersonRepository,
                                                   final InternalCallerDepartmentDepartmentNuxtRepository internalCallerDepartmentDepartmentRepository,
                                                   final InternalCallerDepartmentSiteNuxtRepository internalCallerDepartmentSiteRepository,
                                                   final InternalCallerDepartmentCompanyNuxtRepository internalCallerDepartmentCompanyRepository,
                                                   final InternalCallerDepartmentTitleNuxtRepository internalCallerDepartmentTitleRepository,
                                                   final InternalCallerDepartmentUserTypeNuxtRepository internalCallerDepartmentUserTypeRepository,
                                                   final InternalCallerSitePersonNuxtRepository internalCallerSitePersonRepository,
                                                   final InternalCallerSiteDepartmentNuxtRepository internalCallerSiteDepartmentRepository,
                                                   final InternalCallerSiteSiteNuxtRepository internalCallerSiteSiteRepository,
                                                   final InternalCallerSiteCompanyNuxtRepository internalCallerSiteCompanyRepository,
                                                   final InternalCallerSiteTitleNuxtRepository internalCallerSiteTitleRepository,
                                                   final InternalCallerSiteUserTypeNuxtRepository internalCallerSiteUserTypeRepository,
                                                   final InternalCallerCompanyPersonNuxtRepository internalCallerCompanyPersonRepository,
                                                   final InternalCallerCompanyDepartmentNuxtRepository internalCallerCompanyDepartmentRepository,
                                                   final InternalCallerCompanySiteNuxtRepository internalCallerCompanySiteRepository,
                                                   final InternalCallerCompanyCompanyNuxtRepository internalCallerCompanyCompanyRepository,
                                                   final InternalCallerCompanyTitleNuxtRepository internalCallerCompanyTitleRepository,
                                                   final InternalCallerCompanyUserTypeNuxtRepository internalCallerCompanyUserTypeRepository,
                                                   final InternalCallerTitleTitleNuxtRepository internalCallerTitleTitleRepository,
                                                   final InternalCallerTitlePersonNuxtRepository internalCallerTitlePersonRepository,
                                                   final InternalCallerTitleSiteNuxtRepository internalCallerTitleSiteRepository,
                                                   final InternalCallerTitleCompanyNuxtRepository internalCallerTitleCompanyRepository,
                                                   final InternalCallerTitleDepartmentNuxtRepository internalCallerTitleDepartmentRepository,
                                                   final InternalCallerTitleUserTypeNuxtRepository internalCallerTitleUserTypeRepository,
                                                   final InternalCallerUserTypeCompanyNuxtRepository internalCallerUserTypeCompanyRepository,
                                                   final InternalCallerUserTypeDepartmentNuxtRepository internalCallerUserTypeDepartmentRepository,
                                                   final InternalCallerUserTypeSiteNuxtRepository internalCallerUserTypeSiteRepository,
                                                   final InternalCallerUserTypePersonNuxtRepository internalCallerUserTypePersonRepository,
                                                   final InternalCallerUserTypeTitleNuxtRepository internalCallerUserTypeTitleRepository,
                                                   final InternalCallerUserTypeUserTypeNuxtRepository internalCallerUserTypeUserTypeRepository,
                                                   final InternalCalleePersonCompanyNuxtRepository internalCalleePersonCompanyRepository,
                                                   final InternalCalleePersonSiteNuxtRepository internalCalleePersonSiteRepository,
                                                   final InternalCalleePersonDepartmentNuxtRepository internalCalleePersonDepartmentRepository,
                                                   final InternalCalleePersonPersonNuxtRepository internalCalleePersonPersonRepository,
                                                   final InternalCalleePersonTitleNuxtRepository internalCalleePersonTitleRepository,
                                                   final InternalCalleePersonUserTypeNuxtRepository internalCalleePersonUserTypeRepository,
                                                   final InternalCalleeDepartmentCompanyNuxtRepository internalCalleeDepartmentCompanyRepository,
                                                   final InternalCalleeDepartmentSiteNuxtRepository internalCalleeDepartmentSiteRepository,
                                                   final InternalCalleeDepartmentDepartmentNuxtRepository internalCalleeDepartmentDepartmentRepository,
                                                   final InternalCalleeDepartmentPersonNuxtRepository internalCalleeDepartmentPersonRepository,
                                                   final InternalCalleeDepartmentTitleNuxtRepository internalCalleeDepartmentTitleRepository,
                                                   final InternalCalleeDepartmentUserTypeNuxtRepository internalCalleeDepartmentUserTypeRepository,
                                                   final InternalCalleeSiteCompanyNuxtRepository internalCalleeSiteCompanyRepository,
                                                   final InternalCalleeSiteSiteNuxtRepository internalCalleeSiteSiteRepository,
                                                   final InternalCalleeSiteDepartmentNuxtRepository internalCalleeSiteDepartmentRepository,
                                                   final InternalCalleeSitePersonNuxtRepository internalCalleeSitePersonRepository,
                                                   final InternalCalleeSiteTitleNuxtRepository internalCalleeSiteTitleRepository,
                                                   final InternalCalleeSiteUserTypeNuxtRepository internalCalleeSiteUserTypeRepository,
                                                   final InternalCalleeCompanyCompanyNuxtRepository internalCalleeCompanyCompanyRepository,
                                                   final InternalCalleeCompanySiteNuxtRepository internalCalleeCompanySiteRepository,
                                                   final InternalCalleeCompanyDepartmentNuxtRepository internalCalleeCompanyDepartmentRepository,
                                                   final InternalCalleeCompanyPersonNuxtRepository internalCalleeCompanyPersonRepository,
                                                   final InternalCalleeCompanyTitleNuxtRepository internalCalleeCompanyTitleRepository,
                                                   final InternalCalleeCompanyUserTypeNuxtRepository internalCalleeCompanyUserTypeRepository,
                                                   final InternalCalleeTitleCompanyNuxtRepository internalCalleeTitleCompanyRepository,
                                                   final InternalCalleeTitleDepartmentNuxtRepository internalCalleeTitleDepartmentRepository,
                                                   final InternalCalleeTitleSiteNuxtRepository internalCalleeTitleSiteRepository,
                                                   final InternalCalleeTitlePersonNuxtRepository internalCalleeTitlePersonRepository,
                                                   final InternalCalleeTitleTitleNuxtRepository internalCalleeTitleTitleRepository,
                                                   final InternalCalleeTitleUserTypeNuxtRepository internalCalleeTitleUserTypeRepository,
                                                   final InternalCalleeUserTypeCompanyNuxtRepository internalCalleeUserTypeCompanyRepository,
                                                   final InternalCalleeUserTypePersonNuxtRepository internalCalleeUserTypePersonRepository,
                                                   final InternalCalleeUserTypeDepartmentNuxtRepository internalCalleeUserTypeDepartmentRepository,
                                                   final InternalCalleeUserTypeSiteNuxtRepository internalCalleeUserTypeSiteRepository,
                                                   final InternalCalleeUserTypeTitleNuxtRepository internalCalleeUserTypeTitleRepository,
                                                   final InternalCalleeUserTypeUserTypeNuxtRepository internalCalleeUserTypeUserTypeRepository) {
        // Caller-first set, six fields per caller unit, in the order person, department, site,
        // company, title, user type; each field receives the argument of the same name.
        this.internalCallerPersonPersonRepository = internalCallerPersonPersonRepository;
        this.internalCallerPersonDepartmentRepository = internalCallerPersonDepartmentRepository;
        this.internalCallerPersonSiteRepository = internalCallerPersonSiteRepository;
        this.internalCallerPersonCompanyRepository = internalCallerPersonCompanyRepository;
        this.internalCallerPersonTitleRepository = internalCallerPersonTitleRepository;
        this.internalCallerPersonUserTypeRepository = internalCallerPersonUserTypeRepository;
        this.internalCallerDepartmentPersonRepository = internalCallerDepartmentPersonRepository;
        this.internalCallerDepartmentDepartmentRepository = internalCallerDepartmentDepartmentRepository;
        this.internalCallerDepartmentSiteRepository = internalCallerDepartmentSiteRepository;
        this.internalCallerDepartmentCompanyRepository = internalCallerDepartmentCompanyRepository;
        this.internalCallerDepartmentTitleRepository = internalCallerDepartmentTitleRepository;
        this.internalCallerDepartmentUserTypeRepository = internalCallerDepartmentUserTypeRepository;
        this.internalCallerSitePersonRepository = internalCallerSitePersonRepository;
        this.internalCallerSiteDepartmentRepository = internalCallerSiteDepartmentRepository;
        this.internalCallerSiteSiteRepository = internalCallerSiteSiteRepository;
        this.internalCallerSiteCompanyRepository = internalCallerSiteCompanyRepository;
        this.internalCallerSiteTitleRepository = internalCallerSiteTitleRepository;
        this.internalCallerSiteUserTypeRepository = internalCallerSiteUserTypeRepository;
        this.internalCallerCompanyPersonRepository = internalCallerCompanyPersonRepository;
        this.internalCallerCompanyDepartmentRepository = internalCallerCompanyDepartmentRepository;
        this.internalCallerCompanySiteRepository = internalCallerCompanySiteRepository;
        this.internalCallerCompanyCompanyRepository = internalCallerCompanyCompanyRepository;
        this.internalCallerCompanyTitleRepository = internalCallerCompanyTitleRepository;
        this.internalCallerCompanyUserTypeRepository = internalCallerCompanyUserTypeRepository;
        this.internalCallerTitleTitleRepository = internalCallerTitleTitleRepository;
        this.internalCallerTitlePersonRepository = internalCallerTitlePersonRepository;
        this.internalCallerTitleSiteRepository = internalCallerTitleSiteRepository;
        this.internalCallerTitleCompanyRepository = internalCallerTitleCompanyRepository;
        this.internalCallerTitleDepartmentRepository = internalCallerTitleDepartmentRepository;
        this.internalCallerTitleUserTypeRepository = internalCallerTitleUserTypeRepository;
        this.internalCallerUserTypeCompanyRepository = internalCallerUserTypeCompanyRepository;
        this.internalCallerUserTypeDepartmentRepository = internalCallerUserTypeDepartmentRepository;
        this.internalCallerUserTypeSiteRepository = internalCallerUserTypeSiteRepository;
        this.internalCallerUserTypePersonRepository = internalCallerUserTypePersonRepository;
        this.internalCallerUserTypeTitleRepository = internalCallerUserTypeTitleRepository;
        this.internalCallerUserTypeUserTypeRepository = internalCallerUserTypeUserTypeRepository;
        // Callee-first set, assigned the same way. After the last assignment all 72 fields are
        // populated, and getRepository only reads them from then on.
        this.internalCalleePersonCompanyRepository = internalCalleePersonCompanyRepository;
        this.internalCalleePersonSiteRepository = internalCalleePersonSiteRepository;
        this.internalCalleePersonDepartmentRepository = internalCalleePersonDepartmentRepository;
        this.internalCalleePersonPersonRepository = internalCalleePersonPersonRepository;
        this.internalCalleePersonTitleRepository = internalCalleePersonTitleRepository;
        this.internalCalleePersonUserTypeRepository = internalCalleePersonUserTypeRepository;
        this.internalCalleeDepartmentCompanyRepository = internalCalleeDepartmentCompanyRepository;
        this.internalCalleeDepartmentSiteRepository = internalCalleeDepartmentSiteRepository;
        this.internalCalleeDepartmentDepartmentRepository = internalCalleeDepartmentDepartmentRepository;
        this.internalCalleeDepartmentPersonRepository = internalCalleeDepartmentPersonRepository;
        this.internalCalleeDepartmentTitleRepository = internalCalleeDepartmentTitleRepository;
        this.internalCalleeDepartmentUserTypeRepository = internalCalleeDepartmentUserTypeRepository;
        this.internalCalleeSiteCompanyRepository = internalCalleeSiteCompanyRepository;
        this.internalCalleeSiteSiteRepository = internalCalleeSiteSiteRepository;
        this.internalCalleeSiteDepartmentRepository = internalCalleeSiteDepartmentRepository;
        this.internalCalleeSitePersonRepository = internalCalleeSitePersonRepository;
        this.internalCalleeSiteTitleRepository = internalCalleeSiteTitleRepository;
        this.internalCalleeSiteUserTypeRepository = internalCalleeSiteUserTypeRepository;
        this.internalCalleeCompanyCompanyRepository = internalCalleeCompanyCompanyRepository;
        this.internalCalleeCompanySiteRepository = internalCalleeCompanySiteRepository;
        this.internalCalleeCompanyDepartmentRepository = internalCalleeCompanyDepartmentRepository;
        this.internalCalleeCompanyPersonRepository = internalCalleeCompanyPersonRepository;
        this.internalCalleeCompanyTitleRepository = internalCalleeCompanyTitleRepository;
        this.internalCalleeCompanyUserTypeRepository = internalCalleeCompanyUserTypeRepository;
        this.internalCalleeTitleCompanyRepository = internalCalleeTitleCompanyRepository;
        this.internalCalleeTitleDepartmentRepository = internalCalleeTitleDepartmentRepository;
        this.internalCalleeTitleSiteRepository = internalCalleeTitleSiteRepository;
        this.internalCalleeTitlePersonRepository = internalCalleeTitlePersonRepository;
        this.internalCalleeTitleTitleRepository = internalCalleeTitleTitleRepository;
        this.internalCalleeTitleUserTypeRepository = internalCalleeTitleUserTypeRepository;
        this.internalCalleeUserTypeCompanyRepository = internalCalleeUserTypeCompanyRepository;
        this.internalCalleeUserTypePersonRepository = internalCalleeUserTypePersonRepository;
        this.internalCalleeUserTypeDepartmentRepository = internalCalleeUserTypeDepartmentRepository;
        this.internalCalleeUserTypeSiteRepository = internalCalleeUserTypeSiteRepository;
        this.internalCalleeUserTypeTitleRepository = internalCalleeUserTypeTitleRepository;
        this.internalCalleeUserTypeUserTypeRepository = internalCalleeUserTypeUserTypeRepository;
    }

    /**
     * Returns the repository for the request's unit pair and appends the matching localized title
     * to reportTitle. Only getCallerUnit and getCalleeUnit are read from request, and request,
     * reportTitle and bundles must all be non-null or the first dereference throws
     * NullPointerException. isStarterMain decides which unit drives the outer switch and which
     * repository set is used. Every path ends in a return, so exactly one title is appended per
     * call. The builder is not cleared, so any earlier content stays in front of it. bundles must
     * hold every key the chosen branch uses, otherwise getString throws MissingResourceException.
     */
    public InternalCallReportNuxtRepository getRepository(final CallListReportNuxtRequest request, final StringBuilder reportTitle, final ResourceBundle bundles, final boolean isStarterMain){
        // A null or empty caller unit defaults to site, because StringUtils.hasLength is false for
        // both. Anything else is lowercased with the English locale so that labels compare the
        // same under any default locale; under a Turkish default, "TITLE" would lowercase to a
        // dotless-i form and miss the title label. Whitespace is not trimmed, so " site" keeps its
        // space, matches no label and lands in the user type default branch.
        final String callerUnit = StringUtils.hasLength(request.getCallerUnit()) ? request.getCallerUnit().toLowerCase(Locale.ENGLISH) : "site";
        // The callee unit is normalized the same way, so a request with only callerUnit "person"
        // gets calleeUnit site. Defaults are asymmetric: a missing unit becomes site here, while a
        // present but unrecognized unit becomes user type through the switch default branches.
        final String calleeUnit = StringUtils.hasLength(request.getCalleeUnit()) ? request.getCalleeUnit().toLowerCase(Locale.ENGLISH) : "site";

        // In the true branch the caller unit drives the outer switch and the title reads caller ->
        // callee; the else branch swaps both the nesting and the arrow. Because every inner switch
        // ends in a default that returns, no outer case can fall through into the next one.
        if (isStarterMain){
            // A switch on a String compares labels with equals and throws NullPointerException on
            // a null value; the defaulting above ensures callerUnit is never null here.
            switch(callerUnit){
                // Company caller. Worked case: callerUnit "Company" and calleeUnit "Site"
                // lowercase to company and site, so the inner switch picks the site label, appends
                // Internal_call_analysis, " (", Caller_company, " -> ", Callee_site and ")", and
                // returns internalCallerCompanySiteRepository.
                case "company":
                    switch(calleeUnit){
                        case "company":
                            // Title format shared by all 72 branches: the analysis label, a space
                            // and an opening parenthesis, then two unit labels joined by an arrow,
                            // then a closing parenthesis. Each getString runs just before its
                            // append, so if a later key is missing, the text already appended
                            // stays in reportTitle when MissingResourceException propagates.
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_company")).append(" -> ").append(bundles.getString("Callee_company")).append(")");
                            // Returns the injected bean itself, so repeated calls with the same
                            // unit pair and flag hand back the same instance; the factory creates
                            // no repositories of its own.
                            return this.internalCallerCompanyCompanyRepository;
                        case "site":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_company")).append(" -> ").append(bundles.getString("Callee_site")).append(")");
                            return this.internalCallerCompanySiteRepository;
                        // This label shares a line with its first statement, unlike its
                        // neighbours, but it behaves the same way: everything after the label runs
                        // until the return.
                        case "department": reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                .append(bundles.getString("Caller_company")).append(" -> ").append(bundles.getString("Callee_department")).append(")");
                            return this.internalCallerCompanyDepartmentRepository;
                        case "person": reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                .append(bundles.getString("Caller_company")).append(" -> ").append(bundles.getString("Callee_person")).append(")");
                            return this.internalCallerCompanyPersonRepository;
                        case "title":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_company")).append(" -> ").append(bundles.getString("Callee_title")).append(")");
                            return this.internalCallerCompanyTitleRepository;
                        // Default for a company caller. It catches user type and every
                        // unrecognized callee value and titles them with the Callee_type key;
                        // calleeUnit "extension" returns internalCallerCompanyUserTypeRepository.
                        default:
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_company")).append(" -> ").append(bundles.getString("Callee_type")).append(")");
                            return this.internalCallerCompanyUserTypeRepository;
                    }
                // Site caller, which also covers a missing caller unit. With isStarterMain true
                // and only calleeUnit "department" set, this branch returns
                // internalCallerSiteDepartmentRepository.
                case "site":
                    switch(calleeUnit){
                        case "company":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_site")).append(" -> ").append(bundles.getString("Callee_company")).append(")");
                            return this.internalCallerSiteCompanyRepository;
                        // Reached when both units are site or both are missing. This is where a
                        // request with no units resolves in the caller-first direction, titled
                        // Caller_site -> Callee_site.
                        case "site":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_site")).append(" -> ").append(bundles.getString("Callee_site")).append(")");
                            return this.internalCallerSiteSiteRepository;
                        case "department":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_site")).append(" -> ").append(bundles.getString("Callee_department")).append(")");
                            return this.internalCallerSiteDepartmentRepository;
                        case "person":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_site")).append(" -> ").append(bundles.getString("Callee_person")).append(")");
                            return this.internalCallerSitePersonRepository;
                        case "title":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_site")).append(" -> ").append(bundles.getString("Callee_title")).append(")");
                            return this.internalCallerSiteTitleRepository;
                        // Site caller with a user type or unrecognized callee. calleeUnit
                        // "usertype" matches no label literally and lands here, so user type needs
                        // no label of its own.
                        default:
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_site")).append(" -> ").append(bundles.getString("Callee_type")).append(")");
                            return this.internalCallerSiteUserTypeRepository;
                    }
                // Department caller. Callee labels are tested as company, site, department,
                // person, title, but since each label is distinct, their order does not change
                // which branch is taken.
                case "department":
                    switch(calleeUnit){
                        case "company":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_department")).append(" -> ").append(bundles.getString("Callee_company")).append(")");
                            return this.internalCallerDepartmentCompanyRepository;
                        // callerUnit "department" with calleeUnit missing or "SITE" both arrive
                        // here and return internalCallerDepartmentSiteRepository.
                        case "site":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_department")).append(" -> ").append(bundles.getString("Callee_site")).append(")");
                            return this.internalCallerDepartmentSiteRepository;
                        case "department":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_department")).append(" -> ").append(bundles.getString("Callee_department")).append(")");
                            return this.internalCallerDepartmentDepartmentRepository;
                        case "person":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_department")).append(" -> ").append(bundles.getString("Callee_person")).append(")");
                            return this.internalCallerDepartmentPersonRepository;
                        case "title":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_department")).append(" -> ").append(bundles.getString("Callee_title")).append(")");
                            return this.internalCallerDepartmentTitleRepository;
                        // Department caller paired with a callee outside the five named units; the
                        // title reads Caller_department -> Callee_type.
                        default:
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_department")).append(" -> ").append(bundles.getString("Callee_type")).append(")");
                            return this.internalCallerDepartmentUserTypeRepository;
                    }
                // Person caller. When both units are "person", the result is
                // internalCallerPersonPersonRepository, titled Caller_person -> Callee_person;
                // when the callee is missing, it is internalCallerPersonSiteRepository instead.
                case "person":
                    switch(calleeUnit){
                        case "company":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_person")).append(" -> ").append(bundles.getString("Callee_company")).append(")");
                            return this.internalCallerPersonCompanyRepository;
                        case "site":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_person")).append(" -> ").append(bundles.getString("Callee_site")).append(")");
                            return this.internalCallerPersonSiteRepository;
                        case "department":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_person")).append(" -> ").append(bundles.getString("Callee_department")).append(")");
                            return this.internalCallerPersonDepartmentRepository;
                        case "person":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_person")).append(" -> ").append(bundles.getString("Callee_person")).append(")");
                            return this.internalCallerPersonPersonRepository;
                        case "title":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_person")).append(" -> ").append(bundles.getString("Callee_title")).append(")");
                            return this.internalCallerPersonTitleRepository;
                        // Person caller with a user type or unrecognized callee, returning
                        // internalCallerPersonUserTypeRepository.
                        default:
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_person")).append(" -> ").append(bundles.getString("Callee_type")).append(")");
                            return this.internalCallerPersonUserTypeRepository;
                    }
                // Title caller. Only the exact lowercase text title matches, so values such as
                // "titles" or "job title" go to the user type caller branch below, not to this
                // one.
                case "title":
                    switch(calleeUnit){
                        case "company":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_title")).append(" -> ").append(bundles.getString("Callee_company")).append(")");
                            return this.internalCallerTitleCompanyRepository;
                        case "site":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_title")).append(" -> ").append(bundles.getString("Callee_site")).append(")");
                            return this.internalCallerTitleSiteRepository;
                        case "department":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_title")).append(" -> ").append(bundles.getString("Callee_department")).append(")");
                            return this.internalCallerTitleDepartmentRepository;
                        case "person":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_title")).append(" -> ").append(bundles.getString("Callee_person")).append(")");
                            return this.internalCallerTitlePersonRepository;
                        case "title":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_title")).append(" -> ").append(bundles.getString("Callee_title")).append(")");
                            return this.internalCallerTitleTitleRepository;
                        // Title caller whose callee is user type or unrecognized; the title ends
                        // with the Callee_type label.
                        default:
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_title")).append(" -> ").append(bundles.getString("Callee_type")).append(")");
                            return this.internalCallerTitleUserTypeRepository;
                    }
                // Outer default: the caller is user type or any value not matched above. The inner
                // switch still tells all callee units apart, so an unrecognized caller paired with
                // calleeUnit "company" returns internalCallerUserTypeCompanyRepository rather than
                // a single catch-all repository.
                default:
                    switch(calleeUnit){
                        // For example callerUnit "role" and calleeUnit "Company" give title
                        // Caller_type -> Callee_company.
                        case "company":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_type")).append(" -> ").append(bundles.getString("Callee_company")).append(")");
                            return this.internalCallerUserTypeCompanyRepository;
                        case "site":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_type")).append(" -> ").append(bundles.getString("Callee_site")).append(")");
                            return this.internalCallerUserTypeSiteRepository;
                        case "department":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_type")).append(" -> ").append(bundles.getString("Callee_department")).append(")");
                            return this.internalCallerUserTypeDepartmentRepository;
                        case "person":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_type")).append(" -> ").append(bundles.getString("Callee_person")).append(")");
                            return this.internalCallerUserTypePersonRepository;
                        case "title":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_type")).append(" -> ").append(bundles.getString("Callee_title")).append(")");
                            return this.internalCallerUserTypeTitleRepository;
                        // Both units are unrecognized or user type. callerUnit "type" and
                        // calleeUnit "role" each fail every label and end here with the title
                        // Caller_type -> Callee_type.
                        default:
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Caller_type")).append(" -> ").append(bundles.getString("Callee_type")).append(")");
                            return this.internalCallerUserTypeUserTypeRepository;
                    }
            }
        }else{
            // Callee-first direction. The outer switch reads calleeUnit and the inner one reads
            // callerUnit, the repositories come from the callee-first set, and the title puts the
            // callee label first with a "<-" arrow, so the arrow still points from caller to
            // callee.
            switch(calleeUnit){
                // Company callee. Worked case: isStarterMain false, calleeUnit "company",
                // callerUnit "department" gives the title Internal_call_analysis (Callee_company
                // <- Caller_department) and returns internalCalleeCompanyDepartmentRepository.
                // With the flag true, the same units would return
                // internalCallerDepartmentCompanyRepository instead.
                case "company":
                    switch(callerUnit){
                        case "company":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_company")).append(" <- ").append(bundles.getString("Caller_company")).append(")");
                            return this.internalCalleeCompanyCompanyRepository;
                        case "site":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_company")).append(" <- ").append(bundles.getString("Caller_site")).append(")");
                            return this.internalCalleeCompanySiteRepository;
                        case "department": reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                .append(bundles.getString("Callee_company")).append(" <- ").append(bundles.getString("Caller_department")).append(")");
                            return this.internalCalleeCompanyDepartmentRepository;
                        case "person": reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                .append(bundles.getString("Callee_company")).append(" <- ").append(bundles.getString("Caller_person")).append(")");
                            return this.internalCalleeCompanyPersonRepository;
                        case "title":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_company")).append(" <- ").append(bundles.getString("Caller_title")).append(")");
                            return this.internalCalleeCompanyTitleRepository;
                        // Company callee with a user type or unrecognized caller. A missing caller
                        // never arrives here, because it was defaulted to site and matches the
                        // site label above.
                        default:
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_company")).append(" <- ").append(bundles.getString("Caller_type")).append(")");
                            return this.internalCalleeCompanyUserTypeRepository;
                    }
                // Site callee, also reached when calleeUnit was null or empty. With isStarterMain
                // false and only callerUnit "title" set, the result is
                // internalCalleeSiteTitleRepository.
                case "site":
                    switch(callerUnit){
                        case "company":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_site")).append(" <- ").append(bundles.getString("Caller_company")).append(")");
                            return this.internalCalleeSiteCompanyRepository;
                        case "site":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_site")).append(" <- ").append(bundles.getString("Caller_site")).append(")");
                            // Both units site or both missing. This is the callee-first
                            // counterpart of internalCallerSiteSiteRepository, and only the flag
                            // decides between the two.
                            return this.internalCalleeSiteSiteRepository;
                        case "department":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_site")).append(" <- ").append(bundles.getString("Caller_department")).append(")");
                            return this.internalCalleeSiteDepartmentRepository;
                        case "person":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_site")).append(" <- ").append(bundles.getString("Caller_person")).append(")");
                            return this.internalCalleeSitePersonRepository;
                        case "title":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_site")).append(" <- ").append(bundles.getString("Caller_title")).append(")");
                            return this.internalCalleeSiteTitleRepository;
                        // Site callee with a user type or unrecognized caller, titled Callee_site
                        // <- Caller_type.
                        default:
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_site")).append(" <- ").append(bundles.getString("Caller_type")).append(")");
                            return this.internalCalleeSiteUserTypeRepository;
                    }
                // Department callee. The inner switch mirrors the caller-first one, so each caller
                // unit maps to exactly one callee-first department repository.
                case "department":
                    switch(callerUnit){
                        // callerUnit "COMPANY" with calleeUnit "department" returns
                        // internalCalleeDepartmentCompanyRepository, titled Callee_department <-
                        // Caller_company.
                        case "company":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_department")).append(" <- ").append(bundles.getString("Caller_company")).append(")");
                            return this.internalCalleeDepartmentCompanyRepository;
                        case "site":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_department")).append(" <- ").append(bundles.getString("Caller_site")).append(")");
                            return this.internalCalleeDepartmentSiteRepository;
                        case "department":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_department")).append(" <- ").append(bundles.getString("Caller_department")).append(")");
                            return this.internalCalleeDepartmentDepartmentRepository;
                        case "person":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_department")).append(" <- ").append(bundles.getString("Caller_person")).append(")");
                            return this.internalCalleeDepartmentPersonRepository;
                        case "title":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_department")).append(" <- ").append(bundles.getString("Caller_title")).append(")");
                            return this.internalCalleeDepartmentTitleRepository;
                        // Department callee whose caller matched no label. This includes an
                        // untrimmed value such as "person " with a trailing space.
                        default:
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_department")).append(" <- ").append(bundles.getString("Caller_type")).append(")");
                            return this.internalCalleeDepartmentUserTypeRepository;
                    }
                // Person callee. callerUnit "Site" and calleeUnit "PERSON" lowercase to site and
                // person, returning internalCalleePersonSiteRepository with the title
                // Callee_person <- Caller_site.
                case "person":
                    switch(callerUnit){
                        case "company":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_person")).append(" <- ").append(bundles.getString("Caller_company")).append(")");
                            return this.internalCalleePersonCompanyRepository;
                        case "site":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_person")).append(" <- ").append(bundles.getString("Caller_site")).append(")");
                            return this.internalCalleePersonSiteRepository;
                        case "department":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_person")).append(" <- ").append(bundles.getString("Caller_department")).append(")");
                            return this.internalCalleePersonDepartmentRepository;
                        case "person":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_person")).append(" <- ").append(bundles.getString("Caller_person")).append(")");
                            return this.internalCalleePersonPersonRepository;
                        case "title":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_person")).append(" <- ").append(bundles.getString("Caller_title")).append(")");
                            return this.internalCalleePersonTitleRepository;
                        // Person callee with a user type or unrecognized caller, returning
                        // internalCalleePersonUserTypeRepository.
                        default:
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_person")).append(" <- ").append(bundles.getString("Caller_type")).append(")");
                            return this.internalCalleePersonUserTypeRepository;
                    }
                // Title callee. As in the caller-first direction, only the exact text title
                // matches at the outer level.
                case "title":
                    switch(callerUnit){
                        // callerUnit "company" with calleeUnit "Title" returns
                        // internalCalleeTitleCompanyRepository.
                        case "company":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_title")).append(" <- ").append(bundles.getString("Caller_company")).append(")");
                            return this.internalCalleeTitleCompanyRepository;
                        case "site":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_title")).append(" <- ").append(bundles.getString("Caller_site")).append(")");
                            return this.internalCalleeTitleSiteRepository;
                        case "department":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_title")).append(" <- ").append(bundles.getString("Caller_department")).append(")");
                            return this.internalCalleeTitleDepartmentRepository;
                        case "person":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_title")).append(" <- ").append(bundles.getString("Caller_person")).append(")");
                            return this.internalCalleeTitlePersonRepository;
                        case "title":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_title")).append(" <- ").append(bundles.getString("Caller_title")).append(")");
                            return this.internalCalleeTitleTitleRepository;
                        // Title callee with a caller outside the five named units, titled
                        // Callee_title <- Caller_type.
                        default:
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_title")).append(" <- ").append(bundles.getString("Caller_type")).append(")");
                            return this.internalCalleeTitleUserTypeRepository;
                    }
                // Outer default of the callee switch: user type or any unrecognized callee unit. A
                // present but blank calleeUnit such as " " is not defaulted to site, because
                // hasLength counts the space, so it arrives here.
                default:
                    switch(callerUnit){
                        // calleeUnit "type" with callerUnit "company" returns
                        // internalCalleeUserTypeCompanyRepository.
                        case "company":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_type")).append(" <- ").append(bundles.getString("Caller_company")).append(")");
                            return this.internalCalleeUserTypeCompanyRepository;
                        case "site":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_type")).append(" <- ").append(bundles.getString("Caller_site")).append(")");
                            return this.internalCalleeUserTypeSiteRepository;
                        case "department":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_type")).append(" <- ").append(bundles.getString("Caller_department")).append(")");
                            return this.internalCalleeUserTypeDepartmentRepository;
                        case "person":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_type")).append(" <- ").append(bundles.getString("Caller_person")).append(")");
                            return this.internalCalleeUserTypePersonRepository;
                        case "title":
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_type")).append(" <- ").append(bundles.getString("Caller_title")).append(")");
                            return this.internalCalleeUserTypeTitleRepository;
                        // Both sides are unrecognized or user type in the callee-first direction.
                        // This branch and its caller-first twin are the only two that use both
                        // Callee_type and Caller_type.
                        default:
                            reportTitle.append(bundles.getString("Internal_call_analysis")).append(" (")
                                    .append(bundles.getString("Callee_type")).append(" <- ").append(bundles.getString("Caller_type")).append(")");
                            return this.internalCalleeUserTypeUserTypeRepository;
                    }
            }
        }
    }



}
