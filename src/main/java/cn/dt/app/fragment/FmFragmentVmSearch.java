/*
 * Lets the user search vending machines by keyword and pick one from the results. searchByName
 * posts the keyword and stored GPS coordinates to the vm/search endpoint, and on success replaces
 * vmModellist. MyAdapter reads that field on every call, so notifyDataSetChanged redraws the list
 * from the new data. Tapping a row either hands the machine to an existing FmFragmentTab02 and
 * pops back, asking for confirmation first when VT_ID is "2", or opens the machine's detail view
 * when no FmFragmentTab02 is returned. For a preset keyword to be searched at once,
 * setData(String, String, String) must be called before the view is created.
 */
package cn.dt.app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dt.app.AppFragmentManager;
import cn.dt.app.R;
import cn.dt.app.parser.VmParser;
import cn.dt.app.parser.VmParser.VmModel;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.ContantValue;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search for vending machines by keyword, list the results, and hand the chosen machine to
 * FmFragmentTab02, or open its VmDetailFragment where FmFragmentTab02 is absent.
 */
public class FmFragmentVmSearch extends BaseFragment implements OnClickListener {

	private EditText searchEdit;
	private Button searchVmButton;
	private ListView vmListView;
	private LinearLayout noSearchVmLayout;
	private RelativeLayout titleLayout;
	/**
	 * Holds the last tapped row as a field because the confirm button's callback reads it later,
	 * after the dialog closes.
	 */
	private VmModel modelVm;

	private SharedPreferences sp;// 配置文件

	private MyAdapter mMyAdapter;
	/**
	 * Shared by the adapter and the search callback; it starts empty, so getCount returns 0 until
	 * the first search succeeds.
	 */
	private List<VmModel> vmModellist = new ArrayList<VmParser.VmModel>();

	private Button requestVm;
	private Button justThis;
	private TextView noDataText;
	private Dialog dialogVm;
	private String searchKey;
	/**
	 * Passed to every dialog and toast this fragment shows; defaults to "tab04" until setData
	 * overwrites it.
	 */
	private String fromPage = "tab04";

	private FmFragmentTab02 tab02;

	private String fromTab02SettingPage;

	/**
	 * The adapter is built here so it already exists when onCreateView attaches it and when a
	 * search callback notifies it.
	 */
	public FmFragmentVmSearch() {
		mMyAdapter = new MyAdapter();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentVmSearch"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		// The same flag is also set when the back button is pressed.
		ContantValue.isFirst = true;
		MobclickAgent.onPageEnd("FmFragmentVmSearch");
	}

	@Override
	protected void setData() {

	}

