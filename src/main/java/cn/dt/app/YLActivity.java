/*
 * A page titled as a cashier screen whose only actions, the confirm and back buttons, both close
 * the activity. Resume and pause report the page's start and end to analytics under
 * "FmFragmentYL".
 */
package cn.dt.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class YLActivity extends BaseActivity  implements View.OnClickListener{
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentYL");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentYL"); 
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yl_bank);
		findViewById(R.id.titleBackButton).setOnClickListener(this);
		findViewById(R.id.confirmButton).setOnClickListener(this);
		((TextView)findViewById(R.id.titleText)).setText("全民付收银台");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Confirm does the same thing as back and just finishes the activity.
		case R.id.confirmButton:
			finish();
			break;
		case R.id.titleBackButton:
			finish();
			break;
		}
	}
}
