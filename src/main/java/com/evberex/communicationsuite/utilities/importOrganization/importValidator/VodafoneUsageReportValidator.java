package com.evberex.communicationsuite.utilities.importOrganization.importValidator;

import com.evberex.communicationsuite.models.entities.importOrganization.ImportVodafoneUsageReportValidatorEntity;
import com.evberex.communicationsuite.models.entities.importOrganization.controlEntity.TemporaryControlVodafoneUsageReportEntity;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.organization.ISettingsCompanyRepository;
import com.evberex.communicationsuite.utilities.importOrganization.interfaces.entities.IVodafoneUsageReportValidator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Spring bean. It keeps no per-call state: each call works only on the list it is given and the
 * lists it builds, so one instance can serve concurrent imports as long as they don't share a
 * list.
 */
@Service
public class VodafoneUsageReportValidator implements IVodafoneUsageReportValidator {

    private ISettingsCompanyRepository settingsCompanyRepository;
    private IPermissionsRepository permissionsRepository;

    /**
     * Splits the rows into one incorrect list per column and mutates the caller's list in place.
     * Every row that fails a check is removed from it, so afterwards it holds only rows that
     * passed all checks. An empty list gives all-empty incorrect lists. A null argument passes the
     * cast but throws NullPointerException in the first check.
     */
    @Override
    @SuppressWarnings("unchecked")
    public ImportVodafoneUsageReportValidatorEntity runValidate(final Object entityList,
                                                                final Integer indexColumn,
                                                                final Integer progressType) {

        // The argument must be a LinkedList of these entities, or this line throws
        // ClassCastException. The element type is unchecked here and only fails when a row is
        // read.
        final LinkedList<TemporaryControlVodafoneUsageReportEntity> billReportEntityList = (LinkedList<TemporaryControlVodafoneUsageReportEntity>) entityList;

        final ImportVodafoneUsageReportValidatorEntity entity = new ImportVodafoneUsageReportValidatorEntity();

        // This is set before the checks run and is the same list object the checks below remove
        // rows from.
        entity.setUsageReportEntityList(billReportEntityList);


        // Order matters. Each check sees only the rows that survived the earlier ones, so a row is
        // reported only in the first list whose check it fails. For example, a row with GSM no
        // "12345" and a blank internal voice lands only in incorrectGsmNo. Reordering these blocks
        // changes which list reports such a row.
        List<TemporaryControlVodafoneUsageReportEntity> incorrectGsmNo = new ArrayList<TemporaryControlVodafoneUsageReportEntity>();
        incorrectGsmNoValidator(billReportEntityList, incorrectGsmNo);
        entity.setIncorrectGsmNoList(incorrectGsmNo);

        List<TemporaryControlVodafoneUsageReportEntity> incorrectInternalVoice = new ArrayList<TemporaryControlVodafoneUsageReportEntity>();
        incorrectInternalVoice(billReportEntityList, incorrectInternalVoice);
        entity.setIncorrectInternalVoiceList(incorrectInternalVoice);

        List<TemporaryControlVodafoneUsageReportEntity> incorrectInNetworkVoice = new ArrayList<TemporaryControlVodafoneUsageReportEntity>();
        incorrectInNetworkVoice(billReportEntityList, incorrectInNetworkVoice);
        entity.setIncorrectInNetworkVoiceList(incorrectInNetworkVoice);

        List<TemporaryControlVodafoneUsageReportEntity> incorrectCrossNetworkVoice = new ArrayList<TemporaryControlVodafoneUsageReportEntity>();
        incorrectCrossNetworkVoice(billReportEntityList, incorrectCrossNetworkVoice);
        entity.setIncorrectCrossNetworkVoiceList(incorrectCrossNetworkVoice);

        List<TemporaryControlVodafoneUsageReportEntity> incorrectFixedVoice = new ArrayList<TemporaryControlVodafoneUsageReportEntity>();
        incorrectFixedVoice(billReportEntityList, incorrectFixedVoice);
        entity.setIncorrectFixedVoiceList(incorrectFixedVoice);

        List<TemporaryControlVodafoneUsageReportEntity> incorrectRoamingOutgoing = new ArrayList<TemporaryControlVodafoneUsageReportEntity>();
        incorrectRoamingOutgoing(billReportEntityList, incorrectRoamingOutgoing);
        entity.setIncorrectRoamingOutgoingList(incorrectRoamingOutgoing);

        List<TemporaryControlVodafoneUsageReportEntity> incorrectRoamingIncoming = new ArrayList<TemporaryControlVodafoneUsageReportEntity>();
        incorrectRoamingIncoming(billReportEntityList, incorrectRoamingIncoming);
        entity.setIncorrectRoamingIncomingList(incorrectRoamingIncoming);

        List<TemporaryControlVodafoneUsageReportEntity> incorrectInternationalVoice = new ArrayList<TemporaryControlVodafoneUsageReportEntity>();
        incorrectInternationalVoice(billReportEntityList, incorrectInternationalVoice);
        entity.setIncorrectInternationalVoiceList(incorrectInternationalVoice);

        List<TemporaryControlVodafoneUsageReportEntity> incorrectInNetworkSms = new ArrayList<TemporaryControlVodafoneUsageReportEntity>();
        incorrectInNetworkSms(billReportEntityList, incorrectInNetworkSms);
        entity.setIncorrectInNetworkSmsList(incorrectInNetworkSms);

        List<TemporaryControlVodafoneUsageReportEntity> incorrectCrossNetworkSms = new ArrayList<TemporaryControlVodafoneUsageReportEntity>();
        incorrectCrossNetworkSms(billReportEntityList, incorrectCrossNetworkSms);
        entity.setIncorrectCrossNetworkSmsList(incorrectCrossNetworkSms);

        List<TemporaryControlVodafoneUsageReportEntity> incorrectFixedSms = new ArrayList<TemporaryControlVodafoneUsageReportEntity>();
        incorrectFixedSms(billReportEntityList, incorrectFixedSms);
        entity.setIncorrectFixedSmsList(incorrectFixedSms);

        List<TemporaryControlVodafoneUsageReportEntity> incorrectRoamingSms = new ArrayList<TemporaryControlVodafoneUsageReportEntity>();
        incorrectRoamingSms(billReportEntityList, incorrectRoamingSms);
        entity.setIncorrectRoamingSmsList(incorrectRoamingSms);

        List<TemporaryControlVodafoneUsageReportEntity> incorrectInternationalSms = new ArrayList<TemporaryControlVodafoneUsageReportEntity>();
        incorrectInternationalSms(billReportEntityList, incorrectInternationalSms);
        entity.setIncorrectInternationalSmsList(incorrectInternationalSms);

        List<TemporaryControlVodafoneUsageReportEntity> incorrectDomesticInternet = new ArrayList<TemporaryControlVodafoneUsageReportEntity>();
        incorrectDomesticInternet(billReportEntityList, incorrectDomesticInternet);
        entity.setIncorrectDomesticInternetList(incorrectDomesticInternet);

        List<TemporaryControlVodafoneUsageReportEntity> incorrectRoamingInternet = new ArrayList<TemporaryControlVodafoneUsageReportEntity>();
        incorrectRoamingInternet(billReportEntityList, incorrectRoamingInternet);
        entity.setIncorrectRoamingInternetList(incorrectRoamingInternet);

        return entity;
    }

