/*
 * Shows the user's vending machines as radio buttons, loads the chosen machine's menu into a
 * date-grouped list, and lets the user set item counts with plus/minus buttons or a number wheel
 * while keeping a running total. The fragment's setData binds the views and then calls reloadMyVm;
 * the user/myVm response builds the radio buttons, and checking one triggers reloadMenu (vm/menus)
 * and settingCommonVm (user/addActiveVm). Views, the adapter and numChange share menuList and two
 * pieces of view state: titleText's tag holds the current machine model, and countMoney's text
 * holds the total. wheelDateInit records the row being edited so that confirming the wheel can
 * apply the chosen count through numChange. Confirming the order passes the selected items and the
 * total to the order screen, then reloads everything.
 */
package cn.dt.app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import cn.dt.app.R;
import cn.dt.app.parser.MenuParser;
import cn.dt.app.parser.MenuParser.MenuModel.MenuItemModel;
import cn.dt.app.parser.MyVmParser;
import cn.dt.app.parser.MyVmParser.MyVmModel;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.DateUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;
import cn.dt.app.view.PinnedSectionListView;
import cn.dt.app.view.PinnedSectionListView.PinnedSectionListAdapter;
import cn.dt.app.view.XListView.IXListViewListener;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the header controls and as the pull-to-refresh listener for the
 * list; the per-row clicks are handled by MyAdapter instead.
 */
