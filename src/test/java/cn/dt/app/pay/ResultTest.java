package cn.dt.app.pay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The Alipay reply as the pay screens read it: each status gives its text, others the memo. */
public class ResultTest {

	@Test
	public void eachStatusGivesItsText() {
		assertEquals("支付成功", status("9000", ""));
		assertEquals("支付结果确认中", status("8000", ""));
		assertEquals("订单支付失败", status("4000", "系统繁忙"));
		assertEquals("用户中途取消", status("6001", "操作已经取消。"));
		assertEquals("网络连接出错", status("6002", ""));
		assertEquals("重复请求", status("5000", "重复请求"));
	}

	private static String status(String code, String memo) {
		return new Result("resultStatus={" + code + "};memo={" + memo + "};result={partner=\"2088\"&success=\"true\"}")
				.getResult();
	}
}
