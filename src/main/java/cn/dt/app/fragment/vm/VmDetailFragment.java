/*
 * Shows one machine's name and address from a raw JSON record, lets the user toggle a check for
 * it, and saves that choice to the server through user/addActiveVm. setJsonObject must be called
 * before setData, which parses the record into curVm; the toggle handler then reads curVm.VT_ID
 * and requestVm reads the record's INNER_CODE. The save button and the title back button both call
 * requestVm, and isTapBack tells the response handler which one did. After a successful save the
 * saved-machine list is reloaded through MenuManager, all fragments are popped and the home list
 * is refreshed.
 */
package cn.dt.app.fragment.vm;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.dt.app.AppFragmentManager;
import cn.dt.app.R;
import cn.dt.app.fragment.BaseFragment;
import cn.dt.app.fragment.home.HomePagerFragment;
import cn.dt.app.manager.MenuManager;
import cn.dt.app.manager.MenuManager.VmLoadCallBack;
import cn.dt.app.parser.VmParser;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.ToastUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;

public class VmDetailFragment extends BaseFragment {

	TextView name;
	TextView address;
	ImageButton check;

	/**
	 * Raw record given by setJsonObject; parsed in setData, read again for INNER_CODE in
	 * requestVm, and passed to MenuManager as the current machine after a checked save.
	 */
	private JSONObject jsonObject;
	private VmParser.VmModel curVm;
	
	View checklayout;
	
	@Override
	protected void setData() {
		
		// Fails unless setJsonObject ran first; curVm is kept so the toggle handler can read VT_ID
		// later.
		curVm = VmParser.setObjectForVm(jsonObject);
		
		name.setText(curVm.nodeName + " #"	+ curVm.innerCode);
		address.setText(curVm.nodeAddress);
		
	}
	
	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_machine_detail, null);
		name = (TextView) view.findViewById(R.id.name);
		address = (TextView) view.findViewById(R.id.address);
		
		check = (ImageButton) view.findViewById(R.id.check);
		checklayout = view.findViewById(R.id.checklayout);
		
		check.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button only forwards to the layout, so both controls share one toggle path.
				checklayout.performClick();
			}
		});
		
		checklayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean pending;
				
				// pending is the state the check will move to: true when it is being turned on.
				if(!check.isSelected()){
					pending = true;
				}else{
					pending = false;
				}
				
				if(pending){
					// Turning on a machine whose VT_ID is "2" needs confirmation: only the first
					// dialog button selects the check, and the second just closes the dialog and
					// leaves it unselected. Turning off, or turning on any other VT_ID, applies at
					// once.
					if("2".equalsIgnoreCase(curVm.VT_ID)){
						final boolean selected = pending;
						dialogVm = AppUtil.createLoadingBtnDialog(mMainActivity, "提示", "该贩售机位于公司内，请确认您为该公司员工，可顺利取餐。", "确定", "取消", "", new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								AppUtil.cancelLoadingBtnDialog(dialogVm);
								check.setSelected(selected);
							}
						}, new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								AppUtil.cancelLoadingBtnDialog(dialogVm);
							}
						}, true, true); 
						
						dialogVm.show();
	                	
					}else{
						check.setSelected(pending);
					}
				}else{
					check.setSelected(pending);
				}
				
			}
		});
		
		

		view.findViewById(R.id.button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Marks the save as coming from the button, so a server error keeps the user on
				// this screen.
				isTapBack = false;
				requestVm();
			}
		});

		return view;
	}
	
	/**
	 * Held in a field so the listeners created inside the dialog call can close the same dialog
	 * instance.
	 */
	Dialog dialogVm;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// If the layout has no titleBackButton, the failed lookup is swallowed and the title is
		// still set.
		try {
			
			view.findViewById(R.id.titleBackButton).setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// The back button also saves; on a server error it still leaves the screen.
					isTapBack = true;
					requestVm();
				}
			});
		
		}catch (Exception e) {}
		
		setTitle("设置贩售机");
	}

	private boolean isTapBack;
	
	private void requestVm() {
		AsyncHttpClient client = new AsyncHttpClient();
		
		JSONObject j = new JSONObject();
		j.put("inner_code", jsonObject.getString("INNER_CODE"));
		// vmtype is "1" when checked and "0" otherwise, so record INNER_CODE A1 with the check on
		// sends one inner_codes entry with inner_code A1 and vmtype 1.
		j.put("vmtype", check.isSelected() ? "1" : "0");
		
		JSONArray ja = new JSONArray();
		ja.add(j);
		
		JSONObject dict = new JSONObject();
		dict.put("inner_codes", ja);
		
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(getActivity());
		params.put("inner_codes", dict.toJSONString());

		// The signature input is key and value joined, built from the same serialized text sent as
		// inner_codes.
		String[] paramsArray = { "clientandroid", "inner_codes" + dict.toJSONString() };
		params.put("sign", BaseUtil.getSignNo(paramsArray));
		
		createLoadingDialog("提示","加载中...","tab04");
		
		client.post(BaseUtil.BASE_PATH + "user/addActiveVm", params,
				new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers,
							org.json.JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						try {
							// Any non-200 code closes the dialog and shows the server message; the
							// screen is popped only when the back button started the request.
							if (response.getInt("code") != 200) {
								cancelLoadingDialog();
								ToastUtil.showToastAllCustom(getActivity(),

										response.getString("message"),"tab04");
								
								if(isTapBack){
									mMainActivity.popBackAllFragments();
								}
							}else {
								
								ToastUtil.showToastAllCustom(mMainActivity, "保存成功","tab04");
								
								// The loading dialog stays up until the saved-machine list
								// reloads; then all fragments are popped, and 500 ms later the
								// record becomes the current machine, but only if the check is
								// still selected.
								MenuManager.getInstance().loadMyVm(new VmLoadCallBack() {
									
									@Override
									public void vmLoaded(JSONObject result, Throwable throwable) {
										cancelLoadingDialog();
										
										mMainActivity.popBackAllFragments();
										new Handler().postDelayed(new Runnable() {
											
											@Override
											public void run() {
												if(check.isSelected()){
													MenuManager.getInstance().setCurrentMachine(jsonObject);
												}
											}
										}, 500);
									}
								});
								
								// The home list reload starts at once and does not wait for
								// loadMyVm to finish.
								HomePagerFragment fragment = (HomePagerFragment) AppFragmentManager.getAppManager().getStracFragment(HomePagerFragment.class);
								
								if(fragment != null){
									fragment.isFirst = true;
									fragment.reloadList();
								}
							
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
						ToastUtil.showToastAllCustom(mMainActivity, "设置失败","tab04");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						// Failures with a text body go to the JSON overload with a null body, so
						// both show the same toast.
						onFailure(statusCode, headers, throwable, (org.json.JSONObject) null);
					}

				});
	}

}
