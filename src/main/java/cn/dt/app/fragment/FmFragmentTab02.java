/*
 * A vending-machine tab that lists the user's machines, loads the chosen machine's menu, groups it
 * by sale date and lets the user pick quantities, praise dishes and go to checkout. setData and
 * onRefresh call reloadMyVm. That fetches nearby or saved machines, and bindMyVm turns them into
 * radio buttons. Checking a machine stores its MyVmModel as titleText's tag and calls reloadMenu.
 * The menu fills menuList, bindMenuDate builds one radio button per date, and picking a date
 * copies that date's items into menuListList, which MyAdapter shows. numChange recomputes
 * countMoney over all of menuList, and confirmMenu hands the picked items to the order screen.
 */
package cn.dt.app.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dt.app.AppFragmentManager;
import cn.dt.app.MainActivity;
import cn.dt.app.R;
import cn.dt.app.parser.IndexParser;
import cn.dt.app.parser.MenuParser;
import cn.dt.app.parser.MenuParser.MenuItemModel;
import cn.dt.app.parser.MenuParserL;
import cn.dt.app.parser.MyVmParser;
import cn.dt.app.parser.MyVmParser.MyVmModel;
import cn.dt.app.parser.VmParser;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.ContantValue;
import cn.dt.app.util.DateUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;
import cn.dt.app.view.SlideShowView;
import cn.dt.app.view.XListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click handler, list refresh listener and banner click listener. The ViewPager
 * and banner callbacks have empty bodies.
 */
