/*
 * Picks one of thirty-two internal call report repositories from a report request and writes a
 * matching localized title onto the response. The request's caller unit and callee unit are
 * normalized to lower case, with empty values becoming "site". The isCaller flag then decides
 * which unit drives the outer switch and which drives the inner one. Each leaf branch sets the
 * title and returns the repository for that pairing. The constructor fills the repository fields
 * once, and getRepository only reads them. Its only other effect is on the response object passed
 * in.
 */
package com.evberex.communicationsuite.utilities.factory.report;

import com.evberex.communicationsuite.models.reports.requests.CallListReportRequest;
import com.evberex.communicationsuite.models.reports.responses.ReportResponse;
import com.evberex.communicationsuite.repositories.reports.grid.internal.InternalCallReportRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.company.InternalCalleeCompanyCompanyRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.company.InternalCalleeCompanyDepartmentRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.company.InternalCalleeCompanyPersonRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.company.InternalCalleeCompanySiteRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.department.InternalCalleeDepartmentCompanyRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.department.InternalCalleeDepartmentDepartmentRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.department.InternalCalleeDepartmentPersonRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.department.InternalCalleeDepartmentSiteRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.person.InternalCalleePersonCompanyRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.person.InternalCalleePersonDepartmentRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.person.InternalCalleePersonPersonRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.person.InternalCalleePersonSiteRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.site.InternalCalleeSiteCompanyRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.site.InternalCalleeSiteDepartmentRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.site.InternalCalleeSitePersonRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.callee.site.InternalCalleeSiteSiteRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.company.InternalCallerCompanyCompanyRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.company.InternalCallerCompanyDepartmentRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.company.InternalCallerCompanyPersonRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.company.InternalCallerCompanySiteRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.department.InternalCallerDepartmentCompanyRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.department.InternalCallerDepartmentDepartmentRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.department.InternalCallerDepartmentPersonRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.department.InternalCallerDepartmentSiteRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.person.InternalCallerPersonCompanyRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.person.InternalCallerPersonDepartmentRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.person.InternalCallerPersonPersonRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.person.InternalCallerPersonSiteRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.site.InternalCallerSiteCompanyRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.site.InternalCallerSiteDepartmentRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.site.InternalCallerSitePersonRepository;
import com.evberex.communicationsuite.repositories.reports.grid.internal.caller.site.InternalCallerSiteSiteRepository;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Spring builds this bean through its single constructor, passing in every repository. The fields
 * are written only in the constructor, so the one shared instance keeps no per-request state
 * between calls.
 */
@Component
public class InternalCallReportRepositoryFactory {

    /**
     * Caller-side repositories, used only when isCaller is true, grouped here by caller unit; in
     * each name the first unit after "Caller" is the caller unit and the second is the callee
     * unit. Four caller units times four callee units gives sixteen fields.
     */
    private InternalCallerPersonPersonRepository internalCallerPersonPersonRepository;
    private InternalCallerPersonDepartmentRepository internalCallerPersonDepartmentRepository;
    private InternalCallerPersonSiteRepository internalCallerPersonSiteRepository;
    private InternalCallerPersonCompanyRepository internalCallerPersonCompanyRepository;

    /**
     * Caller unit "department", paired with each of the four callee units.
     */
    private InternalCallerDepartmentPersonRepository internalCallerDepartmentPersonRepository;
    private InternalCallerDepartmentDepartmentRepository internalCallerDepartmentDepartmentRepository;
    private InternalCallerDepartmentSiteRepository internalCallerDepartmentSiteRepository;
    private InternalCallerDepartmentCompanyRepository internalCallerDepartmentCompanyRepository;

    /**
     * Caller unit "site", which is also the caller unit used when the request leaves the caller
     * unit empty.
     */
    private InternalCallerSitePersonRepository internalCallerSitePersonRepository;
    private InternalCallerSiteDepartmentRepository internalCallerSiteDepartmentRepository;
    private InternalCallerSiteSiteRepository internalCallerSiteSiteRepository;
    private InternalCallerSiteCompanyRepository internalCallerSiteCompanyRepository;

