/*
 * Turns a raw mobile call record into a CallBean and inserts it into the incoming, outgoing or
 * internal calls table through the CDR repository. process first builds the bean with
 * setCallBeanValues. For non-internal calls it then parses the dialed number under the TR region
 * and runs setNumberValues, setCallTypeAndGroupId and setCallDirType in that order, because each
 * step reads fields the one before it set. Answer codes, the source id and an MD5-based PBX call
 * id are added before the insert. The returned map holds "result" and "table", or is empty when
 * the bean was marked not to process.
 */
package com.evberex.communicationsuite.services.mobiles;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.evberex.communicationsuite.models.mobiles.Call;
import com.evberex.communicationsuite.models.mobiles.CallBean;
import com.evberex.communicationsuite.models.mobiles.TellNumbersBean;
import com.evberex.communicationsuite.repositories.interfaces.mobiles.IMobileCDRRepository;
import com.evberex.communicationsuite.services.interfaces.mobiles.IMobileProcessService;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class MobileProcessService implements IMobileProcessService, LoggerSupport {

    private IMobileCDRRepository mobileCDRRepository;

    @Override
    public Map<String, Object> process(Call rawCall) {
        Map<String, Object> result = new HashMap<>();
        // Set CallBean values from Call params
        CallBean call = setCallBeanValues(rawCall);

        // A bean flagged not to process is never inserted, and process then returns an empty map.
        if (call.isProcess()) {

            // Table 3 marks an internal call; such calls skip number classification, call typing
            // and direction.
            if (call.getCallTable() != 3) {
                // If call is an internal call do not process further
                Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
                try {
                    // If parsing fails, the empty PhoneNumber remains with country code 0, so
                    // setNumberValues sets no called fields and setCallDirType classifies the call
                    // as international (4).
                    phoneNumber = PhoneNumberUtil.getInstance().parse(rawCall.getDialedNumber(), new Locale("tr", "TR").getCountry());
                } catch (NumberParseException e) {
                    getLogger().info("NumberParseException while parsing dialed number");
                    e.printStackTrace();
                }

                // Set number, country code, area code and tell no
                setNumberValues(call, phoneNumber);

                // Set called user, type and group id
                TellNumbersBean telProps = mobileCDRRepository.getTelnumberProperties(call.getCalledTelNo(),
                        call.getCalledCountryCode(), call.getCalledAreaCode(), call.getPhoneUser(),
                        call.getPhoneCompany(), call.getPhoneSite());
                // Must run after setNumberValues, since the fallback group id is built from the
                // called country, area and number fields set there.
                setCallTypeAndGroupId(call, telProps);


                // Determine call direction type
                setCallDirType(call, phoneNumber);
            }

            // Set answer code
            List<Integer> ac = mobileCDRRepository.getAnswerCodeSystemProperties();
            // The first two entries of the list become the answer codes, so the repository must
            // return at least two.
            call.setAnswerCode(ac.get(0), ac.get(1));

            // Set source id
            call.setSourceId(mobileCDRRepository.getPbxType());

            // Set PBX call id
            String tp = rawCall.getCallerNumber() + rawCall.getDialedNumber() + rawCall.getCallId() + rawCall.getType()
                    + rawCall.getStartDate() + rawCall.getEndDate() + rawCall.getDuration() + rawCall.getDirection();
            try {
                // The PBX call id is the MD5 of eight raw fields joined without separators, giving
                // the same id each time the same raw record arrives; if hashing throws, the id is
                // left unset and the insert still runs.
                byte[] messageDigestMD5 = MessageDigest.getInstance("MD5").digest(tp.getBytes(StandardCharsets.UTF_8));
                StringBuilder pbxCallIdString = new StringBuilder();
                for (byte bytes : messageDigestMD5) {
                    // Masking with 0xFF turns the signed byte into 0–255, so each byte prints as
                    // two uppercase hex digits (byte -1 gives "FF"), for 32 characters in total.
                    pbxCallIdString.append(String.format("%02X", 0xFF & bytes));
                }
                call.setPbxCallId(pbxCallIdString.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Insert Call into db
            switch (call.getCallTable()) {
                case 2:
                    result.put("result", mobileCDRRepository.insertIncomingcalls(call));
                    result.put("table", "Incomingcalls");
                    break;
                case 3:
                    result.put("result", mobileCDRRepository.insertInternalcalls(call));
                    result.put("table", "Internalcalls");
                    break;
                default:
                    result.put("result", mobileCDRRepository.insertOutgoingcalls(call));
                    result.put("table", "Outgoingcalls");
                    break;
            }

        }
        return result;
    }

    private CallBean setCallBeanValues(Call callObj) {
        CallBean callBean = new CallBean();

        // Phone user, company, site and department
        callBean.setPhoneUser(callObj.getCallerOrganisations().get(0).getUserId());
        callBean.setPhoneCompany(callObj.getCallerOrganisations().get(0).getCompanyId());
        callBean.setPhoneSite(callObj.getCallerOrganisations().get(0).getSiteId());
        callBean.setPhoneDepartment(callObj.getCallerOrganisations().get(0).getDepartmentId());

        // Full phone number
        callBean.setPhoneNoFull(callObj.getCallerNumber());

        // Call duration
        callBean.setDuration(callObj.getMDuration().intValue());

        // Full called number with country code
        if (callObj.getDialedNumber().startsWith("+")) {
            callBean.setCalledNoFull(callObj.getDialedNumber());
        } else if (callObj.getDialedNumber().startsWith("00")) {
            callBean.setCalledNoFull("+".concat(callObj.getDialedNumber().substring(2)));
        } else if (callObj.getDialedNumber().startsWith("0")) {
            callBean.setCalledNoFull("+9".concat(callObj.getDialedNumber()));
        } else {
            callBean.setCalledNoFull("+90".concat(callObj.getDialedNumber()));
        }

        // Call table
        // 1: Outgoing, 2: Incoming, 3: Internal
        try {
            // Default: Incoming
            callBean.setCallTable((short) 2);
            // Direction "2" means outgoing (table 1) and any other number means incoming (table
            // 2); non-numeric text returns a bean that is not processed and has no dates set.
            if (Integer.parseInt(callObj.getDirection()) == 2) {
                callBean.setCallTable((short) 1);    // Outgoing
            }
        } catch (NumberFormatException nfe) {
            callBean.setProcess(false);
            return callBean;
        }

        if (!callObj.getDialedOrganisations().isEmpty()) {
            // Called company
            callBean.setCalledCompany(callObj.getDialedOrganisations().get(0).getCompanyId());
            // When caller and callee share a company, both branches below drop every incoming call
            // (mobile caller or not), so only outgoing same-company calls reach the internal table
            // (3).
            if (callBean.getPhoneCompany() == callBean.getCalledCompany()) {
                if (callBean.getCallTable() == 2 &&
                        mobileCDRRepository.isMobileUser(callBean.getPhoneNoFull())) {
                    callBean.setProcess(false);
                    return callBean;
                } else if (callBean.getCallTable() != 1 &&
                        !mobileCDRRepository.isMobileUser(callBean.getPhoneNoFull())) {
                    callBean.setProcess(false);
                    return callBean;
                }
                callBean.setCallTable((short) 3);   // Internal/StaticPhone call

                try {
                    Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance()
                            .parse(callBean.getCalledNoFull(), new Locale("tr", "TR").getCountry());
                    // calledNo holds only the national digits, e.g. "+905321234567" gives
                    // "5321234567".
                    callBean.setCalledNo(String.valueOf(phoneNumber.getNationalNumber()));
                } catch (NumberParseException pe) {
                    pe.printStackTrace();
                }
            }

            // Called user, site and department
            callBean.setCalledUser(callObj.getDialedOrganisations().get(0).getUserId());
            callBean.setCalledSite(callObj.getDialedOrganisations().get(0).getSiteId());
            callBean.setCalledDepartment(callObj.getDialedOrganisations().get(0).getDepartmentId());
        }

        // Force to turkey locale to get necessary info
        try {
            Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(callBean.getPhoneNoFull(),
                    new Locale("tr", "TR").getCountry());
            // phoneNo holds the caller's national digits; setCallDirType later looks up the
            // caller's site area code with it.
            callBean.setPhoneNo(String.valueOf(phoneNumber.getNationalNumber()));
        } catch (NumberParseException pe) {
            pe.printStackTrace();
        }

        // Start date, end date and bill date
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Both dates must match "yyyy-MM-dd HH:mm:ss"; otherwise DateTimeParseException propagates
        // out of process.
        callBean.setStartDate(LocalDateTime.parse(callObj.getStartDate(), dateTimeFormatter));
        callBean.setEndDate(LocalDateTime.parse(callObj.getEndDate(), dateTimeFormatter));

        LocalDateTime firstDay = callBean.getStartDate();
        // The bill date is midnight on the first day of the start date's month.
        LocalDateTime billDate = LocalDateTime.of(firstDay.getYear(), firstDay.getMonth(), 1, 0, 0, 0);
        callBean.setBillDate(billDate);

        return callBean;
    }

    private void setNumberValues(CallBean call, Phonenumber.PhoneNumber phoneNumber) {
        // Set number, country code, area code and tell no according to phone number from input
        try {
            // A Turkish 10-digit national number is split at 10^7: 2121234567 gives area 212 and
            // number 1234567.
            if (phoneNumber.getCountryCode() == 90) {
                call.setCalledCountryCode(90);  // Turkey Country Code
                call.setCalledAreaCode((int) (phoneNumber.getNationalNumber() / 10000000L));
                call.setCalledTelNo(phoneNumber.getNationalNumber() - (call.getCalledAreaCode() * 10000000L));
            } else if (phoneNumber.getCountryCode() != 0) {
                // Different country code
                call.setCalledCountryCode(phoneNumber.getCountryCode());
                // For other countries the whole national number becomes the tel no, and the area
                // code is left unset.
                call.setCalledTelNo(phoneNumber.getNationalNumber());
            }
        } catch (NullPointerException nullPointerException) {
            getLogger().info("NullPointerException while setting calls number values. PhoneNumber is null.");
            nullPointerException.printStackTrace();
        }
    }

    /**
     * The fallback group id is the negated composite country*10^10 + area*10^7 + number, e.g. 90,
     * 212, 1234567 gives -902121234567, so numbers not owned by a known group still get a distinct
     * id.
     */
    private void setCallTypeAndGroupId(CallBean call, TellNumbersBean telProps) {

        // Default value
        long defaultGroupId = -1L * ((call.getCalledCountryCode() * 10000000000L) +
                (call.getCalledAreaCode() * 10000000L) + call.getCalledTelNo());

        // A null result means the number is not in the tel numbers table; the call is then
        // external with no called user or number id.
        if (telProps != null) {

            // TellNumbers table tells the called number
            call.setCalledUser(telProps.getUserId());
            call.setCalledTelNoId(telProps.getTelnoId());

            // Default value
            call.setCallType((short) 1);

            switch (telProps.getType()) {
                // A personal number owned by another nonzero company is treated as external and
                // uses the fallback group; company 0 behaves as shared across companies.
                case 1:
                    // Personal telnumber
                    if (telProps.getCompanyId() != 0 && telProps.getCompanyId() != call.getPhoneCompany()) {
                        // Not-global behaviour
                        call.setCallType((short) 0); // External call
                        call.setCalledTelNoId(0L);    // no called number
                        call.setCalledGroupId(defaultGroupId);
                    } else {
                        call.setCalledGroupId(telProps.getGroupId());    // set called group
                    }
                    break;
                case 2:
                    // Group telnumber
                    if (telProps.getCompanyId() == call.getPhoneCompany()) {
                        // If its in same company its Internal call
                        call.setCallType((short) 2);
                    } else {
                        // External call
                        call.setCallType((short) 1);
                    }
                    call.setCalledGroupId(telProps.getGroupId());    // set called group
                    break;
                // A department number stores the tel record's user id as the called group id.
                case 3:
                    // Dept telnumber
                    if (telProps.getCompanyId() == call.getPhoneCompany()) {
                        // Internal call
                        call.setCallType((short) 3);
                    } else {
                        // External call
                        call.setCallType((short) 1);
                    }
                    call.setCalledGroupId(telProps.getUserId());
                    break;
                // A forwarded number clears the group id but keeps the called user and tel no id
                // set above.
                case 6:
                    // Forwarded call, ignore called user and group
                    call.setCalledGroupId(0L);
                    call.setCallType((short) 6);
                    break;
                default:
                    call.setCalledGroupId(telProps.getGroupId());    // set called group
                    break;
            }
        } else {
            call.setCalledUser(0L);
            call.setCalledTelNoId(0L);    // no called number
            call.setCalledGroupId(defaultGroupId);
            call.setCallType((short) 0); // External call
        }
    }

    public MobileProcessService(final IMobileCDRRepository mobileCDRRepository) {
        this.mobileCDRRepository = mobileCDRRepository;
    }

    /**
     * Direction codes: 1 local, 2 province to province, 3 GSM, 4 international, 5 default for
     * Turkish numbers whose area code is below 100, such as the unset value 0.
     */
    private void setCallDirType(CallBean call, Phonenumber.PhoneNumber phoneNumber) {
        // If not a turkey country code its an International call
        if (phoneNumber.getCountryCode() != 90) {
            // International
            call.setCallDir((short) 4);
        } else {// If calland is turkey
            call.setCallDir((short) 5);  // Default value
            // Dividing the three-digit area code by 100 leaves its first digit, so 532 / 100 = 5
            // marks a GSM call.
            if ((call.getCalledAreaCode() / 100) == 5) {
                // If Area code starts with 5 its a GSM call
                call.setCallDir((short) 3);  // GSM
            } else if ((call.getCalledAreaCode() / 100) != 0) {
                // No directions from area code number 01X so skip
                String callerArea = mobileCDRRepository.getSiteAreaCodeByExtension(call.getPhoneNo());
                String calledArea = String.valueOf(call.getCalledAreaCode());
                // Matching area codes are local, and 212 and 216 also count as local to each other
                // in either direction.
                if (callerArea.equals(calledArea)) {
                    // If caller and called Area codes are the same its a Local Call
                    call.setCallDir((short) 1);
                } else if ((callerArea.equals("216") || callerArea.equals("212")) &&
                        (calledArea.equals("216") || calledArea.equals("212"))) {
                    // Calls between area codes 212 and 216 are treated as a Local Call
                    call.setCallDir((short) 1);
                } else {
                    // IL(Province) to Il (Province) Call
                    call.setCallDir((short) 2);
                }
            }
        }
    }

}
