package cn.dt.app.util;

import java.math.BigDecimal;

/**
 * 精确的金额运算
 */
public class BigDecimalUtil {

	public static double mul(double a, double b) {
		return new BigDecimal(Double.toString(a)).multiply(new BigDecimal(Double.toString(b))).doubleValue();
	}

	/** a/b，四舍五入保留 scale 位小数 */
	public static String divString(double a, double b, int scale) {
		return new BigDecimal(Double.toString(a)).divide(new BigDecimal(Double.toString(b)), scale, BigDecimal.ROUND_HALF_UP).toPlainString();
	}
}
