/*
 * Shows the vending machines near a location and lets the user mark them, then submits the marks
 * to the server. search() posts longitude and latitude plus a signature to "vm/nearby" and parses
 * the reply into vmModellist. MyAdapter draws that list with two checkboxes per row, and their
 * click handlers write the isCommon and isNoCommon flags straight into the shared models. The
 * submit button runs settingCommonButtonClicked(), which turns those flags into JSON with
 * packageVm() and posts it to "user/addActiveVm". setData() has to be called before the view is
 * created, because onCreateView reads fromPage and search() reads model.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dt.app.AppFragmentManager;
import cn.dt.app.MainActivity;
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

public class FmFragmentVmSettingR extends Fragment implements View.OnClickListener{
	private ListView vmListView;
	/**
	 * Replaced as a whole by each successful search. The adapter reads this field directly, and
	 * the checkbox handlers change flags on its elements, which packageVm() later reads back.
	 */
	private List<VmModel> vmModellist=new ArrayList<VmParser.VmModel>();
	private MyAdapter mMyAdapter=new MyAdapter();
	/**
	 * Loading dialog used by both network requests; each new request overwrites it.
	 */
	private Dialog dialog;
	/**
	 * Confirmation dialog for machines whose VT_ID is "2". Its buttons close whichever dialog was
	 * assigned here last.
	 */
	private Dialog dialogVm;
	private RelativeLayout titleLayout;
	private Button settingVmButtom;
	
	private LinearLayout converVmSettingLayout;
	
	/**
	 * Optional machine from setData(); when it is not null, its x and y replace the stored
	 * location in search().
	 */
	private VmModel model;
	/**
	 * Model of the row whose checkbox was clicked last, taken from the checkbox tag.
	 */
	private VmModel modelVm;
	/**
	 * "tab02" picks the first colour scheme and any other value the second; the value is also
	 * passed to every toast and dialog.
	 */
	private String fromPage="tab04";
	
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentVmSettingR"); //统计页面
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentVmSettingR"); //统计页面
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.vm_setting,null);
		vmListView=(ListView)view.findViewById(R.id.vmListView);
		titleLayout=(RelativeLayout)view.findViewById(R.id.title);
		settingVmButtom=(Button)view.findViewById(R.id.settingVmButtom);
		converVmSettingLayout=(LinearLayout)view.findViewById(R.id.converVmSettingLayout);
		settingVmButtom.setOnClickListener(this);
		view.findViewById(R.id.titleBackButton).setOnClickListener(this);
		view.findViewById(R.id.coverButton).setOnClickListener(this);
		vmListView.setAdapter(mMyAdapter);
		((TextView)view.findViewById(R.id.titleText)).setText("设置贩售机");
		
		// Colours are set only once, here, so a fromPage passed to setData() after the view exists
		// does not change them.
		if ("tab02".equals(fromPage)){
			titleLayout.setBackgroundColor(Color.parseColor("#fc6700"));
			settingVmButtom.setBackgroundColor(Color.parseColor("#fc6700"));
		}else{
			titleLayout.setBackgroundColor(Color.parseColor("#1c9fd6"));
			settingVmButtom.setBackgroundColor(Color.parseColor("#1c9fd6"));
		}
		
		// Runs on every view creation, so the list is fetched again whenever the view is rebuilt.
		search();
		return view;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.coverButton:
				// Hides the guide overlay that is shown after the first non-empty load.
				converVmSettingLayout.setVisibility(View.GONE);
			break;
			case R.id.titleBackButton:
				getFragmentManager().popBackStackImmediate();
				break;
			case R.id.settingVmButtom:
				settingCommonButtonClicked();
				break;
			default:
				break;
		}
	}
	
	/**
	 * model may be null, in which case search() uses the saved location.
	 */
	public void setData(VmModel model,String fromPage){
		this.fromPage=fromPage;
		this.model=model;
	}
	
	public void search(){
		AsyncHttpClient client = new AsyncHttpClient();
		
		RequestParams params=BaseUtil.getBaseRequestVmParams(getActivity());
		
		
		// The signature input is the client tag followed by each value prefixed with its key, in
		// the same order as the x and y params. Example with nothing stored and no model:
		// {"clientandroid", "x116.471001", "y39.915699"}.
		String[] paramsArray=new String[3];
		paramsArray[0]="clientandroid";
		
		String x=AppUtil.getParam("LocationLongitude", "116.471001");
		String y=AppUtil.getParam("LocationLatitude", "39.915699");
		
		if (model!=null){
			 // String concatenation turns the model's coordinates into text whatever their numeric
			 // type.
			 x=""+model.x;
			 y=""+model.y;
		}
		
		params.put("x", x);
		params.put("y", y);
		
		paramsArray[1]="x"+x;
		paramsArray[2]="y"+y;
		
		params.put("sign", BaseUtil.getSignNo(paramsArray));
		
		dialog=AppUtil.createLoadingDialog(getActivity(), "提示", "努力加载中...", fromPage);
		dialog.show();
		
		client.post(BaseUtil.BASE_PATH+"vm/nearby", params, new JsonHttpResponseHandler(){
	        @Override
	        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	            super.onFailure(statusCode, headers, throwable, errorResponse);
	            if (dialog!=null){
					dialog.dismiss();
				}
	            ToastUtil.showToastAllCustom(getActivity(), "获取附近贩售机失败", fromPage);
	            vmListView.setVisibility(View.GONE);
	        }
	        @Override
	        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
	            // A failure with a plain-text body is sent to the JSON failure handler with a null
	            // body, so both failure kinds show the same toast and hide the list.
	            onFailure(statusCode, headers, throwable, (JSONObject) null);
	        }
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	            super.onSuccess(statusCode, headers, response);
	            try {
	            	if (dialog!=null){
						dialog.dismiss();
					}
					// A code of 401 shows the server message and logs the user out. Any other code
					// that is not 200 hides the list and shows the message.
					if (response.getInt("code")!=200){
						if (response.getInt("code")==401){
							ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
				            AppUtil.exitLogin(getActivity());//清除数据
						}else{
							vmListView.setVisibility(View.GONE);
							ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), fromPage);
						}
					}else{
						VmParser parser=new VmParser();
						vmModellist=(List<VmModel>)parser.parser(response);
						if (vmModellist!=null && vmModellist.size()>0){
							vmListView.setVisibility(View.VISIBLE);
							mMyAdapter.notifyDataSetChanged();
							
							// The stored flag defaults to "0", so the overlay shows once and then
							// the flag is set to "1" for every later load.
							if (AppUtil.getParam("ShowCoverVmSetting", "0").equals("0")){
								converVmSettingLayout.setVisibility(View.VISIBLE);
								
								AppUtil.saveParam("ShowCoverVmSetting", "1");
							}
						}else{
							vmListView.setVisibility(View.GONE);
							ToastUtil.showToastAllCustom(getActivity(), "附近没有贩售机", fromPage);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
	    });
	}
	
	
	/**
	 * Builds one entry per row, even for unmarked rows: vmtype is "1" if isCommon is set,
	 * otherwise "0" if isNoCommon is set, otherwise "-1". Example rows A (common), B (not common),
	 * C (unmarked) give {"inner_codes":[{A,"1"},{B,"0"},{C,"-1"}]}. It returns null if a
	 * JSONException happens before jsonObj is assigned.
	 */
	private JSONObject packageVm(){
    	JSONArray ja=new JSONArray();
    	JSONObject jsonObj=null;
    	try {
    		JSONObject obj=null;
        	for (int i=0;i<vmModellist.size();i++){
        		obj=new JSONObject();
        		VmModel item=vmModellist.get(i);
        		if (item.isCommon){
        			obj.put("inner_code", item.innerCode);
        			obj.put("vmtype", "1");
        			ja.put(obj);
        		}else if (item.isNoCommon){
        			obj.put("inner_code", item.innerCode);
        			obj.put("vmtype", "0");
        			ja.put(obj);
        		}else{
        			obj.put("inner_code", item.innerCode);
        			obj.put("vmtype", "-1");
        			ja.put(obj);
        		}
        	}
        	jsonObj=new JSONObject();
        	jsonObj.put("inner_codes", ja);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return jsonObj;
    }
	
	private void settingCommonButtonClicked(){
		if (vmModellist!=null && vmModellist.size()>0){
			AsyncHttpClient client = new AsyncHttpClient();
	    	RequestParams params=BaseUtil.getBaseRequestParamsNoSign(getActivity());
	    	
	    	params.put("inner_codes", packageVm());
	    	
	    	// The signature input is "inner_codes" joined to the JSON text of a second packageVm()
	    	// call built from the same list.
	    	String[] paramsArray={"clientandroid", "inner_codes"+packageVm().toString()};
	    	 
	    	params.put("sign", BaseUtil.getSignNo(paramsArray));
	    	
	    	dialog=AppUtil.createLoadingDialog(getActivity(), "提示", "努力提交中...", fromPage);
			dialog.show();
			
	    	client.post(BaseUtil.BASE_PATH+"user/addActiveVm", params, new JsonHttpResponseHandler(){
	            @Override
	            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	                super.onFailure(statusCode, headers, throwable, errorResponse);
	                
	                if (dialog!=null){
						dialog.dismiss();
						// Set to null after dismissing, so the null checks that follow skip a
						// dialog that is already closed.
						dialog=null;
					}
	                
	                ToastUtil.showToastAllCustom(getActivity(), "设置失败", fromPage);
	            }
	            @Override
	            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
	                onFailure(statusCode, headers, throwable, (JSONObject) null);
	            }
	            @Override
	            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	                super.onSuccess(statusCode, headers, response);
	                
	                try {
						if (response.getInt("code")!=200){
							if (dialog!=null){
								dialog.dismiss();
								dialog=null;
							}
							
							ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), fromPage);
						}else{
							// On success: reset the first-show flag, start MainActivity, dismiss
							// the dialog, finish this activity, and then make the home fragment
							// reload its list as if it were shown for the first time.
							AppUtil.saveParam("FromPageVmFirstShow", "0");
							
							Intent intent=new Intent(getActivity(), MainActivity.class);
							startActivity(intent);
							
							if (dialog!=null){
								dialog.dismiss();
								dialog=null;
							}
							
							getActivity().finish();
							
							HomePagerFragment homeFragment=(HomePagerFragment)AppFragmentManager.getAppManager().getStracFragment(HomePagerFragment.class);
							// The app fragment manager may hold no HomePagerFragment, and then the
							// reload is skipped.
							if (homeFragment!=null){
								homeFragment.isFirst=true;
								homeFragment.reloadList();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// The dialog is dismissed here but not set to null.
						if (dialog!=null){
							dialog.dismiss();
						}
					}
	            }
	        });
		}else{
			ToastUtil.showToastAllCustom(getActivity(), "没有贩售机", fromPage);
		}
	}
	
	
	/**
	 * Static, so these maps are shared by every instance of this fragment and outlive it.
	 */
	private static HashMap<Integer, Boolean> isSelected=new HashMap<Integer, Boolean>();
	private static HashMap<Integer, VmModel> commonVmModel=new HashMap<Integer, VmParser.VmModel>();
	public static final String ACTION_BACK_BOARD= "cn.dt.app.FmFragmentVmSearch";
	
	/**
	 * Reads the outer vmModellist on every call, so it follows the list after each replacement
	 * once it is notified.
	 */
	public class MyAdapter extends BaseAdapter{
		
		/**
		 * -1 means no row is highlighted; setSelectItem() picks the row that the next redraw
		 * paints red.
		 */
		private int selectItem=-1;
        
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows reuse their ViewHolder from the tag instead of looking up the views
			// again.
			if (convertView==null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.vm_setting_item, null);
				holder.vmName=(TextView)convertView.findViewById(R.id.vmName);
				holder.vmAddress=(TextView)convertView.findViewById(R.id.vmAddress);
				holder.vmDistance=(TextView)convertView.findViewById(R.id.vmDistance);
				holder.vmCommon=(CheckBox)convertView.findViewById(R.id.vmCommon);
				holder.vmNoCommon=(CheckBox)convertView.findViewById(R.id.vmNoCommon);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			VmModel model=vmModellist.get(position);
			
			if ("tab02".equals(fromPage)){
				holder.vmCommon.setButtonDrawable(R.drawable.radio_button_selector);
				holder.vmNoCommon.setButtonDrawable(R.drawable.radio_button_selector);
			}else{
				holder.vmCommon.setButtonDrawable(R.drawable.radio_button_selector);
				holder.vmNoCommon.setButtonDrawable(R.drawable.radio_button_selector);
			}
			
			if (model!=null){
				holder.vmName.setText(model.nodeName+"#"+model.innerCode);
				holder.vmAddress.setText(model.nodeAddress);
				// DISTANCE is parsed as a double and cut to an int, so "123.9" shows as "123m"; an
				// empty value shows nothing.
				holder.vmDistance.setText(StringUtil.isEmpty(model.DISTANCE)?"":(int)Double.parseDouble(model.DISTANCE)+"m");
				
				if (position==selectItem){
	            	convertView.setBackgroundColor(Color.RED);
	        	}else {
	        		convertView.setBackgroundColor(Color.TRANSPARENT);
	        	}
				
				// The checkboxes use click listeners, not checked-change listeners, so setChecked
				// while rows are recycled does not fire the toggle logic.
				holder.vmCommon.setChecked(model.isCommon);
				// The tag carries this row's model so the handler can find the row by innerCode.
				holder.vmCommon.setTag(model);
				holder.vmCommon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						modelVm=(VmModel)v.getTag();
						// The clicked row toggles isCommon, and turning it on also clears that
						// row's isNoCommon. Every other row's isCommon is cleared, so at most one
						// row is common. Example: A is common and the user clicks B, so A becomes
						// false and B becomes true.
						for (int i=0;i<vmModellist.size();i++){
							VmModel m=vmModellist.get(i);
							if (m.innerCode.equals(modelVm.innerCode)){
								if (m.isCommon){
									vmModellist.get(i).isCommon=false;
								}else{
									vmModellist.get(i).isCommon=true;
									vmModellist.get(i).isNoCommon=false;
								}
							}else{
								vmModellist.get(i).isCommon=false;
							}
						}
						
						// Shown only when a VT_ID "2" machine has just been turned on. Both
						// buttons only close the dialog, so the selection stays.
						if ("2".equals(modelVm.VT_ID) && modelVm.isCommon){
							
							dialogVm=AppUtil.createLoadingBtnDialog(getActivity(), "提示", "该贩售机位于公司内，请确认您为该公司员工，可顺利取餐。", "确定", "取消", fromPage, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									AppUtil.cancelLoadingBtnDialog(dialogVm);
								}
							}, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									AppUtil.cancelLoadingBtnDialog(dialogVm);
								}
							},true,true);
							
							dialogVm.show();
						}
						
						
						
						// Redraws every row, because the loop may have changed flags on rows other
						// than the clicked one.
						mMyAdapter.notifyDataSetChanged();
					}
				});
				
				holder.vmNoCommon.setChecked(model.isNoCommon);
				holder.vmNoCommon.setTag(model);
				holder.vmNoCommon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						modelVm=(VmModel)v.getTag();
						// Only the matching row changes, so any number of rows can be not-common.
						// Turning one on clears that row's isCommon.
						for (int i=0;i<vmModellist.size();i++){
							VmModel m=vmModellist.get(i);
							if (m.innerCode.equals(modelVm.innerCode)){
								if (m.isNoCommon){
									vmModellist.get(i).isNoCommon=false;
								}else{
									vmModellist.get(i).isNoCommon=true;
									vmModellist.get(i).isCommon=false;
								}
							}
						}
						
						if ("2".equals(modelVm.VT_ID) && modelVm.isNoCommon){
							
							dialogVm=AppUtil.createLoadingBtnDialog(getActivity(), "提示", "该贩售机位于公司内，请确认您为该公司员工，可顺利取餐。", "确定", "取消", fromPage, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									AppUtil.cancelLoadingBtnDialog(dialogVm);
								}
							}, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									AppUtil.cancelLoadingBtnDialog(dialogVm);
								}
							},true,true);
							
							dialogVm.show();
						}
						
						// Redraws the list so the cleared isCommon box of the clicked row is
						// unticked.
						mMyAdapter.notifyDataSetChanged();
					}
				});

			}
			
			return convertView;
		}

		public void setSelectItem(int selectItem) {
	        this.selectItem = selectItem;
	    }
	}

	/**
	 * Caches the row's views so getView can reuse them through the tag.
	 */
	static class ViewHolder
	{
		public TextView vmName;
		public TextView vmAddress;
		public TextView vmDistance;
		public CheckBox vmCommon;
		public CheckBox vmNoCommon;
	}
	
}
