/*
 * Loads the page at a URL in a PPWebView under a title bar. setData() stores the title, URL and
 * source tab, and onCreateView reads them, so setData() must be called before the view is created,
 * or an empty URL and title are used. Page start and end are logged to analytics on resume and
 * pause.
 */
package cn.dt.app.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.view.PPWebView;

import com.umeng.analytics.MobclickAgent;

public class FmWebView01Fragment extends Fragment implements View.OnClickListener {

	private PPWebView pPWebView1;
	private String mUrl = "";
	private String mTitle = "";

	private int screen_width;

	private RelativeLayout titleLayout;

	private String fromPage = "tab01";
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmWebView01Fragment"); //统计页面
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmWebView01Fragment"); //统计页面
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.webview01, null);

		pPWebView1 = (PPWebView) view.findViewById(R.id.pPWebView1);
		titleLayout = (RelativeLayout) view.findViewById(R.id.title);

		view.findViewById(R.id.titleBackButton).setOnClickListener(this);

		// Stores the display width in pixels in screen_width.
		initData();

		pPWebView1.loadUrl(mUrl);

		((TextView) view.findViewById(R.id.titleText)).setText(mTitle);

		// Only "tab04" changes the title colour; every other value keeps the colour from the
		// layout.
		if ("tab04".equals(fromPage)) {
			titleLayout.setBackgroundColor(Color.parseColor("#1c9fd6"));
		}

		return view;
	}

	public void setData(String title, String url, String fromPage) {
		mUrl = url;
		mTitle = title;
		this.fromPage = fromPage;
	}

	@SuppressLint("NewApi")
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Pauses the web view when the fragment's view is torn down.
		pPWebView1.onPause();
	}

	private void initData() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		screen_width = dm.widthPixels;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titleBackButton:
				getFragmentManager().popBackStackImmediate();
				break;
			default:
				break;
		}
	}
}
