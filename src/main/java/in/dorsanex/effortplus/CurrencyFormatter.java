package in.dorsanex.effortplus;

import android.text.TextUtils;

import java.text.NumberFormat;

/**
 * Text of a currency amount as currency fields show it: the currency symbol, then the number
 * grouped in the device's locale with two decimals, for example "₹1,234.50".
 */
public class CurrencyFormatter {

    private CurrencyFormatter() {
    }

    /**
     * A null or empty currency gives the number alone.
     */
    public static String format(double amount, String currency) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        String number = numberFormat.format(amount);
        if (TextUtils.isEmpty(currency)) {
            return number;
        }
        return currency + number;
    }
}
