/*
 * Shows a web page inside a fragment, with an in-page progress overlay and a title bar whose back
 * button pops the fragment back stack. The caller passes title, URL and source page through
 * setData(String, String, String), which must run before onCreateView because the URL is loaded
 * there. Links stay in the same WebView, and page scripts can call jumpPage through the object
 * registered as "androidFunBox" to switch the host activity's tabs or fragments. The WebView is
 * torn down in onDestroyView.
 */
package cn.dt.app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dt.app.R;

import com.umeng.analytics.MobclickAgent;

public class FmWebViewFragment extends BaseFragment implements View.OnClickListener{
	private WebView webview;
	private ProgressBar progressBar;
	private FrameLayout progressBarLayout;
	private String mUrl = "";
	private String mTitle = "";
	private RelativeLayout titleLayout;
	
	/**
	 * The progress overlay is updated only while this equals "tab01", its default; setData(String,
	 * String, String) can replace it.
	 */
	private String fromPage = "tab01";
	
	@Override
	public void onResume() {
		super.onResume();
        MobclickAgent.onPageStart("FmWebViewFragment"); //统计页面
	}
	@Override
	public void onPause() {
		super.onPause();
        MobclickAgent.onPageEnd("FmWebViewFragment");
	}
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled", "ClickableViewAccessibility" })
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.webview, null);
		webview=(WebView) view.findViewById(R.id.webkit);
		progressBar=(ProgressBar) view.findViewById(R.id.progressbar);
		titleLayout=(RelativeLayout) view.findViewById(R.id.title);
		view.findViewById(R.id.titleBackButton).setOnClickListener(this);
		progressBarLayout=(FrameLayout) view.findViewById(R.id.progressBarLayout);
		
		 
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setBuiltInZoomControls(true);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webview.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The bar is reset to 0 and then incremented by progress, so it shows the absolute
				// percentage rather than a running sum; e.g. 45 shows "45 %" and passes 4500 to
				// the activity, and at 100 the overlay is hidden.
				if("tab01".equals(fromPage)){
					progressBar.setProgress(0);
					progressBarLayout.setVisibility(View.VISIBLE);
					mMainActivity.setProgress(progress*100);
					TextView progressStatus=(TextView) getView().findViewById(R.id.progressStatus);
					progressStatus.setText(progress + " %");
					progressBar.incrementProgressBy(progress);
					if(progress==100){
						progressBarLayout.setVisibility(View.GONE);
					}
				}
			}
		});
		/*
		 * 链接在当前WebView内打开
		 * */
		webview.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps navigation inside this WebView
				// instead of handing the link to another app.
				view.loadUrl(url);
				return true;
			}
		});


		// 触摸时让WebView获得焦点，以便网页输入框可以弹出键盘
		webview.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        // Focus is requested only when missing, so an input field in the page can
                        // bring up the keyboard.
                        if (!v.hasFocus())
                        {
                            v.requestFocus();

                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the WebView still scrolls, zooms
                // and handles clicks normally.
                return false;
            }
        });
		// Page scripts reach HandlerHTML.jumpPage as androidFunBox.jumpPage(type).
		webview.addJavascriptInterface(new HandlerHTML(mMainActivity), "androidFunBox");
		webview.requestFocus();
		webview.loadUrl(mUrl);
		return view;
	}

	final class HandlerHTML{
		Context mContext;
		public HandlerHTML(Context context) {
			mContext = context;
		}
		@JavascriptInterface  
		public void jumpPage(final String type) {
			// JavascriptInterface methods run on a WebView background thread, so the UI changes
			// are posted to the UI thread; the Runnable uses the type passed to this call.
			mMainActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Only "1", "2" and "3" select a destination; any other value, including null,
					// does nothing, and "3" changes tab only when the activity reports a logged-in
					// user.
					if("1".equals(type)){
						mMainActivity.addWillGetOrderFragment();
					}else if("2".equals(type)){
						mMainActivity.tabHost.setCurrentTab(4);
						mMainActivity.addFmFragmentCoupon();
					}else if("3".equals(type)){
						if(mMainActivity.isLogin()){
							mMainActivity.tabHost.setCurrentTab(1);
						}
					}
				}
			});
		 }
	}
	
	public void setData(String title, String url, String fromPage){
		mUrl = url;
		mTitle = title;
		this.fromPage = fromPage;
	}

	@Override
	@SuppressLint("NewApi")
	public void onDestroyView() {
		if(webview!=null){
			// The chrome client is detached before stopping and destroying, so late progress
			// callbacks no longer reach this fragment's views.
			webview.setWebChromeClient(null);
			webview.stopLoading();
			webview.destroy();
		}
		super.onDestroyView();
	}

	@Override
	protected void setData() {
		// Fills the title bar with the title given to setData(String, String, String); getView()
		// must already be non-null here.
		TextView mFmAmountV = (TextView) getView().findViewById(R.id.titleText);
		mFmAmountV.setText(mTitle);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.titleBackButton:
			// The pop runs synchronously, so this fragment is removed before onClick returns.
			getFragmentManager().popBackStackImmediate();
			break;
		default:
			break;
		}
	}

}
