package cn.dt.app.model;

import java.io.Serializable;

/**
 * @ClassName: InvoiceModel
 * 
 * @Description: 开发票信息
 */
public class InvoiceModel implements Serializable{
	/**
	 * Keep this fixed, or previously serialized instances stop deserializing.
	 */
	private static final long serialVersionUID = 1L;

	public String sendtype;//发票领取方式
	public String title;//抬头
	public String person;//名字
	public String mobile;//手机号码
	public String address;//收货地址（包括省市）
}
