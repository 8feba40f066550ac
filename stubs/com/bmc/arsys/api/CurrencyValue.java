/*
 * Stand-in for the BMC Remedy AR System Java API (com.bmc.arsys.api): only the members this project
 * calls. An amount with its currency code.
 */
package com.bmc.arsys.api;

import java.math.BigDecimal;

public class CurrencyValue {

    private final BigDecimal value;
    private final String currencyCode;

    public CurrencyValue(BigDecimal value, String currencyCode, Timestamp conversionDate, Object functionalValues) {
        this.value = value;
        this.currencyCode = currencyCode;
    }

    public BigDecimal getValue() {
        return value;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    @Override
    public String toString() {
        return String.format("%s %s", value.toPlainString(), currencyCode).trim();
    }
}
