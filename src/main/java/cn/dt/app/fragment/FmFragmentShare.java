/*
 * Share page for one meal order that has not been collected yet. The caller passes the order and
 * source page through setData(model, fromPage). The no-argument setData then fills the labels from
 * that model. The share button builds a text message from the same fields and passes it, with the
 * view2share region, to ShareUtil. The pickup code is mergedCode when it is not empty, otherwise
 * food_code.
 */
package cn.dt.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.parser.NoTakeMealParser;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.ContantValue;
import cn.dt.app.util.StringUtil;
import cn.sharesdk.onekeyshare.ShareUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.umeng.analytics.MobclickAgent;

public class FmFragmentShare extends BaseFragment implements View.OnClickListener {
	private TextView mealName,mealNickName,mealFoodCode,mealAddress,mealGetDate,mealNameNode,shareBut;
	/**
	 * Defaults to tab04 until setData(model, fromPage) replaces it.
	 */
	private String fromPage = "tab04";
	private EditText shareContent;
	private NoTakeMealParser.NoTakeMealModel model;
	private TextView titleText;
	private LinearLayout titleLayout;

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentShare");
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentShare");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.share, null);
		shareContent = (EditText) view.findViewById(R.id.shareContent);
		mealName = (TextView) view.findViewById(R.id.mealName);
		mealNickName = (TextView) view.findViewById(R.id.mealNickName);
		mealFoodCode = (TextView) view.findViewById(R.id.mealFoodCode);
		mealAddress = (TextView) view.findViewById(R.id.mealAddress);
		mealNameNode = (TextView) view.findViewById(R.id.mealNameNode);
		mealGetDate = (TextView) view.findViewById(R.id.mealGetDate);
		titleLayout = (LinearLayout) view.findViewById(R.id.title);
		view.findViewById(R.id.titleBackButton).setOnClickListener(this);
		shareBut=(TextView) view.findViewById(R.id.shareBut);
		shareBut.setOnClickListener(this);
		titleText=(TextView) view.findViewById(R.id.titleText);
		titleText.setText("订单分享");
		return view;
	}

	@Override
	protected void setData() {
		// With no model the labels keep their layout text, and a later share tap would fail on the
		// null model.
		if(model!=null){
			mealName.setText(model.mdse_name);
			mealAddress.setText(""+model.node_address);
			// For example, an empty mergedCode with food_code 1234 shows "取餐码：1234".
			mealFoodCode.setText("取餐码："+(StringUtil.isEmpty(model.mergedCode)?(""+model.food_code):model.mergedCode));
			mealNameNode.setText(model.node_name+" #"+model.inner_code);
			// The pickup window is a fixed text appended after the date, not a value from the
			// model.
			mealGetDate.setText("取餐时间："+model.food_date+" 11:30-22:30");
		}
		
	}
	
	/**
	 * Must be called before the fragment's data is loaded: both the labels and the share message
	 * read this model.
	 */
	public void setData(NoTakeMealParser.NoTakeMealModel model, String fromPage) {
		this.model = model;
		this.fromPage = fromPage;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shareBut:
			// The message reuses mealName's current label and the same mergedCode-or-food_code
			// choice as the screen, adds address, date and machine number, and sends them with the
			// view2share region.
			ContantValue.isText=true;
			ShareUtil.getInstance().share(getActivity(), "鲜食登场，午餐新概念", mealName.getText().toString()+" 取餐地址："+model.node_address+",取餐码："+(StringUtil.isEmpty(model.mergedCode)?model.food_code:model.mergedCode)+",取餐时间："+model.food_date+" 11:30-22:30 机器号："+model.inner_code,getView().findViewById(R.id.view2share));
			break;
		case R.id.titleBackButton:
			// Hides the keyboard, which shareContent may have opened, before leaving the page.
			CommonUtil.setHideInputMethod(getActivity());
			getFragmentManager().popBackStackImmediate();
			break;
		default:
			break;
		}
	}

	private void sendRequest() {
		AsyncHttpClient client = new AsyncHttpClient();
			client.post(BaseUtil.BASE_PATH + "user/gift",
					null);
	}
}
