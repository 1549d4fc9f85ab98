/*
 * Serializable dashboard log or alert entry in which every JSON-visible field is written only when
 * non-null. The alertDegree, series and level fields never reach JSON. Besides Lombok's no-args
 * constructor, all-args constructor and builder, three hand-written constructors fill different
 * subsets. Whatever a constructor leaves unset simply drops out of the output.
 */
package com.evberex.communicationsuite.models.dashboards;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class Log implements Serializable {

    private static final long serialVersionUID = 7268890574417608593L;

    @JsonInclude(NON_NULL)
    private Integer isColored;

    @JsonInclude(NON_NULL)
    private String seriesName;

    @JsonInclude(NON_NULL)
    private String subject;

    @JsonInclude(NON_NULL)
    private String alertLevel;

    @JsonInclude(NON_NULL)
    private String resetTime;

    @JsonInclude(NON_NULL)
    private String icon;

    @JsonInclude(NON_NULL)
    private Long seriesId;

    @JsonInclude(NON_NULL)
    private String setTime;

    /**
     * Kept for server-side use only; the alert level that JSON exposes is the separate alertLevel
     * string.
     */
    @JsonIgnore
    private Integer alertDegree;

    @JsonInclude(NON_NULL)
    private String body;

    @JsonInclude(NON_NULL)
    private Long alertDefinitionId;

    @JsonIgnore
    private List<?> series;

    @JsonIgnore
    private String level;

    /**
     * Fills only the two ignored fields, so an instance built this way serializes to an empty JSON
     * object, because every other field is null and NON_NULL drops it.
     */
    public Log(List<?> seriesToSet, String levelToSEt) {
        this.series = seriesToSet;
        this.level = levelToSEt;
    }

    /**
     * Leaves isColored and resetTime null, so neither key appears in this entry's JSON.
     */
    public Log(Long seriesIdToSet, String seriesNameToSet, Integer alertDegreeToSet, String subjectToSet, String setTimeToSet) {
        this.seriesId = seriesIdToSet;
        this.seriesName = seriesNameToSet;
        this.alertDegree = alertDegreeToSet;
        this.subject = subjectToSet;
        this.setTime = setTimeToSet;
    }

    public Log(Long seriesIdToSet, String seriesNameToSet, Integer alertDegreeToSet, String subjectToSet, String setTimeToSet, Integer isColoredToSet, String resetTimeToSet) {
        this.seriesId = seriesIdToSet;
        this.seriesName = seriesNameToSet;
        this.alertDegree = alertDegreeToSet;
        this.subject = subjectToSet;
        this.setTime = setTimeToSet;
        this.isColored = isColoredToSet;

        // Only this constructor substitutes "-". For example, a null reset time yields resetTime
        // "-", so the key is still written, while the setter and builder keep a null and the key
        // is omitted.
        if (resetTimeToSet == null){
            this.resetTime = "-";
        }
        else{
            this.resetTime = resetTimeToSet;
        }
    }
}
