/*
 * Shows one meal from an order awaiting evaluation and lets the user rate it on three five-heart
 * rows plus a free-text comment, then posts the rating to "user/evaluate". setData(EvalOrder) must
 * store the item before the no-argument setData fills the name, category text and image, and
 * before confirm is pressed. Heart taps go through onClick to setbackground, which repaints a row
 * and records its score in start1..start3; eval reads those scores and the comment text. On
 * success it posts an "orderRefresh" event, pops this screen and makes the FmFragmentEvalOrder
 * list reload.
 */
package cn.dt.app.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.dt.app.AppFragmentManager;
import cn.dt.app.R;
import cn.dt.app.parser.MyEvalOrderParser;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.view.SimpleDraweeView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

public class FmFragmentEvalMeal extends BaseFragment implements View.OnClickListener {

	/** 点击的餐 */
	private MyEvalOrderParser.EvalOrder model;

	DisplayImageOptions options;// 异步加载图片

	private SimpleDraweeView mealImage;
	private TextView mealName;
	private TextView mealNiceName;

	private EditText contentEdit;

	/**
	 * First heart row; its score is kept in start1 and sent as "taste".
	 */
	private ImageButton start11;
	private ImageButton start12;
	private ImageButton start13;
	private ImageButton start14;
	private ImageButton start15;

	/**
	 * Second heart row; its score is kept in start2 and sent as "ordering_experience".
	 */
	private ImageButton start21;
	private ImageButton start22;
	private ImageButton start23;
	private ImageButton start24;
	private ImageButton start25;

	/**
	 * Third heart row; its score is kept in start3 and sent as "dining_experience".
	 */
	private ImageButton start31;
	private ImageButton start32;
	private ImageButton start33;
	private ImageButton start34;
	private ImageButton start35;

	/**
	 * Current score of each row, 1 to 5, written only by setbackground.
	 */
	private int start1 = 0;
	private int start2 = 0;
	private int start3 = 0;

