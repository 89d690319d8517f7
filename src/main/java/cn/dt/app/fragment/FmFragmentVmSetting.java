/*
 * Shows a list of nearby vending machines, lets the user tag each one, and sends the tags to the
 * server. When the view is created, search() posts coordinates to "vm/nearby", parses the reply
 * into vmModellist and refreshes MyAdapter, which renders that same list. The two checkboxes on
 * each row change flags on the shared models in place. The submit button then turns the list into
 * JSON with packageVm() and posts it to "user/addActiveVm". On success the fragment pops itself
 * and several related fragments and reloads any listing fragments still held.
 */
package cn.dt.app.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dt.app.AppFragmentManager;
import cn.dt.app.R;
import cn.dt.app.fragment.home.HomePagerFragment;
import cn.dt.app.parser.VmParser;
import cn.dt.app.parser.VmParser.VmModel;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FmFragmentVmSetting extends BaseFragment implements
		OnClickListener {
	public static final String ACTION_BACK_BOARD = "cn.dt.app.FmFragmentVmSearch";
	private ListView vmListView;
	/**
	 * Shared by search() (which replaces it with the parsed result), the adapter (which reads it
	 * on every call), the checkbox listeners (which change its models' flags) and packageVm()
	 * (which serializes those flags).
	 */
	private List<VmModel> vmModellist = new ArrayList<VmModel>();
	private RelativeLayout titleLayout;
	/**
	 * The adapter reads the vmModellist field directly, so notifyDataSetChanged() alone picks up a
	 * list that search() has reassigned.
	 */
	private MyAdapter mMyAdapter = new MyAdapter();
	private Button settingVmButtom;
	/**
	 * Loading dialog used by both requests; each request overwrites it, and the failure paths null
	 * it after dismissing.
	 */
	private Dialog dialog;
	private Dialog dialogVm;
	/**
	 * Optional centre point supplied through setData(); when it is null, search() falls back to
	 * the stored location.
	 */
	private VmModel model;
	/**
	 * Model of the row whose checkbox was last tapped, read from the checkbox tag.
	 */
	private VmModel modelVm;
	/**
	 * Page tag passed to every dialog and toast; getView() also compares it with "tab02".
	 */
	private String fromPage = "tab04";

	@Override
	protected void setData() {
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentVmSetting");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentVmSetting");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.vm_setting, null);
		vmListView = (ListView) view.findViewById(R.id.vmListView);
		titleLayout = (RelativeLayout) view.findViewById(R.id.title);
		settingVmButtom = (Button) view.findViewById(R.id.settingVmButtom);
		settingVmButtom.setOnClickListener(this);
		view.findViewById(R.id.titleBackButton).setOnClickListener(this);
		vmListView.setAdapter(mMyAdapter);
		((TextView) view.findViewById(R.id.titleText)).setText("设置贩售机");

		// The request is sent each time the view is created, so the list is fetched again whenever
		// the view is rebuilt.
		search();
		return view;
	}

	@Override
	public void onClick(View arg0) {

		switch (arg0.getId()) {
		case R.id.settingVmButtom:
			settingCommonButtonClicked();
			break;
		case R.id.titleBackButton:
			getFragmentManager().popBackStackImmediate();
			break;

		}
	}

	/**
	 * Must be called before the view is created, because search() reads model and fromPage from
	 * onCreateView().
	 */
	public void setData(VmModel model, String fromPage) {
		this.fromPage = fromPage;
		this.model = model;
	}

	/**
	 * The sign is computed over "clientandroid", "x"+x and "y"+y. For example, with no model and
	 * no stored longitude, x is "116.471001", so the second entry is "x116.471001".
	 */
	public void search() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = BaseUtil.getBaseRequestVmParams(getActivity());
		String[] paramsArray = new String[3];
		paramsArray[0] = "clientandroid";
		String x = AppUtil.getParam("LocationLongitude", "116.471001");
		String y = AppUtil.getParam("LocationLatitude", "39.915699");
		// The model's coordinates take priority over the stored location; appending "" turns them
		// into the strings that are sent and signed.
		if (model != null) {
			x = model.x + "";
			y = model.y + "";
		}
		params.put("x", x);
		params.put("y", y);
		paramsArray[1] = "x" + x;
		paramsArray[2] = "y" + y;
		// The signed strings are built from the same x and y values as the posted parameters, so
		// any new parameter has to be added to both.
		params.put("sign", BaseUtil.getSignNo(paramsArray));

		dialog = AppUtil.createLoadingDialog(getActivity(), "提示", "努力加载中...",
				fromPage);
		dialog.show();
		client.post(BaseUtil.BASE_PATH + "vm/nearby", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						if (dialog != null)
							dialog.dismiss();
						ToastUtil.showToastAllCustom(getActivity(),
								"获取附近贩售机失败", fromPage);
						vmListView.setVisibility(View.GONE);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						// A non-JSON failure body is forwarded to the JSON overload with a null
						// object, so both failure paths dismiss the dialog, show the toast and
						// hide the list.
						onFailure(statusCode, headers, throwable, (JSONObject) null);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							if (dialog != null)
								dialog.dismiss();
							// Code 200 parses the list, 401 shows the server message and logs the
							// user out, and any other code hides the list and shows the message.
							if (response.getInt("code") == 200) {
								VmParser parser = new VmParser();
								// Replaces the list reference rather than filling the old list;
								// the adapter follows it through the field.
								vmModellist = (List<VmModel>) parser
										.parser(response);
								if (vmModellist != null	&& vmModellist.size() > 0) {
									vmListView.setVisibility(View.VISIBLE);
									mMyAdapter.notifyDataSetChanged();
								} else {
									vmListView.setVisibility(View.GONE);
									ToastUtil.showToastAllCustom(getActivity(),"附近没有贩售机", fromPage);
								}
							} else if(response.getInt("code") == 401){
								// The 401 toast uses the fixed "tab04" page tag rather than
								// fromPage.
								ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
								AppUtil.exitLogin(mMainActivity);
							} else {
								vmListView.setVisibility(View.GONE);
								ToastUtil.showToastAllCustom(getActivity(),
										response.getString("message"), fromPage);
							}
						} catch (JSONException e) {
							// The dialog has already been dismissed at the top of the try, so a
							// malformed response only leaves a stack trace.
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Each model becomes {"inner_code", "vmtype"}, with vmtype "1" when isCommon is set, "0" when
	 * isNoCommon is set, and "-1" otherwise. For example, rows A (common), B (not common) and C
	 * (neither) give {"inner_codes":[{A,"1"},{B,"0"},{C,"-1"}]}. If a JSONException is thrown,
	 * null is returned.
	 */
	private JSONObject packageVm() {
		JSONArray ja = new JSONArray();
		JSONObject jsonObj = null;
		try {
			for (int i = 0; i < vmModellist.size(); i++) {
				JSONObject obj = new JSONObject();
				VmModel model = vmModellist.get(i);
				// isCommon is tested first, so it decides the type if both flags are ever true.
				if (model.isCommon) {
					obj.put("inner_code", model.innerCode);
					obj.put("vmtype", "1");
					ja.put(obj);
				} else if (model.isNoCommon) {
					obj.put("inner_code", model.innerCode);
					obj.put("vmtype", "0");
					ja.put(obj);
				} else {
					obj.put("inner_code", model.innerCode);
					obj.put("vmtype", "-1");
					ja.put(obj);
				}
			}
			jsonObj = new JSONObject();
			jsonObj.put("inner_codes", ja);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	// 设置常用贩售机
	private void settingCommonButtonClicked() {
		// A null or empty list skips the request and only shows a toast.
		if (vmModellist != null && vmModellist.size() > 0) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = BaseUtil
					.getBaseRequestParamsNoSign(getActivity());
			params.put("inner_codes", packageVm());
			// The signed string is "inner_codes" followed by the JSON text, so it must match the
			// object posted under the same key.
			String[] paramsArray = { "clientandroid", "inner_codes" + packageVm().toString() };
			params.put("sign", BaseUtil.getSignNo(paramsArray));
			dialog = AppUtil.createLoadingDialog(getActivity(), "提示",
					"努力提交中...", fromPage);
			dialog.show();
			client.post(BaseUtil.BASE_PATH + "user/addActiveVm", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							if (dialog != null) {
								dialog.dismiss();
								// Nulling the field lets later null checks skip an already
								// dismissed dialog.
								dialog = null;
							}
							ToastUtil.showToastAllCustom(getActivity(), "设置失败",
									fromPage);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							onFailure(statusCode, headers, throwable, (JSONObject) null);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							try {
								if (response.getInt("code") == 200) {
									// This fragment is popped first, then the search and
									// default-location fragments are removed through the app's
									// stack manager. Each listing fragment still held is then
									// refreshed, and each lookup is null-checked because that
									// fragment may not be on the stack.
									getFragmentManager().popBackStackImmediate();
									if (dialog != null)
										dialog.dismiss();
									AppFragmentManager.getAppManager().popBackStackFragment(FmFragmentVmSearch.class);
									AppFragmentManager.getAppManager().popBackStackFragment(FmFragmentDefaultLocal.class);
									final FmFragmentMyVm myVmFm = (FmFragmentMyVm)
											AppFragmentManager.getAppManager().getStracFragment(FmFragmentMyVm.class);
									if(myVmFm != null){
										myVmFm.reloadList();
									}
									HomePagerFragment fragment = (HomePagerFragment) AppFragmentManager.getAppManager().getStracFragment(HomePagerFragment.class);
									if (fragment != null) {
										fragment.isFirst = true;
										fragment.reloadList();
									}
									FmFragmentTab02 fm = (FmFragmentTab02)AppFragmentManager.getAppManager().getStracFragment(FmFragmentTab02.class);
									if(fm != null){
										fm.fromReceiver = false;
										fm.reloadMyVm();
									}
								} else {
									if (dialog != null) {
										dialog.dismiss();
										dialog = null;
									}
									ToastUtil.showToastAllCustom(getActivity(),
											response.getString("message"),
											fromPage);
								}
							} catch (JSONException e) {
								// On a parse error the dialog is dismissed but left non-null,
								// unlike the failure paths.
								e.printStackTrace();
								if (dialog != null)
									dialog.dismiss();
							}
						}
					});
		} else {
			ToastUtil.showToastAllCustom(getActivity(), "没有贩售机", fromPage);
		}
	}

	public class MyAdapter extends BaseAdapter {
		/**
		 * Index of the row painted red in getView(); -1 highlights no row.
		 */
		private int selectItem = -1;

		@Override
		public int getCount() {
			return vmModellist.size();
		}

		@Override
		public Object getItem(int position) {
			return vmModellist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The holder is created once per inflated row and kept in its tag, so recycled rows
			// skip the findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.vm_setting_item, null);
				holder.vmName = (TextView) convertView.findViewById(R.id.vmName);
				holder.vmAddress = (TextView) convertView
						.findViewById(R.id.vmAddress);
				holder.vmDistance = (TextView) convertView
						.findViewById(R.id.vmDistance);
				holder.vmCommon = (CheckBox) convertView
						.findViewById(R.id.vmCommon);
				holder.vmNoCommon = (CheckBox) convertView
						.findViewById(R.id.vmNoCommon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			VmModel model = vmModellist.get(position);
			if("tab02".equals(fromPage)){
				holder.vmCommon.setButtonDrawable(R.drawable.radio_button_selector); 
				holder.vmNoCommon.setButtonDrawable(R.drawable.radio_button_selector);
			} else {
				holder.vmCommon.setButtonDrawable(R.drawable.radio_button_selector); 
				holder.vmNoCommon.setButtonDrawable(R.drawable.radio_button_selector);
			}
			if (model != null) {
				holder.vmName.setText(model.nodeName + "#" + model.innerCode);
				holder.vmAddress.setText(model.nodeAddress);
				// DISTANCE is parsed as a double and truncated to whole metres, so "152.8" shows
				// "152m"; an empty value shows blank.
				holder.vmDistance.setText(StringUtil.isEmpty(model.DISTANCE) ? "" : (int) Double.parseDouble(model.DISTANCE) + "m");
				if(position == selectItem ){    
	                //如果position==当前的position就改变颜色   
	                convertView.setBackgroundColor(Color.RED);  
	            }else{   
	                //否则就用原来的颜色   
	                convertView.setBackgroundColor(Color.TRANSPARENT);
	            }
				holder.vmCommon.setChecked(model.isCommon);
				// Tagging the checkbox with the row's model lets the listener find the model
				// currently bound to this recycled view.
				holder.vmCommon.setTag(model);
				holder.vmCommon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						modelVm = (VmModel) arg0.getTag();
						// Rows are matched by innerCode. The tapped row's isCommon is toggled, and
						// turning it on clears that row's isNoCommon. Every other row has isCommon
						// cleared, so at most one row is marked common after a tap.
						for (int i = 0; i < vmModellist.size(); i++) {
							VmModel m = vmModellist.get(i);
							if (m.innerCode.equals(modelVm.innerCode)) {
								if (m.isCommon) {
									vmModellist.get(i).isCommon = false;
								} else {
									vmModellist.get(i).isCommon = true;
									vmModellist.get(i).isNoCommon = false;
								}
							} else {
								vmModellist.get(i).isCommon = false;
							}
						}
						// The notice appears only when the tapped model has VT_ID "2" and was just
						// turned on. Both buttons only close it, so the new flag stays either way.
						if("2".equals(modelVm.VT_ID) 
								&& modelVm.isCommon){
							dialogVm = AppUtil.createLoadingBtnDialog(mMainActivity, "提示", "该贩售机位于公司内，请确认您为该公司员工，可顺利取餐。", "确定", "取消", 
									fromPage,new OnClickListener() {
										@Override
										public void onClick(View arg0) {
											AppUtil.cancelLoadingBtnDialog(dialogVm);
										}
									}, new OnClickListener() {
										@Override
										public void onClick(View arg0) {
											AppUtil.cancelLoadingBtnDialog(dialogVm);
										}
									}, true, true);
							dialogVm.show();
						}
						// Redraws every row so the checkboxes cleared on other rows update as
						// well.
						mMyAdapter.notifyDataSetChanged();
					}
				});

				holder.vmNoCommon.setChecked(model.isNoCommon);
				holder.vmNoCommon.setTag(model);
				holder.vmNoCommon.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						modelVm = (VmModel) arg0.getTag();
						// Unlike the common checkbox, other rows are left alone, so several rows
						// can be marked; turning one on clears that row's isCommon.
						for (int i = 0; i < vmModellist.size(); i++) {
							VmModel m = vmModellist.get(i);
							if (m.innerCode.equals(modelVm.innerCode)) {
								if (m.isNoCommon) {
									vmModellist.get(i).isNoCommon = false;
								} else {
									vmModellist.get(i).isNoCommon = true;
									vmModellist.get(i).isCommon = false;
								}
							}
						}
						// Same notice as for the common checkbox, shown when a VT_ID "2" row was
						// just turned on.
						if("2".equals(modelVm.VT_ID) 
								&& modelVm.isNoCommon){
							dialogVm = AppUtil.createLoadingBtnDialog(mMainActivity, "提示", "该贩售机位于公司内，请确认您为该公司员工，可顺利取餐。", "确定", "取消", 
									fromPage,new OnClickListener() {
										@Override
										public void onClick(View arg0) {
											AppUtil.cancelLoadingBtnDialog(dialogVm);
										}
									}, new OnClickListener() {
										@Override
										public void onClick(View arg0) {
											AppUtil.cancelLoadingBtnDialog(dialogVm);
										}
									}, true, true);
									dialogVm.show();
						}
						// Redraws the rows so the tapped row's common checkbox reflects the
						// cleared flag.
						mMyAdapter.notifyDataSetChanged();
					}
				});

			}

			return convertView;
		}

		/**
		 * Only stores the index; the caller must call notifyDataSetChanged() for the highlight to
		 * appear.
		 */
		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
		}
	}

	/**
	 * Caches the row's child views so that getView() can rebind a recycled row without searching
	 * its layout again.
	 */
	static class ViewHolder {
		public TextView vmName;
		public TextView vmAddress;
		public TextView vmDistance;
		public CheckBox vmCommon;
		public CheckBox vmNoCommon;
	}

	private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	private static HashMap<Integer, VmModel> commonVmModel = new HashMap<Integer, VmModel>();
}
