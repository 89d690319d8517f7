/*
 * Shows one full-screen image whose resource id comes from setData(int), and closes itself on any
 * tap.
 */
package cn.dt.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.dt.app.R;

/**
 * 全屏点说页面(一次性引导图), 点击任意处关闭
 */
public class PointPageFragment extends BaseFragment {
	/**
	 * Read only in onCreateView, so setData(int) has to be called before the view is created.
	 */
	private int resourceId;

	public void setData(int resourceId) {
		this.resourceId = resourceId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.point_page, null);
		((ImageView) view.findViewById(R.id.pointImage)).setImageResource(resourceId);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pops the back stack of the manager that holds this page.
				getFragmentManager().popBackStackImmediate();
			}
		});
		return view;
	}

	@Override
	protected void setData() {
	}
}
