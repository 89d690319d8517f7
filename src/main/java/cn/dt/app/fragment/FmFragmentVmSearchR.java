/*
 * Fragment that searches vending machines by a typed keyword and lets the user add one of the
 * results as an active machine. searchByName posts the keyword and saved GPS coordinates to
 * vm/search, parses the reply into vmModellist and refreshes MyAdapter, which draws that list.
 * Tapping a row goes to settingCommonButtonClicked, which posts the machine's inner code to
 * user/addActiveVm and, on success, closes the search screens and reloads the lists of the home,
 * tab02 and my-machine fragments. setData has to be called before the view is created, because
 * onCreateView reads searchKey and fromPage once.
 */
package cn.dt.app.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dt.app.AppFragmentManager;
import cn.dt.app.MainActivity;
import cn.dt.app.R;
import cn.dt.app.fragment.home.HomePagerFragment;
import cn.dt.app.parser.VmParser;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此界面为搜索返回
 */
public class FmFragmentVmSearchR extends Fragment implements View.OnClickListener{

	private EditText searchEdit;
	private Button searchVmButton;
	private Button requestVm;
	private Button justThis;
	private ListView vmListView;
	private LinearLayout noSearchVmLayout;
	private RelativeLayout titleLayout;

	/**
	 * Loading dialog shared by both network calls; the response handlers dismiss it and most paths
	 * set it to null.
	 */
	private Dialog dialog; //对话框界面
	/**
	 * Confirmation dialog shown only for machines whose VT_ID is "2".
	 */
	private Dialog dialogVm; //对话框界面

	/**
	 * Passed to the dialog and toast helpers, and chosen again in onCreateView to pick the title
	 * and button colors.
	 */
	private String fromPage = "tab04"; //默认来自于tab04的嵌套
	private String searchKey; //搜索名称
	private String fromTab02SettingPage; //当tab从02来到的搜索页面时,需要添加参数

	/**
	 * Shared by the adapter and the click handler; searchByName may replace the whole list object,
	 * and the adapter still sees it because it reads this field on every call.
	 */
	private List<VmParser.VmModel> vmModellist = new ArrayList<VmParser.VmModel>(); //搜索出来的列表
	private MyAdapter mMyAdapter = new MyAdapter();

