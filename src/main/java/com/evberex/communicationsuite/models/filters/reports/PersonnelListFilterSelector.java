/*
 * Builds the dynamic SQL WHERE fragment for the personnel list report from a
 * PersonnelListReportRequest. getClauseString creates one StringBuilder and passes it through a
 * fixed sequence of private clause methods. Each method reads one request field and does nothing
 * when that field is null, empty or blank; otherwise it appends a predicate that starts with AND
 * and refers to the users table through the alias U. Free-text patterns go through replaceParams,
 * which turns * and ? into SQL wildcards and doubles single quotes, while numeric ID lists go into
 * IN lists as they are. prepareOrganizationFilters separately turns a per-report permission map
 * into comma-separated ID lists.
 */
package com.evberex.communicationsuite.models.filters.reports;

import com.evberex.communicationsuite.models.reports.requests.PersonnelListReportRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * A Spring component with no fields, so all state for one report lives in the StringBuilder that
 * getClauseString creates for each call.
 */
@Component
public class PersonnelListFilterSelector {

    //Assemble all filter options
    public StringBuilder getClauseString(PersonnelListReportRequest request){
        // Every clause appends to this one buffer in call order, and every fragment begins with
        // AND, so the caller must place the result after an existing predicate; a request with no
        // filters set returns an empty builder.
        StringBuilder condition = new StringBuilder();
        clauseUsers(request, condition);
        clauseUserSrc(request, condition);
        clauseDepartments(request, condition);
        clauseDepartmentSrc(request, condition);
        clauseCompanies(request, condition);
        clauseCompanySrc(request, condition);
        clauseSites(request, condition);
        clauseSiteSrc(request, condition);
        // clauseBoss here and clauseBosses further down both constrain U.DEFAULTBOSSID; when both
        // are set they are ANDed, so the single boss ID must also be in the boss list for any row
        // to match.
        clauseBoss(request, condition);
        clauseUserTypes(request, condition);
        clauseSearchText(request, condition);
        clauseTitle(request, condition);
        clauseRecordNo(request, condition);
        clauseUserName(request, condition);
        clauseMail(request, condition);
        clauseProfile(request, condition);
        clauseSources(request, condition);
        clauseExtension(request, condition);
        // When the request holds both a T1 range list and a T1 start/end pair, both groups are
        // written and ANDed, so a row must fall inside the pair and inside at least one range; the
        // T3 and T2 clauses below combine the same way.
        clauseUpdateDateRanges(request, condition);
        clauseCreateDateRanges(request, condition);
        clauseUpdateDateTime(request, condition);
        clauseCreateDateTime(request, condition);
        clauseLoggedIn(request, condition);
        clauseTelNo(request, condition);
        clauseInvalidRange(request, condition);
        clauseBosses(request, condition);
        clauseDateRangesForLogin(request, condition);
        clauseDateTimeForLogin(request, condition);
        clauseHunt(request, condition);
        clauseNotes(request, condition);
        clauseCheckMail(request, condition);
        // Runs last and uses the same T1 start and end dates as clauseUpdateDateTime, so a
        // change-status filter always comes together with the plain UPDATEDON window.
        clauseChangeStatus(request, condition);
        return condition;
    }

    /**
     * Joins the hunt selectors with OR inside one AND group. The opening parenthesis is written by
     * whichever of the -1 or 0 branches runs first, and the closing one only when
     * existsExceptHunts was set, so a list of positive IDs alone gives an IN clause with no
     * surrounding parenthesis. Example: [-1, 5, 7] gives AND (U.USERID IN (... STATUS != 0) OR
     * U.USERID IN (... HUNTID IN (5,7) AND STATUS != 0) ).
     */
    private void clauseHunt(PersonnelListReportRequest request, StringBuilder condition) {
        if(!CollectionUtils.isEmpty(request.getHunts())){
            //–1 → In A Hunt
            //0 → Not In A Hunt
            // >0 → In the Selected hunts
            boolean existsExceptHunts = false;
            if(request.getHunts().contains(-1)){
                condition.append(" AND ");
                condition.append("  (U.USERID IN (SELECT USERID FROM HuntMembers WHERE STATUS != 0) ");
                existsExceptHunts = true;
            }
            if(request.getHunts().contains(0)){
                condition.append(existsExceptHunts ? " OR " : " AND ");
                // Only the first special selector opens the group; when -1 already opened it, 0
                // just adds an OR branch, so [-1, 0] matches every user.
                condition.append(existsExceptHunts ? "" : " (");
                condition.append(" U.USERID NOT IN (SELECT USERID FROM HuntMembers WHERE STATUS !=0) ");
                existsExceptHunts = true;
            }
            // Values below -1 pass none of the tests and are dropped; only strictly positive IDs
            // reach the HUNTID list, in request order.
            List<Integer> rawHunts = request.getHunts().stream().filter(hunt -> hunt > 0).toList();
            if(rawHunts.size() > 0){
                if(existsExceptHunts) {
                    condition.append(" OR ");
                } else {
                    condition.append(" AND ");
                }
                condition.append(" U.USERID IN (SELECT USERID FROM HuntMembers where HUNTID IN ( ");
                for(int i=0; i< rawHunts.size(); i++){
                    if(i>0) condition.append(",");
                    condition.append(rawHunts.get(i));
                }
                condition.append(") AND STATUS != 0) ");
            }
            // Balances the parenthesis opened by the -1 or 0 branch.
            if(existsExceptHunts){ condition.append(" ) "); }
        }
    }

    /**
     * Writes each element's string form into an IN list; for users [3, 8] the fragment is AND
     * (U.USERID IN (3,8)).
     */
    private void clauseUsers(PersonnelListReportRequest request, StringBuilder condition){
        if(!CollectionUtils.isEmpty(request.getUsers())){
            StringBuilder users = new StringBuilder();
            condition.append(" AND ");
            condition.append("(").append("U.USERID IN (");
            for(int i=0; i<request.getUsers().size(); i++){
                if(i>0) users.append(",");
                users.append(request.getUsers().get(i));
            }
            condition.append(users).append(")) ");
        }
    }

