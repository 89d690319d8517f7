/*
 * Presents the Tab02 cover as a single tappable image and dismisses it on a tap. onCreateView
 * inflates cover_tab02 and makes coverImage the only click target, and onClick then pops the back
 * stack immediately. The no-argument setData records ShowCoverTab02 as "1", while the two-argument
 * setData only stores the caller's key and source page. Analytics page start and end follow
 * onResume and onPause.
 */
package cn.dt.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.dt.app.R;
import cn.dt.app.util.AppUtil;

import com.umeng.analytics.MobclickAgent;

public class FmFragmentCoverTab02 extends BaseFragment implements OnClickListener {
	private ImageView coverImage;
	private String showCoverKey;
	private String fromPage;

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentCoverTab02");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentCoverTab02");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.cover_tab02, null);

		coverImage = (ImageView) view.findViewById(R.id.coverImage);
		// Only the image gets this listener, so taps elsewhere on the layout leave the cover in
		// place.
		coverImage.setOnClickListener(this);
		return view;
	}

	/**
	 * 记录引导页已显示
	 */
	@Override
	protected void setData() {
        AppUtil.saveParam("ShowCoverTab02", "1");
	}

	public void setData(String showCoverKey, String fromPage) {
		this.showCoverKey = showCoverKey;
		this.fromPage = fromPage;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.coverImage:
				getFragmentManager().popBackStackImmediate();
				super.onDestroyView();

				break;
		}
	}
}
