/*
 * Carries one call record: the caller and called numbers with their user, company, site and
 * department ids, the start, end and bill times, the duration and the direction. setAnswerCode
 * then classifies the call as 10, 20 or 30. That method reads callTable and duration, so both must
 * be set before it is called. Instances come from the Lombok builder or from setters.
 */
package com.evberex.communicationsuite.models.mobiles;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class CallBean implements Serializable {

    private static final long serialVersionUID = 4560825784849473451L;

    @Builder.Default
    private boolean process = true;

    private short callTable;
    private String pbxCallId;
    private String phoneNoFull;
    private String phoneNo;
    private long phoneUser;
    private int phoneCompany;
    private int phoneSite;
    private int phoneDepartment;
    private String calledNoFull;
    private String calledNo;
    private long calledTelNo;
    private int calledCountryCode;
    private int calledAreaCode;
    private long calledUser;
    private int calledCompany;
    private int calledSite;
    private int calledDepartment;
    private long calledTelNoId;
    private long calledGroupId;
    private LocalDateTime startDate;
    private LocalDateTime endDate;
    private LocalDateTime billDate;
    private long duration;
    private int answerCode;
    private short callType;

    private short callDir;
    private Integer sourceId;

    /**
     * Derives the answer code (10, 20 or 30) from the call duration and the
     * minimum duration below which a call counts as not answered.
     */
    public void setAnswerCode(final int minMissDuration, final int fraudRingTime) {

        try {

            // Tables 1 and 3 give the same codes as table 2. Taking minMissDuration as 5: a
            // duration of 8 gives 10, 3 gives 30, and 0 or a negative value gives 20. Any other
            // callTable leaves answerCode unchanged.
            if (callTable == 1 || callTable == 3) {

                // The strict comparison puts a duration equal to minMissDuration in the 30 band.
                // If minMissDuration is negative, a zero duration lands here and gets 10.
                if (duration > minMissDuration) {
                    answerCode = 10;
                } else if (duration == 0) {
                    answerCode = 20;
                } else if (duration > 0 && duration <= minMissDuration) {
                    answerCode = 30;
                } else {
                    answerCode = 20;
                }

            } else if (callTable == 2) {

                if (duration > minMissDuration) {
                    answerCode = 10;
                } else if (duration > 0 && duration <= minMissDuration) {
                    answerCode = 30;
                } else {
                    answerCode = 20;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
