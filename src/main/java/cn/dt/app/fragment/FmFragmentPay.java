/*
 * Pays for an existing order. setData(PayModel) stores the order, and the overriding setData()
 * shows its number, amount and payment method. The pay button hands the order number and type to a
 * new PayManager. Its callbacks drive the loading dialog and the outcome. Success pops this page
 * and then calls mMainActivity.addWillGetOrderFragment(); every failure callback closes the dialog
 * and shows one failure toast.
 */
package cn.dt.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.manager.PayManager;
import cn.dt.app.model.PayModel;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;

/**
 * 支付: 为已生成的订单付款(PayManager重新取支付信息并拉起对应的支付方式)
 */
public class FmFragmentPay extends BaseFragment {
	private PayModel model;

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentPay");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentPay");
	}

	public void setData(PayModel model) {
		this.model = model;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pay, null);
		((TextView) view.findViewById(R.id.titleText)).setText("支付");
		view.findViewById(R.id.payButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay();
			}
		});
		return view;
	}

	@Override
	protected void setData() {
		if (model == null) {
			return;
		}
		((TextView) getView().findViewById(R.id.orderId)).setText(model.orderId);
		if (!StringUtil.isEmpty(model.total_fee)) {
			((TextView) getView().findViewById(R.id.totalFee)).setText("￥" + model.total_fee);
		}
		String payWay = "";
		// In model.type, 1 is 鲜食币, 2 Alipay, 3 WeChat Pay and 4 UnionPay. Any other value leaves
		// the label empty.
		if ("1".equals(model.type)) {
			payWay = "鲜食币";
		} else if ("2".equals(model.type)) {
			payWay = "支付宝";
		} else if ("3".equals(model.type)) {
			payWay = "微信支付";
		} else if ("4".equals(model.type)) {
			payWay = "银联支付";
		}
		((TextView) getView().findViewById(R.id.payType)).setText(payWay);
	}

	private void pay() {
		// A missing model or empty order number is rejected before any request is made.
		if (model == null || StringUtil.isEmpty(model.orderId)) {
			ToastUtil.showToastAllCustom(mMainActivity, "订单无效", "");
			return;
		}
		PayManager payManager = PayManager.newInstance();
		payManager.setCurrentAcitity(mMainActivity);
		payManager.setPaymentCallBack(new PayManager.PaymentCallBack() {
			@Override
			public void onRequestOrderStart() {
				createLoadingDialog("提示", "努力加载中...", "");
			}

			@Override
			public void onExecutePay() {
				// The dialog closes once the payment step itself starts.
				cancelLoadingDialog();
			}

			@Override
			public void onPaySuccess(String orderId) {
				cancelLoadingDialog();
				ToastUtil.showToastAllCustom(mMainActivity, "支付成功", "");
				// The pop is immediate, so this page is already gone from the back stack when
				// addWillGetOrderFragment runs.
				getFragmentManager().popBackStackImmediate();
				mMainActivity.addWillGetOrderFragment();
			}

			@Override
			public void onPayFailure() {
				payFailure();
			}

			@Override
			public void onRequestOrderFailure() {
				payFailure();
			}

			@Override
			public void onRequestOrderFailure(JSONObject jsonObject) {
				payFailure();
			}
		});
		// 已有订单: 按订单号重新取支付信息再支付
		payManager.repayOrder(model.orderId, model.type);
	}

	/**
	 * Shared by all three failure callbacks, so a failure while fetching the order looks to the
	 * user the same as a failed payment.
	 */
	private void payFailure() {
		cancelLoadingDialog();
		ToastUtil.showToastAllCustom(mMainActivity, "支付失败", "");
	}
}
