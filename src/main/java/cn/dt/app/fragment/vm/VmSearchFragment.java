/*
 * Lists the user's saved machines, searches machines by a typed location and the stored GPS
 * position, and picks a machine from either list. The one ListView starts with vmAdapter, filled
 * from MenuManager's cache or a fresh load. A successful search switches it to searchResultAdapter
 * for the rest of the fragment's life. Tapping a saved machine, or a search result when logged in
 * on tab 1 or 2, pops all fragments and 500 ms later makes it the current machine and registers it
 * through setVmCommon. On other tabs, a logged-in tap on a result opens the detail screen instead,
 * and a logged-out tap only registers after checkLogin succeeds. Both server calls send a
 * signature built from key-plus-value strings of the posted fields.
 */
package cn.dt.app.fragment.vm;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import cn.dt.app.AppFragmentManager;
import cn.dt.app.R;
import cn.dt.app.fragment.BaseFragment;
import cn.dt.app.fragment.home.HomePagerFragment;
import cn.dt.app.manager.MenuManager;
import cn.dt.app.manager.MenuManager.VmLoadCallBack;
import cn.dt.app.parser.VmParser;
import cn.dt.app.parser.VmParser.VmModel;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;

public class VmSearchFragment extends BaseFragment {

	private EditText searchEdit;
	private View searchVmButton;
	private View searchVmCancel;
	private ListView listView;

	/**
	 * Both adapters share listView; nothing here switches back to vmAdapter after a search.
	 */
	private VmAdapter vmAdapter;
	private SearchResultAdapter searchResultAdapter;

