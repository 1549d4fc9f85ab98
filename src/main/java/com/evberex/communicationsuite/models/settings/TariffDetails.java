/*
 * Serializable tariff detail line mapped to JSON by Jackson, with several fields read and written
 * under other JSON names. Overage volume and price are left out of JSON when null. Equality and
 * hash code cover eight of the fields, so two details that differ only in scope or overage values
 * count as equal.
 */
package com.evberex.communicationsuite.models.settings;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class TariffDetails implements Serializable {

    private static final long serialVersionUID = -2723580825684145219L;

    /**
     * Reading JSON accepts both "id" and "detailId" for this field.
     */
    @JsonAlias({"detailId"})
    private Integer id;

    private Integer tariffId;

    /**
     * Read from and written to JSON as "packageType".
     */
    @JsonProperty("packageType")
    private Integer type;

    private Integer volume;

    private String billItem;

    private String dailyUsageItem;

    /**
     * Read from and written to JSON as "visibleName".
     */
    @JsonProperty("visibleName")
    private String displayName;

    private String packageName;

    private Integer scope;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer overageVolume;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private BigDecimal overagePrice;

    /**
     * Repeats the alias on the setter so that "detailId" is accepted on input.
     */
    @JsonAlias({"detailId"})
    public void setId(final Integer id) {
        this.id = id;
    }

    @JsonProperty("packageType")
    public void setType(final Integer type) {
        this.type = type;
    }

    @JsonProperty("visibleName")
    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    /**
     * Compares id, tariffId, type, volume, billItem, dailyUsageItem, displayName and packageName.
     * Scope, overageVolume and overagePrice are ignored. The getClass check means an instance
     * never equals one of a subclass.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TariffDetails that = (TariffDetails) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(tariffId, that.tariffId) &&
                Objects.equals(type, that.type) &&
                Objects.equals(volume, that.volume) &&
                Objects.equals(billItem, that.billItem) &&
                Objects.equals(dailyUsageItem, that.dailyUsageItem) &&
                Objects.equals(displayName, that.displayName) &&
                Objects.equals(packageName, that.packageName);
    }

    /**
     * Hashes the same eight fields that equals compares, so equal details always share a hash
     * code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, tariffId, type, volume, billItem, dailyUsageItem, displayName, packageName);
    }
}
