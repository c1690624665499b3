/*
 * Price arithmetic through BigDecimal built from each double's string form, avoiding binary error:
 * add2 rounds half-up to two places (0.1 + 0.2 gives 0.3), while subtract2 returns the unrounded
 * difference.
 */
package com.melneza.litemall.common;

import java.math.BigDecimal;

public class PriceMath {
    public static double add2(double v1, double v2){
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.add(b2).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static Double subtract2(Double minuend, Double subtrahend){
        BigDecimal total      = new BigDecimal(minuend.toString());
        BigDecimal subtractBD = new BigDecimal(subtrahend.toString());

        return total.subtract(subtractBD).doubleValue();
    }
}
