/*
 * Shows a pull-to-refresh list of dishes for one innerCode and mdse_id, fetched with a signed POST
 * to the vm/menu endpoint, and lets the user add or remove each dish in the shared CartManager.
 * The caller sets innerCode and mdse_id through the setters and must let onCreateView run first,
 * because setData uses the views and adapter created there. A successful response hands the menu
 * array to FoodListAdapter and rewrites the date header from the first dish's DAY_TITLE. Each
 * row's FoodHolder decides from VALID_DATE1 whether the dish is for today or a later day, and that
 * choice drives its price, its cart key and what + and - write into the cart.
 */
package cn.dt.app.fragment.buy;

import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.dt.app.MainActivity;
import cn.dt.app.R;
import cn.dt.app.fragment.BaseFragment;
import cn.dt.app.fragment.home.HomePagerFragment;
import cn.dt.app.manager.CartManager;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrHandler;
import com.facebook.drawee.view.SimpleDraweeView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleVmMenuFragment extends BaseFragment{
	
	/**
	 * Today's date string, taken once in onCreateView; rows compare VALID_DATE1 against it and use
	 * it when VALID_DATE1 is empty.
	 */
	private String currentDate;
	
	private TextView date;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The fields assigned below are the ones setData and the callbacks use.
		View view = inflater.inflate(R.layout.fragment_single_vmmenu, null);
		pullLayout = (PtrClassicFrameLayout)view.findViewById(R.id.pullLayout);
		pullLayout.setPullToRefresh(true); 
		myListView = (ListView)view.findViewById(R.id.listView);
		noDataText = (TextView)view.findViewById(R.id.noDataText);
		adapter = new FoodListAdapter();
		myListView.setAdapter(adapter);
		currentDate = CommonUtil.getTodayFormat();
		// A pull starts only when the list cannot scroll further up. Every response callback in
		// setData calls refreshComplete to close the pull header.
		pullLayout.setPtrHandler(new PtrHandler() {
			
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
			
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				SingleVmMenuFragment.this.setData();
			}
		});
		date = (TextView)view.findViewById(R.id.date);
		// Shows today with an empty day title until the first response arrives.
		setDateText(CommonUtil.coverString2Date(CommonUtil.getTodayFormat(),""));
		return view;
	}
	
	/**
	 * Passing null empties the list, because getCount treats a null array as zero rows.
	 */
	public void clear() {
		if (adapter!=null) {
			adapter.setFoodList(null);
		}
	}
	
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The back button only works once setPagerFragment has been called; until then a click
		// does nothing.
		view.findViewById(R.id.titleBackButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (pagerFragment!=null) {
					pagerFragment.onBackDown();
				}
			}
		});
	}
	
	@Override
	public void setData() {
		setTitle("推荐餐品");
		// Without both ids no request is sent; only the title is set.
		if (innerCode==null||mdse_id==null) {
			return;
		}
		AsyncHttpClient aClient = new AsyncHttpClient();
		AppUtil.getParam("LoginUID", "");
		String requestUrl = BaseUtil.BASE_PATH+"vm/menu";
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		params.put("inner_code",innerCode);
		params.put("mdse_id",mdse_id);
		// Each signed pair is its key followed by its value, so an innerCode of "A1" gives
		// "inner_codeA1". The array order is the order getSignNo receives.
		String[] sourceStrArray = new String[]{"clientandroid","inner_code"+innerCode,"mdse_id"+mdse_id};
		params.put("sign",BaseUtil.getSignNo(sourceStrArray));
		// The blocking dialog shows only on the first load. A refresh with rows already on screen
		// relies on the pull header instead.
		if (adapter.getCount() == 0) {
			createLoadingDialog("提示", "努力加载中...", "tab04");
		}
		aClient.post(requestUrl, params, new JsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				cancelLoadingDialog();
				noDataText.setVisibility(View.VISIBLE);
				noDataText.setTextColor(Color.parseColor("#FFFFFF"));
				noDataText.setText("餐品信息加载失败");
				pullLayout.refreshComplete();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				cancelLoadingDialog();
				pullLayout.refreshComplete();
				super.onFailure(statusCode, headers, responseString, throwable);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				cancelLoadingDialog();
				pullLayout.refreshComplete();
				try {
					// Code 401 shows the server message and logs the user out. Any other code
					// other than 200 empties the list and shows the no-data text.
					if (response.getInt("code") != 200) {
						if (response.getInt("code") == 401) {
							ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
							AppUtil.exitLogin(mMainActivity);
						} else {
							noDataText.setVisibility(View.VISIBLE);
							noDataText.setText("对不起，暂无订单哦~");
							adapter.setFoodList(null);
						}
					} else {
						String data_date = null;
						noDataText.setVisibility(View.GONE);
						// The org.json response is parsed again with fastjson, so the adapter and
						// holders use fastjson objects from data.menu.
						com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(response.toString());
						JSONArray foodList = jsonObject.getJSONObject("data").getJSONArray("menu");
						adapter.setFoodList(foodList);
						
						// An empty or missing menu passes an empty day title to the date header.
						if (foodList != null && foodList.size() > 0) {
							data_date = foodList.getJSONObject(0).getString("DAY_TITLE");
						} else {
							data_date = "";
						}
						
						setDateText(CommonUtil.coverString2Date(CommonUtil.getTodayFormat(),data_date));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Splits the text at characters 10 and 15 and styles the middle with MenuDateCenter. A
	 * 20-character string gives parts of 10, 5 and 5 characters. The text must be at least 15
	 * characters long, or substring throws.
	 */
	private void setDateText(String dateText){
		String part1 = dateText.substring(0,10);
		String part2 = dateText.substring(10,15);
		String part3 = dateText.substring(15,dateText.length());
		
		SpannableStringBuilder dateStringBuilder = new SpannableStringBuilder()
		.append(CommonUtil.formatString(getActivity(), part1, R.style.MenuDateNormal))
		.append(CommonUtil.formatString(getActivity(), part2, R.style.MenuDateCenter))
		.append(CommonUtil.formatString(getActivity(), part3, R.style.MenuDateNormal));
		
		date.setText(dateStringBuilder);
	}
	
	/**
	 * Caches one row's views. jsonObject is the dish bound most recently, so the listeners set up
	 * once in the constructor always act on the dish the row shows now.
	 */
	private class FoodHolder {
		private TextView price;
		private TextView origin_price;
		private SimpleDraweeView image;
		private ImageButton add;
		private ImageButton minus;
		private TextView num;
		private TextView loseNumText;
		private com.alibaba.fastjson.JSONObject jsonObject;
		
		public FoodHolder(View view) {
			super();
			price = (TextView) view.findViewById(R.id.price);
			origin_price = (TextView) view.findViewById(R.id.origin_price);
			image = (SimpleDraweeView) view.findViewById(R.id.image);
			add = (ImageButton) view.findViewById(R.id.add);
			minus = (ImageButton) view.findViewById(R.id.minus);
			num = (TextView) view.findViewById(R.id.num);
			loseNumText = (TextView) view.findViewById(R.id.loseNumText);
			ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
			// Image height is 40/64 of the screen width, so a 1080-pixel-wide screen gives 675
			// pixels.
			layoutParams.height = (int) (((float)getResources().getDisplayMetrics().widthPixels * 40) / 64);
			add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps are ignored while a cart animation is running.
					if (!mMainActivity.isCartAnimationing()) {
						String validDate = jsonObject.getString("VALID_DATE1");
						if (StringUtil.isEmpty(validDate)) {
							validDate = currentDate;
						}
						boolean isToday = currentDate.equals(validDate);
						// hugo_orderNum is written back as an int (0 when absent), and order_date
						// and isToday are stamped on the adapter's own item before CartManager
						// receives it.
						jsonObject.put("hugo_orderNum", Integer.valueOf(jsonObject.getIntValue("hugo_orderNum")));
						jsonObject.put("order_date", validDate);
						jsonObject.put("isToday", Boolean.valueOf(isToday));
						CartManager.getInstance().addOrder(jsonObject);
						adapter.notifyDataSetChanged();
						int[] start_location = new int[2];// 一个整型数组，用来存储按钮的在屏幕的X、Y坐标
						v.getLocationInWindow(start_location);// 这是获取购买按钮的在屏幕的X、Y坐标
						// The flying image uses the same icon choice as setData: the first ICONS
						// entry, else ICON2, else an empty string.
						MainActivity.RoateCartImageView buyImg = new MainActivity.RoateCartImageView(v.getContext());
						JSONArray iconArray = jsonObject.getJSONArray("ICONS");
						String iconUrl = "";
						if (iconArray!=null&&iconArray.size()>0) {
							iconUrl = iconArray.getString(0);
						}
						if (StringUtil.isEmpty(iconUrl)) {
							iconUrl = jsonObject.getString("ICON2");
						}
						if (StringUtil.isEmpty(iconUrl)) {
							iconUrl = "";
						}
						buyImg.setImageURI(Uri.parse(iconUrl));// 设置buyImg的图片
						mMainActivity.setBuyImg(buyImg);
						// The start X is a fixed 20dp from the left, whatever the button's
						// position, and the start Y is raised by half the dish image's height.
						start_location[0] = CommonUtil.dip2px(getActivity(),20);// 动画的开始X坐标
						start_location[1] -= image.getHeight()/2;// 动画的开始Y坐标
						mMainActivity.setAnim(buyImg, start_location);// 开始执行动画
					}
				}
			});
			minus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Minus writes the same fields as add so CartManager sees the same date data.
					// Unlike add, it has no animation check and refreshes the cart display
					// directly.
					String validDate = jsonObject.getString("VALID_DATE1");
					if (StringUtil.isEmpty(validDate)) {
						validDate = currentDate;
					}
					boolean isToday = currentDate.equals(validDate);
					jsonObject.put("hugo_orderNum", Integer.valueOf(jsonObject.getIntValue("hugo_orderNum")));
					jsonObject.put("order_date", validDate);
					jsonObject.put("isToday", Boolean.valueOf(isToday));
					CartManager.getInstance().minusOrder(jsonObject);
					adapter.notifyDataSetChanged();
					mMainActivity.refreshCart();
				}
			});
		}
		
		/**
		 * Called for every bind, including recycled rows, so each view property is set again here.
		 */
		public void setData(com.alibaba.fastjson.JSONObject jsonObject , int position) {
			this.jsonObject = jsonObject;
			JSONArray iconArray = jsonObject.getJSONArray("ICONS");
			String iconUrl = "";
			if (iconArray!=null&&iconArray.size()>0) {
				iconUrl = iconArray.getString(0);
			}
			if (StringUtil.isEmpty(iconUrl)) {
				iconUrl = jsonObject.getString("ICON2");
			}
			if (StringUtil.isEmpty(iconUrl)) {
				iconUrl = "";
			}
			image.setImageURI(Uri.parse(iconUrl));
			String realPriceStr = jsonObject.getString("APP_ZFB_PRICE");
			String validDateStr = jsonObject.getString("VALID_DATE1");
			if (StringUtil.isEmpty(validDateStr)) {
				validDateStr = currentDate;
			}
			boolean isToday = currentDate.equals(validDateStr);
			// Today's dishes cost APP_ZFB_PRICE. Other days use RESERVE_PRICE when it is not empty
			// and fall back to APP_ZFB_PRICE otherwise. The struck-through original price is
			// always APP_ZFB_PRICE.
			if (isToday) {
				realPriceStr = jsonObject.getString("APP_ZFB_PRICE");
			} else {
				String reservePrice = jsonObject.getString("RESERVE_PRICE");
				if (!StringUtil.isEmpty(reservePrice)) {
					realPriceStr = reservePrice;
				}
			}
			String originPriceStr = jsonObject.getString("APP_ZFB_PRICE");
			
			String mdse_id = jsonObject.getString("MDSE_ID");
			// The cart is looked up by a "today" or "prebuy" prefix plus the row's date, as + and -
			// store it. Count and button state therefore follow the same today/reserve split as the price.
			String todayKey = (isToday?"today":"prebuy")+validDateStr;
			int orderNum = CartManager.getInstance().orderCountByDate(todayKey, mdse_id);
			// SURPLUS_SUM caps the count. A value of -1 or 0 always disables add, since any count
			// is at least that. Minus is enabled only while the count is above zero.
			int maxNum = jsonObject.getIntValue("SURPLUS_SUM");
			
			if (orderNum<=0) {
				minus.setEnabled(false);
			}else {
				minus.setEnabled(true);
			}
			if (orderNum>=maxNum) {
				add.setEnabled(false);
			}else {
				add.setEnabled(true);
			}
			
			// The stock label shows for values up to 3: -1 shows "not restocked", 0 shows "sold
			// out", and 1 to 3 show how many boxes are left. It is hidden when more than 3 remain.
			if (maxNum<=3) {
				if (maxNum==-1) {
					loseNumText.setText("未补货");
				} else if (maxNum==0) {
					loseNumText.setText("已售罄");
				} else if (maxNum<=3) {
					loseNumText.setText("库存仅剩"+maxNum+"盒");
				} 
				loseNumText.setVisibility(View.VISIBLE);
			}else {
				loseNumText.setVisibility(View.INVISIBLE);
			}
			
			// The formatted price is split at its decimal point, so "12.50" shows "12" in the
			// large style and ".50" in the small style. This relies on formatNumber returning a
			// string that contains a dot.
			String realPrice = CommonUtil.formatNumber(realPriceStr);
			int creamIndex = realPrice.indexOf(".");
			String part1 = realPrice.substring(0,creamIndex);
			String part2 = realPrice.substring(creamIndex,realPrice.length());
			num.setText(orderNum+"");
			
			SpannableStringBuilder priceStringBuilder = new SpannableStringBuilder()
			.append(CommonUtil.formatString(getActivity(), "￥", R.style.PriceOrangeSmall))
			.append(CommonUtil.formatString(getActivity(), part1, R.style.PriceOrangeBig))
			.append(CommonUtil.formatString(getActivity(), part2, R.style.PriceOrangeSmall))
			.append(CommonUtil.formatString(getActivity(), " /份 ", R.style.PriceBlackSmall));
			// Only dishes for a later day show the original-price label and the struck-through
			// original price. Today's dishes leave origin_price empty.
			if (!isToday) {
				priceStringBuilder.append(CommonUtil.formatString(getActivity(), "原价:", R.style.PriceGraySmall));
				SpannableStringBuilder priceStringBuilder2 = new SpannableStringBuilder()
				.append(CommonUtil.formatString(getActivity(), CommonUtil.formatNumber(originPriceStr) + "/份", R.style.PriceGraySmall));
				origin_price.setText(priceStringBuilder2);
				origin_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG); //Paint.STRIKE_THRU_TEXT_FLAG设置中划线并加清晰
			} else {
				origin_price.setText("");
			}
			
			price.setText(priceStringBuilder.subSequence(0, priceStringBuilder.length()));
		}
	}
	
	/**
	 * Wraps the fastjson menu array. Every row reports id 0.
	 */
	private class FoodListAdapter extends BaseAdapter {
		private JSONArray foodList;

		public void setFoodList(JSONArray foodList) {
			this.foodList = foodList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return foodList==null?0:foodList.size();
		}

		@Override
		public Object getItem(int position) {
			return foodList.getJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FoodHolder holder = null;
			// A holder is created once for each new row view and is found again through the view
			// tag when the row is recycled.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.cell_food, null);
				holder = new FoodHolder(convertView);
				convertView.setTag(holder);
			} 
			holder = (FoodHolder) convertView.getTag();
			holder.setData((com.alibaba.fastjson.JSONObject) getItem(position), position);
			return convertView;
		}
	}
	
	private String innerCode;
	/**
	 * Must be set, together with mdse_id, before setData, or setData sends no request.
	 */
	public void setInnerCode(String inner_code) {
		this.innerCode = inner_code;
	}
	
	private String mdse_id;
	public void setMdse_id(String mdse_id) {
		this.mdse_id = mdse_id;
	}
	
	private TextView noDataText;
	private FoodListAdapter adapter;

	private PtrClassicFrameLayout pullLayout;
	private View headerView;
	private ListView myListView;
	private boolean isToday = true;
	/**
	 * Used only by the back button in onViewCreated.
	 */
	private HomePagerFragment pagerFragment;
	public void setPagerFragment(HomePagerFragment pagerFragment) {
		this.pagerFragment = pagerFragment;
	}
}
