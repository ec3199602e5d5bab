package com.tordevio.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {

    /**
     * dividend / divisor to 2 decimal places (half up), without trailing zeros:
     * "60000000" / "12000000" gives "5", "59990000" / "12000000" gives "5".
     */
    public static String divide(String dividend, String divisor) {
        return new BigDecimal(dividend).divide(new BigDecimal(divisor), 2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }
}
