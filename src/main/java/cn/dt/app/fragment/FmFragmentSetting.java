/*
 * Settings screen. onCreateView wires the click handlers, shows the current version and posts a
 * signed request to user/versionCheck. A 200 reply sets suggest_update and shows the popVersion
 * badge. Any other reply hides the badge, and a 401 reply also shows the server message and logs
 * out. Clicks share the app, run the Umeng update only when an update was suggested, open the
 * about and agreement pages, confirm logout through a dialog, or go back.
 */
package cn.dt.app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dt.app.AppFragmentManager;
import cn.dt.app.R;
import cn.dt.app.fragment.home.HomePagerFragment;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.ToastUtil;
import cn.sharesdk.onekeyshare.ShareUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置页面
 */
public class FmFragmentSetting extends BaseFragment implements View.OnClickListener{
	private String version;
	/**
	 * Kept in a field because both button listeners are built before the dialog is assigned. They
	 * read it at click time to dismiss it.
	 */
	private Dialog dialog ;
	private ImageView popVersion;
	/**
	 * Stays false until versionCheck answers with code 200. The versionUpdate click uses it to
	 * choose between starting the update and showing the up-to-date toast.
	 */
	private Boolean suggest_update=false;
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentSetting");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentSetting");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting, null);
		((TextView)view.findViewById(R.id.titleText)).setText("设置");
		initView(view);
		// Assigned before checkVersion sends the request, so the response handler always finds the
		// badge view set.
		popVersion=(ImageView) view.findViewById(R.id.popVersion);
		checkVersion();
		return view;
	}
	
	private void checkVersion(){
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		// The request carries no extra parameters, so the signature is built from the client entry
		// alone.
		String[] paramsArray = new String[]{"clientandroid"};
		params.put("sign",BaseUtil.getSignNo(paramsArray));
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH + "user/versionCheck",params,
				new JsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
								// A failed check leaves suggest_update and the badge as they were:
								// false and at its layout state unless an earlier reply changed
								// them.
								super.onFailure(statusCode, headers, throwable, errorResponse);
						}
						@Override
						public void onSuccess(int statusCode,
								Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers,	response);
							try {
								if(response.getInt("code")==401){
									ToastUtil.showToastAllCustom(getActivity(), response.getString("message"),"tab04");
									AppUtil.exitLogin(mMainActivity);
								}else if(response.getInt("code")==200){
									suggest_update=true;
									popVersion.setVisibility(View.VISIBLE);
								}else{
									suggest_update=false;
									popVersion.setVisibility(View.GONE);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
	}

	private void initView(View view) {
		view.findViewById(R.id.versionUpdate).setOnClickListener(this);
		view.findViewById(R.id.aboutus).setOnClickListener(this);
		view.findViewById(R.id.share).setOnClickListener(this);
		view.findViewById(R.id.aggress).setOnClickListener(this);
		view.findViewById(R.id.exitLogin).setOnClickListener(this);
		view.findViewById(R.id.titleBackButton).setOnClickListener(this);
		
		((TextView) view.findViewById(R.id.versionName)).setText("当前版本号：V"+CommonUtil.getVersionCode(mMainActivity, 0));
	}

	@Override
	protected void setData() {

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.share: {
			ShareUtil.getInstance().showShare(getActivity(), "鲜食登场，午餐新概念", BaseUtil.titleUrl, "鲜悦鲜食新鲜登场，妈妈再也不用担心我的午餐啦！"+BaseUtil.titleUrl, BaseUtil.titleUrl, null, null, null, BaseUtil.SHARE_PATH, false);
				break;
		}
		case R.id.versionUpdate: {
			// Tapping hides the badge in both branches, so it does not come back until the page is
			// created again.
			popVersion.setVisibility(View.GONE);
			if(suggest_update){
				UmengUpdateAgent.update(mMainActivity);
			}else{
				ToastUtil.showToastAllCustom(mMainActivity, "当前已是最新版本", "tab04"); 
			}
			break;
		}
		case R.id.aboutus: {
			mMainActivity.addFmWebViewFragment("关于我们",BaseUtil.DT_PATH+"about.html","tab04");
				break;
		}
		case R.id.aggress: {
			mMainActivity.addFmWebViewFragment("用户协议条款",BaseUtil.DT_PATH+"agree.html","tab04");
				break;
		}
		case R.id.exitLogin: {
				// On confirm: this page is popped, the first tab is selected, the dialog is
				// dismissed and the user is logged out. Only then are the Tab04 and home fragments
				// refreshed, if AppFragmentManager holds them, so their reloads run after
				// exitLogin.
				dialog = AppUtil.createLoadingBtnDialog(mMainActivity,"提示", "您确定要退出吗？","确定","取消","tab04", new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						getFragmentManager().popBackStackImmediate();
						mMainActivity.tabHost.setCurrentTab(0);
						AppUtil.cancelLoadingBtnDialog(dialog);
						AppUtil.exitLogin(mMainActivity);
						FmFragmentTab04 fm4=(FmFragmentTab04) AppFragmentManager.getAppManager().getStracFragment(FmFragmentTab04.class);
						if(fm4!=null){
							fm4.getCount();
						}
						HomePagerFragment fm1 = (HomePagerFragment) AppFragmentManager.getAppManager().getStracFragment(HomePagerFragment.class);
						if(fm1!=null){
							Log.e("TAG", "fm1.countCancle()");
							fm1.getCount2();
							fm1.isFirst=true;
							fm1.reloadList();
						}
						
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						AppUtil.cancelLoadingBtnDialog(dialog);
					}
				}, true, true);
				dialog.show();
				break;
		}
		case R.id.titleBackButton: {
			getFragmentManager().popBackStackImmediate();
			break;
		}
		default:
			break;
		}
		
	}
}
