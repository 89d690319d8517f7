package cn.dt.app.model;

/**
 * @ClassName: PayModel
 * 
 * @Description: 支付时需要的参数
 */

public class PayModel {

    /**
     * Every field is a String, amounts included.
     */
    public String body;//商品详细描述
    public String out_trade_no;//商户网站唯一订单号
    public String subject;//商品名称(产品标题)
    public String payment_type;//支付类型
    public String seller_id;//商户支付宝账号
    public String total_fee;//交易金额(价格)
    public String it_b_pay;//超时时间
    public String show_url = "";//商品展示地址
    public String sign_zfb;//商户对订单签名
    public String _input_charset;
    public String notify_url;
    public String partner;
    public String service;
    public String sign_type;
    
    public String retcode;//返回的代码
    public String retmsg;//返回的信息
    
    public String orderId;//订单号
    public String type;
    public String xml;
    
	/**
	 * 以下为微信支付的属性
	 * */
	public String prepayid;//预支付id
    public String noncestr;//随机码
    public String sign;//商家对要支付的信息的签名
    public String appid;//微信里面的appid
    public String timestamp;//生成签名的时间戳
    public String partnerid;//微信里面的商户id
    /**
     * Named package_w because package is a reserved word in Java.
     */
    public String package_w;//package字段
    
    /**
     * Defaults to "0" unless set.
     */
    public String istest = "0";
}
