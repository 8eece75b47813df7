/*
 * Converts money between text, exact long minor units and Vault's double, keeping all arithmetic
 * in longs or BigDecimal.
 */
package net.torvibex.buyorders;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class Money {
    private Money(){}
    /**
     * Throws when value has more decimals than scale: "12.5" at scale 2 gives 1250, but "12.345"
     * fails.
     */
    public static long parseMinor(String value,int scale){return new BigDecimal(value).setScale(scale,RoundingMode.UNNECESSARY).movePointRight(scale).longValueExact();}
    public static long multiply(long unitMinor,long quantity){return Math.multiplyExact(unitMinor,quantity);}
    /**
     * Rounds half up: 16000 at 5 gives 800, and 125 at 2.5 gives 3.125, which rounds to 3.
     */
    public static long percent(long minor,double percent){return BigDecimal.valueOf(minor).multiply(BigDecimal.valueOf(percent)).movePointLeft(2).setScale(0,RoundingMode.HALF_UP).longValueExact();}
    public static double toVault(long minor,int scale){return BigDecimal.valueOf(minor,scale).doubleValue();}
    public static String display(long minor,int scale){return "$"+BigDecimal.valueOf(minor,scale).toPlainString();}
}
