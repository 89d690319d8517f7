package cn.dt.app.pay;

/**
 * 微信支付配置
 */
public class Constants {
	// 微信开放平台的AppID是项目配置, 代码中无法得知; 这里是占位值, 发布前换成真实的AppID
	// (须与服务器在thirdparty_order_result里返回的appid一致)
	public static final String APP_ID = "wx0000000000000000";
}
