/*
 * Persists a currency with its three-letter code, conversion factor, display names and signs,
 * active flags and rank. equals and hashCode identify a currency by its code alone. Two instances
 * with the code USD are therefore equal whatever their ids or other fields.
 * CampaignPromotionDiscountAmount relies on this when it compares amounts. Codes are compared
 * exactly, so case matters.
 */
package com.vmops.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A currency the platform can bill in, with its display details.
 */
@Entity
@Table(name = "currency_values")
public class CurrencyValue extends EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * Required, at most three characters, and the only field that equals and hashCode look at.
     */
    @Column(name = "currency_code", nullable = false, length = 3)
    private String currencyCode;

    /**
     * The column holds up to 19 digits with 4 after the point, so a factor such as 1.23456 cannot
     * be held exactly.
     */
    @Column(name = "conversion_factor", precision = 19, scale = 4)
    private BigDecimal conversionFactor;

    @Column(name = "active")
    private boolean active;

    @Column(name = "alt_sign")
    private String altSign;

    @Column(name = "currency_name")
    private String currencyName;

    @Column(name = "flag")
    private String flag;

    @Column(name = "fractional_unit")
    private String fractionalUnit;

    @Column(name = "fractional_unit_active")
    private boolean fractionalUnitActive;

    @Column(name = "long_currency_name")
    private String longCurrencyName;

    @Column(name = "number_to_basic")
    private String numberToBasic;

    @Column(name = "rank")
    private int rank;

    @Column(name = "sign")
    private String sign;

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public BigDecimal getConversionFactor() {
        return conversionFactor;
    }

    public void setConversionFactor(BigDecimal conversionFactor) {
        this.conversionFactor = conversionFactor;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getAltSign() {
        return altSign;
    }

    public void setAltSign(String altSign) {
        this.altSign = altSign;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getFractionalUnit() {
        return fractionalUnit;
    }

    public void setFractionalUnit(String fractionalUnit) {
        this.fractionalUnit = fractionalUnit;
    }

    public boolean isFractionalUnitActive() {
        return fractionalUnitActive;
    }

    public void setFractionalUnitActive(boolean fractionalUnitActive) {
        this.fractionalUnitActive = fractionalUnitActive;
    }

    public String getLongCurrencyName() {
        return longCurrencyName;
    }

    public void setLongCurrencyName(String longCurrencyName) {
        this.longCurrencyName = longCurrencyName;
    }

    public String getNumberToBasic() {
        return numberToBasic;
    }

    public void setNumberToBasic(String numberToBasic) {
        this.numberToBasic = numberToBasic;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    @Override
    public boolean equals(Object obj) {
        // Reads the other object's code through its getter, so a lazy proxy compares by its loaded
        // code. Example: EUR matches EUR, but EUR does not match eur.
        return obj instanceof CurrencyValue && currencyCode != null
                && currencyCode.equals(((CurrencyValue) obj).getCurrencyCode());
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares. Equal currencies therefore fall in the same
        // bucket when used in a HashSet or as HashMap keys.
        return currencyCode == null ? 0 : currencyCode.hashCode();
    }
}