    /**
     * A blank GSM no passes untouched. Otherwise the value must be exactly 10 characters that
     * Long.parseLong accepts. Failing rows are appended to incorrectDataList in their original
     * order and removed from entityList.
     */
    public void incorrectGsmNoValidator(final LinkedList<TemporaryControlVodafoneUsageReportEntity> entityList,
                                                final List<TemporaryControlVodafoneUsageReportEntity> incorrectDataList) {
        int i = 0;
        // i advances only when the row stays. After a removal the next row shifts down to index i,
        // so incrementing would skip it.
        while (i < entityList.size()) {
            final String telNumber = entityList.get(i).getGsmNo();

            //Check for length
            if ( !StringUtils.isBlank(telNumber) && (telNumber.length() != 10)) {
                //telephone does not have 10 characters! add to incorrect gsmList and remove from correctList
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
                // No i++ here, because the following row now sits at index i.
                continue;
            }

            //Check for non numerical characters
            if (!StringUtils.isBlank(telNumber)) {
                try {
                    // Any 10-character value Long.parseLong accepts passes, including one with a
                    // leading sign, e.g. "+123456789" or "-123456789". Ten digits are at most
                    // 9999999999, which fits in a long, so a digit-only value never overflows.
                    Long.parseLong(telNumber);
                } catch (Exception e) {
                    //telephone does not consists from numbers only! add to incorrect gsmList and remove from correctList
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                    continue;
                }
            }
            // This is reached only when the row is kept.
            i++;
        }
    }

