/*
 * Shows a cashier screen with a fixed title and logs page start and end to analytics on resume and
 * pause. The back and confirm buttons both only pop the back stack, and setData() does nothing.
 */
package cn.dt.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dt.app.R;

import com.umeng.analytics.MobclickAgent;

public class FmFragmentYL extends BaseFragment implements View.OnClickListener {
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentYL"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentYL"); // 统计页面
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.yl_bank, null);
		view.findViewById(R.id.titleBackButton).setOnClickListener(this);
		view.findViewById(R.id.confirmButton).setOnClickListener(this);
		((TextView) view.findViewById(R.id.titleText)).setText("全民付收银台");
		return view;
	}

	@Override
	protected void setData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titleBackButton :
				getFragmentManager().popBackStackImmediate();
				break;
			// Confirm takes no action of its own; it leaves the screen the same way back does.
			case R.id.confirmButton :
				getFragmentManager().popBackStackImmediate();
				break;
			default :
				break;
		}
	}
}
