/*
 * Hosts the app's five bottom tabs and serves as the navigation hub. onCreate builds the tab
 * indicators, restores the last saved tab and wires login-gated tab clicks; it also starts the
 * update check, routes any push payload in the launch intent, and registers the push, EventBus and
 * broadcast hooks. Other screens call isLogin, which starts LoginActivity when no usable LoginUID
 * is stored, or one of the public add* methods, most of which stack a new fragment over the whole
 * tab host on a back stack named "DTMainActivity". Push messages arrive through the launch intent
 * or through MessageReceiver; both read a JSON "type" and mostly open one of the response*Dialog
 * prompts, which share one dialog field so a newer prompt replaces an older one. Cart changes
 * arrive as EventBus "cartChanged" events or through setAnim, and both end in refreshCart, which
 * redraws the badge on the cart tab.
 */
package cn.dt.app;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.dt.app.fragment.BaseFragment;
import cn.dt.app.fragment.FmFragmentCoupon;
import cn.dt.app.fragment.FmFragmentCoverNoTakeMeal;
import cn.dt.app.fragment.FmFragmentCoverTab02;
import cn.dt.app.fragment.FmFragmentCoverVmMap;
import cn.dt.app.fragment.FmFragmentCoverVmSetting;
import cn.dt.app.fragment.FmFragmentDefaultLocal;
import cn.dt.app.fragment.FmFragmentEvalMeal;
import cn.dt.app.fragment.FmFragmentEvalOrder;
import cn.dt.app.fragment.FmFragmentFeedback;
import cn.dt.app.fragment.FmFragmentInvoice;
import cn.dt.app.fragment.FmFragmentLogin;
import cn.dt.app.fragment.FmFragmentMealDetail;
import cn.dt.app.fragment.FmFragmentMyMessage;
import cn.dt.app.fragment.FmFragmentMyOrder;
import cn.dt.app.fragment.FmFragmentMyOrderInfo;
import cn.dt.app.fragment.FmFragmentMyVm;
import cn.dt.app.fragment.FmFragmentNotTakeMeal;
import cn.dt.app.fragment.FmFragmentOrder;
import cn.dt.app.fragment.FmFragmentPay;
import cn.dt.app.fragment.FmFragmentPayType;
import cn.dt.app.fragment.FmFragmentPersonInfo;
import cn.dt.app.fragment.FmFragmentRegister;
import cn.dt.app.fragment.FmFragmentSetting;
import cn.dt.app.fragment.FmFragmentShare;
import cn.dt.app.fragment.FmFragmentShip;
import cn.dt.app.fragment.FmFragmentShortMessageSend;
import cn.dt.app.fragment.FmFragmentTab02;
import cn.dt.app.fragment.FmFragmentTab03;
import cn.dt.app.fragment.FmFragmentTab04;
import cn.dt.app.fragment.FmFragmentVmSearch;
import cn.dt.app.fragment.FmFragmentVmSetting;
import cn.dt.app.fragment.FmFragmentYL;
import cn.dt.app.fragment.FmWebViewFragment;
import cn.dt.app.fragment.PointPageFragment;
import cn.dt.app.fragment.buy.BuyPagerFragment;
import cn.dt.app.fragment.buy.PreBuyPagerFragment;
import cn.dt.app.fragment.buy.SingleVmMenuFragment;
import cn.dt.app.fragment.cart.CartFragment;
import cn.dt.app.fragment.discover.DiscoverFragment;
import cn.dt.app.fragment.home.HomePagerFragment;
import cn.dt.app.fragment.mine.MineFragment;
import cn.dt.app.fragment.order.DrawbackOrderFragment;
import cn.dt.app.fragment.order.OrderListFragment;
import cn.dt.app.fragment.order.OrderQRCodeFragment;
import cn.dt.app.fragment.order.WillGetOrderFragment;
import cn.dt.app.fragment.vm.VmDetailFragment;
import cn.dt.app.fragment.vm.VmSearchFragment;
import cn.dt.app.manager.CartManager;
import cn.dt.app.manager.MenuManager;
import cn.dt.app.manager.PayManager;
import cn.dt.app.model.PayModel;
import cn.dt.app.parser.MenuParser;
import cn.dt.app.parser.MyEvalOrderParser;
import cn.dt.app.parser.MyOrderParser;
import cn.dt.app.parser.MyVmParser;
import cn.dt.app.parser.NoTakeMealParser;
import cn.dt.app.parser.VmParser;
import cn.dt.app.receiver.ExampleUtil;
import cn.dt.app.receiver.MyReceiver;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.ContantValue;
import cn.dt.app.util.MD5;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.facebook.drawee.view.SimpleDraweeView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity
{
	/**
	 * Created while the activity is constructed on the main thread, so the runnables it posts run
	 * there; mAliasCallback uses it to retry setting the push alias.
	 */
	Handler handler = new Handler();

	/**
	 * Log tag for the push alias callback.
	 */
	public static final String TAG = "DTMainActivity";

	/**
	 * Red-dot views, one per tab indicator, each found under the same id inside its own inflated
	 * indicator; popImage4, on the "tab04" indicator, is the one this class shows and hides.
	 */
	private TextView popImage1;

	private TextView popImage2;

	private TextView popImage22;

	private TextView popImage3;

	private TextView popImage4;

	/**
	 * Count badge on the cart indicator (tab index 3); refreshCart sets its text and visibility,
	 * and setAnim pulses it after the fly-to-cart animation.
	 */
	private TextView badgeCart;

	/**
	 * Small dot on the "tab04" indicator, driven by refreshMineBadge.
	 */
	private View mineBadge;

	/**
	 * Static flag that onTabChanged sets to true for the two buying tabs (indices 1 and 2) and to
	 * false for the others; being static, it is shared by every instance in the process.
	 */
	public static Boolean isShowSettingDialog = false;

	/**
	 * Public so fragments can switch tabs; indices 0 to 4 follow the addTab order in onCreate.
	 */
	public TabHost tabHost;

	public TabWidget tabWidget;

	/**
	 * Global ImageLoader configured in onCreate; the back-key exit path clears its memory and disk
	 * caches, and onBackPressed stops it.
	 */
	public ImageLoader imageLoader;

	/**
	 * The one prompt owned by the response*Dialog methods; each method cancels it before building
	 * a replacement, and every button listener cancels whatever the field holds at click time.
	 */
	private Dialog dialog;

	// JpushClient
	public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";

	/**
	 * Intent extra keys for the push broadcast; MessageReceiver reads only KEY_EXTRAS.
	 */
	public static final String KEY_TITLE = "title";

	public static final String KEY_MESSAGE = "message";

	public static final String KEY_EXTRAS = "extras";

	// 只收本应用(同签名)发来的推送广播, 见AndroidManifest里的permission
	public static final String MESSAGE_PERMISSION = "cn.dt.app.permission.JPUSH_MESSAGE";

	/**
	 * Created and registered by registerMessageReceiver during onCreate, and unregistered in
	 * onDestroy.
	 */
	private MessageReceiver mMessageReceiver;

	/**
	 * MD5 of the stored LoginUID followed by the device MAC id, computed once in onCreate; it is
	 * sent by modifyToken, used as the push alias, and read again by each alias retry.
	 */
	private String token;
	private String registrationId;

	/**
	 * Filled from a type 6 push and read only when the confirm button of responseFragmentDialog is
	 * tapped; inner_code plays the same role for a type 7 push and responseFragmentCouponDialog.
	 */
	private String linkPath;
	private String inner_code;

	int AnimationSize = 32;

	/**
	 * Must run after setContentView; onCreate relies on tabWidget being set here before it
	 * attaches click listeners to the tab views.
	 */
	private void initView()
	{
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabWidget = (TabWidget) findViewById(android.R.id.tabs);
	}

	/**
	 * The order of steps matters. The tabs must exist before the saved tab is restored and before
	 * getChildTabViewAt is called. The launch intent is routed after the change listener is set,
	 * so its setCurrentTab calls reach onTabChanged. cartTabView and the EventBus registration
	 * come last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initView();

		AppUtil.init(MainActivity.this);

		// 禁止默认的页面统计方式
		MobclickAgent.openActivityDurationTrack(false);
		// 调试模式
		MobclickAgent.setDebugMode(false);

		// Registers this activity with AppManager, which the double-back exit later asks to close
		// the app through AppExit.
		AppManager.getAppManager().addActivity(this);

		// The disk cache holds 50 * 1024 * 1024 = 52,428,800 bytes in MD5-named files. LIFO
		// ordering loads the most recently requested image first, and worker threads run at
		// NORM_PRIORITY - 2, which is 5 - 2 = 3.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCacheSize(50 * 1024 * 1024).tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
		.build();
		ImageLoader.getInstance().init(config);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() has to come before addTab because this TabHost is found with findViewById rather
		// than being hosted by a TabActivity.
		tabHost.setup();

		MenuManager.getInstance().clearAll();

		// *************************************图标设置*************************************************************
		LayoutInflater lif = LayoutInflater.from(this);
		// All five indicators are inflated from one layout, so each child (icon, textView1,
		// popImage, badge) is looked up relative to its own inflated root.
		View lay01 = lif.inflate(R.layout.tab_indicator, null);
		View lay02 = lif.inflate(R.layout.tab_indicator, null);
		View lay022 = lif.inflate(R.layout.tab_indicator, null);
		View lay03 = lif.inflate(R.layout.tab_indicator, null);
		View lay04 = lif.inflate(R.layout.tab_indicator, null);

		// The roots get distinct ids because they share one layout and would otherwise all carry
		// the same id.
		lay01.setId(R.id.main_tab1);
		lay02.setId(R.id.main_tab2);
		lay022.setId(R.id.main_tab3);
		lay03.setId(R.id.main_tab4);
		lay04.setId(R.id.main_tab5);

		this.popImage1 = (TextView) lay01.findViewById(R.id.popImage);
		this.popImage2 = (TextView) lay02.findViewById(R.id.popImage);
		this.popImage22 = (TextView) lay022.findViewById(R.id.popImage);
		this.popImage3 = (TextView) lay03.findViewById(R.id.popImage);
		this.popImage4 = (TextView) lay04.findViewById(R.id.popImage);
		// The cart indicator's count badge and the "tab04" indicator's small dot are the only
		// badges kept in fields.
		this.badgeCart = (TextView) lay03.findViewById(R.id.badge);
		mineBadge = lay04.findViewById(R.id.badgeSmall);

		ImageView icon = (ImageView) lay01.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.navi_1_bg_selector);
		TextView text = (TextView) lay01.findViewById(R.id.textView1);
		text.setText("首页");

		ImageView icon2 = (ImageView) lay02.findViewById(R.id.icon);
		icon2.setImageResource(R.drawable.navi_2_bg_selector);
		TextView text2 = (TextView) lay02.findViewById(R.id.textView1);
		text2.setText("当日购");

		ImageView icon22 = (ImageView) lay022.findViewById(R.id.icon);
		icon22.setImageResource(R.drawable.navi_3_bg_selector);
		TextView text22 = (TextView) lay022.findViewById(R.id.textView1);
		text22.setText("抢鲜订");

		ImageView icon3 = (ImageView) lay03.findViewById(R.id.icon);
		icon3.setImageResource(R.drawable.navi_4_bg_selector);
		TextView text3 = (TextView) lay03.findViewById(R.id.textView1);
		text3.setText("购物车");

		ImageView icon4 = (ImageView) lay04.findViewById(R.id.icon);
		icon4.setImageResource(R.drawable.navi_5_bg_selector);
		TextView text4 = (TextView) lay04.findViewById(R.id.textView1);
		text4.setText("我的鲜食");

		// *************************************图标设置*************************************************************
		tabHost.addTab(tabHost.newTabSpec("tab01").setIndicator(lay01).setContent(R.id.tab1));
		tabHost.addTab(tabHost.newTabSpec("tab02").setIndicator(lay02).setContent(R.id.tab2));
		tabHost.addTab(tabHost.newTabSpec("tab022").setIndicator(lay022).setContent(R.id.tab22));
		tabHost.addTab(tabHost.newTabSpec("tab03").setIndicator(lay03).setContent(R.id.tab3));
		tabHost.addTab(tabHost.newTabSpec("tab04").setIndicator(lay04).setContent(R.id.tab4));
		// 恢复上次选中的选项卡
		tabHost.setCurrentTab(Integer.parseInt(AppUtil.getParam("LoginBeforeTab", "0")));

		// The tab restored just above is whatever value onTabChanged last saved under
		// LoginBeforeTab, read directly as an index with a default of "0". A listener set on a tab
		// view takes over the widget's own switching, so each listener below calls setCurrentTab
		// itself. Tab 3 has no listener and keeps the default behaviour.
		tabWidget.getChildTabViewAt(0).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The lookup may return null when no HomePagerFragment is registered with
				// AppFragmentManager. The tab switch below happens either way.
				HomePagerFragment fm1 = (HomePagerFragment) AppFragmentManager.getAppManager().getStracFragment(HomePagerFragment.class);
				if (fm1 != null)
				{
					// 跳转到首页
					fm1.showHome();
				}
				MainActivity.this.tabHost.setCurrentTab(0);
			}
		});

		tabWidget.getChildTabViewAt(1).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// On failure isLogin has already started LoginActivity, and the current tab stays
				// selected.
				if (isLogin())
				{
					MainActivity.this.tabHost.setCurrentTab(1);
				}
			}
		});
		tabWidget.getChildTabViewAt(2).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isLogin())
				{
					MainActivity.this.tabHost.setCurrentTab(2);
				}
			}
		});

		// Tab 4 has the same login gate as tabs 1 and 2.
		tabWidget.getChildTabViewAt(4).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isLogin())
				{
					MainActivity.this.tabHost.setCurrentTab(4);
				}

			}
		});

		// Runs on every switch, including the programmatic setCurrentTab calls in this class. Each
		// branch saves a LoginBeforeTab value, sets isShowSettingDialog, and refreshes the
		// fragment behind the new tab through AppFragmentManager.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				/**
				 * 每当选项卡切换时，调用这个函数。 传递新选项卡的标签 。
				 */
				if (tabId.equals("tab01"))
				{
					AppUtil.saveParam("LoginBeforeTab", "0");
					isShowSettingDialog = false;
					// Switching to home also resumes the mine fragment before the home fragment.
					MineFragment fm4 = (MineFragment) AppFragmentManager.getAppManager().getStracFragment(MineFragment.class);
					if (fm4 != null)
					{
						// 加载 我的鲜食 界面
						fm4.onResume();
					}
					ContantValue.isSC = false;
					HomePagerFragment fm1 = (HomePagerFragment) AppFragmentManager.getAppManager().getStracFragment(HomePagerFragment.class);
					if (fm1 != null)
					{
						fm1.onResume();
					}
					// The home list reloads once per change flagged in ContantValue.isChecked, and
					// the flag is cleared so the next switch does not reload again.
					if (ContantValue.isChecked)
					{
						if (fm1 != null)
						{
							// 更换地址后刷新首页列表
							fm1.reloadList();
						}
						ContantValue.isChecked = false;
					}
				}
				else if (tabId.equals("tab02"))
				{
					// Both buying tabs save "1". Their list refresh runs only when LoginUID is
					// non-empty; unlike isLogin, this check accepts a stored "0".
					AppUtil.saveParam("LoginBeforeTab", "1");
					isShowSettingDialog = true;
					if (!"".equals(AppUtil.getParam("LoginUID", "")))
					{
						// 当日购
						BuyPagerFragment fm = (BuyPagerFragment) AppFragmentManager.getAppManager().getStracFragment(BuyPagerFragment.class);
						if (fm != null)
						{
							fm.refreshCurrentList();
						}
					}
				}
				else if (tabId.equals("tab022"))
				{
					AppUtil.saveParam("LoginBeforeTab", "1");
					isShowSettingDialog = true;
					if (!"".equals(AppUtil.getParam("LoginUID", "")))
					{
						// 抢鲜订
						PreBuyPagerFragment fm = (PreBuyPagerFragment) AppFragmentManager.getAppManager().getStracFragment(PreBuyPagerFragment.class);
						if (fm != null)
						{
							fm.refreshCurrentList();
						}
					}
				}
				else if (tabId.equals("tab03"))
				{
					// The cart tab saves "2" and refreshes CartFragment with no login check.
					AppUtil.saveParam("LoginBeforeTab", "2");
					isShowSettingDialog = false;
					CartFragment fm = (CartFragment) AppFragmentManager.getAppManager().getStracFragment(CartFragment.class);
					if (fm != null)
					{
						// 刷新购物车
						fm.refresh();
					}
				}
				else if (tabId.equals("tab04"))
				{
					// Writes back the value already stored, so opening "tab04" leaves the restore
					// target unchanged. The red dot is cleared and the mine page resumed only when
					// isLogin succeeds; otherwise LoginActivity is started from here as well.
					AppUtil.saveParam("LoginBeforeTab", AppUtil.getParam("LoginBeforeTab", "0"));
					isShowSettingDialog = false;
					ContantValue.isSC = false;
					if (isLogin())
					{
						MainActivity.this.popImage4.setVisibility(View.GONE);
						MineFragment fm4 = (MineFragment) AppFragmentManager.getAppManager().getStracFragment(MineFragment.class);
						if (fm4 != null)
						{
							// 加载 我的鲜食 界面
							fm4.onResume();
						}
					}
				}
			}
		});
		// ----------------------------------------------更新检查升级处理----------------------------------------------------

		// 更新检测
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		// With the automatic popup off, the listener decides: status 0 shows the update dialog,
		// statuses 2 and 3 show the toasts below, and any other status is ignored.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener()
		{
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo)
			{
				switch (updateStatus)
				{
					case 0:
						UmengUpdateAgent.showUpdateDialog(MainActivity.this, updateInfo);
						break;
					case 2:
						ToastUtil.showToastAllCustom(MainActivity.this, "没有wifi连接， 只在wifi下更新", "tab04");
						break;
					case 3:
						ToastUtil.showToastAllCustom(MainActivity.this, "服务器忙，请稍后再试", "tab04");
						break;
					default:
						break;
				}
			}
		});
		// Starts the update check; its result arrives in the listener above.
		UmengUpdateAgent.update(this);
		JPushInterface.resumePush(getApplicationContext());

		// 从push跳转过来
		if (getIntent() != null)
		{
			// A launch intent carries either a "JumpTab" extra or JPush extras. For "tab2" the
			// home tab is shown first and tab 1 is selected only if isLogin succeeds; every other
			// JumpTab value ends on tab 0.
			String jumpTab = getIntent().getStringExtra("JumpTab");
			if (!StringUtil.isEmpty(jumpTab))
			{
				Log.e("TAG", "JumpTab");
				tabHost.setCurrentTab(0);
				if ("tab2".equals(jumpTab))
				{
					if (isLogin())
					{
						tabHost.setCurrentTab(1);
					}
				}
				else if ("tab0".equals(jumpTab))
				{
					tabHost.setCurrentTab(0);
				}
				else
				{
					tabHost.setCurrentTab(0);
				}
			}
			else
			{
				// Without JumpTab, the JPush EXTRA_EXTRA JSON is parsed. A missing extra falls
				// back to "", which new JSONObject rejects with a JSONException, so the catch
				// skips everything below and the restored tab stays; a missing "type" or a missing
				// field a branch needs ends the same way.
				Bundle bundle = getIntent().getExtras();
				if (bundle != null)
				{
					try
					{
						JSONObject obj = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA, ""));

						// Each known type selects a tab before its prompt: types 1, 2, 3 to 5, 7,
						// 8 and 9 go to tab 4, and type 6 goes to tab 0. An unknown type changes
						// no tab and shows no prompt. Here type 6 keeps the pushed url unchanged,
						// while MessageReceiver appends query parameters to it.
						String type = obj.getString("type");
						Log.e("TAG", "type:" + type);
						if ("1".equals(type))
						{
							// 设置默认地址
							tabHost.setCurrentTab(4);
							responseFragmentDefaultLocalDialog(obj.getString("alert"), obj.getString("x"), obj.getString("y"));
						}
						else if ("3".equals(type) || "4".equals(type) || "5".equals(type))
						{
							// 跳转到消息中心（我的消息）
							Log.e("TAG", "3:");
							tabHost.setCurrentTab(4);
							responseFragmentMyMessageDialog(obj.getString("alert"));

						}
						else if ("2".equals(type))
						{
							tabHost.setCurrentTab(4);
							responseDialog(obj.getString("alert"));
						}
						else if ("6".equals(type))
						{
							tabHost.setCurrentTab(0);
							// 跳转到查看详情页面
							this.linkPath = obj.getString("url");
							responseFragmentDialog(obj.getString("alert"));
						}
						else if ("7".equals(type))
						{
							tabHost.setCurrentTab(4);
							this.inner_code = obj.getString("inner_code");
							responseFragmentCouponDialog(obj.getString("alert"));
						}
						else if ("8".equals(type))
						{
							Log.e("TAG", "type:8");
							tabHost.setCurrentTab(4);
							responseFragmentMessageDialog(obj.getString("alert"));
						}
						else if ("9".equals(type))
						{
							Log.e("TAG", "type:9");
							tabHost.setCurrentTab(4);
							responseFragmentYDialog(obj.getString("alert"));
						}
						// Runs for every payload that parsed, after any prompt, so the mine page
						// reloads its data.
						MineFragment fmTab04 = (MineFragment) AppFragmentManager.getAppManager().getStracFragment(MineFragment.class);
						if (fmTab04 != null)
						{
							// 加载 我的鲜食 界面
							fmTab04.onResume();
						}

					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

				}
				else
				{
					// An intent with no extras at all lands on the home tab.
					Log.e("TAG", "tab111");
					tabHost.setCurrentTab(0);

				}
			}
		}
		else
		{
			Log.e("TAG", "tab");
			tabHost.setCurrentTab(0);
		}

		// push设置
		registerMessageReceiver(); // used for receive msg

		// The token and registration id have to be set before modifyToken, which reads both
		// fields.
		JPushInterface.init(getApplicationContext());
		// For a LoginUID "12" and MAC id "m" the token is MD5.md5("12m"); with no stored UID it is
		// the digest of the MAC id alone.
		token = MD5.md5(AppUtil.getParam("LoginUID", "") + CommonUtil.getDeviceMacId(this));
		registrationId = JPushInterface.getRegistrationID(MainActivity.this);
		Log.e("TAG", "ID:" + registrationId);

		modifyToken();

		AppFragmentManager.getAppManager().addFragmentActivity(MainActivity.this);
		// The cart indicator becomes the landing target for setAnim, which reads its window
		// position.
		cartTabView = lay03;

		// Subscribes onEvent for "cartChanged"; onDestroy unregisters.
		EventBus.getDefault().register(this);
	}

	/**
	 * Reports the token, device MAC id, push registration id and last stored location to
	 * user/modifyToken. On success it sets the push alias to the same token. The sign is computed
	 * over name-plus-value strings in a fixed order (token, client, x, y, mac, registration_id),
	 * so any parameter change has to be made in both the params and the array. With the default
	 * location, for example, the x entry is "x116.471001".
	 */
	public void modifyToken()
	{

		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(this);
		// Fixed coordinates are used when no location has been stored.
		String longitude = AppUtil.getParam("LocationLongitude", "116.471001");
		String latitude = AppUtil.getParam("LocationLatitude", "39.915699");
		params.put("x", longitude);
		params.put("y", latitude);
		String[] paramsArray = new String[] { "token" + token, "clientandroid", "x" + longitude, "y" + latitude, "mac" + CommonUtil.getDeviceMacId(this), "registration_id" + registrationId };
		String sign = BaseUtil.getSignNo(paramsArray);
		params.put("sign", sign);
		params.put("mac", CommonUtil.getDeviceMacId(this));
		params.put("registration_id", registrationId);
		params.put("token", token);
		// The request is sent only for a non-empty token. A failure goes only to the base handler,
		// and nothing retries the request.
		if (!StringUtil.isEmpty(token))
		{
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(BaseUtil.BASE_PATH + "user/modifyToken", params, new JsonHttpResponseHandler()
			{
				@SuppressWarnings("deprecation")
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
				{
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}

				@SuppressWarnings("deprecation")
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response)
				{
					// The alias is set with no tags; mAliasCallback handles the outcome and
					// retries on its timeout code.
					super.onSuccess(statusCode, headers, response);

					// 设置推送别名
					JPushInterface.setAliasAndTags(getApplicationContext(), token, null, mAliasCallback);

				}
			});
		}
	}

	/**
	 * Each return to the screen resets the back-press counter, so a first press made before
	 * leaving does not count toward exit. It also redraws the cart badge and resumes the mine
	 * page.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
		// 监听返回事件的点击次数
		this.keyBackClickCount = 0;
		refreshCart();

		MineFragment fmTab04 = (MineFragment) AppFragmentManager.getAppManager().getStracFragment(MineFragment.class);
		if (fmTab04 != null)
		{
			// 加载 我的鲜食 界面
			fmTab04.onResume();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 这里不保存状态
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	}

	// 根据点击次数来选择退出
	private int keyBackClickCount = 0;

	/**
	 * Stops pending image loads before the default back handling. onKeyDown hands the back key to
	 * the default handling only when no BaseFragment consumed it and the back stack has entries.
	 */
	@Override
	public void onBackPressed()
	{
		this.imageLoader.stop();
		super.onBackPressed();
	}

	/**
	 * Handles back in three stages. First, the visible BaseFragment may consume the key in
	 * onBackDown. Next, with entries on the back stack, the key goes to super, which pops the top
	 * fragment. Last, with an empty stack, the press count decides whether to hint or to exit.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		boolean back = false;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// 先让可见的fragment处理返回事件
			Fragment fragment = getVisibleFragment();
			// Only one fragment is asked, the one getVisibleFragment returns.
			if (null != fragment && fragment instanceof BaseFragment)
			{
				BaseFragment baseFragment = (BaseFragment) fragment;
				boolean isEvent = baseFragment.onBackDown();
				if (isEvent)
				{
					return true;
				}
			}

			/**
			 * 回退栈为空时双击提示退出，否则让系统来处理。
			 */
			int isEmpty = this.getSupportFragmentManager().getBackStackEntryCount();
			if (isEmpty == 0)
			{
				// Post-increment means the switch sees the old count: the first press matches case
				// 0 and leaves the count at 1, and a second press within 2000 ms matches case 1.
				switch (keyBackClickCount++)
				{
					case 0:
						ToastUtil.showToastCenter(this, R.string.press_again_exit);

						// The TimerTask runs on the Timer's own thread, not the main thread, and
						// each first press creates a new Timer.
						Timer timer = new Timer();
						timer.schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								keyBackClickCount = 0;
							}
						}, 2000);

						back = true;
						break;
					case 1:
						// 释放内存
						this.imageLoader.clearMemoryCache();
						this.imageLoader.clearDiscCache();
						// Order of exit: clear both image caches, ask AppManager to close the
						// app's activities, then finish this one.
						AppManager.getAppManager().AppExit(this);
						this.finish();

						back = true;
						break;
					// Any count of 2 or more, reachable once exit has begun, just consumes the
					// key.
					default:
						back = true;
						break;
				}
			}
		}
		if (!back)
		{
			// Keys other than back, and back with a non-empty stack, fall through to the
			// framework.
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}

	/**
	 * 判断登录信息是否有效
	 * 
	 * @return 是否登录
	 */
	public boolean isLoginWithOutActvity()
	{
		// The same test as isLogin without its side effect: a LoginUID counts only when it is
		// non-empty and not "0". checkLogin below is identical.
		String u = AppUtil.getParam("LoginUID", "");
		return !(StringUtil.isEmpty(u) || "0".equals(u));
	}

	public void gotoLogin()
	{
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	/**
	 * 判断登录信息是否有效
	 * 
	 * @return 是否登录
	 */
	public boolean checkLogin()
	{
		String u = AppUtil.getParam("LoginUID", "");
		return !(StringUtil.isEmpty(u) || "0".equals(u));
	}

	// 判断是否登录
	public boolean isLogin()
	{
		// Most add* methods and the tab listeners use this as their gate. On failure it starts
		// LoginActivity itself and returns false, so callers only need to stop.
		String u = AppUtil.getParam("LoginUID", "");
		if (StringUtil.isEmpty(u) || "0".equals(u))
		{
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			return false;
		}
		return true;
	}

	/**
	 * Sets the pattern shared by the add* methods below. Build the fragment and hand it its data
	 * before the commit. Push it with slide animations for enter, exit and the matching pop, name
	 * the back-stack entry "DTMainActivity", and add it over the whole tab host. With
	 * commitAllowingStateLoss, a commit after the state was saved does not throw, but it is not
	 * kept if the activity is recreated.
	 */
	public void addFmWebViewFragment(String title, String url, String fromPage)
	{
		if (isLogin())
		{
			FmWebViewFragment mWebViewFragment = new FmWebViewFragment();
			mWebViewFragment.setData(title, url, fromPage);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, mWebViewFragment).commitAllowingStateLoss();
		}
	}

	/**
	 * Same as addFmWebViewFragment but without the login gate, so it opens even when no LoginUID
	 * is stored.
	 */
	public void addFmWebViewNoCheckLogin(String title, String url, String fromPage)
	{
		FmWebViewFragment mWebViewFragment = new FmWebViewFragment();
		mWebViewFragment.setData(title, url, fromPage);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
		fragmentTransaction.addToBackStack("DTMainActivity");
		fragmentTransaction.add(android.R.id.tabhost, mWebViewFragment).commitAllowingStateLoss();
	}

	public void addUsmainActivity()
	{
		// Starts UsmainActivity as a separate activity behind the login gate.
		if (isLogin())
		{
			Intent intent = new Intent(this, UsmainActivity.class);
			startActivity(intent);
		}
	}

	// 跳入确认下单页面
	public void addFmFragmentOrder(List<MenuParser.MenuItemModel> menuItemList, MyVmParser.MyVmModel myVmModel)
	{
		// Fragment form of order confirmation; addOrderActivity below shows the same data in
		// OrderActivity instead.
		if (isLogin())
		{
			FmFragmentOrder mGetFriendInfoFragment = new FmFragmentOrder();
			mGetFriendInfoFragment.setData(menuItemList, myVmModel);

			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, mGetFriendInfoFragment).commitAllowingStateLoss();
		}
	}

	// 跳入确认下单页面
	public void addOrderActivity(List<MenuParser.MenuItemModel> menuItemList, MyVmParser.MyVmModel myVmModel)
	{
		// Packs the menu items and the machine model into one MenuListModel extra under
		// "OrderDataModel", so putExtra needs that model to be serializable or parcelable.
		if (isLogin())
		{
			Intent intent = new Intent(this, OrderActivity.class);
			MenuParser.MenuListModel mondel = new MenuParser.MenuListModel();
			mondel.setMenuItemList(menuItemList);
			mondel.setMyVmModel(myVmModel);
			intent.putExtra("OrderDataModel", mondel);
			startActivity(intent);
		}
	}

	// 跳入显示圆点引导页面
	public void addPointPageFragment(int resourceId)
	{
		// Unlike the others, this fragment is added to R.id.content rather than the tab host and
		// has no custom animations, though it still joins the back stack.
		PointPageFragment mPointPageFragment = new PointPageFragment();
		mPointPageFragment.setData(resourceId);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.addToBackStack("DTMainActivity");
		fragmentTransaction.add(R.id.content, mPointPageFragment).commitAllowingStateLoss();
	}

	/*
	 * tab04
	 */

	// 我的优惠券
	public void addFmFragmentCoupon()
	{
		// Also reached from the type 9 push prompt, after that prompt switches to tab index 3.
		if (isLogin())
		{
			FmFragmentCoupon mCouponFragment = new FmFragmentCoupon();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, mCouponFragment).commitAllowingStateLoss();
		}
	}

	/**
	 * tab04 我的鲜物机
	 */
	public void addFmFragmentMachine()
	{
		// Opens FmFragmentTab03 with no login check.
		FmFragmentTab03 mMachineFragment = new FmFragmentTab03();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
		fragmentTransaction.addToBackStack("DTMainActivity");
		fragmentTransaction.add(android.R.id.tabhost, mMachineFragment).commitAllowingStateLoss();
	}

	/**
	 * tab04 发票
	 */
	public void addFmFragmentInvoice()
	{
		if (isLogin())
		{
			FmFragmentInvoice mInvoiceFragment = new FmFragmentInvoice();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, mInvoiceFragment).commitAllowingStateLoss();
		}
	}

	/**
	 * tab04 意见反馈
	 */
	public void addFmFragmentFeedback()
	{
		if (isLogin())
		{
			FmFragmentFeedback mFeedbackFragment = new FmFragmentFeedback();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, mFeedbackFragment).commitAllowingStateLoss();
		}
	}

	public void addFmFragmentMyVm()
	{
		if (isLogin())
		{
			FmFragmentMyVm mFmFragmentMyVm = new FmFragmentMyVm();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, mFmFragmentMyVm).commitAllowingStateLoss();
		}
	}

	// 退出登录后还能跳转到设置界面
	public void addFmFragmentSetting()
	{
		FmFragmentSetting mFmFragmentSettingVm = new FmFragmentSetting();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
		fragmentTransaction.addToBackStack("DTMainActivity");
		fragmentTransaction.add(android.R.id.tabhost, mFmFragmentSettingVm).commitAllowingStateLoss();
	}

	// 我的鲜物机设置页面
	public void addFmFragmentVmSetting(VmParser.VmModel model, String fromPage)
	{
		if (isLogin())
		{
			FmFragmentVmSetting mFmFragmentVmSetting = new FmFragmentVmSetting();
			mFmFragmentVmSetting.setData(model, fromPage);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, mFmFragmentVmSetting).commitAllowingStateLoss();
		}
	}

	// 我的鲜物机搜索
	public void addFmFragmentVmSearch(String search, String fromPage, String fromTab02SettingPage)
	{
		// Passes the search text and both origin markers through setData before the commit; no
		// login check.
		FmFragmentVmSearch mFmFragmentVmSearch = new FmFragmentVmSearch();
		mFmFragmentVmSearch.setData(search, fromPage, fromTab02SettingPage);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
		fragmentTransaction.addToBackStack("DTMainActivity");
		fragmentTransaction.add(android.R.id.tabhost, mFmFragmentVmSearch).commitAllowingStateLoss();
	}

	public void addVmSearchFragment()
	{
		VmSearchFragment fragment = new VmSearchFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
		fragmentTransaction.addToBackStack("DTMainActivity");
		fragmentTransaction.add(android.R.id.tabhost, fragment).commitAllowingStateLoss();
	}

	// 设置默认收货地址
	public void addFmFragmentDefaultLocal(String fromPage, String x, String y)
	{
		// The type 1 push prompt calls this with the pushed x and y as strings and "tab04" as the
		// origin.
		if (isLogin())
		{
			FmFragmentDefaultLocal mFmFragmentDefaultLocal = new FmFragmentDefaultLocal();
			mFmFragmentDefaultLocal.setData(fromPage, x, y);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, mFmFragmentDefaultLocal).commitAllowingStateLoss();
		}
	}

	// 选择支付方式
	public void addFmFragmentPayType()
	{
		// Payment-type selection opens without a login check.
		FmFragmentPayType mFmFragmentDefaultLocal = new FmFragmentPayType();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
		fragmentTransaction.addToBackStack("DTMainActivity");
		fragmentTransaction.add(android.R.id.tabhost, mFmFragmentDefaultLocal).commitAllowingStateLoss();
	}

	// 我的订单
	public void addFmFragmentMyOrder()
	{
		if (isLogin())
		{
			FmFragmentMyOrder mFmFragmentMyOrder = new FmFragmentMyOrder();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, mFmFragmentMyOrder).commitAllowingStateLoss();
		}
	}

	// 我的退货
	public void addFmFragmentReturnOrder()
	{
		if (isLogin())
		{
			// Reuses DrawbackOrderFragment with order type 3, set before the commit.
			DrawbackOrderFragment drawbackOrderFragment = new DrawbackOrderFragment();
			drawbackOrderFragment.setOrderType(3);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, drawbackOrderFragment).commitAllowingStateLoss();
		}
	}

	public void addDiscoverFramgent()
	{
		DiscoverFragment discoverFragment = new DiscoverFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
		fragmentTransaction.addToBackStack("DTMainActivity");
		fragmentTransaction.add(android.R.id.tabhost, discoverFragment).commitAllowingStateLoss();
	}

	/**
	 * General form of the add* pattern for callers that build and configure the fragment
	 * themselves; no login check.
	 */
	public void addFragment(Fragment fragment)
	{
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
		fragmentTransaction.addToBackStack("DTMainActivity");
		fragmentTransaction.add(android.R.id.tabhost, fragment).commitAllowingStateLoss();
	}

	public void addFragmentAtCurrent(Fragment fragment)
	{
	}

	// 我的订单--我的订单详情
	public void addFmFragmentMyOrderInfo(MyOrderParser.MyOrder myOrder)
	{
		if (isLogin())
		{
			FmFragmentMyOrderInfo mFmFragmentMyOrderInfo = new FmFragmentMyOrderInfo();
			mFmFragmentMyOrderInfo.setData(myOrder);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, mFmFragmentMyOrderInfo).commitAllowingStateLoss();
		}
	}



	// 支付
	public void addFmFragmentPay(PayModel model)
	{
		// The payment page opens without a login check; the model is set before the commit.
		FmFragmentPay mFmFragmentPay = new FmFragmentPay();
		mFmFragmentPay.setData(model);

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
		fragmentTransaction.addToBackStack("DTMainActivity");
		fragmentTransaction.add(android.R.id.tabhost, mFmFragmentPay).commitAllowingStateLoss();
	}

	// 未取餐
	public void addFmFragmentNoTakeMeal(String fromPage,String orderId)
	{
		if (isLogin())
		{
			FmFragmentNotTakeMeal mFmFragmentNotTakeMeal = new FmFragmentNotTakeMeal();
			mFmFragmentNotTakeMeal.setData(fromPage,orderId);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, mFmFragmentNotTakeMeal).commitAllowingStateLoss();
		}
	}

	// 未取餐
	public void replaceFmFragmentNoTakeMeal(String fromPage,String orderId)
	{
		// Same as addFmFragmentNoTakeMeal, except that replace removes every fragment currently
		// added to the tab host container before adding the new one. The removal is recorded on
		// the back stack, so popping brings those fragments back.
		if (isLogin())
		{
			FmFragmentNotTakeMeal mFmFragmentNotTakeMeal = new FmFragmentNotTakeMeal();
			mFmFragmentNotTakeMeal.setData(fromPage,orderId);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.replace(android.R.id.tabhost, mFmFragmentNotTakeMeal).commitAllowingStateLoss();
		}
	}

	public void addSingleVmMenuFragment(String inner_code, String mdse_id)
	{
		if (isLogin())
		{
			// The fragment gets both the machine's inner code and the goods id before the commit.
			SingleVmMenuFragment mSingleVmMenuFragment = new SingleVmMenuFragment();
			mSingleVmMenuFragment.setInnerCode(inner_code);
			mSingleVmMenuFragment.setMdse_id(mdse_id);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, mSingleVmMenuFragment).commitAllowingStateLoss();
		}
	}

	// 待收货的界面
	public void addWillGetOrderFragment()
	{
		if (isLogin())
		{
			WillGetOrderFragment willGetOrderFragment = new WillGetOrderFragment();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, willGetOrderFragment).commitAllowingStateLoss();
		}
	}

	// 跳入订单列表页面
	public void addOrderListFragment(int type)
	{
		if (isLogin())
		{
			// The order type is handed to OrderListFragment before the commit.
			OrderListFragment orderListFragment = new OrderListFragment();
			orderListFragment.setOrderType(type);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, orderListFragment).commitAllowingStateLoss();
		}
	}

	public void addFmFragmentShare(NoTakeMealParser.NoTakeMealModel model, String fromPage)
	{
		// The share, text-message and shipping pages take the NoTakeMeal model and open without a
		// login check.
		FmFragmentShare mFmFragmentShare = new FmFragmentShare();
		mFmFragmentShare.setData(model, fromPage);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
		fragmentTransaction.addToBackStack("DTMainActivity");
		fragmentTransaction.add(android.R.id.tabhost, mFmFragmentShare).commitAllowingStateLoss();
	}

	// 发短信赠送
	public void addFmFragmentShortMessageSend(NoTakeMealParser.NoTakeMealModel model, String fromPage)
	{
		FmFragmentShortMessageSend mFmFragmentShortMessageSend = new FmFragmentShortMessageSend();
		mFmFragmentShortMessageSend.setData(model, fromPage);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
		fragmentTransaction.addToBackStack("DTMainActivity");
		fragmentTransaction.add(android.R.id.tabhost, mFmFragmentShortMessageSend).commitAllowingStateLoss();
	}

	// 快递赠送
	public void addFmFragmentShip(NoTakeMealParser.NoTakeMealModel model, String ids, String fromPage)
	{
		FmFragmentShip mFmFragmentShip = new FmFragmentShip();
		mFmFragmentShip.setData(model, ids, fromPage);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
		fragmentTransaction.addToBackStack("DTMainActivity");
		fragmentTransaction.add(android.R.id.tabhost, mFmFragmentShip).commitAllowingStateLoss();
	}

	// 个人信息
	public void addFmFragmentPersonInfo()
	{
		if (isLogin())
		{
			FmFragmentPersonInfo mFmFragmentPersonInfo = new FmFragmentPersonInfo();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, mFmFragmentPersonInfo).commitAllowingStateLoss();
		}
	}

	// 点击了评论
	public void addFmFragmentEvalOrder()
	{
		if (isLogin())
		{
			FmFragmentEvalOrder evalOrder = new FmFragmentEvalOrder();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, evalOrder).commitAllowingStateLoss();
		}
	}

	// 跳转到餐单
	public void addFmFragmentEvalMeal(MyEvalOrderParser.EvalOrder model)
	{
		if (isLogin())
		{
			FmFragmentEvalMeal mFmFragmentEvalMeal = new FmFragmentEvalMeal();
			mFmFragmentEvalMeal.setData(model);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, mFmFragmentEvalMeal).commitAllowingStateLoss();
		}
	}

	// 跳转到菜市详情页面
	public void addFmFragmentMealDetail(MenuParser.MenuItemModel model)
	{
		if (isLogin())
		{
			FmFragmentMealDetail mealDetail = new FmFragmentMealDetail();
			mealDetail.setData(model);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, mealDetail).commitAllowingStateLoss();
		}
	}

	// 跳转到我的消息
	public void addFmFragmentMyMessage()
	{
		if (isLogin())
		{
			FmFragmentMyMessage mFmFragmentMyMessage = new FmFragmentMyMessage();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, mFmFragmentMyMessage).commitAllowingStateLoss();
		}
	}

	// 跳转到我的消息
	public void addFmFragmentY()
	{
		// Opens the same FmFragmentMyMessage as addFmFragmentMyMessage, behind the same gate.
		if (isLogin())
		{
			FmFragmentMyMessage mFmFragmentMyMessage = new FmFragmentMyMessage();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, mFmFragmentMyMessage).commitAllowingStateLoss();
		}
	}

	// 第一次打开未取餐页面
	public void addFmFragmentCover(String showCoverKey, String fromPage)
	{
		// Each cover method passes showCoverKey and fromPage through unchanged; the four cover
		// methods differ only in the fragment class.
		if (isLogin())
		{
			FmFragmentCoverNoTakeMeal mFmFragmentCover = new FmFragmentCoverNoTakeMeal();
			mFmFragmentCover.setData(showCoverKey, fromPage);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");

			fragmentTransaction.add(android.R.id.tabhost, mFmFragmentCover).commitAllowingStateLoss();
		}
	}

	public void addFmFragmentCoverTab02(String showCoverKey, String fromPage)
	{
		if (isLogin())
		{
			FmFragmentCoverTab02 mFmFragmentCover = new FmFragmentCoverTab02();
			mFmFragmentCover.setData(showCoverKey, fromPage);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");

			fragmentTransaction.add(android.R.id.tabhost, mFmFragmentCover).commitAllowingStateLoss();
		}
	}

	public void addFmFragmentCoverVmMap(String showCoverKey, String fromPage)
	{
		if (isLogin())
		{
			FmFragmentCoverVmMap mFmFragmentCover = new FmFragmentCoverVmMap();
			mFmFragmentCover.setData(showCoverKey, fromPage);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");

			fragmentTransaction.add(android.R.id.tabhost, mFmFragmentCover).commitAllowingStateLoss();
		}
	}

	public void addFmFragmentCoverVmSetting(String showCoverKey, String fromPage)
	{
		if (isLogin())
		{
			FmFragmentCoverVmSetting mFmFragmentCover = new FmFragmentCoverVmSetting();
			mFmFragmentCover.setData(showCoverKey, fromPage);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");

			fragmentTransaction.add(android.R.id.tabhost, mFmFragmentCover).commitAllowingStateLoss();
		}
	}

	// 登录
	public void addFmFragmentLogin(String fromPage)
	{
		if (isLogin())
		{
			FmFragmentLogin mFmFragmentLogin = new FmFragmentLogin();
			mFmFragmentLogin.setData(fromPage);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, mFmFragmentLogin).commitAllowingStateLoss();
		}
	}

	// 注册
	public void addFmFragmentRegister(String fromPage)
	{
		if (isLogin())
		{
			FmFragmentRegister mFmFragmentRegister = new FmFragmentRegister();
			mFmFragmentRegister.setData(fromPage);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, mFmFragmentRegister).commitAllowingStateLoss();
		}
	}

	public void addFmFragmentYL()
	{
		if (isLogin())
		{
			FmFragmentYL mFmFragmentRegister = new FmFragmentYL();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
			fragmentTransaction.addToBackStack("DTMainActivity");
			fragmentTransaction.add(android.R.id.tabhost, mFmFragmentRegister).commitAllowingStateLoss();
		}
	}

	/**
	 * 二维码界面
	 */
	public void addQRCodeDetailFragment(com.alibaba.fastjson.JSONObject order)
	{
		// Takes a fastjson JSONObject rather than an org.json one, and needs no login.
		OrderQRCodeFragment orderQRCodeFragment = new OrderQRCodeFragment();
		orderQRCodeFragment.setOrder(order);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
		fragmentTransaction.addToBackStack("DTMainActivity");
		fragmentTransaction.add(android.R.id.tabhost, orderQRCodeFragment).commitAllowingStateLoss();
	}

	// push
	@Override
	public void onDestroy()
	{
		// Both registrations undone here were made once in onCreate; unregisterReceiver throws if
		// the receiver is not registered.
		unregisterReceiver(mMessageReceiver);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Registered with MESSAGE_PERMISSION as the broadcast permission, so only senders holding that
	 * permission reach the receiver. Priority 1000 affects ordering only among receivers of an
	 * ordered broadcast.
	 */
	public void registerMessageReceiver()
	{
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// 设置优先级
		filter.setPriority(1000);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter, MESSAGE_PERMISSION, null);
	}

	/**
	 * Handles push messages while the activity is alive. Unlike the launch path, it never switches
	 * tabs before a prompt. An unknown type shows the red dot and passes the JSON to the refreshUI
	 * of the "tab04" and home fragments.
	 */
	public class MessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction()))
			{
				String extras = intent.getStringExtra(KEY_EXTRAS);
				// An empty or absent extras string is ignored, with ExampleUtil.isEmpty deciding
				// what counts as empty.
				if (!ExampleUtil.isEmpty(extras))
				{
					try
					{
						JSONObject obj = new JSONObject(extras);

						String type = obj.getString("type");
						if ("1".equals(type))
						{
							// 设置默认地址
							responseFragmentDefaultLocalDialog(obj.getString("alert"), obj.getString("x"), obj.getString("y"));
						}
						else if ("3".equals(type) || "4".equals(type) || "5".equals(type))
						{
							// 跳转到消息中心（我的消息）
							responseFragmentMyMessageDialog(obj.getString("alert"));
						}
						else if ("2".equals(type))
						{
							responseDialog(obj.getString("alert"));
						}
						else if ("6".equals(type))
						{
							// 跳转到查看详情页面
							MainActivity.this.linkPath = obj.getString("url") + "?uid=" + AppUtil.getParam("LoginUID", "0") + "&x=" + AppUtil.getParam("LocationLongitudeGPS", "0") + "&y="
									+ AppUtil.getParam("LocationLatitudeGPS", "0") + "&inner_code=" + obj.getString("inner_code");
							responseFragmentDialog(obj.getString("alert"));
						}
						else if ("7".equals(type))
						{
							// Kept in a field because the coupon prompt's confirm button reads it
							// later.
							MainActivity.this.inner_code = obj.getString("inner_code");
							responseFragmentCouponDialog(obj.getString("alert"));
						}
						else if ("8".equals(type))
						{
							responseFragmentMessageDialog(obj.getString("alert"));
						}
						else if ("9".equals(type))
						{
							Log.e("TAG", "9:1111");
							responseFragmentYDialog(obj.getString("alert"));
						}
						else
						{
							// 显示小红点
							MainActivity.this.popImage4.setVisibility(View.VISIBLE);
							FmFragmentTab04 fmTab04 = (FmFragmentTab04) AppFragmentManager.getAppManager().getStracFragment(FmFragmentTab04.class);
							if (fmTab04 != null)
							{
								fmTab04.refreshUI(obj);
							}
							HomePagerFragment fmTab01 = (HomePagerFragment) AppFragmentManager.getAppManager().getStracFragment(HomePagerFragment.class);
							if (fmTab01 != null)
							{
								fmTab01.refreshUI(obj);
							}
						}

						// Runs for every type that parsed: notifications are cleared, the red dot
						// on "tab04" is shown again, and the message count is compared. A
						// JSONException skips this step too.
						MyReceiver.clearNotification(context);
						// 设置小红点
						MainActivity.this.popImage4.setVisibility(View.VISIBLE);
						FmFragmentTab04 fmTab04 = (FmFragmentTab04) AppFragmentManager.getAppManager().getStracFragment(FmFragmentTab04.class);
						if (fmTab04 != null)
						{
							fmTab04.compareMyMessage();
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

				}
			}
		}
	}

	public void responseFragmentDialog(String message)
	{
		// Closes any earlier prompt first, since the field can hold only one.
		AppUtil.cancelLoadingBtnDialog(dialog);
		// Prompt for a type 6 push. Confirm goes to the home tab and opens linkPath in a web page
		// fragment, which still requires login; linkPath is read when the button is tapped, not
		// when the prompt is built.
		dialog = AppUtil.createLoadingBtnDialog(MainActivity.this, "提示", message, "立刻抢", "下次吧", "tab01", new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				AppUtil.cancelLoadingBtnDialog(dialog);
				// 进入首周免费活动页面
				MainActivity.this.tabHost.setCurrentTab(0);
				MainActivity.this.addFmWebViewFragment("首周免费送", MainActivity.this.linkPath, "tab01");
			}
		}, new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				AppUtil.cancelLoadingBtnDialog(dialog);
			}
		}, true, true);

		dialog.show();
	}

	public void responseFragmentCouponDialog(String message)
	{
		AppUtil.cancelLoadingBtnDialog(dialog);
		// Prompt for a type 7 push. Confirm points an existing FmFragmentTab02 at the pushed
		// inner_code and reloads it, then selects tab 1; being programmatic, that switch does not
		// pass through the tab 1 click listener.
		dialog = AppUtil.createLoadingBtnDialog(MainActivity.this, "提示", message, "立刻抢", "下次吧", "tab02", new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				AppUtil.cancelLoadingBtnDialog(dialog);
				FmFragmentTab02 tab02 = (FmFragmentTab02) AppFragmentManager.getAppManager().getStracFragment(FmFragmentTab02.class);
				if (tab02 != null)
				{
					tab02.setCurrVm(MainActivity.this.inner_code, "MainActivity", null);
					tab02.reloadMyVm();
				}
				// 进入tab02
				MainActivity.this.tabHost.setCurrentTab(1);
			}
		}, new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				AppUtil.cancelLoadingBtnDialog(dialog);
			}
		}, true, true);

		dialog.show();
	}

	// 更换默认收货地址
	public void responseFragmentDefaultLocalDialog(String message, final String x, final String y)
	{
		AppUtil.cancelLoadingBtnDialog(dialog);
		// Prompt for a type 1 push. Confirm opens the default-address fragment with the pushed x
		// and y and origin "tab04", which is gated by isLogin.
		dialog = AppUtil.createLoadingBtnDialog(MainActivity.this, "提示", message, "现在设置", "忽略", "tab02", new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				AppUtil.cancelLoadingBtnDialog(dialog);
				MainActivity.this.addFmFragmentDefaultLocal("tab04", x, y);
			}
		}, new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				AppUtil.cancelLoadingBtnDialog(dialog);
			}
		}, true, true);

		dialog.show();
	}

	// 跳转到消息中心（我的消息）
	public void responseFragmentMyMessageDialog(String message)
	{
		AppUtil.cancelLoadingBtnDialog(dialog);
		// Prompt for types 3, 4 and 5; confirm opens the message fragment over whatever tab is
		// current.
		dialog = AppUtil.createLoadingBtnDialog(MainActivity.this, "提示", message, "查看详情", "忽略", "tab02", new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				AppUtil.cancelLoadingBtnDialog(dialog);
				// 跳转到消息中心（我的消息）
				MainActivity.this.addFmFragmentMyMessage();
			}
		}, new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				AppUtil.cancelLoadingBtnDialog(dialog);
			}
		}, true, true);

		dialog.show();
	}

	// 跳转到消息中心（我的消息）
	public void responseFragmentMessageDialog(String message)
	{
		AppUtil.cancelLoadingBtnDialog(dialog);
		// Prompt for a type 8 push. Confirm selects index 3, the cart tab, and then stacks the
		// message fragment on top.
		dialog = AppUtil.createLoadingBtnDialog(MainActivity.this, "提示", message, "立刻查看 ", "知道啦", "tab02", new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				AppUtil.cancelLoadingBtnDialog(dialog);
				// 跳转到消息中心（我的消息）
				MainActivity.this.tabHost.setCurrentTab(3);
				MainActivity.this.addFmFragmentMyMessage();
			}
		}, new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				AppUtil.cancelLoadingBtnDialog(dialog);
			}
		}, true, true);

		dialog.show();
	}

	public void responseFragmentYDialog(String message)
	{
		AppUtil.cancelLoadingBtnDialog(dialog);
		// Prompt for a type 9 push. Confirm selects index 3 and stacks the coupon fragment on top.
		dialog = AppUtil.createLoadingBtnDialog(MainActivity.this, "提示", message, "立刻查看 ", "知道啦", "tab02", new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				AppUtil.cancelLoadingBtnDialog(dialog);
				// 切换选项卡并打开优惠券页面
				MainActivity.this.tabHost.setCurrentTab(3);
				MainActivity.this.addFmFragmentCoupon();
			}
		}, new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				AppUtil.cancelLoadingBtnDialog(dialog);
			}
		}, true, true);

		dialog.show();
	}

	public void responseDialog(String message)
	{
		AppUtil.cancelLoadingBtnDialog(dialog);
		// Prompt for a type 2 push, which is a notice only. It passes null as the confirm label
		// and false where the other prompts pass true, and both listeners just close it.
		dialog = AppUtil.createLoadingBtnDialog(MainActivity.this, "提示", message, null, "知道啦", "tab02", new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				AppUtil.cancelLoadingBtnDialog(dialog);
			}
		}, new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				AppUtil.cancelLoadingBtnDialog(dialog);
			}
		}, false, true);

		dialog.show();
	}

	/**
	 * Receives the result of JPush setAliasAndTags. Code 0 is logged as success. Code 6002 is
	 * logged as a timeout and retried after 1000 * 10 = 10,000 ms through handler, using the token
	 * current at that moment. Any other code is only logged. Retries repeat for as long as 6002
	 * comes back.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback()
	{
		@Override
		public void gotResult(int code, String alias, Set<String> tags)
		{

			String logs;
			switch (code)
			{
				case 0:
					logs = "Set tag and alias success";
					Log.i(TAG, logs);
					break;

				case 6002:
					logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
					Log.i(TAG, logs);
					// 延迟 10 秒后重新设置别名
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							JPushInterface.setAliasAndTags(getApplicationContext(), token, null, mAliasCallback);
						}
					}, 1000 * 10);
					break;

				default:
					logs = "Failed with errorCode = " + code;
					Log.e(TAG, logs);
			}
		}

	};

	/**
	 * Public switches for the red dot on the "tab04" indicator; MessageReceiver and onTabChanged
	 * also set it directly.
	 */
	public void showPopImage()
	{
		this.popImage4.setVisibility(View.VISIBLE);
	}

	public void hidePopImage()
	{
		this.popImage4.setVisibility(View.GONE);
	}

	/**
	 * Checks every ACTION_DOWN before normal dispatch: if the focused view is an EditText and the
	 * touch falls outside it, the keyboard is hidden. The event is always passed on afterwards, so
	 * the tapped view still receives it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{

		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			// 获得当前得到焦点的View
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev))
			{

				hideSoftInput(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时 则不能隐藏
	 */
	private boolean isShouldHideInput(View v, MotionEvent event)
	{
		// Bounds come from getLocationInWindow and are compared, with strict inequalities, to the
		// event's coordinates, which are window-relative at activity level. For an EditText at
		// (100, 200) sized 300 x 80, the keyboard stays for 100 < x < 400 and 200 < y < 280. A
		// touch at (50, 250) hides it, and so does one exactly on an edge.
		if (v != null && v instanceof EditText)
		{
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom)
			{
				// 点击EditText的事件，忽略它。
				return false;
			}
			else
			{
				return true;
			}
		}
		// 如果焦点不是EditText则忽略，这个发生在视图刚绘制完，第一个焦点不在EditView上，和用户用轨迹球选择其他的焦点
		return false;
	}

	/**
	 * 获取InputMethodManager，隐藏软键盘
	 */
	private void hideSoftInput(IBinder token)
	{
		// A view with no window gives a null token, and then nothing is done.
		if (token != null)
		{
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 获取当前可见见的fragment
	 *
	 * @return can be null
	 */
	public Fragment getVisibleFragment()
	{
		// Returns the first non-null visible fragment in the manager's list order, or null when
		// none is visible; when several are visible, the one earliest in the list is returned.
		FragmentManager fragmentManager = getSupportFragmentManager();
		List<Fragment> fragments = fragmentManager.getFragments();
		for (Fragment fragment : fragments)
		{
			if (fragment != null && fragment.isVisible())
				return fragment;
		}
		return null;
	}

	private ImageView buyImg;

	/**
	 * Holder for an image view set by other screens through setBuyImg; this class only stores and
	 * returns it.
	 */
	public ImageView getBuyImg()
	{
		return this.buyImg;
	}

	public void setBuyImg(ImageView buyImg)
	{
		this.buyImg = buyImg;
	}

	// 动画帧
	private ViewGroup anim_mask_layout;

	// 创建动画层
	private ViewGroup createAnimLayout()
	{
		// Builds a full-size LinearLayout, adds it to R.id.main_layout and returns it. Its final
		// background is transparent, because setBackgroundResource replaces the colour set just
		// before.
		ViewGroup rootView = (ViewGroup) findViewById(R.id.main_layout);
		LinearLayout animLayout = new LinearLayout(this);
		animLayout.setBackgroundColor(0x90000000);
		animLayout.bringToFront();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		animLayout.setLayoutParams(lp);
		animLayout.setBackgroundResource(android.R.color.transparent);
		rootView.addView(animLayout);
		return animLayout;
	}

	private View addViewToAnimLayout(final ViewGroup vg, final View view, int[] location)
	{
		// Gives the view 48 x 48 dp RelativeLayout params whose left and top margins place it at
		// the start location; setAnim has already added the view to the layer before calling this.
		int x = location[0];
		int y = location[1];

		// 按起始位置设置子View的布局参数
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(CommonUtil.dip2px(this, 48), CommonUtil.dip2px(this, 48));
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);
		return view;
	}

	/**
	 * Flies a view from start_location to the cart tab and then pulses the cart badge. The view
	 * must have no parent yet, since addView throws otherwise, and start_location holds window x
	 * and y. isCartAnimationing stays true from this call until onAnimationEnd.
	 */
	public void setAnim(final View v, int[] start_location)
	{
		anim_mask_layout = null;
		anim_mask_layout = (ViewGroup) findViewById(R.id.animationLayout);
		// The layer is looked up again on every call and made visible if it is hidden; nothing
		// here hides it again afterwards.
		if (anim_mask_layout.getVisibility() == View.GONE)
		{
			anim_mask_layout.setVisibility(View.VISIBLE);
		}
		anim_mask_layout.addView(v);// 把动画小球添加到动画层
		final View view = addViewToAnimLayout(anim_mask_layout, v, start_location);
		int[] end_location = new int[2];// 这是用来存储动画结束位置的X、Y坐标
		cartTabView.getLocationInWindow(end_location);

		// 计算位移
		int w = getResources().getDisplayMetrics().widthPixels;
		// The horizontal target is the centre of the fourth of five equal slots, minus 20 dp, and
		// TranslateAnimation treats it as an offset from the start x. On a 1080 px screen itemW is
		// 216, so 216 * 3 + 108 = 756; if 20 dp is 60 px, the offset is 696.
		int itemW = w / 5;
		final int offsetDp = CommonUtil.dip2px(this, 20);
		end_location[0] = itemW * 3 + itemW / 2 - offsetDp;
		final int endX = end_location[0];
		// The vertical offset runs from the start to 20 dp below the top of the cart indicator.
		// For example, start y 900, cart top 1700 and 20 dp = 60 px give 1700 - 900 + 60 = 860.
		final int endY = end_location[1] - start_location[1] + CommonUtil.dip2px(this, 20);
		TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		translateAnimationX.setRepeatCount(0);
		translateAnimationX.setFillAfter(true);
		int avgDp = CommonUtil.dip2px(this, 80);
		// The view first rises 80 dp (midY is negative), and the second translation then runs from
		// that height to endY, starting 200 ms in.
		final int midY = 0 - avgDp;
		TranslateAnimation translateAnimationY0 = new TranslateAnimation(0, 0, 0, midY);
		translateAnimationY0.setInterpolator(new DecelerateInterpolator());
		translateAnimationY0.setRepeatCount(0);
		translateAnimationY0.setFillAfter(true);
		translateAnimationY0.setDuration(200);

		TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, midY, endY);
		translateAnimationY.setInterpolator(new AccelerateInterpolator());
		translateAnimationY.setRepeatCount(0);
		translateAnimationY.setFillAfter(true);
		translateAnimationY.setDuration(600);
		translateAnimationY.setStartOffset(200);

		// Turns the view 270 degrees about its own centre.
		RotateAnimation rotateAnimation = new RotateAnimation(0f, 270f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		rotateAnimation.setDuration(350);

		// The set is built with shareInterpolator true, so every child uses the set's interpolator
		// instead of its own. The setDuration(800) call below is pushed to all children, so each
		// lasts 800 ms, and their start offsets still delay the later ones.
		AnimationSet set = new AnimationSet(true);
		// No pivot is given, so both scales work from the view's top-left: the first grows the
		// view to 1.25, and the second shrinks it from 1.25 to 0.15 from 400 ms on.
		ScaleAnimation scaleAnimation0 = new ScaleAnimation(1f, 1.25f, 1f, 1.25f);
		scaleAnimation0.setInterpolator(new DecelerateInterpolator());
		scaleAnimation0.setDuration(400);

		ScaleAnimation scaleAnimation = new ScaleAnimation(1.25f, 0.15f, 1.25f, 0.15f);
		scaleAnimation.setInterpolator(new DecelerateInterpolator());
		scaleAnimation0.setDuration(400);
		scaleAnimation.setStartOffset(400);

		AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.3f);
		alphaAnimation.setDuration(400);
		alphaAnimation.setStartOffset(400);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setInterpolator(new DecelerateInterpolator());

		// fillAfter on the set is pushed to its children as well, so the view does not keep its
		// end transform; onAnimationEnd hides and removes it in any case.
		set.setFillAfter(false);
		set.addAnimation(alphaAnimation);
		set.addAnimation(scaleAnimation0);
		set.addAnimation(scaleAnimation);
		set.addAnimation(rotateAnimation);
		set.addAnimation(translateAnimationY0);
		set.addAnimation(translateAnimationY);
		set.addAnimation(translateAnimationX);

		set.setDuration(800);
		set.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation arg0)
			{
				// 开始动画
				v.setVisibility(View.VISIBLE);

			}

			@Override
			public void onAnimationRepeat(Animation arg0)
			{
			}

			@Override
			public void onAnimationEnd(Animation arg0)
			{
				// Order at the end: hide the view and remove it from the layer, redraw the badge
				// with the new total, clear the flag, then pulse the badge. The pulse scales to
				// 0.9 for 350 ms and repeats 3 times, giving 4 runs or 1,400 ms in total.
				v.setVisibility(View.GONE);
				// 把物件从动画层删除
				ViewGroup vg = (ViewGroup) v.getParent();
				vg.removeView(v);
				refreshCart();
				isCartAnimationing = false;

				// 购物车角标缩放
				ScaleAnimation scaleAnimation = new ScaleAnimation(1F, 0.9f, 1F, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnimation.setDuration(350);
				scaleAnimation.setRepeatCount(3);
				badgeCart.startAnimation(scaleAnimation);
			}
		});
		view.startAnimation(set);
		// Set right after startAnimation on the same thread, before any animation callback can
		// run.
		isCartAnimationing = true;
	}

	/**
	 * EventBus subscriber for String events. Only "cartChanged" is handled, by redrawing the
	 * badge; other strings posted on the bus are ignored here.
	 */
	@Subscribe
	public void onEvent(String event)
	{
		if (event.equals("cartChanged"))
		{
			refreshCart();
		}
	}

	/**
	 * True while the setAnim animation runs; other classes read it through isCartAnimationing().
	 */
	private boolean isCartAnimationing = false;

	public boolean isCartAnimationing()
	{
		return this.isCartAnimationing;
	}

	/**
	 * Shows CartManager's total on the cart badge. The text is set even for 0, but the badge is
	 * visible only for counts above 0.
	 */
	public void refreshCart()
	{
		int totalCount = CartManager.getInstance().getTotalOrderCount();
		this.badgeCart.setText("" + totalCount);
		if (totalCount > 0)
		{
			this.badgeCart.setVisibility(View.VISIBLE);
		}
		else
		{
			this.badgeCart.setVisibility(View.GONE);
		}
	}

	/**
	 * 获取当前显示的Fragment数量
	 */
	public int getCurrentSize()
	{
		// Counts non-null fragments that are not detached; the list can hold null entries, which
		// are skipped.
		List<Fragment> list = this.getSupportFragmentManager().getFragments();
		int sum = 0;
		for (int i = 0; i < list.size(); i++)
		{
			Fragment f = list.get(i);
			if (f != null && !f.isDetached())
			{
				sum++;
			}
		}

		return sum;
	}

	/**
	 * 获取当前处于顶部的fragment
	 */
	public Fragment getCurrentFragment(Fragment currentFragment)
	{
		// Finds the fragment on top of the tab pages, ignoring currentFragment. With more than
		// five counted fragments it scans from the end of the list; with exactly five it returns
		// the current tab's page for tabs 0, 1, 2 and 4, and null for the cart tab. With fewer
		// than five it returns null.
		List<Fragment> list = this.getSupportFragmentManager().getFragments();
		Fragment f = null;

		int size = getCurrentSize();
		if (size > 5)
		{
			// The scan stops at index 4 and takes the first non-null entry that is not
			// currentFragment. For six entries with currentFragment last, i = 5 is skipped and i =
			// 4 is taken. If every scanned entry is null or currentFragment, f keeps the last one
			// read, list.get(4).
			for (int i = list.size() - 1; i >= 4; i--)
			{
				f = list.get(i);
				if (f != null && f != currentFragment)
				{
					break;
				}
			}
			// When the scan lands on a tab page class, the result becomes the home or mine
			// fragment for tabs 0 or 4 and null for the other tabs.
			if (f instanceof HomePagerFragment || f instanceof BuyPagerFragment || f instanceof PreBuyPagerFragment || f instanceof MineFragment || f instanceof CartFragment)
			{
				f = null;
				// 从app里面取
				int index = this.tabHost.getCurrentTab();
				if (index == 0)
				{
					f = AppFragmentManager.getAppManager().getStracFragment(HomePagerFragment.class);
				}
				else if (index == 4)
				{
					f = AppFragmentManager.getAppManager().getStracFragment(MineFragment.class);
				}
			}
		}
		else if (size == 5)
		{
			int index = this.tabHost.getCurrentTab();
			if (index == 0)
			{
				f = AppFragmentManager.getAppManager().getStracFragment(HomePagerFragment.class);
			}
			else if (index == 4)
			{
				f = AppFragmentManager.getAppManager().getStracFragment(MineFragment.class);
			}
			else if (index == 1)
			{
				f = AppFragmentManager.getAppManager().getStracFragment(BuyPagerFragment.class);
			}
			else if (index == 2)
			{
				f = AppFragmentManager.getAppManager().getStracFragment(PreBuyPagerFragment.class);
			}
		}

		return f;

	}

	/**
	 * Clears the whole back stack at once, since a null name with POP_BACK_STACK_INCLUSIVE pops
	 * every entry. popBackStackImmediate runs synchronously, so the static flag that mutes
	 * BaseFragment animations is on only during the pop and can be reset right after it.
	 */
	public void popBackAllFragments()
	{
		BaseFragment.sDisableFragmentAnimations = true;
		this.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		BaseFragment.sDisableFragmentAnimations = false;
	}

	public void addVmDetailFragment(com.alibaba.fastjson.JSONObject jsonObject)
	{
		// Takes fastjson data like addQRCodeDetailFragment and needs no login.
		VmDetailFragment vmDetailFragment = new VmDetailFragment();
		vmDetailFragment.setJsonObject(jsonObject);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
		fragmentTransaction.addToBackStack("DTMainActivity");
		fragmentTransaction.add(android.R.id.tabhost, vmDetailFragment).commitAllowingStateLoss();
	}

	/**
	 * Fresco drawee view that shows a placeholder drawable until its image loads.
	 */
	public static class RoateCartImageView extends SimpleDraweeView
	{
		private float rotateDegree;
		private Matrix matrix = new Matrix();

		public RoateCartImageView(Context context)
		{
			super(context);
			int imageWidth = CommonUtil.dip2px(context, 16);

			getHierarchy().setPlaceholderImage(R.drawable.image_empty_640_640);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only requestCode 1234 is handled, and the result goes to PayManager's current payment.
		// RESULT_OK calls its wechatCallBack; any other result shows a failure toast and calls
		// onPayFailure. Each call is wrapped, so an exception is printed rather than propagated,
		// and the result is logged in both cases.
		if (requestCode == 1234)
		{
			if (resultCode == RESULT_OK)
			{
				try
				{
					PayManager.getCurrentPayment().wechatCallBack();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{

				try
				{
					ToastUtil.showToastAllCustom(this, "支付失败", "");
					PayManager.getCurrentPayment().getPaymentCallBack().onPayFailure();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			Logger.e("onActivityResult  >" + requestCode + ">>>" + resultCode + ">>" + data);
		}

	}

	/**
	 * When logged out, the dot is hidden whatever the count. When logged in, it shows only for a
	 * count above 0, so refreshMineBadge(3) shows it and refreshMineBadge(0) hides it.
	 */
	public void refreshMineBadge(int count)
	{
		if (!this.checkLogin())
		{
			this.mineBadge.setVisibility(View.GONE);
		}
		else
		{
			if (count > 0)
			{
				mineBadge.setVisibility(View.VISIBLE);
			}
			else
			{
				mineBadge.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Set at the end of onCreate to the cart indicator; setAnim reads its window position, so
	 * setAnim must not run before onCreate finishes.
	 */
	private View cartTabView;
}