	/***
	 * 创建一个fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		sp = getActivity().getSharedPreferences("Common", Context.MODE_PRIVATE);

		View view = inflater.inflate(R.layout.vm_search, null);

		searchEdit = (EditText) view.findViewById(R.id.searchEdit);
		vmListView = (ListView) view.findViewById(R.id.vmListView);
		noSearchVmLayout = (LinearLayout) view.findViewById(R.id.noSearchVmLayout);
		titleLayout = (RelativeLayout) view.findViewById(R.id.title);
		searchVmButton = (Button) view.findViewById(R.id.searchVmButton);
		noDataText = (TextView) view.findViewById(R.id.noDataText);

		searchVmButton.setOnClickListener(this);

		view.findViewById(R.id.titleBackButton).setOnClickListener(this);
		view.findViewById(R.id.searchVmCancel).setOnClickListener(this);
		requestVm = (Button) view.findViewById(R.id.requestVm);
		requestVm.setOnClickListener(this);
		justThis = (Button) view.findViewById(R.id.justThis);
		justThis.setOnClickListener(this);
		// 判断是否传了关键字过来
		if (!StringUtil.isEmpty(searchKey)) {
			// A keyword supplied through setData is searched right away, before the adapter is
			// attached below; the results arrive asynchronously into vmModellist.
			searchEdit.setText(searchKey);
			searchByName();
		}

		vmListView.setAdapter(mMyAdapter);
		vmListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				ContantValue.isSC = false;
				// arg2 is the tapped row's position, which indexes vmModellist directly because
				// the adapter maps positions one to one.
				modelVm = vmModellist.get(arg2);

				if (modelVm != null) {

					tab02 = (FmFragmentTab02) AppFragmentManager.getAppManager().getStracFragment(FmFragmentTab02.class);

					if (tab02 != null) {
						// For VT_ID "2" the save, hand-over and pop steps run only when the
						// dialog's confirm button is pressed; cancel just closes the dialog and
						// leaves this page open.
						if ("2".equals(modelVm.VT_ID)) {

							dialogVm = AppUtil.createLoadingBtnDialog(mMainActivity, "提示", "该贩售机位于公司内，请确认您为该公司员工，可顺利取餐。", "确定",
									"取消", fromPage, new OnClickListener() {

										@Override
										public void onClick(View arg0) {
											AppUtil.cancelLoadingBtnDialog(dialogVm);

											// 保存自提机的信息
											if (!isLogin()) {
												// The machine is written to the private file "com"
												// only when isLogin() is false.
												setSaveCommon(modelVm, "com");
											}
											tab02.setCurrVm(modelVm.innerCode, fromPage, modelVm);
											// Order matters: this fragment is popped first, then
											// FmFragmentDefaultLocal, and FmFragmentMyVm refreshes
											// its list only if it is still present.
											getFragmentManager().popBackStackImmediate();
											AppFragmentManager.getAppManager().popBackStackFragment(
													FmFragmentDefaultLocal.class);
											FmFragmentMyVm myVmFm = (FmFragmentMyVm) AppFragmentManager.getAppManager()
													.getStracFragment(FmFragmentMyVm.class);
											if (myVmFm != null) {
												myVmFm.reloadList();
											}
										}
									}, new OnClickListener() {

										@Override
										public void onClick(View arg0) {
											AppUtil.cancelLoadingBtnDialog(dialogVm);
										}
									}, true, true);

							dialogVm.show();

						} else {

							// 保存自提机的信息
							if (!isLoginS()) {
								setSaveCommon(modelVm, "com");
							}
							ContantValue.isS = true;// C端

							tab02.setCurrVm(modelVm.innerCode, fromPage, modelVm);
							getFragmentManager().popBackStackImmediate();
							AppFragmentManager.getAppManager().popBackStackFragment(FmFragmentDefaultLocal.class);
							FmFragmentMyVm myVmFm = (FmFragmentMyVm) AppFragmentManager.getAppManager()
									.getStracFragment(FmFragmentMyVm.class);
							if (myVmFm != null) {
								myVmFm.reloadList();
							}
						}

					} else { // 没有 FmFragmentTab02 时, 像 FmFragmentDefaultLocal 的行一样打开机器详情
						// The machine's raw JSON object is what the detail view receives.
						mMainActivity.addVmDetailFragment(modelVm.jsonObject);
					}
				}
			}
		});

		TextView title = (TextView) view.findViewById(R.id.titleText);

		title.setText("搜索贩售机");

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleBackButton: // 返回
			getFragmentManager().popBackStackImmediate();

			CommonUtil.setHideInputMethod(mMainActivity);

			ContantValue.isFirst = true;
			break;
		case R.id.searchVmButton:// 搜索
			searchByName();
			break;
		case R.id.searchVmCancel:// 清除搜索框
			CommonUtil.setHideInputMethod(mMainActivity);
			searchEdit.setText("");
			break;
		case R.id.requestVm: // 提交需求
			mMainActivity.popBackAllFragments();
			mMainActivity.addFmFragmentMachine();
			break;
		case R.id.justThis:

			if (mMainActivity.isLogin()) {
				// Tab index 1 is selected only for a logged-in user, but this fragment is popped
				// in either case.
				mMainActivity.tabHost.setCurrentTab(1);
			}
			getFragmentManager().popBackStackImmediate();

			break;

		default:
			break;
		}
	}

	// 删除保存或登录常用贩售机
	protected void deletCommon(String string) {

		// Looks the file up by name in the app's private files directory; a missing file is only
		// logged.
		File newFileFile = getActivity().getFilesDir();
		File ff = new File(newFileFile, string);
		if (ff.exists()) {
			ff.getAbsoluteFile().delete();
		} else {
			Log.e("TAG", "fileD");
		}

	}

	// 保存常用贩售机
	protected void setSaveCommon(VmModel modelVm, String string) {

		Log.e("TAG", "保存modelVm:" + modelVm.innerCode);

		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {

			// MODE_PRIVATE replaces any existing file of that name, so only the latest machine is
			// kept.
			fos = getActivity().openFileOutput(string, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			// Serialization needs VmModel and all its fields to be Serializable; otherwise the
			// exception is caught below and nothing usable is written.
			oos.writeObject(modelVm);
			Log.e("TAG", "modelVm1:" + modelVm.innerCode);

		} catch (Exception e1) {
			// Failures are only printed, so the caller never learns whether the save succeeded.
			e1.printStackTrace();
		} finally {

			// 先关闭对象流，使缓冲的数据写入文件
			try {
				if (oos != null) {
					// Closing the object stream also closes fos, which makes the later close a
					// no-op; that second close still matters when the ObjectOutputStream
					// constructor threw and oos is null.
					oos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * 传入要搜索的字符串
	 * 
	 * @param searchKey
	 */
	public void setData(String searchKey, String fromPage, String fromTab02SettingPage) {
		this.searchKey = searchKey;
		this.fromPage = fromPage;
		this.fromTab02SettingPage = fromTab02SettingPage;
	}