    /**
     * This is the cost rule shared by every column check below. A blank value (null, empty or
     * whitespace only) fails. Otherwise the normalised text must parse as a double that is not
     * below 0, and the parsed value is stored in the column's matching Format field. Failing rows
     * move to incorrectDataList in their original order.
     */
    public void incorrectInternalVoice(final LinkedList<TemporaryControlVodafoneUsageReportEntity> entityList,
                                     final List<TemporaryControlVodafoneUsageReportEntity> incorrectDataList){

        int i = 0;
        while (i < entityList.size()) {

            //Check for any non-numeric characters
            final String cost = entityList.get(i).getInternalVoice();
            // isBlank also covers null, so the trim below never sees a null.
            if (StringUtils.isBlank(cost)) {
                // Cost column is empty, place in incorrect list and delete from correct list
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
                // No i++ here, because the following row now sits at index i.
                continue;
            } else {
                try {
                    String costAsFormat = cost;
                    costAsFormat = costAsFormat.trim();
                    // After the trim only inner CR, LF or tab characters remain. Turning them into
                    // spaces still fails the parse, so a value split across lines is rejected:
                    // "1\n5" becomes "1 5" and fails.
                    costAsFormat = costAsFormat.replaceAll("(\\r|\\n|\\t)", " ");
                    // A decimal comma is accepted: "12,50" becomes "12.50", which parses to 12.5.
                    // Every comma is replaced, so grouped values like "1.234,56" and "1,234.56"
                    // both become "1.234.56" and fail.
                    costAsFormat = costAsFormat.replaceAll(",", ".");
                    // The Format field is set before the sign test, so a rejected negative row
                    // keeps its parsed value. For example, "-3,5" leaves -3.5 in the field while
                    // the row moves to the incorrect list.
                    entityList.get(i).setInternalVoiceFormat(Double.parseDouble(costAsFormat));
                    // Zero passes. parseDouble also accepts "NaN", "Infinity", exponents such as
                    // "1e3" and type suffixes such as "5d". NaN < 0 is false, so none of these
                    // fail here.
                    if (Double.parseDouble(costAsFormat) < 0) {
                        // Cost column is filled but the value is less than 0
                        throw new Exception();
                    }
                } catch (Exception e) {
                    //cost does not consists from numbers only or is less than 0! add to incorrect list and remove from correctList
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                    // Both a parse failure and the negative case land here and are treated alike.
                    // No i++, because the following row now sits at index i.
                    continue;
                }
            }
            // This is reached only when the cost parsed and is not below 0.
            i++;
        }
    }

    /**
     * Same cost rule as incorrectInternalVoice, applied to getInNetworkVoice and stored via
     * setInNetworkVoiceFormat. It sees only rows that passed the earlier checks.
     */
    public void incorrectInNetworkVoice(final LinkedList<TemporaryControlVodafoneUsageReportEntity> entityList,
                                 final List<TemporaryControlVodafoneUsageReportEntity> incorrectDataList){

        int i = 0;
        while (i < entityList.size()) {

            //Check for any non-numeric characters
            final String cost = entityList.get(i).getInNetworkVoice();
            if (StringUtils.isBlank(cost)) {
                // Cost column is empty, place in incorrect list and delete from correct list
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
                continue;
            } else {
                try {
                    String costAsFormat = cost;
                    costAsFormat = costAsFormat.trim();
                    costAsFormat = costAsFormat.replaceAll("(\\r|\\n|\\t)", " ");
                    costAsFormat = costAsFormat.replaceAll(",", ".");
                    entityList.get(i).setInNetworkVoiceFormat(Double.parseDouble(costAsFormat));
                    if (Double.parseDouble(costAsFormat) < 0) {
                        // Cost column is filled but the value is less than 0
                        throw new Exception();
                    }
                } catch (Exception e) {
                    //cost does not consists from numbers only or is less than 0! add to incorrect list and remove from correctList
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                    continue;
                }
            }
            i++;
        }
    }