	@Override
	public void onResume() {
		super.onResume();
		// Page start and end are reported in pairs so analytics can time this screen.
		MobclickAgent.onPageStart("FmFragmentVmSearchR");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentVmSearchR");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.vm_search, null);

		searchEdit = (EditText) view.findViewById(R.id.searchEdit);
		vmListView = (ListView) view.findViewById(R.id.vmListView);
		noSearchVmLayout = (LinearLayout) view.findViewById(R.id.noSearchVmLayout);
		titleLayout = (RelativeLayout) view.findViewById(R.id.title);

		searchVmButton = (Button) view.findViewById(R.id.searchVmButton);
		searchVmButton.setOnClickListener(this);
		view.findViewById(R.id.titleBackButton).setOnClickListener(this);
		view.findViewById(R.id.searchVmCancel).setOnClickListener(this);
		requestVm = (Button) view.findViewById(R.id.requestVm);
		requestVm.setOnClickListener(this);
		justThis = (Button) view.findViewById(R.id.justThis);
		justThis.setOnClickListener(this);
		
		//当页面进入时设置默认搜索
		if (!StringUtil.isEmpty(searchKey)) {
			// A key passed in through setData is put in the box and searched at once; the request
			// is asynchronous, so its results arrive after the adapter below is already attached.
			searchEdit.setText(searchKey);
			searchByName();
		}
		
		vmListView.setAdapter(mMyAdapter);
		vmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The position indexes vmModellist directly, which matches the adapter because
				// getItem reads the same list.
				final VmParser.VmModel modelVm = vmModellist.get(position);
				if (modelVm != null) {
					// VT_ID "2" needs the user to confirm being an employee of the company where
					// the machine sits: confirm closes the dialog and submits innerCode, cancel
					// only closes it; every other type is submitted without asking.
					if ("2".equals(modelVm.VT_ID)) {
						//员工
						dialogVm = AppUtil.createLoadingBtnDialog(getActivity(), "提示", "该贩售机位于公司内，请确认您为该公司员工，可顺利取餐。", "确定", "取消", fromPage, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								AppUtil.cancelLoadingBtnDialog(dialogVm);
								settingCommonButtonClicked(modelVm.innerCode);
							}
						}, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								AppUtil.cancelLoadingBtnDialog(dialogVm);
							}
						}, true, true);
						dialogVm.show();
					}
					else {
						settingCommonButtonClicked(modelVm.innerCode);
					}
				}
			}
		});
		
		//初始化页面颜色
		if ("tab02".equals(fromPage)) {
			// "tab02" gets one color on the title bar and all three buttons; any other fromPage,
			// including the default "tab04", gets the other.
			titleLayout.setBackgroundColor(Color.parseColor("#fc6700"));
			searchVmButton.setBackgroundColor(Color.parseColor("#fc6700"));
			requestVm.setBackgroundColor(Color.parseColor("#fc6700"));
			justThis.setBackgroundColor(Color.parseColor("#fc6700"));
		}
		else {
			titleLayout.setBackgroundColor(Color.parseColor("#1c9fd6"));
			searchVmButton.setBackgroundColor(Color.parseColor("#1c9fd6"));
			requestVm.setBackgroundColor(Color.parseColor("#1c9fd6"));
			justThis.setBackgroundColor(Color.parseColor("#1c9fd6"));
		}
		
		((TextView)view.findViewById(R.id.titleText)).setText("搜索贩售机");
		
		return view;
	}
	
	/**
	 * 提交选中的贩售机
	 */
	private void settingCommonButtonClicked(String innerCodes) {
		// The empty check is on the search results, not on innerCodes; with no results only a
		// toast is shown.
		if (vmModellist != null && vmModellist.size() > 0) {
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = BaseUtil.getBaseRequestParamsNoSign(getActivity());
			params.put("inner_codes", innerCodes);
			// Each sign entry joins a parameter name with its value, e.g. inner code A01 gives
			// "inner_codesA01", and BaseUtil.getSignNo turns the array into the value sent as
			// "sign".
			String [] paramsArray = {"clientandroid", "inner_codes"+innerCodes};
			params.put("sign", BaseUtil.getSignNo(paramsArray));
			dialog = AppUtil.createLoadingDialog(getActivity(), "提示", "努力提交中...", fromPage);
			dialog.show();
			client.post(BaseUtil.BASE_PATH + "user/addActiveVm", params, new JsonHttpResponseHandler(){
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
					ToastUtil.showToastAllCustom(getActivity(), "设置失败", fromPage);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					// The text-body failure is routed to the JSON overload, so both kinds of
					// failure dismiss the dialog and show the same toast.
					onFailure(statusCode, headers, throwable, (JSONObject) null);
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

					super.onSuccess(statusCode, headers, response);
					try {
						if (response.getInt("code") != 200) {
							if (dialog != null) {
								dialog.dismiss();
								dialog = null;
							}
							ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), fromPage);
						}
						else {
							//直接返回到主界面
							getFragmentManager().popBackStackImmediate();
							// After this fragment is popped the dialog is dismissed, then the
							// search and default-local fragments are popped through
							// AppFragmentManager so the user lands back on the main screen.
							if (dialog != null) {
								dialog.dismiss();
							}
							
							//搜索和列表两个页面，更新之后关闭
							AppFragmentManager.getAppManager().popBackStackFragment(FmFragmentVmSearch.class);
							AppFragmentManager.getAppManager().popBackStackFragment(FmFragmentDefaultLocal.class);
							
							//如果需要更新我的贩售机
							FmFragmentMyVm myVmFm = (FmFragmentMyVm)AppFragmentManager.getAppManager().getStracFragment(FmFragmentMyVm.class); //获取fragment
							// Each fragment found in AppFragmentManager's stack is reloaded so it
							// shows the newly added machine; ones not on the stack are skipped.
							if (myVmFm != null) {
								myVmFm.reloadList();
							}
							final FmFragmentTab02 fm = (FmFragmentTab02)AppFragmentManager.getAppManager().getStracFragment(FmFragmentTab02.class); //获取fragment
							if (fm != null) {
								// fromReceiver is cleared before reloadMyVm runs.
								fm.fromReceiver = false;
								fm.reloadMyVm();
							}
							final HomePagerFragment homeFragment = (HomePagerFragment)AppFragmentManager.getAppManager().getStracFragment(HomePagerFragment.class);
							if (homeFragment != null) {
								// isFirst is set before reloadList runs.
								homeFragment.isFirst = true;
								homeFragment.reloadList();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				}
			});
		}
		else {
			ToastUtil.showToastAllCustom(getActivity(), "没有贩售机", fromPage);
		}
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.titleBackButton: //返回按钮
			
			// Back pops only this fragment; the keyboard is hidden afterwards so it does not stay
			// on the previous screen.
			getFragmentManager().popBackStackImmediate();
			CommonUtil.setHideInputMethod(getActivity()); //滞留的软键盘收回去
			break;
		case R.id.searchVmButton: //确定按钮
			
			searchByName();
			break;
		case R.id.searchVmCancel: //取消按钮
			
			CommonUtil.setHideInputMethod(getActivity());
			searchEdit.setText("");
			break;
		case R.id.requestVm: //请求贩售机
			
			// Both jump buttons save the same FromPageVmFirstShow flag, start MainActivity and
			// finish the current activity; they differ only in the JumpTab extra.
			AppUtil.saveParam("FromPageVmFirstShow", "1"); //更改来源
			Intent intent = new Intent(getActivity(), MainActivity.class);
			intent.putExtra("JumpTab", "tab2");
			startActivity(intent);
			getActivity().finish();
			break;
		case R.id.justThis: //就定这个了
			
			AppUtil.saveParam("FromPageVmFirstShow", "1"); //更改来源
			Intent intent1 = new Intent(getActivity(), MainActivity.class);
			intent1.putExtra("JumpTab", "tab0");
			startActivity(intent1);
			getActivity().finish();
			break;
		}
	}
	
	/**
	 * 外部传递数据
	 */
	public void setData(String searchKey, String fromPage, String fromTab02SettingPage) {
		// Only stores the values; they take effect in onCreateView, so this must run before the
		// view is created.
		this.searchKey = searchKey;
		this.fromPage = fromPage;
		this.fromTab02SettingPage = fromTab02SettingPage;
	}
	
	/**
	 * 搜索贩售机通用方法
	 */
	public void searchByName() {
		
		// The text is read from the box on each call, so the search key stored by setData is only
		// used as the starting text.
		String searchKey = searchEdit.getText().toString();
		if (StringUtil.isEmpty(searchKey)) {
			ToastUtil.showToastAllCustom(getActivity(), "请输入搜索内容", fromPage);
		}
		else {
			CommonUtil.setHideInputMethod(getActivity());
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = BaseUtil.getBaseRequestVmParams(getActivity());
			params.put("location", searchKey);
			//定位信息
			params.put("x", AppUtil.getParam("LocationLongitudeGPS", "0")); //经度
			params.put("y", AppUtil.getParam("LocationLatitudeGPS", "0")); //纬度
			// The same name-plus-value entries as the request parameters, e.g. key "mall" gives
			// "locationmall", fed to BaseUtil.getSignNo for the sign.
			String [] paramsArray = {"clientandroid", "location"+searchKey, "x"+AppUtil.getParam("LocationLongitudeGPS", "0"), "y"+AppUtil.getParam("LocationLatitudeGPS", "0")};
			params.put("sign", BaseUtil.getSignNo(paramsArray));
			// The dialog is dismissed in every handler below, failure or success, before the
			// result is used.
			dialog = AppUtil.createLoadingDialog(getActivity(), "提示", "努力加载中...", fromPage);
			dialog.show();
			client.post(BaseUtil.BASE_PATH + "vm/search", params, new JsonHttpResponseHandler(){
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
					ToastUtil.showToastAllCustom(getActivity(), "搜索贩售机失败", fromPage);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					// Routes the text-body failure to the JSON overload so both failure kinds
					// share one path.
					onFailure(statusCode, headers, throwable, (JSONObject) null);
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

					super.onSuccess(statusCode, headers, response);
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
					try {
						if (response.getInt("code") != 200) {
							// Code 401 shows the server's message in the "tab04" style and logs
							// the user out; other non-200 codes show the empty layout and clear
							// the old results.
							if (response.getInt("code") == 401) {
								ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
								AppUtil.exitLogin(getActivity());
							}
							else {
								noSearchVmLayout.setVisibility(View.VISIBLE);
								vmModellist.clear();
								mMyAdapter.notifyDataSetChanged();
							}
						}
						else {
							VmParser parser = new VmParser();
							// The parsed list replaces the field rather than being copied into it.
							vmModellist = (List<VmParser.VmModel>) parser.parser(response);
							if (vmModellist == null || vmModellist.size() <= 0) {
								noSearchVmLayout.setVisibility(View.VISIBLE);
								// A null result is swapped for an empty list so getCount and
								// getView never see null.
								vmModellist = new ArrayList<VmParser.VmModel>();
							}
							else {
								noSearchVmLayout.setVisibility(View.GONE);
							}
							mMyAdapter.notifyDataSetChanged();
						}
						
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * listview列表适配器
	 * 同时支持单选效果
	 */
	public class MyAdapter extends BaseAdapter {

		/**
		 * -1 means no row is selected; getView paints the row whose position equals this value.
		 */
		private int selectItem = -1;  
		@Override
		public int getCount() {

			// Always the current size of vmModellist, so notifyDataSetChanged after any change to
			// that list is enough.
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
			// Inflated rows keep their three TextViews in a ViewHolder tag, so recycled rows skip
			// findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.vm_item, null);
				holder.vmName = (TextView)convertView.findViewById(R.id.vmName);
				holder.vmAddress = (TextView)convertView.findViewById(R.id.vmAddress);
				holder.vmPadding = (TextView)convertView.findViewById(R.id.vmPadding);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			VmParser.VmModel model = vmModellist.get(position);
			if (model != null) {
				holder.vmName.setText(model.nodeName+" #"+model.innerCode);
				holder.vmAddress.setText(model.nodeAddress);
				// DISTANCE is a whole number of meters: "2500" gives 2500/1000 = 2, shown as "2km"
				// after integer division; "1500000" gives 1500, which is over 1000, so the text is
				// blank.
				if (!StringUtil.isEmpty(model.DISTANCE) && Integer.parseInt(model.DISTANCE) > 1000) { //如果距离大于1000,那么就要显示千米
					if (Integer.parseInt(model.DISTANCE) / 1000 > 1000) {
						holder.vmPadding.setText("");
					}
					else {
						holder.vmPadding.setText(Integer.parseInt(model.DISTANCE) / 1000 + "km");
					}
				}
				else {
					// At 1000 or below, an empty value or "0" shows nothing and any other value is
					// shown as is, e.g. "800" gives "800m".
					if (StringUtil.isEmpty(model.DISTANCE) || "0".equals(model.DISTANCE)) {
						holder.vmPadding.setText("");
					}
					else {
						holder.vmPadding.setText(model.DISTANCE+"m");
					}
				}
				//处理选中效果
				if (position == selectItem) {
					// The background is set in both branches because a recycled row may still
					// carry the previous row's color.
					convertView.setBackgroundColor(Color.RED);
				}
			    else {
			    	convertView.setBackgroundColor(Color.TRANSPARENT);
			    }
			}
			return convertView;
		}
		
		 /**
		  * Only stores the position; the highlight appears after the list is redrawn.
		  */
		 public void setSelectItem(int position) {  
		     this.selectItem = position;  
		 } 
	}
	
	/**
	 * Holds one row's views, attached to the row with setTag and read back with getTag when the
	 * row is reused.
	 */
	static class ViewHolder {
		public TextView vmName;
		public TextView vmAddress;
		public TextView vmPadding;
	}
}