public class FmFragmentTab02 extends BaseFragment implements OnClickListener,
		ViewPager.OnPageChangeListener, XListView.IXListViewListener, SlideShowView.BannerOnClickListener {
	/**
	 * Pull-to-refresh list backed by menuListList through mMyAdapter.
	 */
	private XListView myListView;
	/**
	 * Full parsed menu of the current machine across every date. numChange sums totals over it and
	 * confirmMenu collects selections from it.
	 */
	private List<MenuItemModel> menuList = new ArrayList<MenuItemModel>();// 菜单
	/**
	 * Items of the selected date only; MyAdapter's backing list. It holds the same objects as
	 * menuList, so quantity and praise changes made through either list show in both.
	 */
	private List<MenuItemModel> menuListList = new ArrayList<MenuItemModel>();// 菜单list
	private boolean isShowAllMenu = false;
	Button bjCity;
	Button shCity;

	/**
	 * Set by setMenuListL when it finds the requested item.
	 */
	private boolean isFF = false;

	DisplayImageOptions options;

	/**
	 * Created at field init so the list can take it as soon as initView runs.
	 */
	private MyAdapter mMyAdapter = new MyAdapter();

	private RelativeLayout contentLayout;

	private LinearLayout dateLayout;// 日期选择
	private RadioGroup dateRadioGroup;
	private TextView currTextView;
	private WheelView selNumWheel;
	public TextView countMoney;
	/**
	 * Item whose quantity wheel is open; confirmSelNumButton passes it to numChange with type 3.
	 */
	private MenuItemModel currMenuItemModel;// 当前餐品
	private LinearLayout currDateLayout;// 日期显示
	public TextView currDateText;// 日期显示

	private EditText vmSearchEdit;// 搜索关键字

	public TextView titleText;
	public RadioGroup radioGroupVm;
	private LinearLayout linearLayoutSortRoot;
	private RelativeLayout searchVmLayout;
	private LinearLayout wheelLayout;// 数量选择
	private LinearLayout titleLayout;// 标题栏

	/**
	 * Each animate method cancels the other's running set before starting its own, so header hide
	 * and show never run together.
	 */
	AnimatorSet hideAnimatorSet;
	AnimatorSet backAnimatorSet;

	// 暂无数据
	public TextView noDataText;

	// 城市
	TextView location;
	LinearLayout cityLayout;

	/**
	 * Built once by noDataDialog; reloadMyVm shows it when a logged-in user has no machines and
	 * the first-run flags allow.
	 */
	private Dialog dialog;

	/**
	 * Gate for the first-run prompts in both machine loaders; noDataDialog sets it to true.
	 */
	public boolean fromReceiver = true;

	/**
	 * When true, a successful settingCommonVm does not call reloadMyVm. The machine radio listener
	 * sets it before marking a machine common; setCurrVm clears it.
	 */
	private boolean fromWhereSettingCommon = false;

	/**
	 * Machine code passed in by setCurrVm. A non-empty value makes bindMyVm fetch the first-week
	 * result and makes settingCommonVm send this code instead of the title tag's. Both machine
	 * loaders reset it to null before rebinding.
	 */
	private String inner_code;

	private LinearLayout tabsWBak;

	/**
	 * Raw VALID_DATE of the last date the user picked; reloadMenu reapplies dataNew after a reload
	 * so the same day stays shown.
	 */
	public String dataNew = null, dataN = null;
	/**
	 * Display label of that date (day, weekday, day title); reloadMenu puts dataTitle back into
	 * currDateText.
	 */
	private String dataTitle = null, dataT = null;

	/**
	 * Caller tag such as "tab02", "MainActivity" or "myVm". Responses cancel the loading dialog
	 * only for the first two, and "myVm" is turned back into "tab02" once a machine load ends.
	 */
	public String fromPage;// 来源

	/**
	 * Machines from the last user/myVm response.
	 */
	public List<MyVmModel> tempList = null;// 我的售货机集合

	/**
	 * One MenuItemModel per run of equal VALID_DATE values in menuList; bindMenuDate turns each
	 * into a date button.
	 */
	private List<MenuItemModel> validDateList = new ArrayList<MenuItemModel>();

	/**
	 * Preferences file "waitQu"; when ContantValue.isSC is set, its "inner_code" and "ms_id" keys
	 * choose the machine and item to load.
	 */
	private SharedPreferences sp;

	/**
	 * While true, bindMenuDate does not auto-check the first date, so reloadMenu can restore the
	 * stored one. onRefresh sets it; refreshData and the dataTitle restore clear it.
	 */
	private boolean isRefesh = false;

	/**
	 * Name of the dish just praised; getView plays the praise animation on the row with this
	 * MDSE_NAME and then clears it.
	 */
	private String name = null;// 餐品名字

	/**
	 * True between a praise click and the row bind that plays its animation.
	 */
	private boolean isD = false;

	/**
	 * Starts page timing for analytics; onPause ends it with the same page key.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentTab02"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentTab02");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Inflates tab02 without a parent, prepares image options and the "waitQu" preferences, then
	 * wires all widgets in initView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab02, null);

		contentLayout = (RelativeLayout) view.findViewById(R.id.contentLayout);

		options = initOptions(R.color.tab_bg, R.color.tab_bg, R.color.tab_bg, 0);

		sp = getActivity().getSharedPreferences(
				"waitQu", Context.MODE_PRIVATE);

		initView(view);

		return view;
	}

	/**
	 * Looks up every widget, attaches the listeners and prepares the no-machine dialog. It must
	 * run before any load, because the network callbacks write to these fields.
	 */
	private void initView(View view) {
		// 城市
		titleText = (TextView) view.findViewById(R.id.titleText);
		location = (TextView) view.findViewById(R.id.location);
		cityLayout = (LinearLayout) view.findViewById(R.id.city_layout);
		bjCity = (Button) view.findViewById(R.id.bj_city);
		shCity = (Button) view.findViewById(R.id.sh_city);
		location.setOnClickListener(this);
		bjCity.setOnClickListener(this);
		shCity.setOnClickListener(this);
		setCity(location, bjCity, shCity);

		selNumWheel = (WheelView) view.findViewById(R.id.selNumWheel);
		countMoney = (TextView) view.findViewById(R.id.countMoney);

		noDataText = (TextView) view.findViewById(R.id.noDataText);

		titleText = (TextView) view.findViewById(R.id.titleText);
		radioGroupVm = (RadioGroup) view.findViewById(R.id.radioGroupVm);
		titleLayout = (LinearLayout) view.findViewById(R.id.title);
		tabsWBak = (LinearLayout) view.findViewById(R.id.tabsWBak);
		linearLayoutSortRoot = (LinearLayout) view
				.findViewById(R.id.linearLayoutSortRoot);
		searchVmLayout = (RelativeLayout) view
				.findViewById(R.id.searchVmLayout);
		wheelLayout = (LinearLayout) view.findViewById(R.id.wheelLayout);
		// Tapping the wheel overlay only hides it.
		wheelLayout.setOnClickListener(this);
		myListView = (XListView) view.findViewById(R.id.myListView);
		dateRadioGroup = (RadioGroup) view.findViewById(R.id.date_radio_group);
		dateLayout = (LinearLayout) view.findViewById(R.id.date_layout);
		currDateLayout = (LinearLayout) view.findViewById(R.id.curr_date_layout);
		currDateText = (TextView) view.findViewById(R.id.curr_date_text);

		currDateLayout.setOnClickListener(this);
		dateLayout.setOnClickListener(this);

		myListView.setXListViewListener(this);
		myListView.setAdapter(mMyAdapter);
		// Scrolling drives the header hide and show animations in onScrollListener.
		myListView.setOnScrollListener(onScrollListener);

		vmSearchEdit = (EditText) view.findViewById(R.id.vmSearchEdit);
		// The keyboard's search action opens the machine search screen with the typed text. It
		// returns true only for that action, so other actions keep their default handling.
		vmSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean isEnter = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					isEnter = true;
					mMainActivity.addFmFragmentVmSearch(vmSearchEdit.getText()
							.toString(), "tab02", null);
				}
				return isEnter;
			}
		});

		view.findViewById(R.id.searchVmCancel).setOnClickListener(this);
		view.findViewById(R.id.searchVm).setOnClickListener(this);
		view.findViewById(R.id.confirmButton).setOnClickListener(this);
		view.findViewById(R.id.linearLayoutSortRoot).setOnClickListener(this);
		view.findViewById(R.id.confirmSelNumButton).setOnClickListener(this);

		titleText.setOnClickListener(this);

		// Fires when bindMyVm checks a machine or the user taps one. The -1 id comes from
		// clearCheck and is ignored.
		radioGroupVm
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId != -1) {
							Log.e("TAG", "radioGroupVm");
							RadioButton radioButton = (RadioButton) group
									.findViewById(checkedId);
							if (radioButton.isChecked()) {
								searchVmLayout.setVisibility(View.GONE);
								titleText.setVisibility(View.VISIBLE);
								linearLayoutSortRoot.setVisibility(View.GONE);

								// Titles longer than seven characters are cut, e.g. a
								// ten-character name shows its first seven characters plus "...".
								String titleStr = radioButton.getText()
										.toString();
								titleText
										.setText(titleStr.length() > 7 ? titleStr
												.substring(0, 7) + "..."
												: titleStr);
								MyVmModel mvm = (MyVmModel) radioButton
										.getTag();
								// The tag is the current-machine record read by reloadMenu,
								// settingCommonVm, battleFirstWeekFood and confirmMenu, so it must
								// be set before reloadMenu runs.
								titleText.setTag(mvm);

								ContantValue.isChecked = true;

								// 重新加载菜单
								menuList.clear();
								mMyAdapter.notifyDataSetChanged();

								reloadMenu();

								// Setting this flag first keeps settingCommonVm's success handler
								// from calling reloadMyVm. That call would rebind and re-check a
								// machine, re-entering this listener.
								fromWhereSettingCommon = true;
								settingCommonVm();
							}
						}
					}
				});

		// Fires when bindMenuDate checks the first date or the user picks one. It closes the date
		// list, remembers the choice and filters the dishes.
		dateRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId != -1) {
							RadioButton radioButton = (RadioButton) group
									.findViewById(checkedId);
							if (radioButton.isChecked()) {
								dateLayout.setVisibility(View.GONE);

								MenuItemModel model = (MenuItemModel) radioButton
										.getTag();
								String date = model.VALID_DATE;

								// Both copies keep the raw date; reloadMenu later reads dataNew to
								// restore this day.
								dataNew = date;
								dataN=date;
								
								String week = DateUtil.getChinaDayOfWeek(date);
								// VALID_DATE must be at least ten characters long; the label keeps
								// the first ten, then adds the weekday and the day title,
								// separated by three spaces.
								date = date.substring(0, 10) + "   " + week
										+ "   " + model.DAY_TITLE;
								dataTitle = date;
								dataT=date;
								currDateText.setText(date);

								setMenuList(model.VALID_DATE);
							}
						}
					}
				});

		// Touching the dim overlay closes search and the keyboard. Returning false lets the same
		// touch reach the overlay's click listener.
		linearLayoutSortRoot.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				searchVmLayout.setVisibility(View.GONE);
				titleText.setVisibility(View.VISIBLE);
				linearLayoutSortRoot.setVisibility(View.GONE);
				CommonUtil.setHideInputMethod(mMainActivity);
				return false;
			}
		});

		// Hides the list footer content; onLoadMore has no body, so only pull-to-refresh reloads
		// data.
		view.findViewById(R.id.xlistview_footer_content).setVisibility(
				View.GONE);

		// Built here so reloadMyVm can show it later without creating it.
		noDataDialog();
	}

	/**
	 * 选择餐品数量
	 */
	public void wheelDateInit(TextView textView, MenuItemModel menuItemModel) {
		// Opens the quantity wheel for one dish and hides the main tabs behind tabsWBak;
		// confirmSelNumButton reverses this. SURPLUS_SUM must parse as an int. Values run from 0
		// to the stock, e.g. stock "3" gives "0","1","2","3", and the wheel starts at currSelNum.
		wheelLayout.setVisibility(View.VISIBLE);
		tabsWBak.setVisibility(View.VISIBLE);
		mMainActivity.tabWidget.setVisibility(View.GONE);
		currTextView = textView;
		currMenuItemModel = menuItemModel;
		String[] wheelData = new String[Integer.parseInt(menuItemModel.SURPLUS_SUM) + 1];
		for (int i = 0; i < wheelData.length; i++) {
			wheelData[i] = "" + i;
		}
		selNumWheel.setViewAdapter(new DataArrayAdapter(mMainActivity,
				wheelData, menuItemModel.currSelNum));
		selNumWheel.setCurrentItem(menuItemModel.currSelNum);
	}

	@Override
	public void onRefresh() {
		
		// Setting the flag first keeps the rebuilt date list from jumping to the first date, so
		// the date the user was viewing is restored.
		isRefesh=true;
		reloadMyVm();
	}

	@Override
	public void onLoadMore() {

	}

	@Override
	protected void setData() {

		// BaseFragment's load hook; the machine list is always loaded first because every other
		// request depends on the chosen machine.
		reloadMyVm();
	}

	/**
	 * 加载附近售货机
	 */
	public void reloadMyVmNear(String x, String y) {
		// Loads machines near the given coordinates for users who are not logged in. The signature
		// covers "clientandroid" plus each key joined to its value.
		RequestParams params = BaseUtil
				.getBaseRequestParamsNoSign(mMainActivity);
		params.put("x", x);
		params.put("y", y);
		String paramsArray[] = new String[] { "clientandroid", "x" + x,
				"y" + y };
		params.put("sign", BaseUtil.getSignNo(paramsArray));
		AsyncHttpClient client = new AsyncHttpClient();
		if ("tab02".equals(fromPage)) {
		} else if ("MainActivity".equals(fromPage)) {

		}
		client.post(BaseUtil.BASE_PATH + "vm/nearby", params,
				new JsonHttpResponseHandler() {
					// On any failure it clears the loading dialog for direct callers, returns a
					// "myVm" caller tag to "tab02" and shows the network-error text.
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, org.json.JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);

						if ("tab02".equals(fromPage)
								|| "MainActivity".equals(fromPage)) {
							cancelLoadingDialog();
						}

						if ("myVm".equals(fromPage)) {
							fromPage = "tab02";
						}

						noDataText.setVisibility(View.VISIBLE);
						noDataText.setTextColor(Color.parseColor("#FFFFFF"));
						noDataText.setText("请求失败，请检查网络。");

					};

					// String-body failures reuse the JSON overload with a null body so both kinds
					// of failure are handled alike.
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						onFailure(statusCode, headers, throwable, (org.json.JSONObject) null);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						if ("tab02".equals(fromPage)
								|| "MainActivity".equals(fromPage)) {
							cancelLoadingDialog();
						}

						if ("myVm".equals(fromPage)) {
							fromPage = "tab02";
						}

						// A non-empty list replaces the radio group and drops the old menus. An
						// empty or missing list clears the title tag, menus and date header and
						// shows the no-machine hint.
						MyVmParser parser = new MyVmParser();
						try {
							List<MyVmModel> tempList = parser
									.parserNear(response);

							if (tempList != null && tempList.size() > 0) {
								noDataText.setVisibility(View.GONE);
								// Cleared so bindMyVm does not also fetch the first-week result
								// for this list.
								inner_code = null;

								menuList.clear();
								menuListList.clear();

								bindMyVm(tempList);
							} else {

								bindMyVm(null);
								titleText.setTag(null);

								// 清空菜单
								menuList.clear();
								menuListList.clear();
								mMyAdapter.notifyDataSetChanged();

								noDataText.setVisibility(View.VISIBLE);
								noDataText
										.setTextColor(Color.parseColor("#FFFFFF"));
								noDataText
										.setText("您所在的区域暂未定位到贩售机，请确保开启定位服务或手动搜索。");

								// Resets FromPageVmFirstShow to "0" when IsFirstSettingVm is "0"
								// and it holds another value; this path shows no dialog.
								if (fromReceiver) {
									if ("0".equals(AppUtil.getParam(
											"IsFirstSettingVm", "0"))) {

										if (!"0".equals(AppUtil.getParam(
												"FromPageVmFirstShow", "0"))) {
											AppUtil.saveParam("FromPageVmFirstShow",
													"0");
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					};
				});
	}

	/**
	 * 重新加载我的售货机
	 */
	public void reloadMyVm() {
		
		// A missing or "0" LoginUID counts as logged out and falls back to the nearby search with
		// the stored GPS values, which default to "0". Logged-in users get their saved machines
		// from user/myVm.
		String u = AppUtil.getParam("LoginUID", "");
		if (StringUtil.isEmpty(u) || "0".equals(u)) {

			reloadMyVmNear(AppUtil.getParam("LocationLongitudeGPS", "0"),
					AppUtil.getParam("LocationLatitudeGPS", "0"));
		} else {
			// 登陆则显示常用贩售机

			RequestParams params = BaseUtil
					.getBaseRequestParamsNoSign(mMainActivity);
			String paramsArray[] = new String[] { "clientandroid" };
			params.put("sign", BaseUtil.getSignNo(paramsArray));
			AsyncHttpClient client = new AsyncHttpClient();
			if ("tab02".equals(fromPage)) {
			} else if ("MainActivity".equals(fromPage)) {

			}
			client.post(BaseUtil.BASE_PATH + "user/myVm", params,
					new JsonHttpResponseHandler() {
						// Same failure handling as the nearby loader: dismiss the dialog for
						// direct callers, reset a "myVm" tag and show the network message.
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable,
								org.json.JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);

							if ("tab02".equals(fromPage)
									|| "MainActivity".equals(fromPage)) {
								cancelLoadingDialog();
							}

							if ("myVm".equals(fromPage)) {
								fromPage = "tab02";
							}

							noDataText.setVisibility(View.VISIBLE);
							noDataText.setTextColor(Color.parseColor("#FFFFFF"));
							noDataText.setText("请求失败，请检查网络。");

						};

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							onFailure(statusCode, headers, throwable, (org.json.JSONObject) null);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								org.json.JSONObject response) {
							super.onSuccess(statusCode, headers, response);

							// Runs before the 401 check, so the loading dialog closes even when
							// the session has expired.
							if ("tab02".equals(fromPage)
									|| "MainActivity".equals(fromPage)) {
								cancelLoadingDialog();
							}

							if ("myVm".equals(fromPage)) {
								fromPage = "tab02";
							}

							try {
								// On 401 the server message is shown, the login is cleared and
								// nothing is rebound. A body without "code" throws, is printed and
								// parsing continues.
								if (response.getInt("code") == 401) {
									ToastUtil
											.showToastAllCustom(getActivity(),
													response.getString("message"),
													"tab04");
									AppUtil.exitLogin(mMainActivity);

									return;
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}

							MyVmParser parser = new MyVmParser();
							try {
								// Stored in the field so later code can reach the full machine
								// list.
								tempList = parser.parserTab02(response);

								if (tempList != null && tempList.size() > 0) {
									noDataText.setVisibility(View.GONE);
									inner_code = null;

									menuList.clear();
									menuListList.clear();

									// With isSC set, only the machine whose code is stored under
									// "inner_code" in "waitQu" is bound. If that value is empty,
									// the radio group is left as it was.
									if (ContantValue.isSC) {

										// This local shadows the field of the same name, so the
										// field stays null here.
										String inner_code = sp.getString(
												"inner_code", "");

										if (!"".equals(inner_code))
											bindMyVm(tempList, inner_code);
									} else {
										bindMyVm(tempList);
									}

								} else {
									// 清空标记
									titleText.setTag(null);
									bindMyVm(null);
									titleText.setText("");
									// 清空菜单
									menuList.clear();
									menuListList.clear();
									mMyAdapter.notifyDataSetChanged();

									noDataText.setVisibility(View.VISIBLE);
									noDataText
											.setTextColor(Color
													.parseColor("#FFFFFF"));
									noDataText.setText("暂未设置贩售机，请点击搜索框进行设置");

									// The setup dialog appears only if fromReceiver is set,
									// IsFirstSettingVm and FromPageVmFirstShow are both "0" and
									// MainActivity.isShowSettingDialog allows it. Otherwise
									// FromPageVmFirstShow is reset to "0".
									if (fromReceiver) {
										if ("0".equals(AppUtil.getParam(
												"IsFirstSettingVm", "0"))) {

											if ("0".equals(AppUtil.getParam(
													"FromPageVmFirstShow", "0"))) {
												if (MainActivity.isShowSettingDialog) {
													dialog.show();
												}
											} else {
												AppUtil.saveParam(
														"FromPageVmFirstShow", "0");
											}
										}
									}

								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					});
		}
	}

	/**
	 * 绑定售货机
	 */
	private void bindMyVm(List<MyVmModel> tempList) {
		// Rebuilds the machine radio group. Checking a button fires radioGroupVm's listener, which
		// loads that machine's menu and marks it common. A null list hides the date header. A
		// non-null list must not be empty, because the fallback checks child 0.
		RadioGroup radioGroup = (RadioGroup) getView().findViewById(
				R.id.radioGroupVm);
		radioGroup.removeAllViews();
		// clearCheck reports -1 to the listener, which skips it.
		radioGroup.clearCheck();
		if (tempList == null) {
			currDateLayout.setVisibility(View.GONE);
		} else {
			
			boolean flag = false;
			
			// Left padding grows with screen height: 40 px below 1201, 80 above 1200 and 120 above
			// 1800.
			int addLeft = 40;
			int height = (int) getResources()
					.getDimension(R.dimen.citylist_item);

			int h = CommonUtil.getScreenHeight(mMainActivity);
			if(h > 1800){
				addLeft = addLeft * 3;
			}else if(h > 1200){
				addLeft = addLeft * 2;
			}
			for (int i = 0; i < tempList.size(); i++) {
                RadioButton rb1 = new RadioButton(mMainActivity);
                rb1.setButtonDrawable(R.drawable.radio_button_selector);
                rb1.setPadding(addLeft, 0, 0, 0);
                rb1.setTextColor(getResources().getColorStateList(R.color.orange));
                rb1.setTag(tempList.get(i));
                rb1.setText(tempList.get(i).name);
                radioGroup.addView(rb1, new ViewGroup.LayoutParams(
                		ViewGroup.LayoutParams.MATCH_PARENT, height));
                // mType must be non-null. A machine with mType "1" is pre-selected; if several
                // match, RadioGroup keeps only the last one checked.
                if (tempList.get(i).mType.equals("1")) {
                	rb1.setChecked(true);
                    flag = true;
                }
            }
			if (!flag) {
				((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
            }
			
			// 获取第一个标签中奖信息
			if (!StringUtil.isEmpty(inner_code)) {
				battleFirstWeekFood();
			}

		}
	}

	/**
	 * 绑定售货机(单个)
	 */
	
	private void bindMyVm(List<MyVmModel> tempList,String innor_id) {
		// Variant that binds only the machine with innerCode equal to innor_id. On a match the
		// caller's list is cleared and refilled with that single entry, which ends the loop. If
		// nothing matches, every machine is bound. The rest follows the one-argument version.
		RadioGroup radioGroup = (RadioGroup) getView().findViewById(
				R.id.radioGroupVm);
		radioGroup.removeAllViews();
		radioGroup.clearCheck();
		if (tempList == null) {
			currDateLayout.setVisibility(View.GONE);
		} else {
			
			List<MyVmModel> tempListS=new ArrayList<MyVmModel>();
			for (int i = 0; i < tempList.size(); i++) {
				if(innor_id.equals(tempList.get(i).innerCode)){
					tempListS.add(tempList.get(i));
					
					tempList.clear();
					tempList.add(tempListS.get(0));
				}
			}
			
			int addLeft = 40;
			int height = (int) getResources()
					.getDimension(R.dimen.citylist_item);

			int h = CommonUtil.getScreenHeight(mMainActivity);
			if(h > 1800){
				addLeft = addLeft * 3;
			}else if(h > 1200){
				addLeft = addLeft * 2;
			}
			
			boolean flag = false;
			
			for (int i = 0; i < tempList.size(); i++) {
                RadioButton rb1 = new RadioButton(mMainActivity);
                rb1.setButtonDrawable(R.drawable.radio_button_selector);
                rb1.setPadding(addLeft, 0, 0, 0);
                rb1.setTextColor(getResources().getColorStateList(R.color.orange));
                rb1.setTag(tempList.get(i));
                rb1.setText(tempList.get(i).name);
                radioGroup.addView(rb1, new ViewGroup.LayoutParams(
                		ViewGroup.LayoutParams.MATCH_PARENT, height));
                if (tempList.get(i).mType.equals("1")) {
                	rb1.setChecked(true);
                    flag = true;
                }
            }
			if (!flag) {
				((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
			}
			
			// 获取第一个标签中奖信息
			if (!StringUtil.isEmpty(inner_code)) {
				battleFirstWeekFood();
			}

		}
	}
	
	
	/**
	 * 重新加载菜单
	 */
	public void reloadMenu() {
		
		// Loads the menu of the machine in titleText's tag; without a tag it only stops the list's
		// refresh spinners. Three request shapes exist. An empty LoginUID uses vm/menus_v2 with
		// the device id. Logged-in users get vm/menu with the stored machine and item when isSC is
		// set, otherwise vm/menus for the tagged machine.
		MyVmModel myVmModel = (MyVmModel) titleText.getTag();
		if (myVmModel == null) {
			
			myListView.stopRefresh();
			myListView.stopLoadMore();
		} else {

			AsyncHttpClient client = new AsyncHttpClient();
			
			String url;
			RequestParams params;
			String u = AppUtil.getParam("LoginUID", "");
			if (StringUtil.isEmpty(u)) {
				url = BaseUtil.BASE_PATH + "vm/menus_v2";
				params = BaseUtil.getBaseRequestParamsNoLogin(mMainActivity);
				params.put("inner_code", myVmModel.innerCode);
				params.put("mac", CommonUtil.getDeviceMacId(mMainActivity));
			} else {
				// In this branch the tagged machine is not used; both values come from "waitQu".
				if(ContantValue.isSC){
					url = BaseUtil.BASE_PATH + "vm/menu";
					params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
					String inner=sp.getString("inner_code", "");
					params.put("inner_code", inner);
					params.put("mdse_id", sp.getString("ms_id", ""));
					String paramsArray[] = new String[] { "clientandroid", "inner_code"+inner,"mdse_id"+sp.getString("ms_id", "") };
					params.put("sign", BaseUtil.getSignNo(paramsArray));
				}else{
					url = BaseUtil.BASE_PATH + "vm/menus";
					params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
					params.put("inner_code", myVmModel.innerCode);
					String paramsArray[] = new String[] { "clientandroid", "inner_code"+myVmModel.innerCode };
					params.put("sign", BaseUtil.getSignNo(paramsArray));
				}
			}

			
			client.post(url, params,
					new JsonHttpResponseHandler() {
						public void onFailure(int statusCode,
								org.apache.http.Header[] headers,
								Throwable throwable, JSONObject errorResponse) {

							myListView.stopRefresh();
							myListView.stopLoadMore();

							noDataText.setVisibility(View.VISIBLE);
							noDataText.setTextColor(Color.parseColor("#FFFFFF"));
							noDataText.setText("餐品信息加载失败");

							super.onFailure(statusCode, headers, throwable,
									errorResponse);
						};

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							onFailure(statusCode, headers, throwable, (JSONObject) null);
						}

						public void onSuccess(int statusCode,
								org.apache.http.Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							
							try {
								// Code 400 shows the server message and keeps the previous menu; a
								// missing code field throws, is printed and parsing continues.
								if (response.getInt("code") == 400) {
									ToastUtil
											.showToastAllCustom(getActivity(), response
													.getString("message"), "tab04");
									myListView.stopRefresh();
									myListView.stopLoadMore();
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							// The full response is logged and written to external storage by LogX,
							// overwriting the previous copy.
							Log.e("hh", "tab02:"+response.toString());
							LogX(response.toString());
							
							myListView.stopRefresh();
							myListView.stopLoadMore();

							List<MenuItemModel> tempList;
							// The parser follows the same isSC switch as the request, so each
							// endpoint's format is read by its matching parser.
							if(ContantValue.isSC){
								MenuParserL parserl = new MenuParserL();
								tempList = parserl.parserMeal(response);
							}else{
								MenuParser parser = new MenuParser();
								tempList = parser.parserMeal(response);
							}
							// The total goes back to zero because the fresh item list replaces
							// every earlier selection.
							countMoney.setText("0.00");

							if (tempList != null && tempList.size() > 0) {

								noDataText.setVisibility(View.GONE);

								currDateLayout.setVisibility(View.VISIBLE);
								
								// The parsed list becomes menuList itself, not a copy, and
								// bindMenuDate must run after this assignment because it reads
								// menuList.
								menuList = tempList;

								bindMenuDate();

								mMyAdapter.notifyDataSetChanged();

								// ContantValue.isS skips the date restore once and clears itself.
								// Otherwise the stored label and date are reapplied, and restoring
								// the label clears isRefesh.
								if(ContantValue.isS){
									Log.e("TAG", "chenggong:1111");
									ContantValue.isS=false;
								}else{
									
									if(dataTitle!=null){
										Log.e("TAG", "reloading:"+dataTitle);
										isRefesh=false;
										currDateText.setText(dataTitle);
									}
									if(dataNew!=null){
										setMenuList(dataNew);
									}
									
								}
								
								myListView.setSelection(0);
								
							} else {
								// An empty menu hides the date header, shows the empty-menu text
								// and empties both lists.
								currDateLayout.setVisibility(View.GONE);
								
								noDataText.setVisibility(View.VISIBLE);
								noDataText.setTextColor(Color.parseColor("#FFFFFF"));
								noDataText.setText("对不起，暂无餐品信息哦~");

								menuList.clear();
								menuListList.clear();
								mMyAdapter.notifyDataSetChanged();
							}
						};
					});
		}
	}
	
	/**
	 * Writes tx to "san/tx.txt" under external storage, creating the folder if needed. Each call
	 * replaces the file, the bytes use the platform default charset, and any I/O error is only
	 * printed.
	 */
	protected void LogX(String tx) {
		File file = Environment.getExternalStorageDirectory();

		File file1 = new File(file+"/san");
		if(!file1.exists()){
			file1.mkdirs();
		}

		File fileD = new File(file1, "tx.txt");
		try {
			FileOutputStream fos = new FileOutputStream(fileD);
			try {
				fos.write(tx.getBytes());
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * 菜单日期
	 */

	private void bindMenuDate() {
		// Rebuilds the date radio group from menuList. Only consecutive repeats are merged, e.g.
		// dates A,A,B,A give three buttons: A, B, A. Each button is followed by a thin divider
		// view, so the group's children alternate button and divider.
		RadioGroup radioGroup = dateRadioGroup;
		radioGroup.removeAllViews();
		radioGroup.clearCheck();
		validDateList.clear();

		String currValidDate = "";// 当前有效期
		if (menuList != null && menuList.size() > 0) {
			int len = menuList.size();
			
			for (int i = 0; i < len; i++) {
				if (!currValidDate.equals(menuList.get(i).VALID_DATE)) {
					currValidDate = menuList.get(i).VALID_DATE;
					validDateList.add(menuList.get(i));
				}
			}
		}

        int height = (int) getActivity().getResources().getDimension(
				R.dimen.citylist_item);
		for (int i = 0; i < validDateList.size(); i++) {
			
			MenuItemModel model = validDateList.get(i);
			String date = model.VALID_DATE;
			String week = DateUtil.getChinaDayOfWeek(date);
			date = date.substring(0, 10) + "   " + week + "   "
					+ model.DAY_TITLE;
			RadioButton rb1 = new RadioButton(mMainActivity);
			 rb1.setButtonDrawable(android.R.color.transparent);
			rb1.setGravity(Gravity.CENTER);
			rb1.setBackgroundResource(R.color.tab_bg);
			rb1.setTextColor(getResources().getColorStateList(R.color.orange));
			rb1.setTag(model);
			rb1.setText(date);

			radioGroup.addView(rb1, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, height));
			
			LinearLayout layout = new LinearLayout(mMainActivity);
			layout.setBackgroundResource(R.color.black_909090);
			radioGroup.addView(layout,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							(int) getResources().getDimension(R.dimen.div_height)));

			// Checking the first date fires dateRadioGroup's listener, which fills the visible
			// list. During a refresh nothing is checked, so reloadMenu can restore the previous
			// date.
			if (i == 0&&!isRefesh) {
				rb1.setChecked(true);
			}
		}

	}
	
	/**
	 * Same as bindMenuDate, but only items whose MDSE_ID equals mds_id create date buttons. The
	 * run tracker advances only on a matching item.
	 */
	private void bindMenuDate(String mds_id) {
		RadioGroup radioGroup = dateRadioGroup;
		radioGroup.removeAllViews();
		radioGroup.clearCheck();
		validDateList.clear();

		String currValidDate = "";// 当前有效期
		if (menuList != null && menuList.size() > 0) {
			int len = menuList.size();
			
			for (int i = 0; i < len; i++) {
				if (!currValidDate.equals(menuList.get(i).VALID_DATE)) {
					if(mds_id.equals(menuList.get(i).MDSE_ID)){
						currValidDate = menuList.get(i).VALID_DATE;
						validDateList.add(menuList.get(i));
					}
					
				}
			}
		}

        int height = (int) getActivity().getResources().getDimension(
				R.dimen.citylist_item);
		for (int i = 0; i < validDateList.size(); i++) {
			
			MenuItemModel model = validDateList.get(i);
			String date = model.VALID_DATE;
			String week = DateUtil.getChinaDayOfWeek(date);
			date = date.substring(0, 10) + "   " + week + "   "
					+ model.DAY_TITLE;
			RadioButton rb1 = new RadioButton(mMainActivity);
			 rb1.setButtonDrawable(android.R.color.transparent);
			rb1.setGravity(Gravity.CENTER);
			rb1.setBackgroundResource(R.color.tab_bg);
			rb1.setTextColor(getResources().getColorStateList(R.color.orange));
			rb1.setTag(model);
			rb1.setText(date);

			radioGroup.addView(rb1, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, height));
			
			LinearLayout layout = new LinearLayout(mMainActivity);
			layout.setBackgroundResource(R.color.black_909090);
			radioGroup.addView(layout,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							(int) getResources().getDimension(R.dimen.div_height)));

			if (i == 0&&!isRefesh) {
				rb1.setChecked(true);
			}
		}

	}

	/**
	 * 根据日期和商品id设置餐品展示
	 * @param date
	 */
	public void setMenuListL(String date,String mds_id) {
		// Shows only the first item that matches both date and mds_id, rewrites the date header to
		// that item's label and stops at the first match. With no match the list is left empty.
		menuListList.clear();
		if (menuList != null && menuList.size() > 0) {
			int len = menuList.size();
			for (int i = 0; i < len; i++) {
				if (menuList.get(i).VALID_DATE.equals(date)) {
					Log.e("TAG", "VALID_DATE:");
					
					// 需判断餐品id并取得日期
					if(menuList.get(i).MDSE_ID.equals(mds_id)){
						
						Log.e("TAG", "mds_id:"+mds_id);
						Log.e("TAG", "mds_id:"+menuList.get(i).MDSE_NAME);
						Log.e("TAG", "mds_id:"+menuList.get(i).PURCHASE_PRICE);
						// 餐品展示
						menuListList.add(menuList.get(i));
						
						// 改变日期
						String week = DateUtil.getChinaDayOfWeek(date);
						String dateN = date.substring(0, 10) + "   " + week + "   "+menuList.get(i).DAY_TITLE;
						currDateText.setText(dateN);
						isFF = true;
						break;
					}
					
				}
			}
		} else {
			// Reached only when menuList is empty, so nothing is added.
			menuListList.addAll(menuList);
		}

		mMyAdapter.notifyDataSetChanged();

	}
	
	
	/**
	 * 设置餐品展示
	 */
	public void setMenuList(String date) {
		// Copies every item whose VALID_DATE equals date into the visible list, keeping menuList's
		// order. The items are shared, not copied, so numChange's updates to menuList appear in
		// the rows.
		menuListList.clear();
		if (menuList != null && menuList.size() > 0) {
			int len = menuList.size();
			for (int i = 0; i < len; i++) {
				if (menuList.get(i).VALID_DATE.equals(date)) {
					menuListList.add(menuList.get(i));
				}
			}
		} else {
			menuListList.addAll(menuList);
		}

		mMyAdapter.notifyDataSetChanged();

	}

	/**
	 * Wheel adapter over the quantity strings; the overrides defer to ArrayWheelAdapter and the
	 * current argument is not stored.
	 */
	private class DataArrayAdapter extends ArrayWheelAdapter<String> {
		@SuppressWarnings("unused")
		public DataArrayAdapter(Context context, String items[], int current) {
			super(context, items);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
		}

		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

	};

	/**
	 * Row adapter for menuListList and click handler for the row widgets; every row widget carries
	 * its MenuItemModel as a tag.
	 */
	public class MyAdapter extends BaseAdapter implements OnClickListener {

		@Override
		public int getCount() {
			return menuListList.size();
		}

		@Override
		public Object getItem(int position) {
			return menuListList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so no state carries
			// over between rows.
			ViewHolder holder;
			View view;

			holder = new ViewHolder();
			view = LayoutInflater.from(getActivity()).inflate(
					R.layout.tab02_list_item, null);

			holder.mealAdd = (ImageButton) view.findViewById(R.id.mealAdd);
			holder.mealMinus = (ImageButton) view.findViewById(R.id.mealMinus);
			holder.mealPrice = (TextView) view.findViewById(R.id.mealPrice);
			holder.praiseText = (TextView) view.findViewById(R.id.praise_text);
			holder.praiseImg = (ImageView) view.findViewById(R.id.praise_img);
			holder.loseNumText = (TextView) view.findViewById(R.id.loseNumText);
			holder.mealImageView = (SlideShowView) view.findViewById(R.id.mealImageView);
			holder.mealEdit = (TextView) view.findViewById(R.id.mealEdit);
			holder.relaAll = (RelativeLayout) view.findViewById(R.id.relaAll);
			holder.line10Transparent = (LinearLayout) view
					.findViewById(R.id.line10Transparent);
			MenuItemModel model = menuListList.get(position);
			holder.praiseText.setText(model.PRAISE_NUM);
			holder.mealPrice.setText(model.PURCHASE_PRICE);
			holder.mealPrice.setTag(model);
			holder.mealPrice.setOnClickListener(this);
			holder.mealAdd.setTag(model);
			holder.mealMinus.setTag(model);
			holder.mealEdit.setTag(model);

			// SURPLUS_SUM must parse as an int. -1 means not restocked, 0 sold out, 1 to 3 low
			// stock with a count label, and anything higher normal.
			int sumNum = Integer.parseInt(model.SURPLUS_SUM);

			if (sumNum == -1) {
				holder.loseNumText.setVisibility(View.VISIBLE);
				holder.loseNumText.setText("未补货");
				holder.mealAdd.setBackgroundResource(R.drawable.add_gray);
				holder.mealAdd.setClickable(false);
				holder.mealMinus.setBackgroundResource(R.drawable.minus_gray);
				holder.mealMinus.setClickable(false);
				holder.mealEdit.setBackgroundResource(R.drawable.num_gray);
				holder.mealEdit.setClickable(false);

				holder.mealAdd.setOnClickListener(null);
				holder.mealMinus.setOnClickListener(null);
				holder.mealEdit.setOnClickListener(null);

			} else if (sumNum == 0) {
				holder.loseNumText.setVisibility(View.VISIBLE);
				holder.loseNumText.setText("已售罄");
				holder.mealAdd.setBackgroundResource(R.drawable.add_gray);
				holder.mealAdd.setClickable(false);
				holder.mealMinus.setBackgroundResource(R.drawable.minus_gray);
				holder.mealMinus.setClickable(false);
				holder.mealEdit.setBackgroundResource(R.drawable.num_gray);
				holder.mealEdit.setClickable(false);

				holder.mealAdd.setOnClickListener(null);
				holder.mealMinus.setOnClickListener(null);
				holder.mealEdit.setOnClickListener(null);
			} else if (sumNum <= 3) {// 不多于3份
				holder.loseNumText.setVisibility(View.VISIBLE);
				holder.loseNumText.setText("库存仅剩" + sumNum + "盒");
				holder.mealAdd.setBackgroundResource(R.drawable.add);
				holder.mealAdd.setClickable(true);
				holder.mealMinus.setBackgroundResource(R.drawable.minus);
				holder.mealMinus.setClickable(true);
				holder.mealEdit.setBackgroundResource(R.drawable.num);
				holder.mealEdit.setClickable(true);
				holder.mealEdit.setText(model.currSelNum + "");

				holder.mealAdd.setOnClickListener(this);
				holder.mealMinus.setOnClickListener(this);
				holder.mealEdit.setOnClickListener(this);
			} else {
				holder.loseNumText.setVisibility(View.GONE);

				holder.mealAdd.setVisibility(View.VISIBLE);
				holder.mealMinus.setVisibility(View.VISIBLE);
				holder.mealEdit.setVisibility(View.VISIBLE);

				holder.mealAdd.setBackgroundResource(R.drawable.add);
				holder.mealAdd.setClickable(true);
				holder.mealMinus.setBackgroundResource(R.drawable.minus);
				holder.mealMinus.setClickable(true);
				holder.mealEdit.setBackgroundResource(R.drawable.num);
				holder.mealEdit.setClickable(true);
				holder.mealEdit.setText(model.currSelNum + "");

				holder.mealAdd.setOnClickListener(this);
				holder.mealMinus.setOnClickListener(this);
				holder.mealEdit.setOnClickListener(this);
			}

			// These checks override the stock states above. Minus is off at quantity 0, and add is
			// off when the quantity equals the stock or the stock is not positive. For example,
			// stock 2 with 2 chosen shows the low-stock label, active minus and grey add.
			if (model.currSelNum == 0) {
				holder.mealMinus.setBackgroundResource(R.drawable.minus_gray);
				holder.mealMinus.setClickable(false);
				holder.mealMinus.setOnClickListener(null);
			} else {
				holder.mealMinus.setBackgroundResource(R.drawable.minus);
				holder.mealMinus.setClickable(true);
				holder.mealMinus.setOnClickListener(this);
			}
			if (model.currSelNum == sumNum) {
				holder.mealAdd.setBackgroundResource(R.drawable.add_gray);
				holder.mealAdd.setClickable(false);
				holder.mealAdd.setOnClickListener(null);
			} else {
				if (sumNum > 0) {
					holder.mealAdd.setBackgroundResource(R.drawable.add);
					holder.mealAdd.setClickable(true);
					holder.mealAdd.setOnClickListener(this);
				} else {
					holder.mealAdd.setBackgroundResource(R.drawable.add_gray);
					holder.mealAdd.setClickable(false);
					holder.mealAdd.setOnClickListener(null);
				}
			}

			// The banner gets this fragment as its click listener together with the dish's icon
			// list.
			holder.mealImageView.initData(FmFragmentTab02.this, mMainActivity, model.ICONS,
					false, 2);
			holder.mealImageView.setTag(model);
			holder.mealImageView.setOnClickListener(this);

			// 点赞
			if (model.HAS_PRAISED_NUMS > 0) {
				if(isD){
					holder.praiseImg.setBackgroundResource(R.drawable.thumpup_highlight);
					if(!name.equals(null)){
						if(model.MDSE_NAME.equals(name)){
							Animation ZTranslate = AnimationUtils.loadAnimation(getActivity(),
									R.anim.dianzan_anim);
							holder.praiseImg.startAnimation(ZTranslate);// 开始动画
							name=null;
							isD=false;
						}
					}
				}else{
					holder.praiseImg.setBackgroundResource(R.drawable.thumpup_highlight);
				}
				
				holder.praiseText.setTextColor(Color.parseColor("#fc6700"));
				holder.praiseText.setClickable(false);
				holder.praiseText.setEnabled(false);
			} else {
				holder.praiseImg.setBackgroundResource(R.drawable.thumpup_default);
				holder.praiseText.setTextColor(Color.parseColor("#FFFFFF"));
				holder.praiseText.setClickable(true);
				holder.praiseText.setEnabled(true);
			}

			holder.praiseImg.setTag(model);
			holder.praiseText.setTag(model);
			holder.praiseImg.setOnClickListener(this);
			holder.praiseText.setOnClickListener(this);

			return view;
		}

		@Override
		public void onClick(View v) {
			// Ids are matched against the widgets defined in the row layout, and each handler
			// reads the MenuItemModel from the tapped view's tag.
			switch (v.getId()) {
			// 查看
			case R.id.mealImage:
				mMainActivity
						.addFmFragmentMealDetail((MenuItemModel) v.getTag());
				break;
			case R.id.mealNiceName:
				
				mMainActivity
						.addFmFragmentMealDetail((MenuItemModel) v.getTag());
				break;
			case R.id.mealPrice:
				mMainActivity
						.addFmFragmentMealDetail((MenuItemModel) v.getTag());
				break;
			case R.id.officePriceText:
				mMainActivity
						.addFmFragmentMealDetail((MenuItemModel) v.getTag());
				break;
			// 加
			case R.id.mealAdd:
				MenuItemModel modelAdd = (MenuItemModel) v
						.getTag();
				numChange(modelAdd, 1);
				break;
			// 编辑
			case R.id.mealEdit:
				MenuItemModel modelEdit = (MenuItemModel) v
						.getTag();
				// The wheel opens only while stock is positive; otherwise a not-enough-stock toast
				// appears.
				if (Integer.parseInt(modelEdit.SURPLUS_SUM) > 0) {
					wheelDateInit((TextView) v, modelEdit);
				} else {
					ToastUtil
							.showToastAllCustom(mMainActivity, "剩余餐品不足", "tab02");
				}
				break;
			// 减
			case R.id.mealMinus:
				MenuItemModel modelMinus = (MenuItemModel) v
						.getTag();
				numChange(modelMinus, 2);
				break;
			// 下一日期
			case R.id.nextDateLayout:
				// Only toggles the flag; nothing else in this class reads it.
				isShowAllMenu = !isShowAllMenu;
				break;
			// 点赞
			case R.id.praise_img:
			case R.id.praise_text:
				// Both the praise icon and the count share this path, and the user must be logged
				// in.
				MenuItemModel modelPraise = (MenuItemModel) v
						.getTag();
				if (isLogin()) {
					// A first praise updates the screen before the request. The count goes up by
					// one and the dish is marked praised, and the same dish on other dates in
					// menuList gets the same change. The same-date entry is skipped because it is
					// the clicked object.
					if (modelPraise.HAS_PRAISED_NUMS == 0) {
						name=modelPraise.MDSE_NAME;
						
						modelPraise.PRAISE_NUM
						= (Integer.parseInt(modelPraise.PRAISE_NUM) + 1) + "";
						isD=true;
						
						modelPraise.HAS_PRAISED_NUMS = 1;
						mMyAdapter.notifyDataSetChanged();
						for (int i = 0; i < menuList.size(); i++) {
							if (modelPraise.MDSE_ID.equals(menuList.get(i).MDSE_ID)) {
								menuList.get(i).HAS_PRAISED_NUMS = 1;
								if(modelPraise.VALID_DATE.
										equals(menuList.get(i).VALID_DATE)){
									
								}else{
									menuList.get(i).PRAISE_NUM
									  = (Integer.parseInt(menuList.get(i).PRAISE_NUM) + 1) + ""; 
								}
							}
						}
						
						
						parised(modelPraise);
					} else {
						// A repeat praise still sends the request without changing local counts.
						parised(modelPraise);
					}
					
				}
				break;
			}
		}
	}

	/**
	 * Groups one row's widget lookups inside a single getView call; it is not stored on the row
	 * view.
	 */
	static class ViewHolder {
		public ImageButton mealAdd, mealMinus;
		public ImageView praiseImg;
		public TextView mealPrice, loseNumText, mealEdit, praiseText;
		private SlideShowView mealImageView;
		public LinearLayout line10Transparent;

		public RelativeLayout relaAll;
	}

	/**
	 * The ViewPager page callbacks have empty bodies.
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {

	}

	/**
	 * 改变商品数量
	 * 
	 * @type 1加 2减 3编辑
	 */
	private void numChange(MenuItemModel model, int type) {
		// Recomputes the total over every item in menuList. The item with the same VALID_DATE and
		// MDSE_ID as model gets the change and the others are folded in at their current quantity.
		// type 1 adds one unless that would pass SURPLUS_SUM, type 2 removes one when above 0, and
		// type 3 takes the wheel's value. Example: item A at quantity 1 and B at 0; adding to B
		// makes it 1 and both feed the total.
		if (model != null) {
			String countNum = "0.00";
			int len = menuList.size();
			for (int i = 0; i < len; i++) {
				MenuItemModel m = menuList.get(i);
				if (model.VALID_DATE.equals(m.VALID_DATE)
						&& model.MDSE_ID.equals(m.MDSE_ID)) {
					if (type == 1) {// 加
						// The limit is checked against the menuList entry's stock, and on failure
						// only a toast is shown.
						if (model.currSelNum + 1 > Integer
								.parseInt(menuList.get(i).SURPLUS_SUM)) {

							ToastUtil
									.showToastAllCustom(mMainActivity, "剩余餐品不足", "tab02");
						} else {
							menuList.get(i).currSelNum = model.currSelNum + 1;
							countNum = CommonUtil.multiply(countNum,
									model.PURCHASE_PRICE, model.currSelNum);
						}

					} else if (type == 2) {// 减
						if (model.currSelNum > 0) {
							menuList.get(i).currSelNum = model.currSelNum - 1;
							if (model.currSelNum > 0) {
								countNum = CommonUtil.multiply(countNum,
										model.PURCHASE_PRICE, model.currSelNum);
							}
						}
					} else if (type == 3) {// 编辑
						// Both the menuList entry and model are set, since model may be a
						// different object than the menuList entry.
						menuList.get(i).currSelNum = selNumWheel
								.getCurrentItem();
						model.currSelNum = selNumWheel.getCurrentItem();
						countNum = CommonUtil.multiply(countNum,
								model.PURCHASE_PRICE, model.currSelNum);
					}
				} else {
					// CommonUtil.multiply takes the running total string, a price and a quantity,
					// and its result becomes the new total.
					countNum = CommonUtil.multiply(countNum, m.PURCHASE_PRICE,
							m.currSelNum);
				}
			}

			countMoney.setText(countNum + "");

			// Redraws rows so the plus and minus states follow the new quantities.
			mMyAdapter.notifyDataSetChanged();

		}
	}

	// 刷新页面
	public void refreshData(){
		// Clearing isRefesh lets the rebuilt date list select its first date again.
		isRefesh=false;
		reloadMyVm();
	}
	
	/**
	 * 设置当前贩售机
	 */

	public void setCurrVm(String inner_code, String vmSearch, VmParser.VmModel model) {
		// Sets the machine chosen on another screen. Logged-in users save it as common through
		// settingCommonVm, and its success reloads the list when fromPage is "tab02". Logged-out
		// users get a one-entry list built from model with mType "1", so bindMyVm checks it.
		// Because inner_code is now set, the first-week result is also fetched.
		this.inner_code = inner_code;

		String u = AppUtil.getParam("LoginUID", "");
		boolean isLogin = true;
		if (StringUtil.isEmpty(u) || "0".equals(u)) {
			isLogin = false;
		} else {
			isLogin = true;
			fromPage = vmSearch;
			fromWhereSettingCommon = false;
			settingCommonVm();
		}

		if (!isLogin) {
			if (model != null) {

				MyVmModel myVmModel = new MyVmModel();

				myVmModel.x = model.x;
				myVmModel.y = model.y;
				myVmModel.innerCode = model.innerCode;
				myVmModel.name = model.nodeName;
				myVmModel.address = model.nodeAddress;
				myVmModel.isNoCommon = model.isNoCommon;
				myVmModel.isCommon = model.isCommon;
				myVmModel.mType = "1";// 贩售机选择的就是常用贩售机

				List<MyVmModel> tempList = new ArrayList<MyVmModel>();
				tempList.add(myVmModel);

				noDataText.setVisibility(View.GONE);

				menuList.clear();
				menuListList.clear();

				bindMyVm(tempList);
			}
		}
	}

	/**
	 * 设置常用贩售机
	 */
	public void settingCommonVm() {
		// Posts {"inner_codes":[{"inner_code":...,"vmtype":"1"}]} to mark a machine common. It
		// uses inner_code when set, otherwise the tagged machine, which must then exist. The
		// signature covers the JSON text joined to its key.
		try {
			org.json.JSONObject jsonObj = new org.json.JSONObject();
			org.json.JSONObject jsonO = new org.json.JSONObject();
			if (StringUtil.isEmpty(inner_code)) {
				jsonO.put("inner_code",
						((MyVmModel) titleText.getTag()).innerCode);
			} else {
				jsonO.put("inner_code", inner_code);
			}
			jsonO.put("vmtype", "1");
			JSONArray ja = new JSONArray();
			ja.put(jsonO);
			jsonObj.put("inner_codes", ja);

			AsyncHttpClient client = new AsyncHttpClient();

			RequestParams params = BaseUtil
					.getBaseRequestParamsNoSign(mMainActivity);

			params.put("inner_codes", jsonObj);

			String paramsArray[] = new String[] { "clientandroid",
					"inner_codes" + jsonObj.toString() };
			params.put("sign", BaseUtil.getSignNo(paramsArray));

			if ("tab02".equals(fromPage)) {
			} else {

			}
			client.post(BaseUtil.BASE_PATH + "user/addActiveVm", params,
					new JsonHttpResponseHandler() {
						public void onFailure(int statusCode,
								org.apache.http.Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);

							// Only a "tab02" caller owns the loading dialog, so only that caller
							// closes it.
							if ("tab02".equals(fromPage)) {
								cancelLoadingDialog();
							}

						};

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							onFailure(statusCode, headers, throwable, (JSONObject) null);
						}

						public void onSuccess(int statusCode,
								org.apache.http.Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							if ("tab02".equals(fromPage)) {
								cancelLoadingDialog();

								// A machine picked from the radio group is already loading its
								// menu, so the list is reloaded only for machines set through
								// setCurrVm.
								if (fromWhereSettingCommon) {
								} else {
									reloadMyVm();
								}

							}
							// With no inner_code, the tagged machine is the one just saved, so its
							// first-week result is fetched here.
							if (StringUtil.isEmpty(inner_code)) {

								battleFirstWeekFood();
							}

							// Tells other live screens to refresh, if AppFragmentManager still
							// holds them. Tab01 also gets isFirst set before its reload.
							FmFragmentMyVm fmFragmentMyVm = (FmFragmentMyVm) AppFragmentManager
									.getAppManager().getStracFragment(
											FmFragmentMyVm.class);
							if (fmFragmentMyVm != null) {
								fmFragmentMyVm.reloadList();
							}

							FmFragmentTab01 fragment1 = (FmFragmentTab01) AppFragmentManager
									.getAppManager().getStracFragment(
											FmFragmentTab01.class);
							if (fragment1 != null) {
								fragment1.isFirst = true;
								fragment1.reloadList();
							}
						};
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取第一周餐品中奖信息
	 */

	private synchronized void battleFirstWeekFood() {

		// Asks the server for the first-week meal draw at the tagged machine, which must be set.
		// Result 1 shows a dialog naming the first ordered dish, result 2 shows the coupon
		// message, and other results or codes show nothing.
		MyVmModel myVmModel = (MyVmModel) titleText.getTag();

		AsyncHttpClient client = new AsyncHttpClient();

		RequestParams params = BaseUtil
				.getBaseRequestParamsNoSign(mMainActivity);
		params.put("inner_code", myVmModel.innerCode);
		params.put("x", AppUtil.getParam("LocationLongitudeGPS", "0"));
		params.put("y", AppUtil.getParam("LocationLatitudeGPS", "0"));

		String paramsArray[] = new String[] { "clientandroid",
				"inner_code" + myVmModel.innerCode,
				"x" + AppUtil.getParam("LocationLongitudeGPS", "0"),
				"y" + AppUtil.getParam("LocationLatitudeGPS", "0") };
		params.put("sign", BaseUtil.getSignNo(paramsArray));

		client.post(BaseUtil.BASE_PATH + "user/battleFirstWeekFood", params,
				new JsonHttpResponseHandler() {

					public void onFailure(int statusCode,
							org.apache.http.Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);

					};

					public void onSuccess(int statusCode,
							org.apache.http.Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							if (response.getInt("code") == 200) {
								org.json.JSONObject obj = response
										.getJSONObject("data");
								int result = obj.getInt("result");

								if (result == 1) {// 中奖

									// Reads data.order.orders_info[0].mdse_name; a missing key
									// throws JSONException, which is printed.
									String mealName = ((org.json.JSONObject) obj
											.getJSONObject("order")
											.getJSONArray("orders_info").get(0))
											.getString("mdse_name");
									showLoadingDialog(
											"提示",
											"抢到“尝鲜免费餐”" + mealName + "啦",
											"我知道啦",
											null,
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													cancelLoadingDialog();
												}
											}, null, "tab02", true, false);
								} else if (result == 2) {// 未中奖
									showLoadingDialog("提示",
											"恭喜您，抢到“尝鲜免费券”2张，有效期2个月，欢迎尝鲜！",
											"我知道啦", null,
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													cancelLoadingDialog();
												}
											}, null, "tab02", true, false);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					};
				});

	}

	/**
	 * 无设备提示
	 */
	public void noDataDialog() {
		// Builds the setup prompt shown by reloadMyVm. The first button opens the default-location
		// screen. The second pops the back stack, opens the machine screen and removes the
		// default-location and machine-setting fragments.
		dialog = AppUtil.createLoadingBtnDialog(mMainActivity, "提示",
				"请先设置贩售机", "现在设置", "立刻申请", "tab02", new OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtil.cancelLoadingBtnDialog(dialog);
						mMainActivity.addFmFragmentDefaultLocal("tab02", null,
								null);
					}
				}, new OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtil.cancelLoadingBtnDialog(dialog);
						getFragmentManager().popBackStackImmediate();
						mMainActivity.addFmFragmentMachine();
						// 清空所有
						AppFragmentManager.getAppManager().popBackStackFragment(
								FmFragmentDefaultLocal.class);
						AppFragmentManager.getAppManager().popBackStackFragment(
								FmFragmentVmSetting.class);
					}
				}, true, true);

		fromReceiver = true;
	}

	/**
	 * The header hides once the first row scrolls off and comes back when the first row is
	 * visible. This runs on every scroll event, and the running-set checks keep animations from
	 * restarting.
	 */
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (firstVisibleItem == 0) {
				animateBack();
			}
			if (firstVisibleItem > 0) {
				animateHide();
			}
		}
	};

	private void animateBack() {
		// Cancelling a running hide first lets the return start from wherever the views stopped.
		if (hideAnimatorSet != null && hideAnimatorSet.isRunning()) {
			hideAnimatorSet.cancel();
		}

		if (backAnimatorSet != null && backAnimatorSet.isRunning()) {
			return;
		} else {
			backAnimatorSet = new AnimatorSet();
		}

		// All four views animate from their current offset back to zero over 300 ms, so an
		// interrupted hide reverses smoothly.
		ObjectAnimator headerAnimator = ObjectAnimator.ofFloat(titleLayout,
				"translationY", titleLayout.getTranslationY(), 0);

		ObjectAnimator currDateAnimator = ObjectAnimator.ofFloat(
				currDateLayout, "translationY",
				currDateLayout.getTranslationY(), 0);

		ObjectAnimator listViewAnimator = ObjectAnimator.ofFloat(contentLayout,
				"translationY", contentLayout.getTranslationY(), 0);

		ObjectAnimator dateGroupAnimator = ObjectAnimator.ofFloat(dateLayout,
				"translationY", dateLayout.getTranslationY(), 0);

		ArrayList<Animator> animators = new ArrayList<Animator>();
		animators.add(headerAnimator);
		animators.add(currDateAnimator);
		animators.add(listViewAnimator);
		animators.add(dateGroupAnimator);

		backAnimatorSet.setDuration(300);
		backAnimatorSet.playTogether(animators);
		backAnimatorSet.start();
	}

	private void animateHide() {
		// The city picker is closed because its anchor slides away.
		cityLayout.setVisibility(View.GONE);

		if (backAnimatorSet != null && backAnimatorSet.isRunning()) {
			backAnimatorSet.cancel();
		}

		if (hideAnimatorSet != null && hideAnimatorSet.isRunning()) {
			return;
		} else {
			hideAnimatorSet = new AnimatorSet();
		}

		// The title moves up by its own height; the date header, content and date list move up by
		// the date header's height. For example, with a 120 px date header the content ends at
		// -120.
		ObjectAnimator headerAnimator = ObjectAnimator
				.ofFloat(titleLayout, "translationY",
						titleLayout.getTranslationY(), -titleLayout.getHeight());

		ObjectAnimator currDateAnimator = ObjectAnimator.ofFloat(
				currDateLayout, "translationY",
				currDateLayout.getTranslationY(), -currDateLayout.getHeight());

		ObjectAnimator listViewAnimator = ObjectAnimator
				.ofFloat(contentLayout, "translationY",
						contentLayout.getTranslationY(),
						-currDateLayout.getHeight());

		ObjectAnimator dateGroupAnimator = ObjectAnimator.ofFloat(dateLayout,
				"translationY", dateLayout.getTranslationY(),
				-currDateLayout.getHeight());

		ArrayList<Animator> animators = new ArrayList<Animator>();
		animators.add(headerAnimator);
		animators.add(currDateAnimator);
		animators.add(listViewAnimator);
		animators.add(dateGroupAnimator);

		hideAnimatorSet.setDuration(200);
		hideAnimatorSet.playTogether(animators);
		hideAnimatorSet.start();
	}

	private void parised(MenuItemModel model) {
		// Sends the praise for one dish with the stored GPS values and device id. Only code 500 is
		// reported to the user, and local counts are never rolled back.
		RequestParams params = BaseUtil
				.getBaseRequestParamsNoSign(mMainActivity);
		AsyncHttpClient client = new AsyncHttpClient();

		params.put("mdse_id", model.MDSE_ID);
		params.put("x", AppUtil.getParam("LocationLongitudeGPS", "0"));
		params.put("y", AppUtil.getParam("LocationLatitudeGPS", "0"));
		params.put("mac", CommonUtil.getDeviceMacId(mMainActivity));

		String paramsArray[] = new String[] {
				"clientandroid",
				"x" + AppUtil.getParam("LocationLongitudeGPS", "0"),
				"y" + AppUtil.getParam("LocationLatitudeGPS", "0"),
				"mdse_id" + model.MDSE_ID,
				"mac" + CommonUtil.getDeviceMacId(mMainActivity) };

		params.put("sign", BaseUtil.getSignNo(paramsArray));
		
		client.post(BaseUtil.BASE_PATH + "usercenter/praise", params,
				new JsonHttpResponseHandler() {
					public void onFailure(int statusCode,
							org.apache.http.Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);

					};

					public void onSuccess(int statusCode,
							org.apache.http.Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						try {
							if (response.getInt("code") == 500) {
								ToastUtil
										.showToastAllCustom(getActivity(), response
												.getString("message"), "tab04");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					};
				});

	}

	/**
	 * 确认菜单
	 */
	private void confirmMenu() {

		// The total text must parse as a number. Above zero, every item with a quantity from any
		// date is collected and the total is stored on the tagged machine, which must exist. The
		// order screen then opens and the machine list reloads, which fetches a fresh menu and
		// resets selections.
		List<MenuItemModel> tempMenuItemList = new ArrayList<MenuItemModel>();
		if (Double.parseDouble(countMoney.getText().toString()) > 0) {
			int len = menuList.size();
			for (int i = 0; i < len; i++) {
				if (menuList.get(i).currSelNum > 0) {
					tempMenuItemList.add(menuList.get(i));
				}
			}

			MyVmModel m = (MyVmModel) titleText.getTag();
			m.countMoney = countMoney.getText().toString();

			mMainActivity.addOrderActivity(tempMenuItemList, m);

			reloadMyVm();

		} else {
			ToastUtil.showToastAllCustom(mMainActivity, "请先选择餐品哦~",  "tab02");
		}
	}

	/**
	 * Handles the fragment's own controls: city choice, search, date list, quantity wheel and
	 * checkout.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bj_city:
			cityLayout.setVisibility(View.GONE);
			// Stores the chosen province and redraws the city controls from it.
			AppUtil.saveParam("LocationProvince", "北京市");
			setCity(location, bjCity, shCity);
			break;
		case R.id.sh_city:
			cityLayout.setVisibility(View.GONE);
			AppUtil.saveParam("LocationProvince", "上海市");
			setCity(location, bjCity, shCity);
			break;
		// 取消
		case R.id.searchVmCancel:
			searchVmLayout.setVisibility(View.GONE);
			titleText.setVisibility(View.VISIBLE);
			linearLayoutSortRoot.setVisibility(View.GONE);

			vmSearchEdit.setText("");// 清空搜索

			CommonUtil.setHideInputMethod(mMainActivity);
			break;
		// 确定
		case R.id.confirmButton:
			// Checkout runs only when MainActivity reports a login.
			if (mMainActivity.isLogin()) {
				confirmMenu();
			}
			break;
		// 日期
		case R.id.curr_date_layout:
			if (dateLayout.getVisibility() == View.VISIBLE) {
				dateLayout.setVisibility(View.GONE);
			} else {
				dateLayout.setVisibility(View.VISIBLE);
				linearLayoutSortRoot.setVisibility(View.GONE);
				
			}
			break;
		// 数量选择
		case R.id.wheelLayout:
			wheelLayout.setVisibility(View.GONE);
			break;
		// 确认数量
		case R.id.confirmSelNumButton:
			// Restores the tabs hidden by wheelDateInit, writes the picked number into the tapped
			// row and recomputes the total.
			tabsWBak.setVisibility(View.GONE);
			mMainActivity.tabWidget.setVisibility(View.VISIBLE);

			if (currTextView != null) {
				currTextView.setText(selNumWheel.getCurrentItem() + "");
			}
			numChange(currMenuItemModel, 3);
			wheelLayout.setVisibility(View.GONE);
			break;
		// 日期
		case R.id.date_layout:
			dateLayout.setVisibility(View.GONE);
			break;
		// 标题
		case R.id.titleText:
			// Tapping the title while the overlay is visible restores the title but leaves the
			// overlay shown. Otherwise the search panel and machine list open. The date list is
			// always closed.
			if (linearLayoutSortRoot.getVisibility() == View.VISIBLE) {
				searchVmLayout.setVisibility(View.GONE);
				titleText.setVisibility(View.VISIBLE);
			} else {
				titleText.setVisibility(View.GONE);
				searchVmLayout.setVisibility(View.VISIBLE);
				linearLayoutSortRoot.setVisibility(View.VISIBLE);
				radioGroupVm.setVisibility(View.VISIBLE);
			}

			// 日期
			if (dateLayout.getVisibility() == View.VISIBLE) {
				dateLayout.setVisibility(View.GONE);
			}
			break;
		// 城市
		case R.id.location:
			if (cityLayout.getVisibility() == View.VISIBLE) {
				cityLayout.setVisibility(View.GONE);
			} else {
				cityLayout.setVisibility(View.VISIBLE);
			}
			break;
		// 搜索售货机
		case R.id.searchVm:
			String searchKey = vmSearchEdit.getText().toString();

			if (StringUtil.isEmpty(searchKey)) {

				ToastUtil.showToastAllCustom(mMainActivity,
						"请先输入关键字哦～", "tab02");
			} else {

				// Search opens only while ContantValue.isFirst is set, and the flag is cleared, so
				// further taps do nothing until something else sets it again.
				if (ContantValue.isFirst) {
					mMainActivity.addFmFragmentVmSearch(vmSearchEdit.getText()
							.toString(), "tab02", null);
					ContantValue.isFirst = false;
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void click(IndexParser.IndexModel.IndexItemModel model) {

	}

	/**
	 * Pager adapter over a fixed list of views. Each page object is the view itself, so
	 * isViewFromObject compares identity. Pages are added at index 0 and removed on destroy, and
	 * saveState keeps nothing.
	 */
	class MenuPagerAdapter extends PagerAdapter {
		private List<View> views;

		public MenuPagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public void destroyItem(View collection, int arg1, Object o) {
			View view = (View) o;
			((ViewPager) collection).removeView(view);

		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {
			return (views != null) ? views.size() : 0;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position), 0);
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			return view == (object);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}
	}

}