    /**
     * Same cost rule as incorrectInternalVoice, applied to getCrossNetworkVoice and stored via
     * setCrossNetworkVoiceFormat.
     */
    public void incorrectCrossNetworkVoice(final LinkedList<TemporaryControlVodafoneUsageReportEntity> entityList,
                                       final List<TemporaryControlVodafoneUsageReportEntity> incorrectDataList){

        int i = 0;
        while (i < entityList.size()) {

            //Check for any non-numeric characters
            final String cost = entityList.get(i).getCrossNetworkVoice();
            if (StringUtils.isBlank(cost)) {
                // Cost column is empty, place in incorrect list and delete from correct list
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
                continue;
            } else {
                try {
                    String costAsFormat = cost;
                    costAsFormat = costAsFormat.trim();
                    costAsFormat = costAsFormat.replaceAll("(\\r|\\n|\\t)", " ");
                    costAsFormat = costAsFormat.replaceAll(",", ".");
                    entityList.get(i).setCrossNetworkVoiceFormat(Double.parseDouble(costAsFormat));
                    if (Double.parseDouble(costAsFormat) < 0) {
                        // Cost column is filled but the value is less than 0
                        throw new Exception();
                    }
                } catch (Exception e) {
                    //cost does not consists from numbers only or is less than 0! add to incorrect list and remove from correctList
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                    continue;
                }
            }
            i++;
        }
    }

    /**
     * Same cost rule as incorrectInternalVoice, applied to getFixedVoice and stored via
     * setFixedVoiceFormat.
     */
    public void incorrectFixedVoice(final LinkedList<TemporaryControlVodafoneUsageReportEntity> entityList,
                                           final List<TemporaryControlVodafoneUsageReportEntity> incorrectDataList){

        int i = 0;
        while (i < entityList.size()) {

            //Check for any non-numeric characters
            final String cost = entityList.get(i).getFixedVoice();
            if (StringUtils.isBlank(cost)) {
                // Cost column is empty, place in incorrect list and delete from correct list
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
                continue;
            } else {
                try {
                    String costAsFormat = cost;
                    costAsFormat = costAsFormat.trim();
                    costAsFormat = costAsFormat.replaceAll("(\\r|\\n|\\t)", " ");
                    costAsFormat = costAsFormat.replaceAll(",", ".");
                    entityList.get(i).setFixedVoiceFormat(Double.parseDouble(costAsFormat));
                    if (Double.parseDouble(costAsFormat) < 0) {
                        // Cost column is filled but the value is less than 0
                        throw new Exception();
                    }
                } catch (Exception e) {
                    //cost does not consists from numbers only or is less than 0! add to incorrect list and remove from correctList
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                    continue;
                }
            }
            i++;
        }
    }

    /**
     * Same cost rule as incorrectInternalVoice, applied to getRoamingOutgoing and stored via
     * setRoamingOutgoingFormat.
     */
    public void incorrectRoamingOutgoing(final LinkedList<TemporaryControlVodafoneUsageReportEntity> entityList,
                                           final List<TemporaryControlVodafoneUsageReportEntity> incorrectDataList){

        int i = 0;
        while (i < entityList.size()) {

            //Check for any non-numeric characters
            final String cost = entityList.get(i).getRoamingOutgoing();
            if (StringUtils.isBlank(cost)) {
                // Cost column is empty, place in incorrect list and delete from correct list
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
                continue;
            } else {
                try {
                    String costAsFormat = cost;
                    costAsFormat = costAsFormat.trim();
                    costAsFormat = costAsFormat.replaceAll("(\\r|\\n|\\t)", " ");
                    costAsFormat = costAsFormat.replaceAll(",", ".");
                    entityList.get(i).setRoamingOutgoingFormat(Double.parseDouble(costAsFormat));
                    if (Double.parseDouble(costAsFormat) < 0) {
                        // Cost column is filled but the value is less than 0
                        throw new Exception();
                    }
                } catch (Exception e) {
                    //cost does not consists from numbers only or is less than 0! add to incorrect list and remove from correctList
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                    continue;
                }
            }
            i++;
        }
    }