	@Override
	public void onResume() {
		super.onResume();
		// Umeng page tracking; onPause ends the same page name.
		MobclickAgent.onPageStart("FmFragmentEvalMeal");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentEvalMeal");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.eval_meal, null);

		TextView titleText = (TextView) view.findViewById(R.id.titleText);
		titleText.setText("餐品评价");

		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_empty_140_140).showImageForEmptyUri(R.drawable.image_empty_140_140).showImageOnFail(R.drawable.image_empty_140_140).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(0)).build();

		mealImage = (SimpleDraweeView) view.findViewById(R.id.mealImage);
		mealName = (TextView) view.findViewById(R.id.mealName);
		mealNiceName = (TextView) view.findViewById(R.id.mealNiceName);

		contentEdit = (EditText) view.findViewById(R.id.evalContent);

		start11 = (ImageButton) view.findViewById(R.id.start11);
		start12 = (ImageButton) view.findViewById(R.id.start12);
		start13 = (ImageButton) view.findViewById(R.id.start13);
		start14 = (ImageButton) view.findViewById(R.id.start14);
		start15 = (ImageButton) view.findViewById(R.id.start15);

		start21 = (ImageButton) view.findViewById(R.id.start21);
		start22 = (ImageButton) view.findViewById(R.id.start22);
		start23 = (ImageButton) view.findViewById(R.id.start23);
		start24 = (ImageButton) view.findViewById(R.id.start24);
		start25 = (ImageButton) view.findViewById(R.id.start25);

		start31 = (ImageButton) view.findViewById(R.id.start31);
		start32 = (ImageButton) view.findViewById(R.id.start32);
		start33 = (ImageButton) view.findViewById(R.id.start33);
		start34 = (ImageButton) view.findViewById(R.id.start34);
		start35 = (ImageButton) view.findViewById(R.id.start35);

		start11.setOnClickListener(this);
		start12.setOnClickListener(this);
		start13.setOnClickListener(this);
		start14.setOnClickListener(this);
		start15.setOnClickListener(this);

		start21.setOnClickListener(this);
		start22.setOnClickListener(this);
		start23.setOnClickListener(this);
		start24.setOnClickListener(this);
		start25.setOnClickListener(this);

		start31.setOnClickListener(this);
		start32.setOnClickListener(this);
		start33.setOnClickListener(this);
		start34.setOnClickListener(this);
		start35.setOnClickListener(this);

		view.findViewById(R.id.titleBackButton).setOnClickListener(this);
		view.findViewById(R.id.evalConfirmButton).setOnClickListener(this);

		// Every row starts at five hearts, which also sets start1..start3 to 5, so a submit
		// without any tap sends 5 for each score.
		setbackground(1, 5);
		setbackground(2, 5);
		setbackground(3, 5);

		return view;
	}

	@Override
	protected void setData() {
		// 赋值
		if (model == null)
			return;
		mealName.setText(model.mdse_name);
		// The two category fields are joined with a Chinese enumeration comma.
		mealNiceName.setText(model.mdse_subgrid + "、" + model.mdse_smallgrid);

		JSONObject jo = model.jsonObject;

		// Prefers "icon2", falls back to "icon", and then to an empty string so Uri.parse never
		// receives null.
		String url = jo.getString("icon2");
		if (StringUtil.isEmpty(url)) {
			url = jo.getString("icon");
		}
		if (StringUtil.isEmpty(url)) {
			url = "";
		}
		mealImage.setImageURI(Uri.parse(url));
	}

	@Override
	public void onClick(View view) {
		// Each heart id maps to a (row, count) pair; for example start23 calls setbackground(2,
		// 3), which turns hearts 1 to 3 of row 2 orange, hearts 4 and 5 gray, and sets start2 to
		// 3.
		switch (view.getId()) {

		case R.id.start11:
			setbackground(1, 1);
			break;

		case R.id.start12:
			setbackground(1, 2);
			break;

		case R.id.start13:
			setbackground(1, 3);
			break;

		case R.id.start14:
			setbackground(1, 4);
			break;

		case R.id.start15:
			setbackground(1, 5);
			break;

		case R.id.start21:
			setbackground(2, 1);
			break;

		case R.id.start22:
			setbackground(2, 2);
			break;
		case R.id.start23:
			setbackground(2, 3);
			break;
		case R.id.start24:
			setbackground(2, 4);
			break;
		case R.id.start25:
			setbackground(2, 5);
			break;

		case R.id.start31:
			setbackground(3, 1);
			break;

		case R.id.start32:
			setbackground(3, 2);
			break;
		case R.id.start33:
			setbackground(3, 3);
			break;
		case R.id.start34:
			setbackground(3, 4);
			break;
		case R.id.start35:
			setbackground(3, 5);
			break;

		case R.id.evalConfirmButton:
			eval();
			break;

		case R.id.titleBackButton:
			// Hides the soft keyboard the comment field may have opened, then pops this fragment
			// off the back stack.
			CommonUtil.setHideInputMethod(mMainActivity);
			getFragmentManager().popBackStackImmediate();
			break;
		}
	}

	/**
	 * Index picks the row (1 to 3) and star the number of filled hearts (1 to 5); the local
	 * start1..start5 shadow the int fields, so the score is stored through this.startN. The first
	 * star hearts become orange and the rest gray; a star outside 1 to 5 is stored but nothing is
	 * repainted.
	 */
	private void setbackground(int index, int star) {
		ImageButton start1 = null, start2 = null, start3 = null, start4 = null, start5 = null;
		switch (index) {
		case 1:
			start1 = this.start11;
			start2 = this.start12;
			start3 = this.start13;
			start4 = this.start14;
			start5 = this.start15;
			this.start1 = star;
			break;
		case 2:
			start1 = this.start21;
			start2 = this.start22;
			start3 = this.start23;
			start4 = this.start24;
			start5 = this.start25;
			this.start2 = star;
			break;
		case 3:
			start1 = this.start31;
			start2 = this.start32;
			start3 = this.start33;
			start4 = this.start34;
			start5 = this.start35;
			this.start3 = star;
			break;
		}

		if (star == 1) {
			start1.setImageResource(R.drawable.heart_orange);
			start2.setImageResource(R.drawable.heart_gray);
			start3.setImageResource(R.drawable.heart_gray);
			start4.setImageResource(R.drawable.heart_gray);
			start5.setImageResource(R.drawable.heart_gray);
		} else if (star == 2) {
			start2.setImageResource(R.drawable.heart_orange);
			start1.setImageResource(R.drawable.heart_orange);
			start3.setImageResource(R.drawable.heart_gray);
			start4.setImageResource(R.drawable.heart_gray);
			start5.setImageResource(R.drawable.heart_gray);
		} else if (star == 3) {
			start3.setImageResource(R.drawable.heart_orange);
			start2.setImageResource(R.drawable.heart_orange);
			start1.setImageResource(R.drawable.heart_orange);
			start4.setImageResource(R.drawable.heart_gray);
			start5.setImageResource(R.drawable.heart_gray);
		} else if (star == 4) {
			start4.setImageResource(R.drawable.heart_orange);
			start2.setImageResource(R.drawable.heart_orange);
			start3.setImageResource(R.drawable.heart_orange);
			start1.setImageResource(R.drawable.heart_orange);
			start5.setImageResource(R.drawable.heart_gray);
		} else if (star == 5) {
			start5.setImageResource(R.drawable.heart_orange);
			start2.setImageResource(R.drawable.heart_orange);
			start3.setImageResource(R.drawable.heart_orange);
			start4.setImageResource(R.drawable.heart_orange);
			start1.setImageResource(R.drawable.heart_orange);
		}
	}

	/*
	 * 评价
	 */
	private void eval() {
		// The base params are built unsigned; the sign is computed below from the same values and
		// added last.
		RequestParams params = BaseUtil
				.getBaseRequestParamsNoSign(mMainActivity);
		params.put("order_id", model.order_id);
		params.put("mdse_id", model.mdse_id);
		params.put("taste", start1);
		params.put("ordering_experience", start2);
		params.put("dining_experience", start3);
		params.put("evaluate_comment", contentEdit.getText().toString());

		// Signature input joins each key directly to its value, e.g. a taste of 4 gives "taste4",
		// and ends with "clientandroid"; each value here must match what was put into params
		// above.
		String[] ss = { "order_id" + model.order_id,
				"mdse_id" + model.mdse_id, "taste" + start1,
				"ordering_experience" + start2, "dining_experience" + start3,
				"evaluate_comment" + contentEdit.getText().toString(),
				"clientandroid" };
		params.put("sign", BaseUtil.getSignNo(ss));

		final AsyncHttpClient client = new AsyncHttpClient();
		// The same tag goes to the loading dialog and to every toast of this request.
		final String tab = "tab04";
		// Every callback below cancels this dialog before showing a result.
		createLoadingDialog("提示", "努力提交中...", tab);
		client.post(BaseUtil.BASE_PATH + "user/evaluate", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, org.json.JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						cancelLoadingDialog();
						ToastUtil.showToastAllCustom(getActivity(), "评价失败：",
								tab);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// A non-JSON failure body is routed to the JSON overload with null, so
						// both failure kinds dismiss the dialog and show the same toast.
						onFailure(statusCode, headers, throwable, (org.json.JSONObject) null);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							org.json.JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						cancelLoadingDialog();
						try {
							// Any code other than 200 keeps the user on this screen and shows the
							// server message; 401 additionally logs the user out.
							if (response.getInt("code") != 200) {
								if (response.getInt("code") == 401) {
									ToastUtil.showToastAllCustom(
											getActivity(),
											response.getString("message"), tab);
									AppUtil.exitLogin(mMainActivity);
								} else {

									ToastUtil.showToastAllCustom(
											getActivity(),
											response.getString("message"), tab);
								}
								return;
							}
							ToastUtil.showToastAllCustom(getActivity(), "评价成功",
									tab);

							// When the view is already gone only the refresh event is posted,
							// since there is no view to schedule the delayed step on.
							if (getView() == null) {
								EventBus.getDefault().post("orderRefresh");
								return;
							}
							// After 500 ms the refresh event is posted, this fragment is popped,
							// and the list fragment found through AppFragmentManager has
							// onBackPressed called, which makes it fetch its list again.
							getView().postDelayed(new Runnable() {

								@Override
								public void run() {
									EventBus.getDefault()
											.post("orderRefresh");
									// The fragment can be detached during the delay, in which case
									// there is no manager to pop.
									if (getFragmentManager() != null) {
										getFragmentManager()
												.popBackStackImmediate();
									}
									FmFragmentEvalOrder frag = (FmFragmentEvalOrder) AppFragmentManager
											.getAppManager().getStracFragment(
													FmFragmentEvalOrder.class);
									if (frag != null) {
										frag.onBackPressed();
									}

								}
							}, 500);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Stores the item only; the views are filled later by the no-argument setData.
	 */
	public void setData(MyEvalOrderParser.EvalOrder _model) {
		this.model = _model;
	}
}