    /**
     * Caller unit "company", reached only when the caller unit lower-cases to exactly "company".
     */
    private InternalCallerCompanyPersonRepository internalCallerCompanyPersonRepository;
    private InternalCallerCompanyDepartmentRepository internalCallerCompanyDepartmentRepository;
    private InternalCallerCompanySiteRepository internalCallerCompanySiteRepository;
    private InternalCallerCompanyCompanyRepository internalCallerCompanyCompanyRepository;


    /**
     * Callee-side repositories, used only when isCaller is false; in each name the first unit
     * after "Callee" is the callee unit and the second is the caller unit. The order inside each
     * group differs from the caller groups, which has no effect because every field is chosen by
     * name in the switches.
     */
    private InternalCalleePersonCompanyRepository internalCalleePersonCompanyRepository;
    private InternalCalleePersonSiteRepository internalCalleePersonSiteRepository;
    private InternalCalleePersonDepartmentRepository internalCalleePersonDepartmentRepository;
    private InternalCalleePersonPersonRepository internalCalleePersonPersonRepository;

    /**
     * Callee unit "department", paired with each caller unit.
     */
    private InternalCalleeDepartmentCompanyRepository internalCalleeDepartmentCompanyRepository;
    private InternalCalleeDepartmentSiteRepository internalCalleeDepartmentSiteRepository;
    private InternalCalleeDepartmentDepartmentRepository internalCalleeDepartmentDepartmentRepository;
    private InternalCalleeDepartmentPersonRepository internalCalleeDepartmentPersonRepository;

    /**
     * Callee unit "site", which is also what an empty callee unit becomes.
     */
    private InternalCalleeSiteCompanyRepository internalCalleeSiteCompanyRepository;
    private InternalCalleeSiteSiteRepository internalCalleeSiteSiteRepository;
    private InternalCalleeSiteDepartmentRepository internalCalleeSiteDepartmentRepository;
    private InternalCalleeSitePersonRepository internalCalleeSitePersonRepository;

    /**
     * Callee unit "company", paired with each caller unit.
     */
    private InternalCalleeCompanyCompanyRepository internalCalleeCompanyCompanyRepository;
    private InternalCalleeCompanySiteRepository internalCalleeCompanySiteRepository;
    private InternalCalleeCompanyDepartmentRepository internalCalleeCompanyDepartmentRepository;
    private InternalCalleeCompanyPersonRepository internalCalleeCompanyPersonRepository;