    /**
     * Same cost rule as incorrectInternalVoice, applied to getRoamingIncoming and stored via
     * setRoamingIncomingFormat.
     */
    public void incorrectRoamingIncoming(final LinkedList<TemporaryControlVodafoneUsageReportEntity> entityList,
                                         final List<TemporaryControlVodafoneUsageReportEntity> incorrectDataList){

        int i = 0;
        while (i < entityList.size()) {

            //Check for any non-numeric characters
            final String cost = entityList.get(i).getRoamingIncoming();
            if (StringUtils.isBlank(cost)) {
                // Cost column is empty, place in incorrect list and delete from correct list
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
                continue;
            } else {
                try {
                    String costAsFormat = cost;
                    costAsFormat = costAsFormat.trim();
                    costAsFormat = costAsFormat.replaceAll("(\\r|\\n|\\t)", " ");
                    costAsFormat = costAsFormat.replaceAll(",", ".");
                    entityList.get(i).setRoamingIncomingFormat(Double.parseDouble(costAsFormat));
                    if (Double.parseDouble(costAsFormat) < 0) {
                        // Cost column is filled but the value is less than 0
                        throw new Exception();
                    }
                } catch (Exception e) {
                    //cost does not consists from numbers only or is less than 0! add to incorrect list and remove from correctList
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                    continue;
                }
            }
            i++;
        }
    }

    /**
     * Same cost rule as incorrectInternalVoice, applied to getInternationalVoice and stored via
     * setInternationalVoiceFormat.
     */
    public void incorrectInternationalVoice(final LinkedList<TemporaryControlVodafoneUsageReportEntity> entityList,
                                         final List<TemporaryControlVodafoneUsageReportEntity> incorrectDataList){

        int i = 0;
        while (i < entityList.size()) {

            //Check for any non-numeric characters
            final String cost = entityList.get(i).getInternationalVoice();
            if (StringUtils.isBlank(cost)) {
                // Cost column is empty, place in incorrect list and delete from correct list
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
                continue;
            } else {
                try {
                    String costAsFormat = cost;
                    costAsFormat = costAsFormat.trim();
                    costAsFormat = costAsFormat.replaceAll("(\\r|\\n|\\t)", " ");
                    costAsFormat = costAsFormat.replaceAll(",", ".");
                    entityList.get(i).setInternationalVoiceFormat(Double.parseDouble(costAsFormat));
                    if (Double.parseDouble(costAsFormat) < 0) {
                        // Cost column is filled but the value is less than 0
                        throw new Exception();
                    }
                } catch (Exception e) {
                    //cost does not consists from numbers only or is less than 0! add to incorrect list and remove from correctList
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                    continue;
                }
            }
            i++;
        }
    }

    /**
     * Same cost rule as incorrectInternalVoice, applied to getInNetworkSms and stored via
     * setInNetworkSmsFormat.
     */
    public void incorrectInNetworkSms(final LinkedList<TemporaryControlVodafoneUsageReportEntity> entityList,
                                         final List<TemporaryControlVodafoneUsageReportEntity> incorrectDataList){

        int i = 0;
        while (i < entityList.size()) {

            //Check for any non-numeric characters
            final String cost = entityList.get(i).getInNetworkSms();
            if (StringUtils.isBlank(cost)) {
                // Cost column is empty, place in incorrect list and delete from correct list
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
                continue;
            } else {
                try {
                    String costAsFormat = cost;
                    costAsFormat = costAsFormat.trim();
                    costAsFormat = costAsFormat.replaceAll("(\\r|\\n|\\t)", " ");
                    costAsFormat = costAsFormat.replaceAll(",", ".");
                    entityList.get(i).setInNetworkSmsFormat(Double.parseDouble(costAsFormat));
                    if (Double.parseDouble(costAsFormat) < 0) {
                        // Cost column is filled but the value is less than 0
                        throw new Exception();
                    }
                } catch (Exception e) {
                    //cost does not consists from numbers only or is less than 0! add to incorrect list and remove from correctList
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                    continue;
                }
            }
            i++;
        }
    }

