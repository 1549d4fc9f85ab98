/*
 * Serializable record of a tariff's fee over a period, keeping the start date, end date and fee as
 * plain strings. Equality and hashing use all five fields. Because the values are strings, two
 * entries match only when their text is identical.
 */
package com.evberex.communicationsuite.models.settings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.Objects;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class TariffFeeHistory implements Serializable {

    private static final long serialVersionUID = -6534802416586944601L;

    private Integer id;

    private Integer tariffId;

    /**
     * Kept as text, so equals compares the characters rather than parsed dates.
     */
    private String startDate;

    private String endDate;

    /**
     * Kept as text: a fee of "10.0" and one of "10.00" are not equal.
     */
    private String fee;

    /**
     * Compares all five fields with Objects.equals, so two null values count as equal. The
     * getClass check rejects subclasses.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TariffFeeHistory that = (TariffFeeHistory) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(tariffId, that.tariffId) &&
                Objects.equals(startDate, that.startDate) &&
                Objects.equals(endDate, that.endDate) &&
                Objects.equals(fee, that.fee);
    }

    /**
     * Hashes the same five fields that equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, tariffId, startDate, endDate, fee);
    }
}