    /**
     * Returns the repository for the request's unit pairing and, as a side effect, sets
     * reportResponse's title before returning, so the title always names the same pairing as the
     * returned repository. The request and bundle must be non-null. Every branch calls
     * bundle.getString three times, which throws MissingResourceException if a key is absent. In
     * that case no title is set and nothing is returned. Every path through the nested switches
     * ends in a return, so the method has no fall-back after them.
     */
    public InternalCallReportRepository getRepository(CallListReportRequest request, ReportResponse reportResponse, ResourceBundle bundle, boolean isCaller) {

        // Normalizes the caller unit. StringUtils.isEmpty is true for null and for "", so both
        // become "site". Any other value is lower-cased with Locale.ENGLISH so that the case
        // labels match whatever the JVM default locale is. Under a Turkish default locale,
        // "SITE".toLowerCase() would give a dotless i and miss the "site" case. Whitespace such as
        // " " is not empty, so it stays as is and later falls to the default branch.
        String caller = StringUtils.isEmpty(request.getCallerUnit())?"site":request.getCallerUnit().toLowerCase(Locale.ENGLISH);
        // Same normalization for the callee unit. The two fallbacks differ: an empty unit becomes
        // "site", but a non-empty unknown unit such as "team" matches no case label and ends in
        // the default branch, which selects the person repositories.
        String callee = StringUtils.isEmpty(request.getCalleeUnit())?"site":request.getCalleeUnit().toLowerCase(Locale.ENGLISH);

        // The flag decides which side is primary. When it is true, the outer switch uses the
        // caller unit and the title arrow points from caller to callee with " -> ". When it is
        // false, the callee unit comes first and the arrow is " <- ". The same pair of units
        // therefore maps to two different repositories. For example, with caller "department" and
        // callee "site", true returns internalCallerDepartmentSiteRepository and false returns
        // internalCalleeSiteDepartmentRepository.
        if (isCaller) {
            // A switch on a String compares with equals, so it is case-sensitive. That is why both
            // units are lower-cased first.
            switch (caller) {
                case "site":
                    // Every inner branch returns, so control never falls through from the outer
                    // "site" case into "company" even though there is no break. A new inner case
                    // without a return would fall into the next inner label and then into the next
                    // outer case, returning a repository for a different caller unit.
                    switch (callee) {
                        case "site":
                            // The title is built as the analysis label, then " (", the caller
                            // label, " -> ", the callee label and ")". If the three keys resolved
                            // to A, B and C, the title would be "A (B -> C)". This is the path
                            // taken when the request leaves both units empty.
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Caller_site") + " -> " + bundle.getString("Callee_site") + ")");
                            return internalCallerSiteSiteRepository;

                        case "company":
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Caller_site") + " -> " + bundle.getString("Callee_company") + ")");
                            return internalCallerSiteCompanyRepository;

                        case "department":
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Caller_site") + " -> " + bundle.getString("Callee_department") + ")");
                            return internalCallerSiteDepartmentRepository;

                        // The default branch covers callee "person" and any unrecognized non-empty
                        // callee unit. For example, caller "Site" with callee "Team" becomes
                        // "site" and "team", and this branch returns
                        // internalCallerSitePersonRepository with the Callee_person label in the
                        // title.
                        default:
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Caller_site") + " -> " + bundle.getString("Callee_person") + ")");
                            return internalCallerSitePersonRepository;
                    }

                // Caller unit "company". Its inner switch mirrors the "site" block, with only the
                // caller label key and the repository group changed.
                case "company":

                    switch (callee) {
                        case "site":
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Caller_company") + " -> " + bundle.getString("Callee_site") + ")");
                            // An empty callee unit lands here when the caller is "company": callee
                            // "" becomes "site", and the title reads Caller_company ->
                            // Callee_site.
                            return internalCallerCompanySiteRepository;

                        case "company":
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Caller_company") + " -> " + bundle.getString("Callee_company") + ")");
                            return internalCallerCompanyCompanyRepository;

                        case "department":
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Caller_company") + " -> " + bundle.getString("Callee_department") + ")");
                            return internalCallerCompanyDepartmentRepository;

                        // Covers callee "person" and any unrecognized callee unit for a company
                        // caller.
                        default:
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Caller_company") + " -> " + bundle.getString("Callee_person") + ")");
                            return internalCallerCompanyPersonRepository;
                    }

                // Caller unit "department". It is reached only by a value that lower-cases to
                // exactly "department", so "dept" or "departments" goes to the outer default
                // instead.
                case "department":
                    switch (callee) {
                        case "site":
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Caller_department") + " -> " + bundle.getString("Callee_site") + ")");
                            return internalCallerDepartmentSiteRepository;

                        case "company":
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Caller_department") + " -> " + bundle.getString("Callee_company") + ")");
                            return internalCallerDepartmentCompanyRepository;

                        // Pairs a department caller with a department callee. The same label keys
                        // appear on both sides of the arrow, but with their Caller_ and Callee_
                        // prefixes.
                        case "department":
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Caller_department") + " -> " + bundle.getString("Callee_department") + ")");
                            return internalCallerDepartmentDepartmentRepository;

                        // Covers callee "person" and unknown callee units for a department caller.
                        default:
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Caller_department") + " -> " + bundle.getString("Callee_person") + ")");
                            return internalCallerDepartmentPersonRepository;
                    }


                // The outer default covers caller "person" and any other non-empty caller unit
                // that matched none of the three cases above. A misspelled caller unit therefore
                // yields a person-based report, not an error.
                default:
                    switch (callee) {
                        case "site":
                            // A person caller with an empty or "site" callee; the title reads
                            // Caller_person -> Callee_site.
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Caller_person") + " -> " + bundle.getString("Callee_site") + ")");
                            return internalCallerPersonSiteRepository;

                        case "company":
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Caller_person") + " -> " + bundle.getString("Callee_company") + ")");
                            return internalCallerPersonCompanyRepository;

                        case "department":
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Caller_person") + " -> " + bundle.getString("Callee_department") + ")");
                            return internalCallerPersonDepartmentRepository;

                        // The double default: for example, caller "PERSON" and callee "anything"
                        // become "person" and "anything", and both fall through to
                        // internalCallerPersonPersonRepository.
                        default:
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Caller_person") + " -> " + bundle.getString("Callee_person") + ")");
                            return internalCallerPersonPersonRepository;
                    }
            }
        } else {
            // Callee-side view. The outer switch now keys on the callee unit and the inner on the
            // caller unit. Each title puts the callee label first and uses " <- ". Each returned
            // field is named callee unit first, then caller unit. For example, with caller
            // "company", an empty callee and isCaller false, the callee becomes "site" and this
            // returns internalCalleeSiteCompanyRepository.
            switch (callee) {
                case "site":
                    // As on the caller side, every inner branch returns, which is what stops the
                    // outer cases from falling into one another.
                    switch (caller) {
                        case "site":
                            // If the three keys resolved to A, C and B, the title would be "A (C
                            // <- B)": the analysis label, then the callee label, the leftward
                            // arrow and the caller label.
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Callee_site") + " <- " + bundle.getString("Caller_site") + ")");
                            return internalCalleeSiteSiteRepository;

                        case "company":
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Callee_site") + " <- " + bundle.getString("Caller_company") + ")");
                            return internalCalleeSiteCompanyRepository;

                        case "department":
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Callee_site") + " <- " + bundle.getString("Caller_department") + ")");
                            return internalCalleeSiteDepartmentRepository;

                        // Covers caller "person" and any unrecognized caller unit when the callee
                        // is a site.
                        default:
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Callee_site") + " <- " + bundle.getString("Caller_person") + ")");
                            return internalCalleeSitePersonRepository;
                    }

                // Callee unit "company". It mirrors the "site" block with the Callee_company label
                // and the company callee group.
                case "company":

                    switch (caller) {
                        case "site":
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Callee_company") + " <- " + bundle.getString("Caller_site") + ")");
                            return internalCalleeCompanySiteRepository;

                        // For a company-to-company pairing, both labels come from the bundle under
                        // their own Callee_ and Caller_ keys, so the two sides can read
                        // differently even though the unit is the same.
                        case "company":
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Callee_company") + " <- " + bundle.getString("Caller_company") + ")");
                            return internalCalleeCompanyCompanyRepository;

                        case "department":
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Callee_company") + " <- " + bundle.getString("Caller_department") + ")");
                            return internalCalleeCompanyDepartmentRepository;

                        // Covers caller "person" and unknown caller units for a company callee.
                        default:
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Callee_company") + " <- " + bundle.getString("Caller_person") + ")");
                            return internalCalleeCompanyPersonRepository;
                    }

                // Callee unit "department". It is reached only by an exact lower-case match, so
                // anything else that is non-empty goes to the outer default.
                case "department":
                    switch (caller) {
                        case "site":
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Callee_department") + " <- " + bundle.getString("Caller_site") + ")");
                            return internalCalleeDepartmentSiteRepository;

                        case "company":
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Callee_department") + " <- " + bundle.getString("Caller_company") + ")");
                            return internalCalleeDepartmentCompanyRepository;

                        // Department on both sides, served by the callee-side
                        // department-department repository, not the caller-side one picked when
                        // isCaller is true.
                        case "department":
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Callee_department") + " <- " + bundle.getString("Caller_department") + ")");
                            return internalCalleeDepartmentDepartmentRepository;

                        // Covers caller "person" and unknown caller units for a department callee.
                        default:
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Callee_department") + " <- " + bundle.getString("Caller_person") + ")");
                            return internalCalleeDepartmentPersonRepository;
                    }


                // The outer default covers callee "person" and any unrecognized non-empty callee
                // unit. An empty callee never reaches it, because normalization already turned it
                // into "site".
                default:
                    switch (caller) {
                        case "site":
                            // A person callee with an empty or "site" caller unit; the title reads
                            // Callee_person <- Caller_site.
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Callee_person") + " <- " + bundle.getString("Caller_site") + ")");
                            return internalCalleePersonSiteRepository;

                        case "company":
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Callee_person") + " <- " + bundle.getString("Caller_company") + ")");
                            return internalCalleePersonCompanyRepository;

                        case "department":
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Callee_person") + " <- " + bundle.getString("Caller_department") + ")");
                            return internalCalleePersonDepartmentRepository;

                        // Both unknown-or-person units end here. For example, caller "x" and
                        // callee "y" with isCaller false return
                        // internalCalleePersonPersonRepository.
                        default:
                            reportResponse.setReportTitle(bundle.getString("Internal_call_analysis") + " (" + bundle.getString("Callee_person") + " <- " + bundle.getString("Caller_person") + ")");
                            return internalCalleePersonPersonRepository;
                    }
            }
        }
    }

    /**
     * Spring resolves each of the thirty-two parameters by its type. The callee-side parameters
     * are listed in a different order from the caller-side ones, which does not matter because
     * each is matched by type and stored under its own name. A new unit value would need a
     * repository for every pairing on both sides, plus a case in each of the switches.
     */
    public InternalCallReportRepositoryFactory(InternalCallerPersonPersonRepository internalCallerPersonPersonRepository,
                                               InternalCallerPersonDepartmentRepository internalCallerPersonDepartmentRepository,
                                               InternalCallerPersonSiteRepository internalCallerPersonSiteRepository,
                                               InternalCallerPersonCompanyRepository internalCallerPersonCompanyRepository,

                                               InternalCallerDepartmentPersonRepository internalCallerDepartmentPersonRepository,
                                               InternalCallerDepartmentDepartmentRepository internalCallerDepartmentDepartmentRepository,
                                               InternalCallerDepartmentSiteRepository internalCallerDepartmentSiteRepository,
                                               InternalCallerDepartmentCompanyRepository internalCallerDepartmentCompanyRepository,

                                               InternalCallerSitePersonRepository internalCallerSitePersonRepository,
                                               InternalCallerSiteDepartmentRepository internalCallerSiteDepartmentRepository,
                                               InternalCallerSiteSiteRepository internalCallerSiteSiteRepository,
                                               InternalCallerSiteCompanyRepository internalCallerSiteCompanyRepository,

                                               InternalCallerCompanyPersonRepository internalCallerCompanyPersonRepository,
                                               InternalCallerCompanyDepartmentRepository internalCallerCompanyDepartmentRepository,
                                               InternalCallerCompanySiteRepository internalCallerCompanySiteRepository,
                                               InternalCallerCompanyCompanyRepository internalCallerCompanyCompanyRepository,

                                               InternalCalleePersonCompanyRepository internalCalleePersonCompanyRepository,
                                               InternalCalleePersonSiteRepository internalCalleePersonSiteRepository,
                                               InternalCalleePersonDepartmentRepository internalCalleePersonDepartmentRepository,
                                               InternalCalleePersonPersonRepository internalCalleePersonPersonRepository,

                                               InternalCalleeDepartmentCompanyRepository internalCalleeDepartmentCompanyRepository,
                                               InternalCalleeDepartmentSiteRepository internalCalleeDepartmentSiteRepository,
                                               InternalCalleeDepartmentDepartmentRepository internalCalleeDepartmentDepartmentRepository,
                                               InternalCalleeDepartmentPersonRepository internalCalleeDepartmentPersonRepository,

                                               InternalCalleeSiteCompanyRepository internalCalleeSiteCompanyRepository,
                                               InternalCalleeSiteSiteRepository internalCalleeSiteSiteRepository,
                                               InternalCalleeSiteDepartmentRepository internalCalleeSiteDepartmentRepository,
                                               InternalCalleeSitePersonRepository internalCalleeSitePersonRepository,

                                               InternalCalleeCompanyCompanyRepository internalCalleeCompanyCompanyRepository,
                                               InternalCalleeCompanySiteRepository internalCalleeCompanySiteRepository,
                                               InternalCalleeCompanyDepartmentRepository internalCalleeCompanyDepartmentRepository,
                                               InternalCalleeCompanyPersonRepository internalCalleeCompanyPersonRepository) {
        // Each parameter is stored unchanged in the field of the same name, with no checks. The
        // field a branch returns is exactly the object given here.
        this.internalCallerPersonPersonRepository = internalCallerPersonPersonRepository;
        this.internalCallerPersonDepartmentRepository = internalCallerPersonDepartmentRepository;
        this.internalCallerPersonSiteRepository = internalCallerPersonSiteRepository;
        this.internalCallerPersonCompanyRepository = internalCallerPersonCompanyRepository;

        this.internalCallerDepartmentPersonRepository = internalCallerDepartmentPersonRepository;
        this.internalCallerDepartmentDepartmentRepository = internalCallerDepartmentDepartmentRepository;
        this.internalCallerDepartmentSiteRepository = internalCallerDepartmentSiteRepository;
        this.internalCallerDepartmentCompanyRepository = internalCallerDepartmentCompanyRepository;

        this.internalCallerSitePersonRepository = internalCallerSitePersonRepository;
        this.internalCallerSiteDepartmentRepository = internalCallerSiteDepartmentRepository;
        this.internalCallerSiteSiteRepository = internalCallerSiteSiteRepository;
        this.internalCallerSiteCompanyRepository = internalCallerSiteCompanyRepository;

        this.internalCallerCompanyPersonRepository = internalCallerCompanyPersonRepository;
        this.internalCallerCompanyDepartmentRepository = internalCallerCompanyDepartmentRepository;
        this.internalCallerCompanySiteRepository = internalCallerCompanySiteRepository;
        this.internalCallerCompanyCompanyRepository = internalCallerCompanyCompanyRepository;

        // Callee-side assignments, in the same order as this group's parameters. The caller-side
        // block above stores the other sixteen.
        this.internalCalleePersonCompanyRepository = internalCalleePersonCompanyRepository;
        this.internalCalleePersonSiteRepository = internalCalleePersonSiteRepository;
        this.internalCalleePersonDepartmentRepository = internalCalleePersonDepartmentRepository;
        this.internalCalleePersonPersonRepository = internalCalleePersonPersonRepository;

        this.internalCalleeDepartmentCompanyRepository = internalCalleeDepartmentCompanyRepository;
        this.internalCalleeDepartmentSiteRepository = internalCalleeDepartmentSiteRepository;
        this.internalCalleeDepartmentDepartmentRepository = internalCalleeDepartmentDepartmentRepository;
        this.internalCalleeDepartmentPersonRepository = internalCalleeDepartmentPersonRepository;

        this.internalCalleeSiteCompanyRepository = internalCalleeSiteCompanyRepository;
        this.internalCalleeSiteSiteRepository = internalCalleeSiteSiteRepository;
        this.internalCalleeSiteDepartmentRepository = internalCalleeSiteDepartmentRepository;
        this.internalCalleeSitePersonRepository = internalCalleeSitePersonRepository;

        this.internalCalleeCompanyCompanyRepository = internalCalleeCompanyCompanyRepository;
        this.internalCalleeCompanySiteRepository = internalCalleeCompanySiteRepository;
        this.internalCalleeCompanyDepartmentRepository = internalCalleeCompanyDepartmentRepository;
        this.internalCalleeCompanyPersonRepository = internalCalleeCompanyPersonRepository;
    }
}
