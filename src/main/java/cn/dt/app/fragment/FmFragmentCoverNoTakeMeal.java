/*
 * Shows a one-time cover screen over another page and removes it on a tap. onCreateView inflates
 * cover_notakemeal and sends clicks on both coverButton and the enclosing linearlayout to onClick,
 * which pops the fragment manager's back stack at once. The no-argument setData stores the
 * ShowCoverNoTakeMeal flag, and onResume and onPause report the visible time as an analytics page.
 */
package cn.dt.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import cn.dt.app.R;
import cn.dt.app.util.AppUtil;

import com.umeng.analytics.MobclickAgent;

public class FmFragmentCoverNoTakeMeal extends BaseFragment implements OnClickListener {
	private Button button;
	private String showCoverKey;
	private String fromPage;

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause, so the tracked page time covers only the stretch when
		// this cover is in the foreground.
		MobclickAgent.onPageStart("FmFragmentCoverNoTakeMeal");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentCoverNoTakeMeal");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.cover_notakemeal, null);

		button = (Button) view.findViewById(R.id.coverButton);
		button.setOnClickListener(this);

		view.findViewById(R.id.linearlayout).setOnClickListener(this);
		return view;
	}

	/**
	 * 记录引导页已显示
	 */
	@Override
	protected void setData() {
        // Always writes "1" under a fixed key; it does not use showCoverKey, which the
        // two-argument setData keeps separately.
        AppUtil.saveParam("ShowCoverNoTakeMeal", "1");
	}

	public void setData(String showCoverKey, String fromPage) {
		this.showCoverKey = showCoverKey;
		this.fromPage = fromPage;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// The layout and the button fall through to the same branch, so a tap anywhere on the
			// cover closes it.
			case R.id.linearlayout:
			case R.id.coverButton:
				// popBackStackImmediate runs the pop synchronously, so the cover is removed before
				// this click handler returns.
				getFragmentManager().popBackStackImmediate();
				super.onDestroyView();

				break;
		}
	}
}
