/*
 * Shows one past order. setData(MyOrder) stores the order, and the overriding setData() copies
 * each field into the inflated layout, replacing blank values with a dash. The product icon is
 * loaded through the main activity's image loader. Nothing is filled if no order was stored.
 */
package cn.dt.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.parser.MyOrderParser;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.DateUtil;
import cn.dt.app.util.StringUtil;

import com.umeng.analytics.MobclickAgent;

/**
 * 我的订单详情: 显示一条历史订单(MyOrderParser.MyOrder)
 */
public class FmFragmentMyOrderInfo extends BaseFragment {
	private MyOrderParser.MyOrder myOrder;

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentMyOrderInfo");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentMyOrderInfo");
	}

	public void setData(MyOrderParser.MyOrder myOrder) {
		this.myOrder = myOrder;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so layout parameters on the root element of my_order_info are
		// not applied.
		View view = inflater.inflate(R.layout.my_order_info, null);
		((TextView) view.findViewById(R.id.titleText)).setText("订单详情");
		return view;
	}

	@Override
	protected void setData() {
		if (myOrder == null) {
			return;
		}
		View view = getView();
		// The dashed text also feeds DateUtil.getChinaDayOfWeek, so a missing date passes "-" to
		// it.
		String foodDate = text(myOrder.food_date);
		((TextView) view.findViewById(R.id.foodDate)).setText(foodDate + " " + DateUtil.getChinaDayOfWeek(foodDate));
		((TextView) view.findViewById(R.id.vmName)).setText(text(myOrder.node_name) + "#" + text(myOrder.inner_code));
		((TextView) view.findViewById(R.id.vmAddress)).setText(text(myOrder.node_address));
		((TextView) view.findViewById(R.id.mdseName)).setText(text(myOrder.mdse_name));
		((TextView) view.findViewById(R.id.mdseDesc)).setText(text(myOrder.mdse_subgrid) + "、" + text(myOrder.mdse_smallgrid) + "、" + text(myOrder.mdse_staplefood));
		((TextView) view.findViewById(R.id.sellingPrice)).setText("￥" + text(myOrder.selling_price));
		((TextView) view.findViewById(R.id.payPrice)).setText("￥" + text(myOrder.pay_price));
		((TextView) view.findViewById(R.id.couponName)).setText(text(myOrder.coupon_name));
		((TextView) view.findViewById(R.id.payTypeName)).setText(text(myOrder.pay_type_name));
		((TextView) view.findViewById(R.id.orderStatus)).setText(text(myOrder.order_status_desc));
		((TextView) view.findViewById(R.id.foodCode)).setText(text(myOrder.food_code));
		((TextView) view.findViewById(R.id.orderId)).setText(text(myOrder.order_id));
		((TextView) view.findViewById(R.id.created)).setText(text(myOrder.created));
		((TextView) view.findViewById(R.id.modified)).setText(text(myOrder.modified));
		if (!StringUtil.isEmpty(myOrder.icon)) {
			// BaseUtil.replaceIconPath rewrites the icon path to the 140-140_general_order3
			// variant. One empty drawable serves while loading, for an empty URI and on failure,
			// with corner radius 0.
			mMainActivity.imageLoader.displayImage(BaseUtil.replaceIconPath(myOrder.icon, "140-140_general_order3"),
					(ImageView) view.findViewById(R.id.mdseIcon),
					initOptions(R.drawable.image_empty_140_140, R.drawable.image_empty_140_140, R.drawable.image_empty_140_140, 0));
		}
	}

	/** 空值显示为"-" */
	private String text(String value) {
		// The literal text "null" counts as empty, so a field that arrives as "null" shows "-"
		// instead of the word.
		return StringUtil.isEmpty(value) || "null".equals(value) ? "-" : value;
	}
}
