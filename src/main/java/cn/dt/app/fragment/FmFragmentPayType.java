/*
 * Lets the user pick a payment method for the cart. The saved CartPayWay index checks the matching
 * radio button, and a tap saves the new index and closes the page.
 */
package cn.dt.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.util.AppUtil;

import com.umeng.analytics.MobclickAgent;

/**
 * 选择支付方式: 选中的方式存为"CartPayWay"(0支付宝 1微信 2银联 3鲜食币), 购物车读取它
 */
public class FmFragmentPayType extends BaseFragment {
	/** 按CartPayWay的顺序 */
	private static final int[] PAY_WAY_IDS = { R.id.payAlipay, R.id.payWechat, R.id.payUnion, R.id.payCoin };

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentPayType");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentPayType");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pay_type, null);
		((TextView) view.findViewById(R.id.titleText)).setText("选择支付方式");
		int payWay;
		// A stored value that is not a number falls back to 0, the first button. A number outside
		// 0-3 leaves every button unchecked.
		try {
			payWay = Integer.parseInt(AppUtil.getParam("CartPayWay", "0"));
		} catch (NumberFormatException e) {
			payWay = 0;
		}
		for (int i = 0; i < PAY_WAY_IDS.length; i++) {
			RadioButton button = (RadioButton) view.findViewById(PAY_WAY_IDS[i]);
			button.setChecked(i == payWay);
			// Copied into a final local so each listener saves its own index. With the button
			// order above, tapping the WeChat button saves 1.
			final int way = i;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtil.saveParam("CartPayWay", Integer.valueOf(way));
					getFragmentManager().popBackStackImmediate();
				}
			});
		}
		return view;
	}

	@Override
	protected void setData() {
	}
}