    /**
     * Filters on first-name patterns among users with STATUS = 1. Entries starting with ! become
     * NOT LIKE terms joined by AND, the others LIKE terms joined by OR, and when both kinds exist
     * the two groups are ANDed. Apart from doubling single quotes the patterns are used as given,
     * so callers supply % and _ directly rather than * and ?.
     */
    private void clauseUserSrc(PersonnelListReportRequest request, StringBuilder condition){
        if(!CollectionUtils.isEmpty(request.getUserSrc())){
            condition.append(" AND ");
            condition.append("(").append("U.USERID IN ( SELECT USERID FROM USERS ");
            condition.append("WHERE STATUS = 1 AND ( ");
            // Both buffers start with an opening parenthesis, so a length above 1 means at least
            // one term was added; a group gets its closing parenthesis only if it is used.
            StringBuilder likeCondition  = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");
            for (String src : request.getUserSrc()) {
                if (src.startsWith("!")) {
                    if (notLikeCondition.length()>1) {
                        notLikeCondition.append(" AND ");
                    }
                    // The ! is removed before the pattern is built, and the wildcard check below
                    // looks at this stripped value.
                    src = src.substring(1);
                    notLikeCondition.append(" (FIRSTNAME NOT LIKE '").append(src.replace("'", "''"))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                    // A pattern that is exactly _% or %_ after whitespace is stripped also lets
                    // USERID 0 pass this NOT LIKE term.
                    if(src.strip().equals("_%") || src.strip().equals("%_"))
                        notLikeCondition.append(" OR USERID = 0 ");
                    notLikeCondition.append(") ");

                } else {
                    if (likeCondition.length()>1) {
                        likeCondition.append(" OR ");
                    }
                    likeCondition.append("FIRSTNAME LIKE '")
                            .append(src.replace("'", "''"))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI ");
                }
            }
            // The source list is non-empty, so at least one group has content and exactly one of
            // these branches runs, which keeps the parentheses opened above balanced. Example:
            // [Jo%, !Ann] gives (FIRSTNAME LIKE 'Jo%' ...) AND ( (FIRSTNAME NOT LIKE 'Ann' ...) ).
            if (likeCondition.length()>1 && notLikeCondition.length()>1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition)
                        .append(" AND ")
                        .append(notLikeCondition);
            } else if (likeCondition.length()>1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length()>1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            // Closes, in order, the AND group, the USERS subquery and the outer parenthesis opened
            // before it.
            condition.append("))) ");
        }
    }

    /**
     * Keeps users whose default department is one of the given IDs, written comma-separated in
     * list order.
     */
    private void clauseDepartments(PersonnelListReportRequest request, StringBuilder condition){
        if(!CollectionUtils.isEmpty(request.getDepartments())){
            condition.append(" AND ");
            condition.append("(U.DEFAULTDEPARTMENTID IN (");
            for(int i=0; i<request.getDepartments().size(); i++){
                if(i>0) condition.append(",");
                condition.append(request.getDepartments().get(i));
            }
            condition.append(")) ");
        }
    }

    /**
     * Same include/exclude layout as clauseUserSrc, but the FilterSelector helpers build each term
     * against DEPARTMENTNAME and DEPARTMENTCODE, and only departments with STATUS = 1 are
     * searched.
     */
    private void clauseDepartmentSrc(PersonnelListReportRequest request, StringBuilder condition){
        if(!CollectionUtils.isEmpty(request.getDepartmentSrc())) {
            condition.append(" AND ");
            condition.append("(U.DEFAULTDEPARTMENTID IN ");
            condition.append("( SELECT DEPARTMENTID FROM DEPARTMENT ");
            condition.append("WHERE STATUS = 1 AND ( ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (String src : request.getDepartmentSrc()) {
                if (src.startsWith("!")) {
                    // The entry is handed over with its ! prefix still attached.
                    FilterSelector.appendSrcNotLikeCondition(notLikeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);

                } else {
                    FilterSelector.appendSrcLikeCondition(likeCondition, src, "DEPARTMENTNAME", "DEPARTMENTCODE", false);
                }
            }

            // Both buffers start as a single parenthesis, so the same length test as in
            // clauseUserSrc tells which groups got terms; since the list is non-empty, one branch
            // always runs.
            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition)
                        .append(" AND ")
                        .append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }

