/*
 * Shows the map cover screen as a plain support Fragment and closes it through its button. The
 * ShowCoverVmMap flag is written inside onCreateView, so it becomes "1" as soon as the view is
 * built, even if the user never taps. onClick pops the back stack at once, and the analytics page
 * is tracked between onResume and onPause.
 */
package cn.dt.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import cn.dt.app.R;
import cn.dt.app.util.AppUtil;

import com.umeng.analytics.MobclickAgent;

public class FmFragmentCoverVmMap extends Fragment implements OnClickListener {
	private Button button;
	private String showCoverKey;
	private String fromPage;

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentCoverVmMap");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentCoverVmMap");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.cover_vm_map, null);

		button = (Button) view.findViewById(R.id.coverMapButton);
		button.setOnClickListener(this);

		// 记录引导页已显示
        AppUtil.saveParam("ShowCoverVmMap", "1");
		return view;
	}

	public void setData(String showCoverKey, String fromPage) {
		this.showCoverKey = showCoverKey;
		this.fromPage = fromPage;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.coverMapButton:
				// Removes the top back-stack entry synchronously, which takes this cover off
				// screen when it was added as that entry.
				getFragmentManager().popBackStackImmediate();
				super.onDestroyView();

				break;
		}
	}
}