	@Override
	protected void setData() {
		// Logged-out users get an empty list, because loadVm is never called.
		if (AppUtil.isLogin()) {
			loadVm();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_search_vm, null);
		searchEdit = (EditText) view.findViewById(R.id.searchEdit);
		searchVmButton = view.findViewById(R.id.searchVmButton);
		searchVmCancel = view.findViewById(R.id.searchVmCancel);

		searchVmCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				searchEdit.setText("");
			}
		});

		searchVmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				doSearch(searchEdit.getText().toString());
			}
		});

		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_NULL
						|| actionId == EditorInfo.IME_ACTION_SEARCH) {
					// A search or IME_NULL action with no key event returns false without
					// searching; only one that comes with a key event runs the search and is
					// consumed.
					if (event == null) {
						return false;
					} else {
						doSearch(searchEdit.getText().toString());
						return true;
					}
				} else {
					return false;
				}
			}
		});

		listView = (ListView) view.findViewById(R.id.listView);

		vmAdapter = new VmAdapter();
		searchResultAdapter = new SearchResultAdapter();

		listView.setAdapter(vmAdapter);

		return view;
	}

	private void loadVm() {

		// The saved list is not filled at all while the current tab index is 4.
		if (mMainActivity.tabHost.getCurrentTab() != 4) {

			JSONArray jsonArray = MenuManager.getInstance().getMyVm();
			// When the cache is empty, a load is started whose callback fills the list only if it
			// is still empty. The setVms call below runs at once anyway, and a null array shows
			// zero rows.
			if (jsonArray == null || jsonArray.size() == 0) {
				MenuManager.getInstance().loadMyVm(new VmLoadCallBack() {

					@Override
					public void vmLoaded(JSONObject result, Throwable throwable) {
						if (vmAdapter.getCount() == 0) {
							JSONArray jsonArray = MenuManager.getInstance()
									.getMyVm();
							vmAdapter.setVms(jsonArray);
						}
					}
				});
			}
			vmAdapter.setVms(jsonArray);
		}
	}

	private void doSearch(String searchKey) {
		CommonUtil.setHideInputMethod(getActivity());

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = BaseUtil
				.getBaseRequestVmParams(getActivity());
		params.put("location", searchKey);
		// Missing coordinates default to "0", and the same values go into the signature.
		params.put("x", AppUtil.getParam("LocationLongitudeGPS", "0"));
		params.put("y", AppUtil.getParam("LocationLatitudeGPS", "0"));

		// 签名
		String[] paramsArray = {
				"clientandroid",
				"location" + searchKey,
				"x" + AppUtil.getParam("LocationLongitudeGPS", "0"),
				"y" + AppUtil.getParam("LocationLatitudeGPS", "0") };
		params.put("sign", BaseUtil.getSignNo(paramsArray));
		createLoadingDialog("提示", "努力加载中...", "");
		client.post(BaseUtil.BASE_PATH + "vm/search", params,
				new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers,
							org.json.JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						cancelLoadingDialog();
						try {
							// 401 shows the server message and logs the user out; any other
							// non-200 code just closes the dialog with no message.
							if (response.getInt("code") != 200) {
								if (response.getInt("code") == 401) {

									ToastUtil.showToastAllCustom(getActivity(),
											response.getString("message"),"tab04");
									AppUtil.exitLogin(mMainActivity);
								}
							} else {
								org.json.JSONArray vms = response.getJSONObject("data")
										.getJSONArray("vms");

								JSONArray item = JSON
										.parseArray(vms.toString());

								// Switches the list to the search results, replacing the saved
								// machines.
								listView.setAdapter(searchResultAdapter);
								searchResultAdapter.setItem(item);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					};

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, org.json.JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						cancelLoadingDialog();
						ToastUtil.showToastAllCustom(getActivity(), "搜索贩售机失败","");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						onFailure(statusCode, headers, throwable, (org.json.JSONObject) null);
					}

				});
	}
	
	/**
	 * Registers one machine as active: posts a single inner_codes entry with vmtype "1" to
	 * user/addActiveVm, then asks the home page to reload.
	 */
	private void setVmCommon(JSONObject jsonObject){

		// Saved-list and search records may spell the key differently, so an empty INNER_CODE
		// falls back to inner_code.
		String innerCode = jsonObject.getString("INNER_CODE") ;
		if(StringUtil.isEmpty(innerCode)){
			innerCode = jsonObject.getString("inner_code") ;
		}
		
		JSONObject jo = new JSONObject();
		jo.put("inner_code",innerCode);
		jo.put("vmtype","1");
		
		JSONArray ja = new JSONArray();
		ja.add(jo);
		
		JSONObject param = new JSONObject();
		param.put("inner_codes", ja);
		
		AsyncHttpClient client = new AsyncHttpClient();
		
		RequestParams params = BaseUtil
				.getBaseRequestParamsNoSign(getActivity());
		params.put("inner_codes", param.toJSONString());

		// 签名
		String[] paramsArray = {"clientandroid","inner_codes" + param.toJSONString()};
		params.put("sign", BaseUtil.getSignNo(paramsArray));
		
		// Runs with no loading dialog. Any successful HTTP response refreshes the home list
		// whatever its code, and failures are silently ignored.
		client.post(BaseUtil.BASE_PATH + "user/addActiveVm", params,
				new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers,
							org.json.JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						
						HomePagerFragment fragment = (HomePagerFragment) AppFragmentManager.getAppManager().getStracFragment(HomePagerFragment.class);
						
						if(fragment != null){
							fragment.isFirst = true;
							fragment.reloadList();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, org.json.JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						
					}

				});
		
	}

	private class SearchResultAdapter extends BaseAdapter {

		private JSONArray item;

		public void setItem(JSONArray item) {
			this.item = item;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// No search yet means item is null, giving zero rows.
			return item == null ? 0 : item.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return item.getJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each holder is created once per inflated row and reused; setData rebinds its
			// jsonObject, so the click listener always acts on the row now shown.
			if (convertView == null) {
				convertView = View.inflate(mMainActivity,
						R.layout.cell_search_result_vm, null);
				ResultHolder vmHolder = new ResultHolder(convertView);
				convertView.setTag(vmHolder);
			}
			ResultHolder vmHolder = (ResultHolder) convertView.getTag();
			vmHolder.setData(getItem(position), position);
			return convertView;
		}

	}

	private class VmAdapter extends BaseAdapter {

		private JSONArray vms;

		public void setVms(JSONArray vms) {
			this.vms = vms;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return vms == null ? 0 : vms.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return vms.getJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(mMainActivity,
						R.layout.cell_search_vm, null);
				VmHolder vmHolder = new VmHolder(convertView);
				convertView.setTag(vmHolder);
			}
			VmHolder vmHolder = (VmHolder) convertView.getTag();
			vmHolder.setData(getItem(position), position);
			return convertView;
		}

	}

	private class VmHolder {

		TextView text;
		JSONObject jsonObject;

		public VmHolder(View itemView) {
			text = (TextView) itemView.findViewById(R.id.text);
			itemView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {

					// Pops to the root first; 500 ms later the tapped machine becomes current and
					// is registered as active.
					mMainActivity.popBackAllFragments();
					v.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							MenuManager.getInstance().setCurrentMachine(jsonObject);
							setVmCommon(jsonObject);			
						}
					}, 500);
				}
			});
		}

		public void setData(JSONObject item, int position) {
			this.jsonObject = item;
			VmModel model = VmParser.setObjectForVm(item);
			text.setText(model.nodeName);
		}

	}

	private class ResultHolder {

		TextView name;
		TextView address;
		TextView distance;
		JSONObject jsonObject;

		public ResultHolder(View itemView) {
			name = (TextView) itemView.findViewById(R.id.name);
			address = (TextView) itemView.findViewById(R.id.address);
			distance = (TextView) itemView.findViewById(R.id.distance);

			itemView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Logged in: on tabs other than 1 and 2 the result opens the detail screen; on
					// tab 1 or 2 it is picked and registered directly, as for a saved machine.
					if(mMainActivity.isLoginWithOutActvity())
					{
						if(mMainActivity.tabHost.getCurrentTab()!=2&&mMainActivity.tabHost.getCurrentTab()!=1){
							mMainActivity.addVmDetailFragment(jsonObject);
						}else{
							mMainActivity.popBackAllFragments();
							v.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									MenuManager.getInstance().setCurrentMachine(jsonObject);
									setVmCommon(jsonObject);
								}
							}, 500);
						}
					}else{
						// Logged out: after popping, registration happens only if checkLogin
						// returns true and the tab is 1 or 2. The machine is still made current
						// 500 ms later either way.
						mMainActivity.popBackAllFragments();
						if(mMainActivity.checkLogin())
						{
							if(mMainActivity.tabHost.getCurrentTab()==2||mMainActivity.tabHost.getCurrentTab()==1){
								setVmCommon(jsonObject);	
							}
						}
						v.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								MenuManager.getInstance().setCurrentMachine(jsonObject);
							}
						}, 500);
					}
					
				}
			});
		}

		public void setData(JSONObject item, int position) {
			this.jsonObject = item;
			VmModel model = VmParser.setObjectForVm(item);

			name.setText(model.nodeName);
			address.setText(model.nodeAddress);
			distance.setText(model.DISTANCE);

			// Distances are whole meters. Over 1000 they show as truncated kilometers, so "2500"
			// becomes 2500/1000 = 2, shown as "2km". Above 1000 km, such as "1500000" giving 1500,
			// the text is blank. "850" shows as "850m", "1000" as "1000m", and an empty or "0"
			// value as blank.
			if (!StringUtil.isEmpty(model.DISTANCE)
					&& Integer.parseInt(model.DISTANCE) > 1000) {
				if (Integer.parseInt(model.DISTANCE) / 1000 > 1000) {
					distance.setText("");
				} else
					distance.setText(Integer.parseInt(model.DISTANCE) / 1000
							+ "km");
			} else if (!StringUtil.isEmpty(model.DISTANCE)
					&& !"0".equals(model.DISTANCE)) {
				distance.setText(model.DISTANCE + "m");
			} else
				distance.setText("");
		}

	}

}