            // Closes the AND group, the DEPARTMENT subquery and the outer parenthesis.
            condition.append("))) ");

        }
    }

    /**
     * Matches users through the company of their default site by way of the Sites table; the
     * fragment is one IN predicate with no enclosing parenthesis of its own.
     */
    private void clauseCompanies(PersonnelListReportRequest request, StringBuilder condition){
        if(!CollectionUtils.isEmpty(request.getCompanies())){
            condition.append(" AND ");
            condition.append("U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN (");
            for(int i=0; i<request.getCompanies().size(); i++){
                if(i>0) condition.append(",");
                condition.append(request.getCompanies().get(i));
            }
            condition.append(")) ");
        }
    }

    /**
     * Two-level lookup: companies with STATUS = 1 whose name or code match the patterns, then
     * their sites, then users whose default site is one of those sites. The three parentheses
     * opened here (the Sites subquery, the COMPANY subquery and the AND group) are closed by the
     * final ))) .
     */
    private void clauseCompanySrc(PersonnelListReportRequest request, StringBuilder condition) {
        if(!CollectionUtils.isEmpty(request.getCompanySrc())) {
            condition.append(" AND ");
            condition.append("U.DEFAULTSITEID IN (SELECT SITEID FROM Sites WHERE COMPANYID IN ");

            condition.append("( SELECT COMPANYID FROM COMPANY ");
            condition.append("WHERE STATUS = 1 AND ( ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (String src : request.getCompanySrc()) {
                if (src.startsWith("!")) {
                    // The last argument is true here but false in the department and site
                    // variants; its effect is decided inside FilterSelector.
                    FilterSelector.appendSrcNotLikeCondition(notLikeCondition, src, "COMPANYNAME", "COMPANYCODE", true);

                } else {
                    FilterSelector.appendSrcLikeCondition(likeCondition, src, "COMPANYNAME", "COMPANYCODE", true);
                }
            }

            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition)
                        .append(" AND ")
                        .append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }
            // Closes the AND group and both nested subqueries.
            condition.append("))) ");
        }
    }


    /**
     * Keeps users whose default site is one of the given IDs.
     */
    private void clauseSites(PersonnelListReportRequest request, StringBuilder condition){
        if(!CollectionUtils.isEmpty(request.getSites())){
            condition.append(" AND ");
            condition.append("(U.DEFAULTSITEID IN (");
            for(int i=0; i<request.getSites().size(); i++){
                if(i>0) condition.append(",");
                condition.append(request.getSites().get(i));
            }
            condition.append(")) ");
        }
    }

    /**
     * Same layout as clauseDepartmentSrc, searching SITENAME and SITECODE among sites with STATUS
     * = 1.
     */
    private void clauseSiteSrc(PersonnelListReportRequest request, StringBuilder condition) {
        if (!CollectionUtils.isEmpty(request.getSiteSrc())) {
            condition.append(" AND ");
            condition.append("(U.DEFAULTSITEID IN ");
            condition.append("( SELECT SITEID FROM Sites ");
            condition.append("WHERE STATUS = 1 AND ( ");

            StringBuilder likeCondition = new StringBuilder("(");
            StringBuilder notLikeCondition = new StringBuilder("(");

            for (String src : request.getSiteSrc()) {
                if (src.startsWith("!")) {
                    FilterSelector.appendSrcNotLikeCondition(notLikeCondition, src, "SITENAME", "SITECODE", false);
                } else {
                    FilterSelector.appendSrcLikeCondition(likeCondition, src, "SITENAME", "SITECODE", false);
                }
            }

            if (likeCondition.length() > 1 && notLikeCondition.length() > 1) {
                likeCondition.append(")");
                notLikeCondition.append(")");
                condition.append(likeCondition)
                        .append(" AND ")
                        .append(notLikeCondition);
            } else if (likeCondition.length() > 1) {
                likeCondition.append(")");
                condition.append(likeCondition);
            } else if (notLikeCondition.length() > 1) {
                notLikeCondition.append(")");
                condition.append(notLikeCondition);
            }

            // Closes the AND group, the Sites subquery and the outer parenthesis.
            condition.append("))) ");
        }
    }

    /**
     * Keeps users whose default boss is in the list; this is ANDed with any single boss set
     * through getBossId.
     */
    private void clauseBosses(PersonnelListReportRequest request, StringBuilder condition) {
        if(!CollectionUtils.isEmpty(request.getBossIds())){
            condition.append(" AND ");
            condition.append("(U.DEFAULTBOSSID IN (");
            for(int i=0; i<request.getBossIds().size(); i++){
                if(i>0) condition.append(",");
                condition.append(request.getBossIds().get(i));
            }
            condition.append(")) ");
        }
    }

    private void clauseBoss(PersonnelListReportRequest request, StringBuilder condition){
        if(Objects.nonNull(request.getBossId())){
            condition.append(" AND ");
            // The ID follows the = with no space; for boss 12 the fragment is AND (U.DEFAULTBOSSID
            // =12).
            condition.append("(U.DEFAULTBOSSID =").append(request.getBossId()).append(") ");
        }
    }

    /**
     * Matches U.USERTYPE against the requested type codes, written as they are into the IN list.
     */
    private void clauseUserTypes(PersonnelListReportRequest request, StringBuilder condition){
        if(!CollectionUtils.isEmpty(request.getUserType())){
            condition.append(" AND ");
            condition.append("(U.USERTYPE IN (");
            for(int i=0; i<request.getUserType().size(); i++){
                if(i>0) condition.append(",");
                condition.append(request.getUserType().get(i));
            }
            condition.append(")) ");
        }
    }

    private void clauseSearchText(PersonnelListReportRequest request, StringBuilder condition){
        // Blank text is skipped here, so this caller never receives the null that
        // setWhereSearchClause returns for blank input.
        if(!StringUtils.isBlank(request.getSearchText())){
            condition.append(" AND ");
            String searchCondition = setWhereSearchClause(request.getSearchText());
            condition.append(searchCondition);
        }
    }

    /**
     * Turns free text into one LIKE %word% predicate per word against U.SEARCH, joined by AND so
     * that every word must appear, with case and accents ignored through the collation.
     */
    private String setWhereSearchClause(String text) {

        if (StringUtils.isBlank(text)) {
            return null;
        }

        // Each pair of spaces becomes one in a single pass; for example 'a  b' becomes 'a b',
        // while three spaces become two.
        text = text.replaceAll(" {2}", " "); //two spaces to one space
        // replaceParams also trims, maps * and ? to wildcards and doubles quotes, so the split
        // below sees no leading or trailing spaces and each word can go inside a quoted literal.
        text = replaceParams(text);

        String[] textSplit = text.split(" ");
        List<String> textList = new ArrayList<>(Arrays.asList(textSplit));
        //if the first or second word is shorter than three characters, concat both words into one term
        if (textSplit.length > 1 && (textSplit[1].length() < 3 || textSplit[0].length() < 3)) {
            StringBuilder concatString = new StringBuilder();
            concatString.append(textSplit[0]).append(" ").append(textSplit[1]);
            // Removing index 0 twice drops the first two words before the merged phrase goes back
            // in at the front.
            textList.remove(0);
            textList.remove(0);
            textList.add(0,concatString.toString());
        }

        String resultString = "";
        List<String> result = new ArrayList<>();

        for (String s : textList) {
            result.add(" U.SEARCH LIKE '%" + s + "%' COLLATE SQL_Latin1_General_CP1_CI_AI ");
        }
        // Each fragment already has a space at both ends, so joining with a bare AND still leaves
        // spaces around it; for the example above the result is U.SEARCH LIKE '%jo smith%' ... AND
        // U.SEARCH LIKE '%manager%' ... .
        resultString = String.join("AND",result);

        return resultString;
    }

    /**
     * Include/exclude filter on EMPLOYEERECORDNUMBER. Plain entries become LIKE terms joined by
     * OR; entries starting with ! become NOT LIKE terms joined by AND, and a null or empty record
     * number also counts as not matching, so such users are kept by exclusions.
     */
    private void clauseRecordNo(PersonnelListReportRequest request, StringBuilder condition){
        if(!CollectionUtils.isEmpty(request.getRecordNo())){
            StringBuilder excluded = new StringBuilder();
            StringBuilder included = new StringBuilder();

            condition.append(" AND ");
            condition.append("(");
            for(int i=0; i<request.getRecordNo().size(); i++){
                if(request.getRecordNo().get(i).startsWith("!")){
                    excluded.append("(U.EMPLOYEERECORDNUMBER NOT LIKE '")
                            .append(replaceParams(request.getRecordNo().get(i).substring(1)))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI OR ")
                            .append("U.EMPLOYEERECORDNUMBER IS NULL OR U.EMPLOYEERECORDNUMBER='') AND ");
                }else{
                    included.append("(U.EMPLOYEERECORDNUMBER LIKE '")
                            .append(replaceParams(request.getRecordNo().get(i)))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI) OR ");
                }
            }
            // Each included term ends with ' OR ', so cutting three characters removes 'OR ' and
            // leaves one trailing space before the closing parenthesis.
            if(included.length()>0){
                included.setLength(included.length()-3);
                included.insert(0, "(");
                included.append(")");
                condition.append(included);
            }
            if(excluded.length()>0){
                if(included.length()>0)
                    condition.append(" AND ");
                // Excluded terms end with ' AND ', so cutting four characters removes 'AND '.
                // Example: [A*, !B?] gives ((... LIKE 'A%' ...) ) AND ((... NOT LIKE 'B_' ... OR
                // ... IS NULL OR ...='') ).
                excluded.setLength(excluded.length()-4);
                excluded.insert(0,"(");
                excluded.append(")");
                condition.append(excluded);
            }
            // Closes the group opened before the loop; the list is non-empty, so at least one side
            // was written inside it.
            condition.append(")");
        }

    }

    private void clauseTitle(PersonnelListReportRequest request, StringBuilder condition){
        // An entry that trims to * on its own switches the title filter off entirely, even if
        // other entries are present.
        if(!CollectionUtils.isEmpty(request.getTitle()) &&
                request.getTitle().stream().noneMatch(s -> s.trim().equals("*"))){
            StringBuilder excluded = new StringBuilder();
            StringBuilder included = new StringBuilder();

            condition.append(" AND ");
            condition.append("(");
            for(int i=0; i<request.getTitle().size(); i++){
                if(request.getTitle().get(i).startsWith("!")){
                    excluded.append("(U.TITLE NOT LIKE '")
                            .append(replaceParams(request.getTitle().get(i).substring(1)))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI OR ")
                            .append("U.TITLE IS NULL OR U.TITLE ='') AND ");
                }else{
                    included.append("(U.TITLE LIKE '")
                            .append(replaceParams(request.getTitle().get(i)))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI) OR ");
                }
            }
            // Same trimming as in clauseRecordNo: three characters remove the last 'OR ', four
            // remove the last 'AND '.
            if(included.length()>0){
                included.setLength(included.length()-3);
                included.insert(0, "(");
                included.append(")");
                condition.append(included);
            }
            if(excluded.length()>0){
                if(included.length()>0)
                    condition.append(" AND ");
                excluded.setLength(excluded.length()-4);
                excluded.insert(0,"(");
                excluded.append(")");
                condition.append(excluded);
            }
            condition.append(")");
        }

    }

    /**
     * Same include/exclude layout as clauseRecordNo on U.USERNAME; excluded patterns also keep
     * users whose username is null or empty.
     */
    private void clauseUserName(PersonnelListReportRequest request, StringBuilder condition){
        if(!CollectionUtils.isEmpty(request.getUserName())){
            StringBuilder excluded = new StringBuilder();
            StringBuilder included = new StringBuilder();

            condition.append(" AND ");
            condition.append("(");
            for(int i=0; i<request.getUserName().size(); i++){
                if(request.getUserName().get(i).startsWith("!")){
                    excluded.append("(U.USERNAME NOT LIKE '")
                            .append(replaceParams(request.getUserName().get(i).substring(1)))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI OR ")
                            .append("U.USERNAME IS NULL OR U.USERNAME='') AND ");
                }else{
                    included.append("(U.USERNAME LIKE '")
                            .append(replaceParams(request.getUserName().get(i)))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI) OR ");
                }
            }
            if(included.length()>0){
                included.setLength(included.length()-3);
                included.insert(0, "(");
                included.append(")");
                condition.append(included);
            }
            if(excluded.length()>0){
                if(included.length()>0)
                    condition.append(" AND ");
                excluded.setLength(excluded.length()-4);
                excluded.insert(0,"(");
                excluded.append(")");
                condition.append(excluded);
            }
            condition.append(")");
        }

    }

    /**
     * Same include/exclude layout on U.EMAIL; a !pattern keeps users with no email, and plain
     * patterns are ORed.
     */
    private void clauseMail(PersonnelListReportRequest request, StringBuilder condition){
        if(!CollectionUtils.isEmpty(request.getEmails())){
            StringBuilder excluded = new StringBuilder();
            StringBuilder included = new StringBuilder();

            condition.append(" AND ");
            condition.append("(");
            for(int i=0; i<request.getEmails().size(); i++){
                if(request.getEmails().get(i).startsWith("!")){
                    excluded.append("(U.EMAIL NOT LIKE '")
                            .append(replaceParams(request.getEmails().get(i).substring(1)))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI OR ")
                            .append("U.EMAIL IS NULL OR U.EMAIL ='') AND ");
                }else{
                    included.append("(U.EMAIL LIKE '")
                            .append(replaceParams(request.getEmails().get(i)))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI) OR ");
                }
            }
            if(included.length()>0){
                included.setLength(included.length()-3);
                included.insert(0, "(");
                included.append(")");
                condition.append(included);
            }
            if(excluded.length()>0){
                if(included.length()>0)
                    condition.append(" AND ");
                excluded.setLength(excluded.length()-4);
                excluded.insert(0,"(");
                excluded.append(")");
                condition.append(excluded);
            }
            condition.append(")");
        }

    }

    /**
     * Keeps users whose PROFILEID is one of the given IDs, in request order.
     */
    private void clauseProfile(PersonnelListReportRequest request, StringBuilder condition){
        if(!CollectionUtils.isEmpty(request.getProfileIds())){
            condition.append(" AND ");
            condition.append("(U.PROFILEID IN (");
            for(int i=0; i<request.getProfileIds().size(); i++){
                if(i>0) condition.append(",");
                condition.append(request.getProfileIds().get(i));
            }
            condition.append(")) ");
        }

    }

    /**
     * Each source code selects a predicate: -2 and -1 test UPDATETYPE 0 and 1, a J prefix compares
     * the rest with AUTOUPDATERJOBID, and anything else is looked up as a SOURCEID in
     * Updatesourcesperson. All branches are ORed inside one group.
     */
    private void clauseSources(PersonnelListReportRequest request, StringBuilder condition){
        if(!CollectionUtils.isEmpty(request.getSources())){
            condition.append(" AND (");
            for(int i=0; i<request.getSources().size(); i++){
                if(request.getSources().get(i).equals("-2")){
                    condition.append("(U.UPDATETYPE=0) ");
                    condition.append("OR");
                } else if(request.getSources().get(i).equals("-1")) {
                    condition.append("(U.UPDATETYPE=1) ");
                    condition.append("OR");
                }else if (request.getSources().get(i).startsWith("J")){
                    // The leading J is dropped and quotes are doubled, but * and ? are not
                    // converted, because the value is compared with = rather than LIKE.
                    condition.append("(U.AUTOUPDATERJOBID = '").append(request.getSources().get(i).substring(1).replace("'", "''")).append("') ");
                    condition.append("OR");
                }else{
                    condition.append("(U.USERID IN (SELECT USERID FROM Updatesourcesperson WHERE SOURCEID= '")
                            .append(request.getSources().get(i).replace("'", "''"))
                            .append("')) ");
                    condition.append("OR");
                }
            }
            // Every branch ends with ') OR', so cutting three characters from the shared buffer
            // removes ' OR' after the last term; the non-empty guard makes sure at least one term
            // exists. Example: [-1, J7] becomes AND ((U.UPDATETYPE=1) OR(U.AUTOUPDATERJOBID =
            // '7')).
            condition.setLength(condition.length()-3);
            condition.append(")");
        }
    }

    /**
     * Include terms keep users with a Userextension row of STATUS=1 and TYPE = 1 whose number
     * matches; exclude terms drop users through NOT IN; the two sides are joined like the other
     * include/exclude clauses.
     */
    private void clauseExtension(PersonnelListReportRequest request, StringBuilder condition) {
        if (!CollectionUtils.isEmpty(request.getExtensions())) {
            StringBuilder excluded = new StringBuilder();
            StringBuilder included = new StringBuilder();

            condition.append(" AND ");
            condition.append("(");
            for (int i = 0; i < request.getExtensions().size(); i++) {
                if (request.getExtensions().get(i).startsWith("!")) {
                    // Inside this subquery AND binds tighter than OR, so along with matching
                    // extensions it also collects users who have any row with a null or empty
                    // EXTENSION, whatever its STATUS or TYPE, and all of them are excluded.
                    excluded.append("(U.USERID NOT IN (SELECT USERID FROM UserExtension WHERE ")
                            .append("STATUS=1 AND TYPE = 1 AND EXTENSION LIKE '")
                            .append(replaceParams(request.getExtensions().get(i).substring(1)))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI OR ")
                            .append("EXTENSION IS NULL OR ")
                            .append("EXTENSION='')) AND ");
                } else {
                    included.append("(U.USERID IN (SELECT USERID FROM UserExtension WHERE ")
                            .append("STATUS=1 AND TYPE = 1 AND EXTENSION LIKE '")
                            .append(replaceParams(request.getExtensions().get(i)))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI)) OR ");
                }
            }
            // Same trimming as the other include/exclude clauses: three characters for the last
            // 'OR ', four for the last 'AND '.
            if (included.length() > 0) {
                included.setLength(included.length() - 3);
                included.insert(0, "(");
                included.append(")");
                condition.append(included);
            }
            if (excluded.length() > 0) {
                if (included.length() > 0)
                    condition.append(" AND ");
                excluded.setLength(excluded.length() - 4);
                excluded.insert(0, "(");
                excluded.append(")");
                condition.append(excluded);
            }
            condition.append(")");
        }
    }

    /**
     * Any one pattern may match (OR). Each pattern is checked against TYPE=3 rows in Telnumbers,
     * comparing AREACODE joined to TELNO.
     */
    private void clauseTelNo(PersonnelListReportRequest request, StringBuilder condition) {
        if (!CollectionUtils.isEmpty(request.getTelNumbers())) {
            condition.append(" AND ");
            condition.append("(");
            for (int i = 0; i < request.getTelNumbers().size(); i++) {
                if(i>0){
                    condition.append(" OR ");
                }
                //Type 3 numbers; short numbers with country code 90 are zero-padded to 7 digits before matching
                condition.append("(U.USERID IN (SELECT DISTINCT USERID FROM Telnumbers WHERE TYPE=3 AND ")
                .append("(CASE ")
                    .append(" WHEN LEN(TELNO) < 7 AND COUNTRYCODE = 90 ")
                    .append("THEN CONCAT(AREACODE, RIGHT(REPLICATE('0', 7) + CAST(TELNO AS VARCHAR(7)), 7)) ")
                    .append("ELSE CONCAT(AREACODE, TELNO) ")
                .append("END) LIKE '")
                .append(replaceParams(request.getTelNumbers().get(i)))
                .append("' ))");
            }
            condition.append(") ");
        }
    }

    //Filter Users that have invalid extension numbers
    private void clauseInvalidRange(PersonnelListReportRequest request, StringBuilder condition) {
        // Only Boolean.TRUE turns this filter on; null and false add nothing.
        if(Objects.nonNull(request.getIsInvalidRange()) && request.getIsInvalidRange()){
            condition.append(" AND ");
            // TRY_CAST limits rows to numeric extensions, and the -1 and -2 values are left out.
            // When a site's EXTSTART or EXTEND is 0, that bound's subquery returns no row, the
            // comparison is unknown, and that side never flags the extension.
            condition.append(" (U.USERID IN (SELECT USERID FROM Userextension ")
                    .append("WHERE TRY_CAST(EXTENSION AS BIGINT) IS NOT NULL AND STATUS=1 AND EXTENSION!='-1' ")
                    .append("AND EXTENSION!='-2' ")
                    .append("AND TYPE<2 ")
                    .append("AND ((CAST(EXTENSION AS BIGINT)<(SELECT EXTSTART FROM Sites where Sites.SITEID=Userextension.SITEID AND EXTSTART!=0)) ")
                    .append("OR (CAST(EXTENSION AS BIGINT)>(SELECT EXTEND FROM Sites where Sites.SITEID=Userextension.SITEID AND EXTEND!=0))))")
                    .append(")");
        }
    }

    //Filter by t1 update date and time
    protected void clauseUpdateDateTime(PersonnelListReportRequest request, StringBuilder condition){
        // Both bounds must be present, and the date type is read only after that; a type of 8
        // suppresses the clause. The bounds are written as quoted literals from their string form,
        // and BETWEEN includes both ends.
        if(Objects.nonNull(request.getT1DateStart()) &&
                Objects.nonNull(request.getT1DateEnd()) &&
                !request.getT1DateType().equals(8)
        ){
            condition.append(" AND ");
            condition.append(" (")
                    .append(" U.UPDATEDON BETWEEN '")
                    .append(request.getT1DateStart()).append("' AND '")
                    .append(request.getT1DateEnd()).append("') ");
        }
    }

    //Filter by t1 update date ranges
    protected void clauseUpdateDateRanges(PersonnelListReportRequest request, StringBuilder condition) {
        // The date type is read only when the range list is non-empty. Ranges are ORed, each with
        // its own inclusive BETWEEN: two ranges give ( U.UPDATEDON BETWEEN 'a' AND 'b' OR
        // U.UPDATEDON BETWEEN 'c' AND 'd').
        if (!CollectionUtils.isEmpty(request.getT1DateRanges()) &&
                !request.getT1DateType().equals(8)) {
            condition.append(" AND ");
            condition.append("(");
            for (int i = 0; i < request.getT1DateRanges().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" U.UPDATEDON BETWEEN '")
                        .append(request.getT1DateRanges().get(i).getStartDate())
                        .append("' AND '")
                        .append(request.getT1DateRanges().get(i).getEndDate()).append("'");
            }
            condition.append(") ");
        }
    }

    //Filter by createDate and datetime
    protected void clauseCreateDateTime(PersonnelListReportRequest request, StringBuilder condition){
        // Same gating as the T1 start/end clause, using the T3 fields and U.CREATEDATETIME.
        if(Objects.nonNull(request.getT3DateStart()) &&
                Objects.nonNull(request.getT3DateEnd()) &&
                !request.getT3DateType().equals(8)
        ){
            condition.append(" AND ");
            condition.append(" (")
                    .append(" U.CREATEDATETIME BETWEEN '")
                    .append(request.getT3DateStart()).append("' AND '")
                    .append(request.getT3DateEnd()).append("') ");
        }
    }

    //Filter by t3 create date ranges
    protected void clauseCreateDateRanges(PersonnelListReportRequest request, StringBuilder condition) {
        // ORs inclusive CREATEDATETIME windows, one per range, unless the T3 date type is 8.
        if (!CollectionUtils.isEmpty(request.getT3DateRanges()) &&
                !request.getT3DateType().equals(8)) {
            condition.append(" AND ");
            condition.append("(");
            for (int i = 0; i < request.getT3DateRanges().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" U.CREATEDATETIME BETWEEN '")
                        .append(request.getT3DateRanges().get(i).getStartDate())
                        .append("' AND '")
                        .append(request.getT3DateRanges().get(i).getEndDate()).append("'");
            }
            condition.append(") ");
        }
    }

    private void clauseLoggedIn(PersonnelListReportRequest request, StringBuilder condition) {
        // A null flag leaves login state unfiltered; TRUE and FALSE each add one subquery on
        // UserLogin.
        if (Objects.nonNull(request.getIsLoggedIn())) {
            condition.append(" AND (");
            if (request.getIsLoggedIn()) {
                // TRUE keeps users with at least one row that has a login time but no logout time.
                condition.append(" U.USERID IN (SELECT USERID FROM UserLogin WHERE LOGINDATETIME IS NOT NULL AND LOGOUTDATETIME IS NULL))");
            } else {
                // FALSE keeps users who have at least one row with a logout time and no row that
                // is still open; the TOP 1 subquery picks each user's latest logged-out row, and
                // the inner USERID resolves to alias L. Users with no UserLogin rows are not
                // returned.
                condition.append(" U.USERID IN (SELECT DISTINCT USERID FROM UserLogin ")
                        .append("WHERE ID IN (SELECT TOP 1 ID FROM UserLogin L WHERE L.USERID = UserLogin.USERID AND LOGOUTDATETIME IS NOT NULL AND ")
                        .append("USERID NOT IN (SELECT DISTINCT USERID FROM UserLogin WHERE LOGINDATETIME IS NOT NULL AND LOGOUTDATETIME IS NULL) ")
                        .append("ORDER BY LOGOUTDATETIME DESC)))");
            }
        }
    }

    //Filter by login date and time
    protected void clauseDateTimeForLogin(PersonnelListReportRequest request, StringBuilder condition){
        // Compares each user's latest LOGINDATETIME with the inclusive T2 range, unless the T2
        // date type is 8; the outer DISTINCT over UserLogin limits the result to users who have
        // login rows.
        if(Objects.nonNull(request.getT2DateStart()) &&
                Objects.nonNull(request.getT2DateEnd()) &&
                !request.getT2DateType().equals(8)
        ){
            condition.append(" AND ");
            condition.append(" (")
                    .append(" U.USERID IN (SELECT DISTINCT USERID FROM UserLogin ")
                    .append("WHERE (SELECT MAX(LOGINDATETIME) FROM UserLogin WHERE U.USERID = Userlogin.USERID) BETWEEN '")
                    .append(request.getT2DateStart())
                    .append("' AND '")
                    .append(request.getT2DateEnd())
                    .append("')) ");
        }
    }

    //Filter by t2 login date ranges
    protected void clauseDateRangesForLogin(PersonnelListReportRequest request, StringBuilder condition) {
        // A user qualifies if any of their login rows falls inside any range; unlike the T2
        // start/end clause, this one does not read the T2 date type.
        if (!CollectionUtils.isEmpty(request.getT2DateRanges())) {
            condition.append(" AND ");
            condition.append("(");
            for (int i = 0; i < request.getT2DateRanges().size(); i++) {
                if (i > 0) {
                    condition.append(" OR ");
                }
                condition.append(" U.USERID IN (SELECT DISTINCT USERID FROM UserLogin WHERE ")
                                .append("ID IN (SELECT ID FROM UserLogin WHERE LOGINDATETIME BETWEEN '")
                        .append(request.getT2DateRanges().get(i).getStartDate())
                        .append("' AND '")
                        .append(request.getT2DateRanges().get(i).getEndDate()).append("'))");
            }
            condition.append(") ");
        }
    }

    /**
     * Same include/exclude layout on U.NOTES; excluded patterns also keep users with null or empty
     * notes.
     */
    private void clauseNotes(PersonnelListReportRequest request, StringBuilder condition) {
        if(!CollectionUtils.isEmpty(request.getNotes())){
            StringBuilder excluded = new StringBuilder();
            StringBuilder included = new StringBuilder();

            condition.append(" AND ");
            condition.append("(");
            for(int i=0; i<request.getNotes().size(); i++){
                if(request.getNotes().get(i).startsWith("!")){
                    excluded.append("(U.NOTES NOT LIKE '")
                            .append(replaceParams(request.getNotes().get(i).substring(1)))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI OR ")
                            .append("U.NOTES IS NULL OR U.NOTES ='') AND ");
                }else{
                    included.append("(U.NOTES LIKE '")
                            .append(replaceParams(request.getNotes().get(i)))
                            .append("' COLLATE SQL_Latin1_General_CP1_CI_AI) OR ");
                }
            }
            if(included.length()>0){
                included.setLength(included.length()-3);
                included.insert(0, "(");
                included.append(")");
                condition.append(included);
            }
            if(excluded.length()>0){
                if(included.length()>0)
                    condition.append(" AND ");
                excluded.setLength(excluded.length()-4);
                excluded.insert(0,"(");
                excluded.append(")");
                condition.append(excluded);
            }
            condition.append(")");
        }

    }

    private void clauseCheckMail(PersonnelListReportRequest request, StringBuilder condition) {
        // Only Boolean.TRUE enables it; the two predicates have no enclosing parenthesis and join
        // the surrounding AND chain directly, keeping users with UPDATETYPE above 0 and no email.
        if(Objects.nonNull(request.getIsNoMailCheck()) && request.getIsNoMailCheck()){
            condition.append(" AND ");
            condition.append(" U.UPDATETYPE > 0 AND ")
                    .append("(U.EMAIL IS NULL OR U.EMAIL = '') ");
        }
    }

    /**
     * Turns the user's wildcard syntax into LIKE syntax and escapes quotes: "  o'b*  " becomes
     * o''b%. A null input gives an empty string, and a % or _ typed by the user is left as is and
     * acts as a wildcard.
     */
    private static String replaceParams(String value){
        String newValue = "";
        if(Objects.nonNull(value)){
            newValue = value.trim().replace("*","%").replace("?","_").replace("'", "''");
        }
        return newValue;
    }

    /**
     * Filters on extension history within the T1 window. It uses the same gating as
     * clauseUpdateDateTime and also needs a non-null change status. Codes 1 to 4 add an EXISTS
     * over pairs of Userextension rows in which an inactive old row ends exactly when an active
     * new row for the same user starts; code 5 excludes users through NOT IN instead.
     */
    protected void clauseChangeStatus(PersonnelListReportRequest request, StringBuilder condition) {
        if (Objects.nonNull(request.getT1DateStart()) &&
                Objects.nonNull(request.getT1DateEnd()) &&
                !request.getT1DateType().equals(8) &&
                request.getChangeStatus() != null
        ) {

            // Changes detected on extension records
            if (request.getChangeStatus() != 5) {

                // Only users with UPDATETYPE 1 or 2
                condition.append(" AND U.UPDATETYPE IN (1,2) ");

                condition.append(" AND ");
                // The EXISTS opened here is closed after the code-specific body, so every branch
                // below must leave its own parentheses balanced.
                condition.append(" EXISTS (SELECT 1 ");

                // 1: site and extension both changed
                if (request.getChangeStatus() == 1) {
                    condition.append(" FROM Userextension oldUE ")
                            .append("JOIN Userextension newUE ")
                            .append("     ON oldUE.USERID  = newUE.USERID ")
                            .append("    AND oldUE.ENDDATE = newUE.STARTDATE ")
                            .append("WHERE ")
                            .append("    oldUE.USERID = U.USERID ")
                            .append("    AND oldUE.STATUS = 0 ")
                            .append("    AND newUE.STATUS = 1 ")
                            .append("    AND oldUE.TYPE = 1 ")
                            .append("    AND newUE.TYPE = 1 ")
                            .append("    AND oldUE.PBXID > 0 ")
                            .append("    AND newUE.PBXID > 0 ")
                            .append("    AND oldUE.EXTENSION NOT IN ('-1','-2') ")
                            .append("    AND newUE.EXTENSION NOT IN ('-1','-2') ")
                            .append("    AND oldUE.SITEID    <> newUE.SITEID ")
                            .append("    AND oldUE.EXTENSION <> newUE.EXTENSION ");

                    // Rejects the pair when another active row starting at that same moment keeps
                    // the old extension, so the change counts only if the old number was not
                    // carried on.
                    condition.append(" AND NOT EXISTS ")
                            .append("( ")
                            .append("    SELECT 1 ")
                            .append("    FROM Userextension x ")
                            .append("    WHERE x.USERID   = oldUE.USERID ")
                            .append("      AND x.STATUS   = 1 ")
                            .append("      AND x.TYPE     = 1 ")
                            .append("      AND x.PBXID    > 0 ")
                            .append("      AND x.STARTDATE = oldUE.ENDDATE ")
                            .append("      AND x.EXTENSION = oldUE.EXTENSION ")
                            .append(") ");

                    // Both the old and the new row must touch the window: each needs its STARTDATE
                    // or ENDDATE inside the inclusive T1 range; the new row is checked just below.
                    condition.append(" AND (oldUE.STARTDATE BETWEEN '")
                            .append(request.getT1DateStart()).append("' AND '")
                            .append(request.getT1DateEnd()).append("'");
                    condition.append(" OR ")
                            .append(" oldUE.ENDDATE BETWEEN '")
                            .append(request.getT1DateStart()).append("' AND '")
                            .append(request.getT1DateEnd()).append("'")
                            .append(") ");

                    condition.append(" AND (newUE.STARTDATE BETWEEN '")
                            .append(request.getT1DateStart()).append("' AND '")
                            .append(request.getT1DateEnd()).append("'");
                    condition.append(" OR ")
                            .append(" newUE.ENDDATE BETWEEN '")
                            .append(request.getT1DateStart()).append("' AND '")
                            .append(request.getT1DateEnd()).append("'")
                            .append(") ");
                    // 2: site changed, extension kept
                } else if (request.getChangeStatus() == 2) {
                    condition.append(" FROM Userextension oldUE ");
                    condition.append("JOIN Userextension newUE ");
                    condition.append("     ON oldUE.USERID  = newUE.USERID ");
                    condition.append("    AND oldUE.ENDDATE = newUE.STARTDATE ");
                    // Unlike code 1, the join itself requires equal extensions, so the pair
                    // describes a move to another site with the same number.
                    condition.append("    AND oldUE.EXTENSION = newUE.EXTENSION ");
                    condition.append("WHERE ");
                    condition.append("    oldUE.USERID = U.USERID ");
                    condition.append("    AND oldUE.STATUS = 0 ");
                    condition.append("    AND newUE.STATUS = 1 ");
                    condition.append("    AND oldUE.TYPE = 1 ");
                    condition.append("    AND newUE.TYPE = 1 ");
                    condition.append("    AND oldUE.PBXID > 0 ");
                    condition.append("    AND newUE.PBXID > 0 ");
                    condition.append("    AND oldUE.EXTENSION NOT IN ('-1','-2') ");
                    condition.append("    AND newUE.EXTENSION NOT IN ('-1','-2') ");
                    condition.append("    AND oldUE.SITEID <> newUE.SITEID ");

                    // Rejects the user when, at that same end moment, some closed row has no
                    // active successor starting then with the same extension; every extension
                    // closed at that time must have carried over.
                    condition.append(" AND NOT EXISTS ")
                            .append("(")
                            .append(" SELECT 1 FROM Userextension x ")
                            .append("WHERE x.USERID = oldUE.USERID ")
                            .append("  AND x.STATUS = 0 ")
                            .append("  AND x.TYPE = 1 ")
                            .append("  AND x.PBXID > 0 ")
                            .append("  AND x.ENDDATE = oldUE.ENDDATE ")
                            .append("  AND NOT EXISTS ( ")
                            .append("    SELECT 1 ")
                            .append("    FROM Userextension y ")
                            .append("    WHERE y.USERID = x.USERID ")
                            .append("      AND y.STATUS = 1 ")
                            .append("      AND y.TYPE = 1 ")
                            .append("      AND y.PBXID > 0 ")
                            .append("      AND y.STARTDATE = x.ENDDATE ")
                            .append("      AND y.EXTENSION = x.EXTENSION ")
                            .append(")) ");

                    // Same window test as code 1, applied to the old row and then to the new row.
                    condition.append(" AND (oldUE.STARTDATE BETWEEN '")
                            .append(request.getT1DateStart()).append("' AND '")
                            .append(request.getT1DateEnd()).append("'");
                    condition.append(" OR ")
                            .append(" oldUE.ENDDATE BETWEEN '")
                            .append(request.getT1DateStart()).append("' AND '")
                            .append(request.getT1DateEnd()).append("'")
                            .append(") ");

                    condition.append(" AND (newUE.STARTDATE BETWEEN '")
                            .append(request.getT1DateStart()).append("' AND '")
                            .append(request.getT1DateEnd()).append("'");
                    condition.append(" OR ")
                            .append(" newUE.ENDDATE BETWEEN '")
                            .append(request.getT1DateStart()).append("' AND '")
                            .append(request.getT1DateEnd()).append("'")
                            .append(") ");
                    // 3: department and extension both changed
                } else if (request.getChangeStatus() == 3) {
                    // Same shape as code 1, but compares DEPARTMENTID instead of SITEID, while
                    // still requiring a different extension.
                    condition.append(" FROM Userextension oldUE ")
                            .append("JOIN Userextension newUE ")
                            .append("     ON oldUE.USERID  = newUE.USERID ")
                            .append("    AND oldUE.ENDDATE = newUE.STARTDATE ")
                            .append("WHERE ")
                            .append("    oldUE.USERID = U.USERID ")
                            .append("    AND oldUE.STATUS = 0 ")
                            .append("    AND newUE.STATUS = 1 ")
                            .append("    AND oldUE.TYPE = 1 ")
                            .append("    AND newUE.TYPE = 1 ")
                            .append("    AND oldUE.PBXID > 0 ")
                            .append("    AND newUE.PBXID > 0 ")
                            .append("    AND oldUE.EXTENSION NOT IN ('-1','-2') ")
                            .append("    AND newUE.EXTENSION NOT IN ('-1','-2') ")
                            .append("    AND oldUE.DEPARTMENTID <> newUE.DEPARTMENTID ")
                            .append("    AND oldUE.EXTENSION    <> newUE.EXTENSION ");

                    // As in code 1, a pair does not count if an active row starting at the same
                    // moment keeps the old extension.
                    condition.append(" AND NOT EXISTS ")
                            .append("( ")
                            .append("    SELECT 1 ")
                            .append("    FROM Userextension x ")
                            .append("    WHERE x.USERID   = oldUE.USERID ")
                            .append("      AND x.STATUS   = 1 ")
                            .append("      AND x.TYPE     = 1 ")
                            .append("      AND x.PBXID    > 0 ")
                            .append("      AND x.STARTDATE = oldUE.ENDDATE ")
                            .append("      AND x.EXTENSION = oldUE.EXTENSION ")
                            .append(") ");

                    condition.append(" AND (oldUE.STARTDATE BETWEEN '")
                            .append(request.getT1DateStart()).append("' AND '")
                            .append(request.getT1DateEnd()).append("'");
                    condition.append(" OR ")
                            .append(" oldUE.ENDDATE BETWEEN '")
                            .append(request.getT1DateStart()).append("' AND '")
                            .append(request.getT1DateEnd()).append("'")
                            .append(") ");

                    condition.append(" AND (newUE.STARTDATE BETWEEN '")
                            .append(request.getT1DateStart()).append("' AND '")
                            .append(request.getT1DateEnd()).append("'");
                    condition.append(" OR ")
                            .append(" newUE.ENDDATE BETWEEN '")
                            .append(request.getT1DateStart()).append("' AND '")
                            .append(request.getT1DateEnd()).append("'")
                            .append(") ");
                    // 4: department changed, extension kept
                } else if (request.getChangeStatus() == 4) {
                    condition.append(" FROM Userextension oldUE ");
                    condition.append("JOIN Userextension newUE ");
                    condition.append("     ON oldUE.USERID  = newUE.USERID ");
                    condition.append("    AND oldUE.ENDDATE = newUE.STARTDATE ");
                    // Equal extensions are required in the join, so the pair describes a
                    // department change that keeps the number.
                    condition.append("    AND oldUE.EXTENSION = newUE.EXTENSION ");
                    condition.append("WHERE ");
                    condition.append("    oldUE.USERID = U.USERID ");
                    condition.append("    AND oldUE.STATUS = 0 ");
                    condition.append("    AND newUE.STATUS = 1 ");
                    condition.append("    AND oldUE.TYPE = 1 ");
                    condition.append("    AND newUE.TYPE = 1 ");
                    condition.append("    AND oldUE.PBXID > 0 ");
                    condition.append("    AND newUE.PBXID > 0 ");
                    condition.append("    AND oldUE.EXTENSION NOT IN ('-1','-2') ");
                    condition.append("    AND newUE.EXTENSION NOT IN ('-1','-2') ");
                    condition.append("    AND oldUE.DEPARTMENTID <> newUE.DEPARTMENTID ");

                    // Same nested NOT EXISTS as code 2: every extension closed at that end moment
                    // must continue in an active row.
                    condition.append(" AND NOT EXISTS ")
                            .append("(")
                            .append(" SELECT 1 FROM Userextension x ")
                            .append("WHERE x.USERID = oldUE.USERID ")
                            .append("  AND x.STATUS = 0 ")
                            .append("  AND x.TYPE = 1 ")
                            .append("  AND x.PBXID > 0 ")
                            .append("  AND x.ENDDATE = oldUE.ENDDATE ")
                            .append("  AND NOT EXISTS ( ")
                            .append("    SELECT 1 ")
                            .append("    FROM Userextension y ")
                            .append("    WHERE y.USERID = x.USERID ")
                            .append("      AND y.STATUS = 1 ")
                            .append("      AND y.TYPE = 1 ")
                            .append("      AND y.PBXID > 0 ")
                            .append("      AND y.STARTDATE = x.ENDDATE ")
                            .append("      AND y.EXTENSION = x.EXTENSION ")
                            .append(")) ");

                    condition.append(" AND (oldUE.STARTDATE BETWEEN '")
                            .append(request.getT1DateStart()).append("' AND '")
                            .append(request.getT1DateEnd()).append("'");
                    condition.append(" OR ")
                            .append(" oldUE.ENDDATE BETWEEN '")
                            .append(request.getT1DateStart()).append("' AND '")
                            .append(request.getT1DateEnd()).append("'")
                            .append(") ");

                    condition.append(" AND (newUE.STARTDATE BETWEEN '")
                            .append(request.getT1DateStart()).append("' AND '")
                            .append(request.getT1DateEnd()).append("'");
                    condition.append(" OR ")
                            .append(" newUE.ENDDATE BETWEEN '")
                            .append(request.getT1DateStart()).append("' AND '")
                            .append(request.getT1DateEnd()).append("'")
                            .append(") ");
                }

                // Closes the EXISTS subquery opened before the code-specific body.
                condition.append(") ");
            }

            // 5: users without an active extension starting or ending in the range
            if (request.getChangeStatus() == 5) {
                // Code 5 skips the UPDATETYPE restriction and keeps users with no qualifying
                // active extension row whose start or end falls in the window; users with no
                // extension rows at all also pass.
                condition.append(" AND ");
                condition.append(" U.USERID NOT IN ( ");
                condition.append(" SELECT USERID ");
                condition.append(" FROM Userextension ");
                condition.append(" WHERE STATUS = 1 AND TYPE=1 AND PBXID > 0 AND EXTENSION NOT IN ('-1','-2') ");

                condition.append(" AND (STARTDATE BETWEEN '")
                        .append(request.getT1DateStart()).append("' AND '")
                        .append(request.getT1DateEnd()).append("'");
                condition.append(" OR ")
                        .append(" ENDDATE BETWEEN '")
                        .append(request.getT1DateStart()).append("' AND '")
                        .append(request.getT1DateEnd()).append("'")
                        .append(")) ");
            }
        }
    }

    /*
    * Filter Usage according to Permissions
    * */
    private void preparePermissionFilter(Map<String, Map<String, List<Integer>>> orgFiltered, StringBuilder filterType, String reportType, String organizationType){
        // Looks up the ID list for one report type and organization type and appends it
        // comma-separated to the given builder after whatever it already holds; for [4, 9] it
        // appends 4,9. A missing key at either map level causes a NullPointerException.
        List<Integer> ix = orgFiltered.get(reportType).get(organizationType);
        if(ix.size()>0){
            for(int i=0; i<ix.size(); i++){
                if(i>0) filterType.append(",");
                filterType.append(ix.get(i).toString());
            }
        }
    }
    /**
     * Fills filter positions 0 to 3 with the permitted site, company, department and user IDs for
     * reportType, so the list must hold at least four builders in that order. If reportType is
     * absent, nothing is written.
     */
    public void prepareOrganizationFilters(Map<String, Map<String, List<Integer>>> orgFiltered, List<StringBuilder> filter, String reportType){
        List<String> organizationType = new ArrayList<>();
        organizationType.add("site");
        organizationType.add("company");
        organizationType.add("department");
        organizationType.add("user");

        // Each of the four inner keys must be present once the report type exists, or size()
        // throws a NullPointerException; an empty list leaves its builder unchanged.
        if(Objects.nonNull(orgFiltered.get(reportType))){
            if(orgFiltered.get(reportType).get(organizationType.get(0)).size()!=0)
                preparePermissionFilter(orgFiltered,filter.get(0), reportType, organizationType.get(0));
            if(orgFiltered.get(reportType).get(organizationType.get(1)).size()!=0)
                preparePermissionFilter(orgFiltered,filter.get(1), reportType, organizationType.get(1));
            if(orgFiltered.get(reportType).get(organizationType.get(2)).size()!=0)
                preparePermissionFilter(orgFiltered,filter.get(2), reportType, organizationType.get(2));
            if(orgFiltered.get(reportType).get(organizationType.get(3)).size()!=0)
                preparePermissionFilter(orgFiltered,filter.get(3), reportType, organizationType.get(3));
        }
    }

}