public class FmFragmentTab02N extends BaseFragment implements OnClickListener, IXListViewListener {
	private PinnedSectionListView myListView;
	/* 餐品列表 */
	private List<MenuItemModel> menuList = new ArrayList<MenuParser.MenuModel.MenuItemModel>();
	/* 没有数据时提示 */
	private TextView noDataText;
	/**
	 * Created when the field is set up so that initView can attach it to the list straight away;
	 * it reads menuList on every call, so replacing that field is enough to change what the list
	 * shows.
	 */
	private MyAdapter mMyAdapter = new MyAdapter();
	/**
	 * Made visible together with the wheel panel, while the activity's tab widget is hidden, and
	 * hidden again when the wheel is confirmed.
	 */
	private LinearLayout tabsWBak;
	private WheelView selNumWheel;
	/* 点击餐品选择件数时显示的滚轮布局 */
	private LinearLayout wheelLayout;
	/* 是否由接收器触发无售货机提示 */
	public boolean fromReceiver = true;
	/**
	 * Holds the order total as integer text; numChange writes it and confirmMenu parses it back,
	 * so it must always contain a whole number.
	 */
	private TextView countMoney;
	private TextView titleText;
	private LinearLayout linearLayoutSortRoot;
	/* 售货机选项 */
	private RadioGroup radioGroupVm;
	/**
	 * Decides whether the loading dialogs are shown: "tab02" or "MainActivity" for the machine
	 * list, and only "tab02" for saving the active machine.
	 */
	public String fromPage;
	/* 如果从餐品跳到本页面,则要查询服务器选中的是哪一台售货机 */
	private String inner_code;
	/* 无售货机时的提示dialog对象 */
	private Dialog dialog;
	/**
	 * When true, a successful user/addActiveVm call does not reload the machine list; the radio
	 * listener sets it so that checking a button does not start another round of loading and
	 * checking.
	 */
	private boolean fromWhereSettingCommon = false;
	private RelativeLayout searchVmLayout;
	private EditText vmSearchEdit;
	/* 当前正在点击的餐品选择件数 */
	private MenuItemModel currMenuItemModel;
	private TextView currTextView;
	DisplayImageOptions options;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Only inflates the layout and prepares image options; views are bound later in setData
	 * through getView().
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab02n, null);
		
		// Options used by the adapter for every dish image: placeholder for empty or failed URIs,
		// disk caching, exact scaling, RGB_565 bitmaps and a 200 ms fade-in.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.image_empty_280_300)
		.showImageOnFail(R.drawable.image_empty_280_300)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(200))
		.build();	
		
	    /*
		 * 埋点2(第二个tab页面);
		 */
	    BaseUtil.tracking(mMainActivity,"2");
	    
		return view;
	}

	/**
	 * Binds views and installs listeners; the network callbacks write to these fields, so this has
	 * to run before reloadMyVm starts a request.
	 */
	private void initView(View view) {
		selNumWheel = (WheelView) view.findViewById(R.id.selNumWheel);
		countMoney = (TextView) view.findViewById(R.id.countMoney);
		noDataText = (TextView) view.findViewById(R.id.noDataText);
		titleText = (TextView) view.findViewById(R.id.titleText);
		radioGroupVm = (RadioGroup) view.findViewById(R.id.radioGroupVm);
		tabsWBak = (LinearLayout) view.findViewById(R.id.tabsWBak);
		linearLayoutSortRoot = (LinearLayout) view.findViewById(R.id.linearLayoutSortRoot);
		searchVmLayout = (RelativeLayout) view.findViewById(R.id.searchVmLayout);
		wheelLayout = (LinearLayout) view.findViewById(R.id.wheelLayout);

		myListView = (PinnedSectionListView) view.findViewById(R.id.myListView);
		myListView.setAdapter(mMyAdapter);

		vmSearchEdit = (EditText) view.findViewById(R.id.vmSearchEdit);
		// Only the IME search action opens the machine search screen with the typed text; other
		// editor actions return false and are left to the default handling.
		vmSearchEdit.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					mMainActivity.addFmFragmentVmSearch(vmSearchEdit.getText().toString(),"tab02",null);
					handled = true;
				}
				return handled;
			}
		});
		
		view.findViewById(R.id.searchVmCancel).setOnClickListener(this);
		view.findViewById(R.id.confirmButton).setOnClickListener(this);
		view.findViewById(R.id.linearLayoutSortRoot).setOnClickListener(this);
		view.findViewById(R.id.confirmSelNumButton).setOnClickListener(this);
		titleText.setOnClickListener(this);
		
		radioGroupVm.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// clearCheck in bindMyVm fires this listener with -1, which is skipped here so
				// that emptying the group does not load a menu.
				if (checkedId != -1) {
					RadioButton rb = (RadioButton) group.findViewById(checkedId);
					if (rb.isChecked()) {
						
						searchVmLayout.startAnimation(AnimationUtils.loadAnimation(mMainActivity, R.anim.umspay_push_right_out));
						searchVmLayout.setVisibility(View.GONE);

						titleText.setVisibility(View.VISIBLE);
						titleText.startAnimation(AnimationUtils.loadAnimation(mMainActivity, R.anim.umspay_push_left_in));
						linearLayoutSortRoot.startAnimation(AnimationUtils.loadAnimation(mMainActivity, R.anim.umspay_push_up_out));
						linearLayoutSortRoot.setVisibility(View.GONE);
						
						String titleStr = rb.getText().toString();
						// Names longer than seven characters are cut, e.g. a ten-character name
						// shows its first seven characters followed by "...".
						titleText.setText(titleStr.length() > 7 ? titleStr.substring(0, 7) + "..." : titleStr);
						
						MyVmModel mvm = (MyVmParser.MyVmModel) rb.getTag();
						// The tag is the single record of the current machine; reloadMenu,
						// settingCommonVm and confirmMenu all read it from here.
						titleText.setTag(mvm);
						// Clears the old machine's items and the total before the new menu
						// arrives, so old selections never count toward the new machine.
						menuList.clear();
						countMoney.setText("0");
						mMyAdapter.notifyDataSetChanged();
						
						reloadMenu();
						
						/* 修改售货机后,服务器端的当前售货机也设为同一台 */
						fromWhereSettingCommon = true;
						// inner_code has been cleared by reloadMyVm before the buttons are
						// rebuilt, so settingCommonVm falls back to the machine stored in
						// titleText's tag.
						settingCommonVm();
					}
				}
			}
		});

		// Any touch on the opened machine panel collapses it and hides the keyboard; returning
		// false leaves the event unconsumed, so the click listener registered on the same view
		// still runs.
		linearLayoutSortRoot.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				searchVmLayout.startAnimation(AnimationUtils.loadAnimation(mMainActivity, R.anim.umspay_push_right_out));
				searchVmLayout.setVisibility(View.GONE);
				
				titleText.setVisibility(View.VISIBLE);
				titleText.startAnimation(AnimationUtils.loadAnimation(mMainActivity, R.anim.umspay_push_left_in));
				linearLayoutSortRoot.startAnimation(AnimationUtils.loadAnimation(mMainActivity, R.anim.umspay_push_up_out));
				linearLayoutSortRoot.setVisibility(View.GONE);
				
				CommonUtil.setHideInputMethod(mMainActivity);
				
				return false;
			}
		});

		// Hides the list footer's content; onLoadMore does nothing, so the list never shows a
		// load-more footer.
		view.findViewById(R.id.xlistview_footer_content).setVisibility(View.GONE);
	}

	/**
	 * 滚轮初始化之前先获取数据
	 */
	public void wheelDateInit(TextView textView, MenuItemModel menuItemModel) {
		// Shows the wheel panel and the cover layout and hides the tab bar; the
		// confirmSelNumButton case in onClick reverses all three.
		wheelLayout.setVisibility(View.VISIBLE);
		wheelLayout.startAnimation(AnimationUtils.loadAnimation(mMainActivity, R.anim.umspay_push_up_in));
		tabsWBak.setVisibility(View.VISIBLE);
		mMainActivity.tabWidget.setVisibility(View.GONE);
		
		// Stored for the confirmSelNumButton case, which writes the wheel value back to this text
		// view and passes this model to numChange with type 3.
		currTextView = textView;
		currMenuItemModel = menuItemModel;

		// The wheel offers every count from zero up to the remaining stock, e.g. SURPLUS_SUM "3"
		// gives {"0","1","2","3"}; SURPLUS_SUM must parse as an integer, and the caller only opens
		// the wheel when it is above zero.
		String[] wheelData = new String[Integer.parseInt(menuItemModel.SURPLUS_SUM) + 1];
		int len = wheelData.length;
		for (int i = 0; i < len; i++) {
			wheelData[i] = String.valueOf(i);
		}
		// The adapter highlights the row equal to the current count, and setCurrentItem scrolls
		// the wheel to that same count.
		selNumWheel.setViewAdapter(new DataArrayAdapter(mMainActivity, wheelData, menuItemModel.currSelNum));
		selNumWheel.setCurrentItem(menuItemModel.currSelNum);
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads only the menu of the machine already chosen, not the machine
		// list.
		reloadMenu();
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	protected void setData() {
		// getView() is non-null here because the view has been created; binding the views before
		// the request keeps the callbacks from writing to unset fields.
		initView(getView());
		reloadMyVm();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Fetches the user's machines and rebuilds the radio group; each rebuild re-checks a button,
	 * which in turn reloads the menu, so this also works as a full refresh of the page.
	 */
	public void reloadMyVm() {
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		String[] paramsArray = new String[] { "clientandroid" };
		// The signature for this call covers only the fixed "clientandroid" entry, because no
		// other parameter is sent.
		params.put("sign", BaseUtil.getSignNo(paramsArray));

		AsyncHttpClient client = new AsyncHttpClient();
		/* 只有来自tab02或MainActivity时显示加载框 */
		if ("tab02".equals(fromPage) ||"MainActivity".equals(fromPage)) {
			// The dialog is cancelled in both callbacks under the same fromPage condition, so it
			// is never left open for these two pages.
			createLoadingDialog("提示", "努力加载中...", fromPage);
		}
		client.post(BaseUtil.BASE_PATH + "user/myVm", params, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if ("tab02".equals(fromPage) ||"MainActivity".equals(fromPage))
					cancelLoadingDialog();
				
				// A user arriving just after registration is sent once to the "tab04"
				// default-location screen; storing "MainActivity" and IsFirstSettingVm "1" makes
				// later calls go to the prompt branch instead.
				if ("RegisterActivity".equals(AppUtil.getParam("FromPage", ""))) {
					AppUtil.saveParam("FromPage", "MainActivity");
					AppUtil.saveParam("IsFirstSettingVm", "1");
					mMainActivity.addFmFragmentDefaultLocal("tab04", null, null);
				} else if (fromReceiver && "0".equals(AppUtil.getParam("IsFirstSettingVm","0"))){
					noDataDialog();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if ("tab02".equals(fromPage) ||"MainActivity".equals(fromPage))
					cancelLoadingDialog();
				
				MyVmParser parser = new MyVmParser();
				try {
					List<MyVmModel> tempList = (List<MyVmModel>) parser.parser(response);
					if (tempList != null && tempList.size() > 0) {
						noDataText.setVisibility(View.GONE);
						
						/* 获取服务器上面选中的是哪一台售货机,如果获取不到,则用现在选中的 */
						inner_code = null;
						
						// With no inner_code, the later settingCommonVm call takes the machine
						// from the button that bindMyVm checks.
						bindMyVm(tempList);
					} else {
						// Passing null only empties the radio group, so no button gets checked and
						// no menu request is made.
						bindMyVm(null);
						titleText.setText("");
						menuList.clear();
						mMyAdapter.notifyDataSetChanged();
						
						noDataText.setVisibility(View.VISIBLE);
						noDataText.setTextColor(Color.parseColor("#FFFFFF"));
						noDataText.setText("没有贩售机信息");
						
						// Same hand-off as in onFailure: a just-registered user goes to the
						// "tab04" screen, and anyone else gets the set-up prompt only if
						// fromReceiver is set and IsFirstSettingVm is still "0".
						if ("RegisterActivity".equals(AppUtil.getParam("FromPage", ""))) {
							AppUtil.saveParam("FromPage", "MainActivity");
							AppUtil.saveParam("IsFirstSettingVm", "1");
							mMainActivity.addFmFragmentDefaultLocal("tab04", null, null);
						} else if (fromReceiver && "0".equals(AppUtil.getParam("IsFirstSettingVm","0"))){
							noDataDialog();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Rebuilds one radio button per machine; removeAllViews and clearCheck run first so that the
	 * buttons from an earlier load do not remain.
	 */
	@SuppressWarnings("deprecation")
	private void bindMyVm(List<MyVmModel> tempList) {
		RadioGroup radioGroup = (RadioGroup) getView().findViewById(R.id.radioGroupVm);
		radioGroup.removeAllViews();
		radioGroup.clearCheck();

		if (tempList != null) {
			// Left padding grows with screen height: above 1800 px it is 120, above 1200 px it is
			// 80, otherwise 40; e.g. a 1920 px screen gets 120.
			int paddLeft = 40;
			int screenHeight = CommonUtil.getScreenHeight(mMainActivity);
			if (screenHeight > 1800) {
				paddLeft = 120;
			} else if (screenHeight > 1200) {
				paddLeft = 80;
			}

			int height = (int) getResources().getDimension(R.dimen.citylist_item);
			boolean flag = false;
			for (int i = 0; i < tempList.size(); i++) {
				RadioButton rb1 = new RadioButton(mMainActivity);
				rb1.setButtonDrawable(R.drawable.radio_button_selector);
				rb1.setPadding(paddLeft, 0, 0, 0);
				rb1.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.orange)));
				rb1.setTag(tempList.get(i));
				rb1.setText(tempList.get(i).name);
				radioGroup.addView(rb1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
				// Checking a button fires the group listener at once, which loads that machine's
				// menu; if several machines have mType "1", the group keeps only the last one
				// checked.
				if (tempList.get(i).mType.equals("1")) {
					rb1.setChecked(true);
					flag = true;
				}
			}
			
			/* 服务器端没有设置,则选第一个作为默认 */
			if (!flag){
				((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
			}
		}
	}

	/**
	 * 切换售货机重载菜单信息
	 */
	public void reloadMenu() {
		// Nothing is requested until a machine has been chosen, because the tag stays null until a
		// radio button is checked.
		MyVmModel myVmModel = (MyVmModel) titleText.getTag();
		if(myVmModel != null){
			RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
			params.put("inner_code", myVmModel.innerCode);
			// The signature covers the same key and value as the posted parameter, joined without
			// a separator, e.g. "inner_code" followed by the code.
			String[] paramsArray = new String[] { "clientandroid","inner_code" + myVmModel.innerCode};
			params.put("sign", BaseUtil.getSignNo(paramsArray));
			
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(BaseUtil.BASE_PATH + "vm/menus", params, new JsonHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

					noDataText.setVisibility(View.VISIBLE);
					noDataText.setTextColor(Color.parseColor("#FFFFFF"));
					noDataText.setText("菜单信息加载失败");
					
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					
					MenuParser parser = new MenuParser();
					List<MenuItemModel> tempList = (List<MenuItemModel>) parser.parserMeal(response);
					
					// The total is reset on every successful load, because the newly parsed items
					// start with their own counts.
					countMoney.setText("0");
					if (tempList != null && tempList.size() > 0) {
						noDataText.setVisibility(View.GONE);
						// Replaces the list reference instead of copying into it; the adapter
						// reads the field on every call and so picks up the new list.
						menuList = tempList;
						mMyAdapter.notifyDataSetChanged();
					} else {
						noDataText.setVisibility(View.VISIBLE);
						noDataText.setTextColor(Color.parseColor("#FFFFFF"));
						noDataText.setText("没有菜单信息");
						menuList.clear();
						mMyAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	/**
	 * Renders menu rows and routes the row clicks; each clickable view carries its MenuItemModel
	 * as a tag, which is the very object held in menuList.
	 */
	public class MyAdapter extends BaseAdapter implements OnClickListener,PinnedSectionListAdapter {
		@Override
		public int getCount() {
			return menuList.size();
		}

		@Override
		public Object getItem(int position) {
			return menuList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows keep their holder in the view tag, so below every listener, background
			// and visibility is set again for each position.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.menu_list_item, null);
				holder.mealAdd = (ImageButton) convertView.findViewById(R.id.mealAdd);
				holder.mealMinus = (ImageButton) convertView.findViewById(R.id.mealMinus);
				holder.mealName = (TextView) convertView.findViewById(R.id.mealName);
				holder.mealNiceName = (TextView) convertView.findViewById(R.id.mealNiceName);
				holder.mealPrice = (TextView) convertView.findViewById(R.id.mealPrice);
				holder.officePriceText = (TextView) convertView.findViewById(R.id.officePriceText);
				holder.loseNumText = (TextView) convertView.findViewById(R.id.loseNumText);
				holder.currDateText = (TextView) convertView.findViewById(R.id.currDateText);
				holder.mealImage = (ImageView) convertView.findViewById(R.id.mealImage);
				holder.mealEdit = (TextView) convertView.findViewById(R.id.mealEdit);
				holder.relaAll = (RelativeLayout) convertView.findViewById(R.id.relaAll);
				holder.line10Transparent = (LinearLayout) convertView.findViewById(R.id.line10Transparent);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MenuItemModel model = menuList.get(position);
			holder.mealName.setText(model.MDSE_NAME);
			// Shows the two sub-dish names joined by a Chinese enumeration comma.
			holder.mealNiceName.setText(model.MDSE_SUBGRID + "、" + model.MDSE_SMALLGRID);
			holder.officePriceText.setText("售价：" + model.OFFER_PRICE + "元");
			holder.officePriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			holder.mealPrice.setText(model.PURCHASE_PRICE);

			holder.mealName.setTag(model);
			holder.mealName.setOnClickListener(this);
			holder.mealNiceName.setTag(model);
			holder.mealNiceName.setOnClickListener(this);
			
			holder.officePriceText.setTag(model);
			holder.officePriceText.setOnClickListener(this);

			holder.mealPrice.setTag(model);
			holder.mealPrice.setOnClickListener(this);

			holder.mealAdd.setTag(model);
			holder.mealMinus.setTag(model);
			holder.mealEdit.setTag(model);
			
			/* 有效数量剩余,卖光时,都应该按钮置灰 */
			int sumNum = Integer.parseInt(model.SURPLUS_SUM);
			// Stock at or below zero marks the row sold out and removes all three quantity
			// listeners; from 1 to 3 the row shows how many are left; above 3 the label is hidden.
			if (sumNum <= 0) {
				holder.loseNumText.setVisibility(View.VISIBLE);
				holder.loseNumText.setText("已售罄");
				
				holder.mealAdd.setBackgroundResource(R.drawable.add_gray);
				holder.mealAdd.setClickable(false);
				
				holder.mealMinus.setBackgroundResource(R.drawable.minus_gray);
				holder.mealMinus.setClickable(false);
				
				holder.mealEdit.setBackgroundResource(R.drawable.num_gray);
				holder.mealEdit.setClickable(false);
				holder.mealEdit.setText(String.valueOf(model.currSelNum));
				
				holder.mealAdd.setOnClickListener(null);
				holder.mealMinus.setOnClickListener(null);
				holder.mealEdit.setOnClickListener(null);
			} else if (sumNum <= 3) {
				holder.loseNumText.setVisibility(View.VISIBLE);
				holder.loseNumText.setText("库存仅剩" + sumNum + "盒");
				holder.mealAdd.setBackgroundResource(R.drawable.add);
				holder.mealAdd.setClickable(true);
				
				holder.mealMinus.setBackgroundResource(R.drawable.minus);
				holder.mealMinus.setClickable(true);
				
				holder.mealEdit.setBackgroundResource(R.drawable.num);
				holder.mealEdit.setClickable(true);
				holder.mealEdit.setText(String.valueOf(model.currSelNum));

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
				holder.mealEdit.setText(String.valueOf(model.currSelNum));
				
				holder.mealAdd.setOnClickListener(this);
				holder.mealMinus.setOnClickListener(this);
				holder.mealEdit.setOnClickListener(this);
			}

			/* 已选数量为0,减按钮置灰 */
			if (model.currSelNum == 0) {
				// Applied after the stock branches, so a zero selection overrides the enabled
				// minus button they may have set.
				holder.mealMinus.setBackgroundResource(R.drawable.minus_gray);
				holder.mealMinus.setClickable(false);
				
				holder.mealMinus.setOnClickListener(null);
			} else {
				holder.mealMinus.setBackgroundResource(R.drawable.minus);
				holder.mealMinus.setClickable(true);
				
				holder.mealMinus.setOnClickListener(this);
			}
			
			/* 剩余为当前餐品数量,加按钮置灰 */
			if (model.currSelNum == sumNum) {
				// At the stock limit, e.g. 2 in stock with 2 selected, the add button is greyed
				// and its listener removed.
				holder.mealAdd.setBackgroundResource(R.drawable.add_gray);
				holder.mealAdd.setClickable(false);
				
				holder.mealAdd.setOnClickListener(null);
			} else {
				// This repeats the stock check, so an item with no stock keeps a disabled add
				// button even when its selection differs from its stock.
				if(sumNum > 0){
					holder.mealAdd.setBackgroundResource(R.drawable.add);
					holder.mealAdd.setClickable(true);
					
					holder.mealAdd.setOnClickListener(this);
				}else{
					holder.mealAdd.setBackgroundResource(R.drawable.add_gray);
					holder.mealAdd.setClickable(false);
					
					holder.mealAdd.setOnClickListener(null);
				}
			}
			
			/* 加载图片比较大,但是很多图片,所以添加缓存 */
			mMainActivity.imageLoader.displayImage(model.ICON, holder.mealImage, options);
			
			holder.mealImage.setTag(model);
			holder.mealImage.setOnClickListener(this);

			/* 显示日期等 */
			
			String d = "";
			// VALID_DATE must have at least ten characters, or substring throws; the header shows
			// those ten characters, the weekday from DateUtil and DAY_TITLE.
			String date = model.VALID_DATE;
			String week = DateUtil.getChinaDayOfWeek(date);
			d = date.substring(0, 10) + "   " + week + "   " + model.DAY_TITLE;
			
			// A date header starts each run of rows with the same VALID_DATE, so the menu must
			// come sorted by date; the transparent spacer appears only before a header that is not
			// the first row.
			if(position == 0){
				holder.currDateText.setVisibility(View.VISIBLE);
				holder.currDateText.setText(d);
				
				holder.line10Transparent.setVisibility(View.GONE);
			}else if(model.VALID_DATE.equals(menuList.get(position-1).VALID_DATE)) {
				/* 与上一项同一天,不显示日期 */
				holder.currDateText.setVisibility(View.GONE);
				holder.line10Transparent.setVisibility(View.GONE);
			} else {
				holder.line10Transparent.setVisibility(View.VISIBLE);
				holder.currDateText.setVisibility(View.VISIBLE);
				holder.currDateText.setText(d);
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mealImage:// 图片
				mMainActivity.addFmFragmentMealDetail((MenuItemModel) v.getTag());
				break;
			case R.id.mealNiceName:// 餐品描述
				mMainActivity.addFmFragmentMealDetail((MenuItemModel) v.getTag());
				break;
			case R.id.mealPrice:// 价格(进货价)
				mMainActivity.addFmFragmentMealDetail((MenuItemModel) v.getTag());
				break;
			case R.id.officePriceText:// 运营价
				mMainActivity.addFmFragmentMealDetail((MenuItemModel) v.getTag());
				break;
			case R.id.mealAdd:// 加按钮
				MenuItemModel modelAdd = (MenuItemModel) v.getTag();
				numChange(modelAdd, 1);
				break;
			case R.id.mealEdit:// 修改数量(滚轮)
				MenuItemModel modelEdit = (MenuItemModel) v.getTag();
				// The wheel opens only when stock remains; otherwise a toast explains that not
				// enough is left.
				if(Integer.parseInt(modelEdit.SURPLUS_SUM) > 0){
					wheelDateInit((TextView) v, modelEdit);
				}else{
					ToastUtil.showToastAllCustom(mMainActivity, "剩余餐品不足","tab02");
				}
				break;
			case R.id.mealMinus:// 减按钮
				MenuItemModel modelMinus = (MenuItemModel) v.getTag();
				numChange(modelMinus, 2);
				break;
			default:
				break;
			}
		}

		/**
		 * Returns true for every view type, so the pinned-section list treats each row as
		 * pinnable.
		 */
		@Override
		public boolean isItemViewTypePinned(int viewType) {
			return true;
		}
	}

	/**
	 * Type 1 adds one, type 2 removes one, and type 3 takes the wheel's value; the item is matched
	 * on both VALID_DATE and MDSE_ID, so the same dish on another day is counted separately. While
	 * iterating, the total is rebuilt from scratch as OFFER_PRICE times count over all items, and
	 * each OFFER_PRICE must parse as an integer. A null model, e.g. confirming the wheel before
	 * any row opened it, changes nothing.
	 */
	private void numChange(MenuItemModel model, int type) {
		if (model != null) {
			int countNum = 0;
			int len = menuList.size();
			for (int i = 0; i < len; i++) {
				MenuItemModel m = menuList.get(i);
				if (model.VALID_DATE.equals(m.VALID_DATE) && model.MDSE_ID.equals(m.MDSE_ID)) {
					if (type == 1) {
						if ((model.currSelNum + 1) > Integer.parseInt(menuList.get(i).SURPLUS_SUM)) {
							ToastUtil.showToastAllCustom(mMainActivity, "剩余餐品不足","tab02");
						} else {
							menuList.get(i).currSelNum = model.currSelNum + 1;
							// The model is the list element itself, so after the increment its
							// currSelNum already holds the new count; e.g. price 12 and count 2
							// becomes count 3 and adds 36.
							countNum += (Integer.parseInt(model.OFFER_PRICE) * model.currSelNum);
						}
					} else if (type == 2) {
						if (model.currSelNum > 0) {
							menuList.get(i).currSelNum = model.currSelNum - 1;
							// After the decrement, a count that reaches zero adds nothing, e.g. 1
							// becomes 0 and contributes 0.
							if(model.currSelNum > 0){
								countNum += (Integer.parseInt(model.OFFER_PRICE) * model.currSelNum);	
							}
						}
					} else if (type == 3) {
						menuList.get(i).currSelNum = selNumWheel.getCurrentItem();
						model.currSelNum = selNumWheel.getCurrentItem();
						
						countNum += (Integer.parseInt(model.OFFER_PRICE) * model.currSelNum);	
					}
				} else {
					countNum += (Integer.parseInt(m.OFFER_PRICE) * m.currSelNum);	
				}
			}
			// The total is written as plain integer text, which confirmMenu later parses.
			countMoney.setText(String.valueOf(countNum));
			mMyAdapter.notifyDataSetChanged();
		}
	}

	public void refreshData() {
		reloadMyVm();
	}

	/**
	 * Wheel adapter that shows the candidate counts at text size 20 and marks the row equal to the
	 * item's current count.
	 */
	private class DataArrayAdapter extends ArrayWheelAdapter<String> {
		// Index of current item
		int currentItem;
		// Index of item to be highlighted
		int currentValue;

		public DataArrayAdapter(Context context, String[] items, int current) {
			super(context, items);
			currentValue = current;
			setTextSize(20);
		}

        @Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			// currentItem is set in getItem just before the superclass builds the row, so this
			// compares the row being built with the highlighted value and colours it 0xFF0000F0 on
			// a match.
			if (currentItem == currentValue) {
				view.setTextColor(0xFF0000F0);
			}
			view.setTypeface(Typeface.SANS_SERIF);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Only runs when the total is above zero; the order screen gets just the items with a count
	 * above zero, together with the machine model carrying the total as text.
	 */
	private void confirmMenu() {
		List<MenuItemModel> tempMenuItemList = new ArrayList<MenuItemModel>();
		if (Integer.parseInt(countMoney.getText().toString()) > 0) {
			int len = menuList.size();
			for (int i = 0; i < len; i++) {
				// Counts above zero decide the items sent, so rows left at zero are excluded even
				// if they were touched before.
				if (menuList.get(i).currSelNum > 0) {
					/* 只提交已选择的餐品 */
					tempMenuItemList.add(menuList.get(i));
				}
			}
			/* 把合计金额带到订单页面 */
			MyVmModel m = (MyVmModel) titleText.getTag();
			m.countMoney = countMoney.getText().toString();
			// The reload that follows rebuilds the machine list and menu, so the counts just
			// ordered are cleared from this screen.
			mMainActivity.addFmFragmentOrder(tempMenuItemList, m);
			
			/* 清空哪些数据,重新刷新数据 */
			reloadMyVm();
		} else {
			ToastUtil.showToastAllCustom(mMainActivity, "请选择餐品","tab02");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.searchVmCancel:
			
			searchVmLayout.startAnimation(AnimationUtils.loadAnimation(mMainActivity, R.anim.umspay_push_right_out));
			searchVmLayout.setVisibility(View.GONE);
			
			titleText.setVisibility(View.VISIBLE);
			titleText.startAnimation(AnimationUtils.loadAnimation(mMainActivity, R.anim.umspay_push_left_in));
			linearLayoutSortRoot.startAnimation(AnimationUtils.loadAnimation(mMainActivity, R.anim.umspay_push_up_out));
			linearLayoutSortRoot.setVisibility(View.GONE);
			break;
		case R.id.confirmButton:
			confirmMenu();
			
			/*
			 * 埋点3(提交餐品后);
			 */
			BaseUtil.tracking(mMainActivity,"3");
			break;
		// Writes the wheel value into the row's text at once, then numChange stores it in the
		// model and recomputes the total before the panel closes.
		case R.id.confirmSelNumButton:
			tabsWBak.setVisibility(View.GONE);
			mMainActivity.tabWidget.setVisibility(View.VISIBLE);
			if(currTextView != null){
				currTextView.setText(String.valueOf(selNumWheel.getCurrentItem()));
			}
			numChange(currMenuItemModel, 3);
			wheelLayout.startAnimation(AnimationUtils.loadAnimation(mMainActivity, R.anim.umspay_slide_down_out));
			wheelLayout.setVisibility(View.GONE);
			break;
		// Toggles between the title and the search-plus-machine-list panel, depending on whether
		// the panel is showing.
		case R.id.titleText:
			/* 左右双向滑动 */
			if(linearLayoutSortRoot.getVisibility() == View.VISIBLE){
				searchVmLayout.startAnimation(AnimationUtils.loadAnimation(mMainActivity, R.anim.umspay_push_right_out));
				searchVmLayout.setVisibility(View.GONE);
				
				titleText.setVisibility(View.VISIBLE);
				titleText.startAnimation(AnimationUtils.loadAnimation(mMainActivity, R.anim.umspay_push_left_in));
				linearLayoutSortRoot.startAnimation(AnimationUtils.loadAnimation(mMainActivity, R.anim.umspay_push_up_out));
				linearLayoutSortRoot.setVisibility(View.GONE);
				
			}else{
				titleText.startAnimation(AnimationUtils.loadAnimation(mMainActivity, R.anim.umspay_push_right_out));
				titleText.setVisibility(View.GONE);
				
				searchVmLayout.setVisibility(View.VISIBLE);
				searchVmLayout.startAnimation(AnimationUtils.loadAnimation(mMainActivity, R.anim.umspay_push_left_in));
				
				linearLayoutSortRoot.setVisibility(View.VISIBLE);
				radioGroupVm.setVisibility(View.VISIBLE);
				linearLayoutSortRoot.startAnimation(AnimationUtils.loadAnimation(mMainActivity, R.anim.umspay_push_up_in1));
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 设置售货机无数据时的Dialog
	 */
	public void noDataDialog() {
		// Prompt with two actions: the first opens the "tab02" location screen to choose a
		// machine, and the second switches the tab host to tab index 2 to apply for one.
		dialog = AppUtil.createLoadingBtnDialog(mMainActivity, "提示","请先设置贩售机","现在设置","申请贩售机", "tab02",
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtil.cancelLoadingBtnDialog(dialog);
						/* 跳转到设置售货机的页面 */
						mMainActivity.addFmFragmentDefaultLocal("tab02", null,null);
					}
				}, new OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtil.cancelLoadingBtnDialog(dialog);

						/* 这里需要跳转到新增售货机,让商家提交申请 */
						mMainActivity.tabHost.setCurrentTab(2);
					}
				},true,true);
		// fromReceiver is set to true after the dialog is shown, so later failed or empty loads
		// may show this prompt again.
		dialog.show();
		/* 标识为true */
		fromReceiver = true;
	}
	
	/**
	 * Saves the given machine code as the active machine; clearing fromWhereSettingCommon makes a
	 * successful save with fromPage "tab02" reload the machine list.
	 */
	public void setCurrVm(String inner_code, String page){
		this.inner_code = inner_code;
		this.fromPage = page;
		fromWhereSettingCommon = false;
		settingCommonVm();
	}
	
	/**
	 * Posts {"inner_codes":[{"inner_code":code,"vmtype":"1"}]}, using the stored inner_code when
	 * it is non-empty and otherwise the machine in titleText's tag.
	 */
	private void settingCommonVm() {
		try {
			JSONObject jsonObj = new JSONObject();
			JSONObject jsonO = new JSONObject();
			if(StringUtil.isEmpty(inner_code)){
				MyVmModel myVmModel = (MyVmModel) titleText.getTag();
				jsonO.put("inner_code", myVmModel.innerCode);
			}else{
				jsonO.put("inner_code",inner_code);
			}
			jsonO.put("vmtype", "1");
			JSONArray ja = new JSONArray();
			ja.put(jsonO);
			jsonObj.put("inner_codes", ja);// 加入到JSON对象中

			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
			params.put("inner_codes", jsonObj);
			// The signature covers the key joined to the JSON text, so it must be built from the
			// same jsonObj that is posted.
			String[] paramsArray = new String[] { "clientandroid",
					"inner_codes" + jsonObj.toString() };
			params.put("sign", BaseUtil.getSignNo(paramsArray));

			/* 提交当前售货机设置给服务器,成功后重新加载我的售货机列表 */
			if ("tab02".equals(fromPage))
				createLoadingDialog("提示", "努力加载中...", fromPage);
			client.post(BaseUtil.BASE_PATH + "user/addActiveVm", params,new JsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable, errorResponse);
							if ("tab02".equals(fromPage))
								cancelLoadingDialog();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							if ("tab02".equals(fromPage)) {
								cancelLoadingDialog();
								// Only a save started by setCurrVm reloads the list; saves
								// triggered by checking a radio button skip it, since the list has
								// just been loaded.
								if (!fromWhereSettingCommon) {
									reloadMyVm();
								}
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Caches the row's child views inside the recycled row so getView does not look them up again.
	 */
	static class ViewHolder {
		public TextView mealName;
		public TextView officePriceText;
		public TextView mealPrice;
		public TextView currDateText;
		public TextView mealNiceName;
		public TextView loseNumText;
		public ImageButton mealAdd;
		public ImageButton mealMinus;
		public ImageView mealImage;
		public TextView mealEdit;
		public RelativeLayout relaAll;
		public LinearLayout line10Transparent;
	}
}
