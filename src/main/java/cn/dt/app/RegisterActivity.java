/*
 * Hosts the registration fragment and finishes itself once that fragment leaves the back stack.
 * Before finishing, it refreshes the login page if registration left the user logged in.
 */
package cn.dt.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.dt.app.fragment.FmFragmentRegister;
import cn.dt.app.util.AppUtil;

/**
 * 注册会员: 页面和逻辑都在FmFragmentRegister里, 这里只是装它的Activity
 */
public class RegisterActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);

		final FragmentManager fm = getSupportFragmentManager();
		// On recreation the FragmentManager restores the fragment itself, so adding it again would
		// stack a second copy.
		if (savedInstanceState == null) {
			FmFragmentRegister fmFragmentRegister = new FmFragmentRegister();
			// 注册页面用mMainActivity做动画、提示等, 在这里交给它正在运行的MainActivity
			fmFragmentRegister.mMainActivity = (MainActivity) AppFragmentManager.getAppManager().getStracFragmentActivity(MainActivity.class);
			// 放进回退栈: 注册成功后页面自己popBackStackImmediate()
			fm.beginTransaction().add(R.id.registerContent, fmFragmentRegister).addToBackStack("RegisterActivity").commit();
		}
		// 注册页面出栈(注册成功或按返回键)即结束本页面
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// Zero entries means the single registration entry has been popped, either by
				// success or by the back key.
				if (fm.getBackStackEntryCount() == 0) {
					LoginActivity login = (LoginActivity) AppManager.getAppManager().getStracActivity(LoginActivity.class);
					if (AppUtil.isLogin() && login != null) {
						// 注册成功即已登录(FmFragmentRegister保存了Login*值): 同登录成功, 刷新页面、上传token并关闭登录页面
						login.update();
					}
					defaultFinish();
				}
			}
		});
	}
}
