/*
 * Turns doubles, BigDecimals and currency texts into AR CurrencyValue objects, rounded half-up to
 * two decimals; only the text form can carry a code other than DEFAULT_CODE.
 */
package dbquery;

import com.bmc.arsys.api.CurrencyValue;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Makes AR currency values from amounts and from currency texts such as "12.50 EUR" or "EUR;12.50".
 */
public class CurrencyFormat {

    public static final String DEFAULT_CODE = "USD";

    public static CurrencyValue format(double amount) {
        return format(BigDecimal.valueOf(amount));
    }

    public static CurrencyValue format(BigDecimal amount) {
        return new CurrencyValue(amount.setScale(2, RoundingMode.HALF_UP), DEFAULT_CODE, null, null);
    }

    public static CurrencyValue format(String text) {
        String[] parts = text.trim().split("[;\\s]+");
        // A first part that doesn't start with a sign, digit or dot is the code: "EUR;12.5" gives
        // amount 12.50 and code EUR.
        boolean codeFirst = parts.length > 1 && !parts[0].matches("[-+0-9.].*");
        String amount = parts[codeFirst ? 1 : 0];
        String code = parts.length > 1 ? parts[codeFirst ? 0 : 1] : DEFAULT_CODE;
        return new CurrencyValue(new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP), code, null, null);
    }
}