	/**
	 * 根据关键字查询售卖机
	 */
	public void searchByName() {
		// This local shadows the field, so a search always uses the current text box, not the
		// keyword passed to setData.
		String searchKey = searchEdit.getText().toString();

		if (StringUtil.isEmpty(searchKey)) {
			ToastUtil.showToastAllCustom(getActivity(), "请输入搜索内容", fromPage);
			return;
		}

		CommonUtil.setHideInputMethod(getActivity());

		AsyncHttpClient client = new AsyncHttpClient();

		RequestParams params = BaseUtil.getBaseRequestVmParams(getActivity());

		params.put("location", searchKey);
		// "0" is passed as the default when no coordinate has been stored.
		params.put("x", AppUtil.getParam("LocationLongitudeGPS", "0"));
		params.put("y", AppUtil.getParam("LocationLatitudeGPS", "0"));

		// The signature covers each name joined to its value; for keyword "abc" with no stored
		// position the array is {"clientandroid", "locationabc", "x0", "y0"}.
		String[] paramsArray = { "clientandroid", "location" + searchKey,
				"x" + AppUtil.getParam("LocationLongitudeGPS", "0"),
				"y" + AppUtil.getParam("LocationLatitudeGPS", "0") };
		params.put("sign", BaseUtil.getSignNo(paramsArray));

		// Both the success and failure callbacks close this dialog.
		createLoadingDialog("提示", "努力加载中...", fromPage);

		client.post(BaseUtil.BASE_PATH + "vm/search", params, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				cancelLoadingDialog();
				ToastUtil.showToastAllCustom(getActivity(), "搜索贩售机失败", fromPage);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// String error bodies are routed to the JSON overload with a null body, so both
				// failure kinds hide the dialog and show the same toast.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				cancelLoadingDialog();
				try {
					if (response.getInt("code") == 200) {
						VmParser parser = new VmParser();
						// The field is replaced rather than filled; this works because the adapter
						// reads vmModellist afresh on each call.
						vmModellist = (List<VmModel>) parser.parser(response);

						if (vmModellist != null && vmModellist.size() > 0) {
							noSearchVmLayout.setVisibility(View.GONE);
						} else {
							noSearchVmLayout.setVisibility(View.VISIBLE);

							// Reached for a non-null empty result; the empty-result layout is
							// shown instead of the list.
							vmModellist.clear();
						}
						mMyAdapter.notifyDataSetChanged();

					} else if (response.getInt("code") == 401) {
						ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
						// A 401 code shows the server's message and logs the user out.
						AppUtil.exitLogin(mMainActivity);
					} else {
						// Any other code empties the list and shows the empty-result layout.
						vmModellist.clear();
						mMyAdapter.notifyDataSetChanged();
						noSearchVmLayout.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					// A response without "code" or "message" is only printed; the loading dialog
					// has already been closed.
					e.printStackTrace();
				}
			}
		});
	}

	public class MyAdapter extends BaseAdapter {
		/**
		 * -1 means no row is highlighted; a value is set only through setSelectItem.
		 */
		private int selectItem = -1;

		@Override
		public int getCount() {
			return vmModellist.size();
		}

		@Override
		public Object getItem(int pos) {
			return vmModellist.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View ConvertView, ViewGroup parent) {

			ViewHolder mViewHolder;
			// Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
			// when a row is first inflated.
			if (ConvertView == null) {
				mViewHolder = new ViewHolder();
				ConvertView = LayoutInflater.from(mMainActivity).inflate(R.layout.vm_item, null);
				mViewHolder.vmName = (TextView) ConvertView.findViewById(R.id.vmName);
				mViewHolder.vmAddress = (TextView) ConvertView.findViewById(R.id.vmAddress);
				mViewHolder.vmPadding = (TextView) ConvertView.findViewById(R.id.vmPadding);
				ConvertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) ConvertView.getTag();
			}

			VmModel mModel = vmModellist.get(pos);
			if (mModel != null) {
				// A machine with nodeName "Lobby" and innerCode "1024" is shown as "Lobby #1024".
				mViewHolder.vmName.setText(mModel.nodeName + " " + "#" + mModel.innerCode);

				mViewHolder.vmAddress.setText(mModel.nodeAddress);

				// Distances above 1000 are shown in whole km by integer division ("2500" gives
				// "2km"), and values above 1000 km are left blank ("1500000" gives 1500, so
				// blank). "1000" shows "1000m", while "0" or an empty value shows nothing.
				if (!StringUtil.isEmpty(mModel.DISTANCE) && Integer.parseInt(mModel.DISTANCE) > 1000) {
					if (Integer.parseInt(mModel.DISTANCE) / 1000 > 1000) {
						mViewHolder.vmPadding.setText("");
					} else {
						mViewHolder.vmPadding.setText(Integer.parseInt(mModel.DISTANCE) / 1000 + "km");
					}

				} else if (!StringUtil.isEmpty(mModel.DISTANCE) && !"0".equals(mModel.DISTANCE)) {
					mViewHolder.vmPadding.setText(mModel.DISTANCE + "m");
				} else {
					mViewHolder.vmPadding.setText("");

				}

				// The background is set on every call because a recycled row may still carry the
				// highlight from another position.
				if (pos == selectItem) {
					ConvertView.setBackgroundColor(Color.RED);
				} else {
					ConvertView.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			return ConvertView;
		}

		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;

		}

	}

	/**
	 * Caches a row's three text views so rebinding a recycled row skips the lookups.
	 */
	static class ViewHolder {
		public TextView vmName;
		public TextView vmAddress;
		public TextView vmPadding;
	}

}