    /**
     * Same cost rule as incorrectInternalVoice, applied to getCrossNetworkSms and stored via
     * setCrossNetworkSmsFormat.
     */
    public void incorrectCrossNetworkSms(final LinkedList<TemporaryControlVodafoneUsageReportEntity> entityList,
                                      final List<TemporaryControlVodafoneUsageReportEntity> incorrectDataList){

        int i = 0;
        while (i < entityList.size()) {

            //Check for any non-numeric characters
            final String cost = entityList.get(i).getCrossNetworkSms();
            if (StringUtils.isBlank(cost)) {
                // Cost column is empty, place in incorrect list and delete from correct list
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
                continue;
            } else {
                try {
                    String costAsFormat = cost;
                    costAsFormat = costAsFormat.trim();
                    costAsFormat = costAsFormat.replaceAll("(\\r|\\n|\\t)", " ");
                    costAsFormat = costAsFormat.replaceAll(",", ".");
                    entityList.get(i).setCrossNetworkSmsFormat(Double.parseDouble(costAsFormat));
                    if (Double.parseDouble(costAsFormat) < 0) {
                        // Cost column is filled but the value is less than 0
                        throw new Exception();
                    }
                } catch (Exception e) {
                    //cost does not consists from numbers only or is less than 0! add to incorrect list and remove from correctList
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                    continue;
                }
            }
            i++;
        }
    }

    /**
     * Same cost rule as incorrectInternalVoice, applied to getFixedSms and stored via
     * setFixedSmsFormat.
     */
    public void incorrectFixedSms(final LinkedList<TemporaryControlVodafoneUsageReportEntity> entityList,
                                         final List<TemporaryControlVodafoneUsageReportEntity> incorrectDataList){

        int i = 0;
        while (i < entityList.size()) {

            //Check for any non-numeric characters
            final String cost = entityList.get(i).getFixedSms();
            if (StringUtils.isBlank(cost)) {
                // Cost column is empty, place in incorrect list and delete from correct list
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
                continue;
            } else {
                try {
                    String costAsFormat = cost;
                    costAsFormat = costAsFormat.trim();
                    costAsFormat = costAsFormat.replaceAll("(\\r|\\n|\\t)", " ");
                    costAsFormat = costAsFormat.replaceAll(",", ".");
                    entityList.get(i).setFixedSmsFormat(Double.parseDouble(costAsFormat));
                    if (Double.parseDouble(costAsFormat) < 0) {
                        // Cost column is filled but the value is less than 0
                        throw new Exception();
                    }
                } catch (Exception e) {
                    //cost does not consists from numbers only or is less than 0! add to incorrect list and remove from correctList
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                    continue;
                }
            }
            i++;
        }
    }

    /**
     * Same cost rule as incorrectInternalVoice, applied to getRoamingSms and stored via
     * setRoamingSmsFormat.
     */
    public void incorrectRoamingSms(final LinkedList<TemporaryControlVodafoneUsageReportEntity> entityList,
                                     final List<TemporaryControlVodafoneUsageReportEntity> incorrectDataList){

        int i = 0;
        while (i < entityList.size()) {

            //Check for any non-numeric characters
            final String cost = entityList.get(i).getRoamingSms();
            if (StringUtils.isBlank(cost)) {
                // Cost column is empty, place in incorrect list and delete from correct list
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
                continue;
            } else {
                try {
                    String costAsFormat = cost;
                    costAsFormat = costAsFormat.trim();
                    costAsFormat = costAsFormat.replaceAll("(\\r|\\n|\\t)", " ");
                    costAsFormat = costAsFormat.replaceAll(",", ".");
                    entityList.get(i).setRoamingSmsFormat(Double.parseDouble(costAsFormat));
                    if (Double.parseDouble(costAsFormat) < 0) {
                        // Cost column is filled but the value is less than 0
                        throw new Exception();
                    }
                } catch (Exception e) {
                    //cost does not consists from numbers only or is less than 0! add to incorrect list and remove from correctList
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                    continue;
                }
            }
            i++;
        }
    }

