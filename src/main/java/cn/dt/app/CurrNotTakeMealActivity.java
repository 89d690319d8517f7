/*
 * Shows the meals of one main order that are still waiting to be picked up, fetched from the
 * usercenter/childOrderList endpoint and drawn in a ListView. initView takes the order ID from the
 * "CurrOrderId" intent extra, reloadCurrList replaces listModel and listModelSize with the parsed
 * reply, and MyAdapter reads both fields to build each row. Adjacent rows that share food_date and
 * inner_code form a visual group, and rows that also share a non-empty mergedCode collapse so that
 * one pickup code and one button bar appear at the end of the run. Row buttons go through
 * checkAllChecked, which pushes a ship, share or SMS fragment onto rootLayout and the back stack,
 * and the list is reloaded whenever the activity restarts.
 */
package cn.dt.app;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dt.app.fragment.FmFragmentShare;
import cn.dt.app.fragment.FmFragmentShip;
import cn.dt.app.fragment.FmFragmentShortMessageSend;
import cn.dt.app.parser.NoTakeMealParser;
import cn.dt.app.parser.NoTakeMealParser.NoTakeMealModel;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.DateUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrNotTakeMealActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Page tag handed to toasts and the loading dialog. It stays "tab04" unless setData is called.
	 */
	public String fromPage = "tab04";
	/**
	 * Default only. initView overwrites it with the intent extra before the first request is sent.
	 */
	public String orderId = "-1";//主订单ID
	
	private ListView myListView;
	private TextView titleText;
	private RelativeLayout titleLayout;
	private Dialog loadingDialog;
	private TextView noDataText;
	
	/**
	 * Replaced by a fresh list on each successful reload, so the adapter must read this field on
	 * every call rather than keep a reference to it.
	 */
	private List<NoTakeMealModel> listModel = new ArrayList<NoTakeMealModel>();
	/**
	 * Filled by setMapModelList, keyed by food_date + node_address + inner_code concatenated with
	 * no separator.
	 */
	private Map<String, List<NoTakeMealModel>> mapModelList = new HashMap<String, List<NoTakeMealModel>>();
	
	/**
	 * Cached size of listModel, set on successful reloads. getView, canMerge, merge and
	 * setMapModelList loop or branch on this value rather than on listModel.size().
	 */
	private int listModelSize = 0;
	
	private MyAdapter mMyAdapter = new MyAdapter();
	
	/** 使用universal-image-loader图片加载类 **/
	public ImageLoader imageLoader;
	DisplayImageOptions options;
	/**
	 * Back-stack name given to every fragment this activity pushes.
	 */
	private final String TAG =  "DTCurrNotTakeMealActivity";
	
	
	/**
	 * Reports page start and end to Umeng analytics under the fragment-style page name used in
	 * onPause.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentNotTakeMeal");
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentNotTakeMeal");
	}
	
	/* 
	 * 回到此页面时重新加载列表
	 */
	@Override
	protected void onRestart() {
		// Also called when the user comes back from a pushed screen or from another activity, so
		// pickups or merges made elsewhere appear in the list.
		super.onRestart();
		reloadCurrList();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain rootLayout, because the fragment transactions below add into
		// that container.
		setContentView(R.layout.no_take_meal);	
		
		//universal-image-loader图片加载配置
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).build();
		// Initialises the image loader singleton with a default configuration. All three
		// placeholder states (loading, empty URI, failure) use the same drawable, images are
		// cached in memory and on disk, and the corner radius is 0.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_empty_140_140)
				.showImageForEmptyUri(R.drawable.image_empty_140_140)
				.showImageOnFail(R.drawable.image_empty_140_140).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).displayer(new RoundedBitmapDisplayer(0))
				.build();
		
		// initView sends the first request, so the image options must already exist before any row
		// can be drawn.
		initView();
		
		// Registers this activity with the app-wide fragment activity manager.
		AppFragmentManager.getAppManager().addFragmentActivity(this);
	}
	
	/**
	 * Binds views, wires the back button, attaches the adapter while the list is still empty,
	 * reads the order ID and starts the first load.
	 */
	private void initView()
	{
		noDataText = (TextView) findViewById(R.id.noDataText);
		titleLayout = (RelativeLayout) findViewById(R.id.title);
		titleText = (TextView)findViewById(R.id.titleText);
		titleText.setText("待取餐品");
		myListView = (ListView) findViewById(R.id.myListView);
		findViewById(R.id.titleBackButton).setOnClickListener(this);
		
		myListView.setAdapter(mMyAdapter);
		titleLayout.setBackgroundColor(Color.parseColor("#fc6700"));
		// Can be null if the extra is missing, and the null is then posted as main_order_id.
		orderId = getIntent().getStringExtra("CurrOrderId");
		reloadCurrList();
	}

	/**
	 * Sets both fields. Because initView reads orderId from the intent, a value set here before
	 * onCreate is replaced.
	 */
	public void setData(String fromPage, String orderId)
	{
		this.orderId = orderId;
		this.fromPage = fromPage;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.titleBackButton:
			this.finish();
			break;
		}
	}

	/**
	 * Null-safe. reloadCurrList never creates the dialog, but merge does, so the handlers below
	 * close whatever dialog may be showing.
	 */
	private void cancelLoadingDialog() {
		if(loadingDialog !=null && loadingDialog.isShowing() )
		{
			loadingDialog.dismiss();
		}
	}
	
	/**
	 * Posts the order ID with a sign, then on code 200 swaps in the parsed list. On 401 it shows
	 * the message and logs the user out; any other code shows the server message and empties the
	 * list.
	 */
	public void reloadCurrList()
	{
		// Replaces the title "待取餐品" set in initView.
		titleText.setText("当前订单");
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(this);
		params.put("main_order_id", orderId);
		// Each entry joins a posted key with its value, plus the fixed "clientandroid" entry. A
		// parameter added to params needs a matching entry here for the sign to cover it.
		String[] paramsArray = new String[]{"main_order_id" + orderId, "clientandroid"};
		params.put("sign", BaseUtil.getSignNo(paramsArray));
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH + "usercenter/childOrderList", params, new JsonHttpResponseHandler() {

			// Network or HTTP failure: shows a load-failed message in place of the list and leaves
			// the previous rows in listModel untouched.
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				cancelLoadingDialog();
				noDataText.setVisibility(View.VISIBLE);
				noDataText.setText("待取餐品加载失败");
			}
			
			// Non-JSON failure bodies are sent to the JSON overload with null so that both failure
			// paths share one handler.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
			
	
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				cancelLoadingDialog();
				
				try {
					if (response.getInt("code") != 200) {
						// 401 ends the session through AppUtil.exitLogin and does not touch the
						// list.
						if (response.getInt("code") == 401) {
							ToastUtil
									.showToastAllCustom(CurrNotTakeMealActivity.this, response.getString("message"), "tab04");
							AppUtil.exitLogin(CurrNotTakeMealActivity.this);
						} else {
							noDataText.setVisibility(View.VISIBLE);
							noDataText.setText(response.getString("message"));
							// Cleared in place. listModelSize keeps its old value, and getCount
							// returns 0, so no rows are drawn.
							listModel.clear();
							mMyAdapter.notifyDataSetChanged();
						}
					} else {
						NoTakeMealParser parser = new NoTakeMealParser();
						// A new list replaces the field rather than being copied into the old one.
						// listModelSize must be updated with it before the adapter redraws.
						listModel = parser.parserCurrOrder(response);
						listModelSize = listModel.size();
						mMyAdapter.notifyDataSetChanged();
						if (listModel != null && listModel.size() > 0) {
							noDataText.setVisibility(View.GONE);
						} else {
							noDataText.setVisibility(View.VISIBLE);
							noDataText.setText("没有待取餐品");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Groups rows by key, for example two rows with the same date, address and inner_code end up
	 * in one list under one key. Since the map is never cleared here, repeated calls append the
	 * same rows again.
	 */
	private void setMapModelList() {
		 //按 取餐日期 + 网点地址 + inner_code 将订单分组
        for (int i = 0; i < listModelSize ;i++) {
        	NoTakeMealModel model = listModel.get(i);
        	List<NoTakeMealModel> tempList = mapModelList.get(model.food_date + model.node_address + model.inner_code);
        	// Creates a list for a new key or an empty one, otherwise appends to the existing
        	// group. The put below stores the list in both cases.
        	if (tempList == null || tempList.size() <= 0) {
        		tempList = new ArrayList<NoTakeMealModel>();
        		tempList.add(model);
           	} else {
        		tempList.add(model);
        	}
        	mapModelList.put(model.food_date + model.node_address + model.inner_code, tempList);
        }
	}
	
	
	/**
	 * Returns true only when at least two rows share this date and inner_code and none of them has
	 * isMerge "1". For example, three matching unmerged rows give foodLen 3 and true, one merged
	 * row gives false at once, and a single row gives false. With no matching rows, foodLen stays
	 * 0 and the result is true.
	 */
	private boolean canMerge(String date, String innerCode) {
		int foodLen = 0;
		boolean flag = true;
		for (int i = 0; i < listModelSize; i++) {
			NoTakeMealModel model = listModel.get(i);
			if (model.food_date.equals(date) && model.inner_code.equals(innerCode)) {
				if ("1".equals(model.isMerge)) {
					flag = false;
					break;
				}
				foodLen += 1;
			}
		}
		if (flag && foodLen == 1) {
			flag = false;
		}
		return flag;
	}
	
	/**
	 * Type 4 opens the ship fragment, 5 the share fragment and 6 the SMS fragment. Any other type,
	 * such as 7 from the return button, only refreshes the list.
	 */
	private void checkAllChecked(NoTakeMealModel currModel, int type) {
		if (type == 4) {
				getMeal(currModel);
		} else if (type == 5) {
				// Share and SMS screens read order_ids and mdse_names. For a single row these
				// fields are just that row's own order_id and mdse_name.
				currModel.order_ids =  currModel.order_id;
				addFmFragmentShare(currModel, fromPage);
		} else if (type == 6) {
				currModel.mdse_names = currModel.mdse_name;
				currModel.order_ids = currModel.order_id;
				addFmFragmentShortMessageSend(currModel, fromPage);
		}
		mMyAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Sends the IDs of checked rows with the same date and inner_code as currModel to
	 * user/mergeCode, then reloads the list on success.
	 */
	private void merge(NoTakeMealModel currModel) {
		loadingDialog = AppUtil.createLoadingDialog(this, "提示", "努力提交中...", fromPage);
		loadingDialog.show();
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < listModelSize; i++) {
			NoTakeMealModel model = listModel.get(i);
			if (model.food_date.equals(currModel.food_date) 
					&& model.inner_code.equals(currModel.inner_code) 
					&& model.checkThis) {
				sb.append(model.order_id + ",");
			}
		}
		String ids = sb.toString();
		if (!StringUtil.isEmpty(ids)) {
			// Drops the trailing comma, for example "11,12," becomes "11,12". When nothing is
			// checked, an empty string is sent.
			ids = ids.substring(0, ids.length() - 1);
		}
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(this);
		params.put("order_ids", ids);
		params.put("inner_code", currModel.inner_code);
		params.put("food_date", currModel.food_date);
		// The sign covers the same three parameters that are posted.
		String[] paramsArray = new String[]{"order_ids" + ids, "clientandroid", "inner_code" + currModel.inner_code, "food_date" + currModel.food_date}; 
		params.put("sign", BaseUtil.getSignNo(paramsArray));
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH + "user/mergeCode", params, new JsonHttpResponseHandler() {

			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				cancelLoadingDialog();
				ToastUtil.showToastAllCustom(CurrNotTakeMealActivity.this, "合并失败", fromPage);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
			
	
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				cancelLoadingDialog();
				
				try {
					if (response.getInt("code") != 200) {
						ToastUtil.showToastAllCustom(CurrNotTakeMealActivity.this, response.getString("message"), fromPage);
					} else {
						ToastUtil.showToastAllCustom(CurrNotTakeMealActivity.this, "合并成功", fromPage);
						// Reloading brings back the mergedCode values that the adapter uses to
						// collapse merged rows.
						reloadCurrList();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Only the tapped row's own order_id is passed as the ID list.
	 */
	private void getMeal(NoTakeMealModel currModel) {
		String ids = currModel.order_id;
		addFmFragmentShip(currModel, ids, fromPage);
	}
	
	/**
	 * Adds the fragment on top of the list, not as a replacement. The fromPage argument is not
	 * passed on, and the fragment receives "tab02".
	 */
	public void addFmFragmentShare(NoTakeMealModel model, String fromPage){
		FmFragmentShare mFmFragmentShare = new FmFragmentShare();
		mFmFragmentShare.setData(model, "tab02");
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();// 开启一个事务
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
		// With the back stack entry, the back key pops the fragment and returns to the list.
		fragmentTransaction.addToBackStack(TAG);
		fragmentTransaction.add(R.id.rootLayout, mFmFragmentShare).commit();
	}
	
	public void addFmFragmentShortMessageSend(NoTakeMealModel model, String fromPage){
		FmFragmentShortMessageSend mFmFragmentShortMessageSend = new FmFragmentShortMessageSend();
		mFmFragmentShortMessageSend.setData(model, "tab02");
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();// 开启一个事务
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
		fragmentTransaction.addToBackStack(TAG);
		fragmentTransaction.add(R.id.rootLayout, mFmFragmentShortMessageSend).commit();
	}
	
	
	public void addFmFragmentShip(NoTakeMealModel model, String ids, String fromPage){
		FmFragmentShip mFmFragmentShip = new FmFragmentShip();
		mFmFragmentShip.setData(model, ids, "tab02");
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();// 开启一个事务
		fragmentTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
		fragmentTransaction.addToBackStack(TAG);
		fragmentTransaction.add(R.id.rootLayout, mFmFragmentShip).commit();
		
	}
	
	/**
	 * Caches row views so that recycled rows skip findViewById.
	 */
	static class ViewHolder
	{
		public LinearLayout menuBtnLayout;
		public LinearLayout linesLayout;
		public RelativeLayout currDateLayout;
		
		public ImageView mealImage;
		
		public Button sendMealBtn;
		public Button shareMealBtn;
		public Button getMealBtn;
		public Button returnBtn;
		
		public TextView getMealAddress;
		public TextView getMealNodeName;
		public TextView getMealDate;
		public TextView mealName;
		public TextView mealNiceName;
		public TextView currDateText;
		public TextView mergeCodeText;
		public TextView mealNoMegerCodeText;
	}
	
	/**
	 * Both adapter and click listener, so every row button shares one onClick that reads its model
	 * from the view tag.
	 */
	public class MyAdapter extends BaseAdapter implements View.OnClickListener
	{

		/**
		 * Uses the live list size. After an error reply clears the list this returns 0, even
		 * though listModelSize still holds the old count.
		 */
		public int getCount() {
			return listModel.size();
		}

		public Object getItem(int position) {
			return listModel.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Decides visibility from the neighbouring rows. A row shows the date header only when it
		 * starts a group of the same food_date and inner_code, and a run of rows sharing a
		 * non-empty mergedCode shows its merged code and buttons only on the last row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(CurrNotTakeMealActivity.this).inflate(R.layout.no_take_meal_list_item, null);
				holder.currDateLayout = (RelativeLayout) convertView.findViewById(R.id.currDateLayout);
				holder.menuBtnLayout = (LinearLayout) convertView.findViewById(R.id.menuBtnLayout);
				holder.linesLayout = (LinearLayout) convertView.findViewById(R.id.linesLayout);
				
				holder.sendMealBtn = (Button) convertView.findViewById(R.id.sendMealBtn);
				holder.shareMealBtn = (Button) convertView.findViewById(R.id.shareMealBtn);
				holder.getMealBtn = (Button) convertView.findViewById(R.id.getMealBtn);
				holder.returnBtn = (Button) convertView.findViewById(R.id.returnBtn);
				
				holder.mealImage = (ImageView) convertView.findViewById(R.id.mealImage);
				holder.getMealAddress = (TextView) convertView.findViewById(R.id.getMealAddress);
				holder.getMealNodeName = (TextView) convertView.findViewById(R.id.getMealNodeName);
				holder.getMealDate = (TextView) convertView.findViewById(R.id.getMealDate);
				holder.mealName = (TextView) convertView.findViewById(R.id.mealName);
				holder.mealNiceName = (TextView) convertView.findViewById(R.id.mealNiceName);
				holder.currDateText = (TextView) convertView.findViewById(R.id.currDateText);
				holder.mergeCodeText = (TextView) convertView.findViewById(R.id.mergeCodeText);
				holder.mealNoMegerCodeText = (TextView) convertView.findViewById(R.id.mealNoMegerCodeText);
				
				convertView.setTag(holder);
			} 
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Return is hidden on every row, although it still gets a tag and listener.
			holder.returnBtn.setVisibility(View.GONE);
			NoTakeMealModel model = listModel.get(position);
			// Example with rows A, B and C, all on one date and inner_code, each with isMerge "1"
			// and mergedCode "M". A shows the header with buttons invisible, B hides everything,
			// and C shows "取餐码：M" with the buttons.
			if (listModelSize == 1) {
				
				holder.currDateLayout.setVisibility(View.VISIBLE);
				holder.mealNoMegerCodeText.setVisibility(View.VISIBLE);
				holder.mergeCodeText.setVisibility(View.GONE);
				holder.menuBtnLayout.setVisibility(View.VISIBLE);
				holder.linesLayout.setVisibility(View.VISIBLE);
				
			} else {//顶部
			if (position == 0 || listModelSize == 1) {
				if (position + 1 < listModelSize) {
					NoTakeMealModel nextmodel = listModel.get(position + 1);
					// First row: the header is always shown. Its buttons are hidden only when the
					// next row continues a merged run with an equal mergedCode.
					if (nextmodel.food_date.equals(model.food_date) && nextmodel.inner_code.equals(model.inner_code)) {
							
						holder.currDateLayout.setVisibility(View.VISIBLE);
						
						//如果可以合并
						if ("1".equals(model.isMerge) && !StringUtil.isEmpty(nextmodel.mergedCode) && nextmodel.mergedCode.equals(model.mergedCode)) {
							holder.mealNoMegerCodeText.setVisibility(View.GONE);
							holder.mergeCodeText.setVisibility(View.GONE);
							holder.menuBtnLayout.setVisibility(View.INVISIBLE);
							holder.linesLayout.setVisibility(View.GONE);
						} else {
							holder.mealNoMegerCodeText.setVisibility(View.VISIBLE);
							holder.mergeCodeText.setVisibility(View.GONE);
							holder.menuBtnLayout.setVisibility(View.VISIBLE);
							holder.linesLayout.setVisibility(View.VISIBLE);
						}
						
					} else {
						holder.currDateLayout.setVisibility(View.VISIBLE);
						
							holder.mealNoMegerCodeText.setVisibility(View.VISIBLE);
							holder.mergeCodeText.setVisibility(View.GONE);
							holder.menuBtnLayout.setVisibility(View.VISIBLE);
							holder.linesLayout.setVisibility(View.VISIBLE);
						
					}
				} else {
					holder.currDateLayout.setVisibility(View.VISIBLE);
					holder.mealNoMegerCodeText.setVisibility(View.VISIBLE);
					holder.mergeCodeText.setVisibility(View.GONE);
					holder.menuBtnLayout.setVisibility(View.VISIBLE);
					holder.linesLayout.setVisibility(View.VISIBLE);
				}
			} else {//尾部 //中部
				
				//尾部不用考虑next，只需要考虑up和current
				if (position + 1 == listModelSize) {
					// Last row: only the row above matters, and the divider lines are always
					// hidden below it.
					NoTakeMealModel upmodel = listModel.get(position - 1);
					if (upmodel.food_date.equals(model.food_date) && upmodel.inner_code.equals(model.inner_code)) {
						
						holder.currDateLayout.setVisibility(View.GONE);
						//如果可以合并
						if ("1".equals(model.isMerge) && !StringUtil.isEmpty(upmodel.mergedCode)  &&  upmodel.mergedCode.equals(model.mergedCode)) {
							holder.mealNoMegerCodeText.setVisibility(View.GONE);
							holder.mergeCodeText.setVisibility(View.VISIBLE);
							holder.menuBtnLayout.setVisibility(View.VISIBLE);
							holder.linesLayout.setVisibility(View.GONE);
						} else {
							holder.mealNoMegerCodeText.setVisibility(View.VISIBLE);
							holder.mergeCodeText.setVisibility(View.GONE);
							holder.menuBtnLayout.setVisibility(View.VISIBLE);
							holder.linesLayout.setVisibility(View.GONE);
						}
					} else {
						holder.currDateLayout.setVisibility(View.VISIBLE);
						holder.mealNoMegerCodeText.setVisibility(View.VISIBLE);
						holder.mergeCodeText.setVisibility(View.GONE);
						holder.menuBtnLayout.setVisibility(View.VISIBLE);
						holder.linesLayout.setVisibility(View.GONE);
					}
				} else {
					// Middle row that continues the group of the row above, so the header is
					// hidden in every branch below.
					NoTakeMealModel upmodel = listModel.get(position - 1);
					if (upmodel.food_date.equals(model.food_date) && upmodel.inner_code.equals(model.inner_code)) {
						NoTakeMealModel nextmodel = listModel.get(position + 1);
						//如果可以合并
						if ("1".equals(model.isMerge) && !StringUtil.isEmpty(upmodel.mergedCode)  && 
								upmodel.mergedCode.equals(model.mergedCode)) {
							//如果能合并并且还系住了下面的！
							if (nextmodel.food_date.equals(model.food_date) && nextmodel.inner_code.equals(model.inner_code)) {
								
								// The merged run continues below, so this row shows nothing of its
								// own.
								if ("1".equals(model.isMerge) && !StringUtil.isEmpty(nextmodel.mergedCode)  && 
										nextmodel.mergedCode.equals(model.mergedCode)) {
										holder.currDateLayout.setVisibility(View.GONE);
										holder.mealNoMegerCodeText.setVisibility(View.GONE);
										holder.mergeCodeText.setVisibility(View.GONE);
										holder.menuBtnLayout.setVisibility(View.GONE);
										holder.linesLayout.setVisibility(View.GONE);
										
								} else {
										// The merged run ends here, so this row carries the merged
										// code and the buttons.
										holder.currDateLayout.setVisibility(View.GONE);
										holder.mealNoMegerCodeText.setVisibility(View.INVISIBLE);
										holder.mergeCodeText.setVisibility(View.VISIBLE);
										holder.menuBtnLayout.setVisibility(View.VISIBLE);
										holder.linesLayout.setVisibility(View.VISIBLE);
								}
							} else {
								holder.currDateLayout.setVisibility(View.GONE);
								holder.mealNoMegerCodeText.setVisibility(View.INVISIBLE);
								holder.mergeCodeText.setVisibility(View.VISIBLE);
								holder.menuBtnLayout.setVisibility(View.VISIBLE);
								holder.linesLayout.setVisibility(View.VISIBLE);
							}
						//如果不可以合并
						} else {
							// This row is in the same group as the row above but is not merged, so
							// it shows its own food_code and buttons.
							holder.currDateLayout.setVisibility(View.GONE);
							holder.mealNoMegerCodeText.setVisibility(View.VISIBLE);
							holder.mergeCodeText.setVisibility(View.GONE);
							holder.menuBtnLayout.setVisibility(View.VISIBLE);
							holder.linesLayout.setVisibility(View.VISIBLE);
						}
					} else {
						// Middle row that starts a new group, so the header is shown.
						NoTakeMealModel nextmodel = listModel.get(position + 1);
						if (nextmodel.food_date.equals(model.food_date) && nextmodel.inner_code.equals(model.inner_code)) {
							
							//如果可以合并
							if ("1".equals(model.isMerge) && !StringUtil.isEmpty(nextmodel.mergedCode)  &&  
									nextmodel.mergedCode.equals(model.mergedCode)) {
								// Opens a merged run. Its code and buttons appear on the run's
								// last row instead.
								holder.currDateLayout.setVisibility(View.VISIBLE);
								holder.mealNoMegerCodeText.setVisibility(View.GONE);
								holder.mergeCodeText.setVisibility(View.GONE);
								holder.menuBtnLayout.setVisibility(View.GONE);
								holder.linesLayout.setVisibility(View.GONE);
								
							} else {
								holder.currDateLayout.setVisibility(View.VISIBLE);
								holder.mealNoMegerCodeText.setVisibility(View.VISIBLE);
								holder.mergeCodeText.setVisibility(View.GONE);
								holder.menuBtnLayout.setVisibility(View.VISIBLE);
								holder.linesLayout.setVisibility(View.VISIBLE);
							}
							
						} else {//visible
							holder.currDateLayout.setVisibility(View.VISIBLE);
							holder.mealNoMegerCodeText.setVisibility(View.VISIBLE);
							holder.mergeCodeText.setVisibility(View.GONE);
							holder.menuBtnLayout.setVisibility(View.VISIBLE);
							holder.linesLayout.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			}
			
			String date = model.food_date;
			//状态3：未补货，暂时无法取餐
			if ("3".equals(model.order_status)) {
				// Status "3" swaps the pickup time for a red message that the item has not been
				// restocked.
				holder.getMealDate.setTextColor(Color.RED);
				holder.getMealDate.setText("未补货，暂无法取餐");
			} else {
				holder.getMealDate.setTextColor(Color.parseColor("#FFFFFF"));
				// food_date must hold at least 10 characters, or substring throws. The time window
				// shown is fixed text.
				holder.getMealDate.setText("取餐时间："+ date.substring(0,10) + " 11:30-22:30");
			}
			// The header shows the first 10 characters of food_date plus the weekday worked out
			// from the full string.
			String week = DateUtil.getChinaDayOfWeek(date);
			date =  date.substring(0, 10) + "   " + week;
			holder.currDateText.setText("取餐时间："+ date);
			holder.getMealNodeName.setText(model.node_address + " " + model.node_name + "#" + model.inner_code);
			holder.getMealAddress.setText(model.node_address);
			imageLoader.displayImage(BaseUtil.replaceIconPath(model.icon, "140-140_general_order3"), holder.mealImage, options);
			holder.mealName.setText(model.mdse_name);
			holder.mealNiceName.setText(model.mdse_subgrid + "、" + model.mdse_smallgrid);
			
			// Only set when present, so a recycled row can keep an older merged code. That text is
			// only visible on rows where mergeCodeText is made visible above.
			if (!StringUtil.isEmpty(model.mergedCode)) {
				holder.mergeCodeText.setText("取餐码："+ model.mergedCode);
			}
			
			holder.mealNoMegerCodeText.setText("取餐码："+ model.food_code);
			
			// The model rides on each button's tag, so onClick knows which row was tapped without
			// needing the position.
			holder.sendMealBtn.setTag(model);
			holder.sendMealBtn.setOnClickListener(this);
			holder.shareMealBtn.setTag(model);
			holder.shareMealBtn.setOnClickListener(this);
			
			holder.getMealBtn.setTag(model);
			holder.getMealBtn.setOnClickListener(this);	
			holder.returnBtn.setTag(model);
			holder.returnBtn.setOnClickListener(this);	
			
			return convertView ;
		}

		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.sendMealBtn:
					checkAllChecked((NoTakeMealModel) v.getTag(), 6);
					break;
				case R.id.shareMealBtn:
					checkAllChecked((NoTakeMealModel) v.getTag(), 5);
					break;
				case R.id.getMealBtn:
					checkAllChecked((NoTakeMealModel) v.getTag(), 4);
					break;
				case R.id.returnBtn:
					// Type 7 matches no branch in checkAllChecked, so this click only refreshes
					// the list.
					checkAllChecked((NoTakeMealModel) v.getTag(), 7);
					break;
				default:
					break;
			}			
		}	
		
	}

}