    /**
     * Same cost rule as incorrectInternalVoice, applied to getInternationalSms and stored via
     * setInternationalSmsFormat.
     */
    public void incorrectInternationalSms(final LinkedList<TemporaryControlVodafoneUsageReportEntity> entityList,
                                    final List<TemporaryControlVodafoneUsageReportEntity> incorrectDataList){

        int i = 0;
        while (i < entityList.size()) {

            //Check for any non-numeric characters
            final String cost = entityList.get(i).getInternationalSms();
            if (StringUtils.isBlank(cost)) {
                // Cost column is empty, place in incorrect list and delete from correct list
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
                continue;
            } else {
                try {
                    String costAsFormat = cost;
                    costAsFormat = costAsFormat.trim();
                    costAsFormat = costAsFormat.replaceAll("(\\r|\\n|\\t)", " ");
                    costAsFormat = costAsFormat.replaceAll(",", ".");
                    entityList.get(i).setInternationalSmsFormat(Double.parseDouble(costAsFormat));
                    if (Double.parseDouble(costAsFormat) < 0) {
                        // Cost column is filled but the value is less than 0
                        throw new Exception();
                    }
                } catch (Exception e) {
                    //cost does not consists from numbers only or is less than 0! add to incorrect list and remove from correctList
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                    continue;
                }
            }
            i++;
        }
    }

    /**
     * Same cost rule as incorrectInternalVoice, applied to getDomesticInternet and stored via
     * setDomesticInternetFormat.
     */
    public void incorrectDomesticInternet(final LinkedList<TemporaryControlVodafoneUsageReportEntity> entityList,
                                          final List<TemporaryControlVodafoneUsageReportEntity> incorrectDataList){

        int i = 0;
        while (i < entityList.size()) {

            //Check for any non-numeric characters
            final String cost = entityList.get(i).getDomesticInternet();
            if (StringUtils.isBlank(cost)) {
                // Cost column is empty, place in incorrect list and delete from correct list
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
                continue;
            } else {
                try {
                    String costAsFormat = cost;
                    costAsFormat = costAsFormat.trim();
                    costAsFormat = costAsFormat.replaceAll("(\\r|\\n|\\t)", " ");
                    costAsFormat = costAsFormat.replaceAll(",", ".");
                    entityList.get(i).setDomesticInternetFormat(Double.parseDouble(costAsFormat));
                    if (Double.parseDouble(costAsFormat) < 0) {
                        // Cost column is filled but the value is less than 0
                        throw new Exception();
                    }
                } catch (Exception e) {
                    //cost does not consists from numbers only or is less than 0! add to incorrect list and remove from correctList
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                    continue;
                }
            }
            i++;
        }
    }

    /**
     * Same cost rule as incorrectInternalVoice, applied to getRoamingInternet and stored via
     * setRoamingInternetFormat. Being last, it sees only rows that passed every other check.
     */
    public void incorrectRoamingInternet(final LinkedList<TemporaryControlVodafoneUsageReportEntity> entityList,
                                          final List<TemporaryControlVodafoneUsageReportEntity> incorrectDataList){

        int i = 0;
        while (i < entityList.size()) {

            //Check for any non-numeric characters
            final String cost = entityList.get(i).getRoamingInternet();
            if (StringUtils.isBlank(cost)) {
                // Cost column is empty, place in incorrect list and delete from correct list
                incorrectDataList.add(entityList.get(i));
                entityList.remove(entityList.get(i));
                continue;
            } else {
                try {
                    String costAsFormat = cost;
                    costAsFormat = costAsFormat.trim();
                    costAsFormat = costAsFormat.replaceAll("(\\r|\\n|\\t)", " ");
                    costAsFormat = costAsFormat.replaceAll(",", ".");
                    entityList.get(i).setRoamingInternetFormat(Double.parseDouble(costAsFormat));
                    if (Double.parseDouble(costAsFormat) < 0) {
                        // Cost column is filled but the value is less than 0
                        throw new Exception();
                    }
                } catch (Exception e) {
                    //cost does not consists from numbers only or is less than 0! add to incorrect list and remove from correctList
                    incorrectDataList.add(entityList.get(i));
                    entityList.remove(entityList.get(i));
                    continue;
                }
            }
            i++;
        }
    }

    /**
     * Constructor injection. Spring uses this sole constructor to supply both repositories, and
     * the fields are assigned only here.
     */
    public VodafoneUsageReportValidator(final ISettingsCompanyRepository settingsCompanyRepository,
                                        final IPermissionsRepository permissionsRepository) {
        this.settingsCompanyRepository = settingsCompanyRepository;
        this.permissionsRepository = permissionsRepository;
    }

}
