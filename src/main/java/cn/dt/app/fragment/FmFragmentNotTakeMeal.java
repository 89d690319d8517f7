/*
 * Loads the user's pending meal orders from the server, parses them into listModel and shows them
 * in a ListView through MyAdapter. With orderId at its default "-1", setData() fetches the whole
 * pending list; any other orderId fetches only the child orders of that main order. MyAdapter
 * groups neighbouring rows that share food_date and inner_code, and shows or hides each row's
 * header, pickup code and buttons depending on whether neighbours share a merged code. Row buttons
 * go through checkAllChecked, which opens pickup, share or message screens on the main activity or
 * confirms a withdrawal that posts to the server and reloads. setData(String, String) must store
 * orderId before setData() runs, since the endpoint is chosen there.
 */
package cn.dt.app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.model.WaitNumber;
import cn.dt.app.parser.NoTakeMealParser;
import cn.dt.app.parser.NoTakeMealParser.NoTakeMealModel;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.DateUtil;
import cn.dt.app.util.MD5;
import cn.dt.app.util.PhotoCache;
import cn.dt.app.util.SDUtils;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks only for the title back button; clicks on the four row buttons are handled by
 * MyAdapter.
 */
public class FmFragmentNotTakeMeal extends BaseFragment implements
		OnClickListener {
	private RelativeLayout titleLayout;
	private TextView titleText;
	//特殊的，有主订单id，则传递
	public String fromPage="tab04",orderId="-1";

	private ListView myListView;
	
	private TextView noDataText;
	
	/**
	 * Replaced with the parser's new list after each successful load rather than filled in place,
	 * and cleared on a non-200, non-401 reply. The adapter reads this field on every call.
	 */
	private List<NoTakeMealModel> listModel = new ArrayList<NoTakeMealModel>();
	/**
	 * Filled only by setMapModelList, keyed by food_date, node_address and inner_code joined with
	 * no separator.
	 */
	private Map<String, List<NoTakeMealModel>> mapModelList = new HashMap<String, List<NoTakeMealModel>>();
	/**
	 * Size cached right after each successful parse. getView's first/middle/last decisions and the
	 * loops over rows use this value, while getCount uses listModel.size().
	 */
	private int listModelSize=0; 
	/**
	 * Created with the fragment so that initView can attach it before any data arrives.
	 */
	private MyAdapter mMyAdapter = new MyAdapter();
	
	DisplayImageOptions options;
	/**
	 * Holds the withdraw confirmation so that its own button listeners can dismiss it.
	 */
	private Dialog dialog;
	
	private SharedPreferences sp;
	/**
	 * Obtained from WaitNumber.getWait(); reloadList writes the pending count into it, or 0 when
	 * the list is empty or the server reports an error.
	 */
	private WaitNumber number;
	/**
	 * onPageStart here and onPageEnd in onPause use the same page name, so the analytics agent can
	 * pair the two calls.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentNotTakeMeal"); // 手动统计页面("FmFragmentNotTakeMeal"为页面名称，可自定义)
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentNotTakeMeal");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.no_take_meal, null);
		number=WaitNumber.getWait();
		sp=getActivity().getSharedPreferences("waitQu", Context.MODE_PRIVATE);
		// initView runs before options is built; that is fine because options is read only later,
		// when getView loads images.
		initView(view);
		// The same placeholder is used while an image loads, for an empty URI and on failure. A
		// RoundedBitmapDisplayer with radius 0 draws square corners.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_empty_140_140)
				.showImageForEmptyUri(R.drawable.image_empty_140_140)
				.showImageOnFail(R.drawable.image_empty_140_140)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(0)).build();
		return view;
	}

	private void initView(View view) {
		noDataText = (TextView) view.findViewById(R.id.noDataText);
		titleLayout = (RelativeLayout) view.findViewById(R.id.title);
		titleText = (TextView) view.findViewById(R.id.titleText);
		// Default title; reloadCurrList replaces it when a single main order is shown.
		titleText.setText("待取餐品");

		myListView = (ListView) view.findViewById(R.id.myListView);
		view.findViewById(R.id.titleBackButton).setOnClickListener(this);
		// Attached while listModel is still empty, so the list shows nothing until a load
		// succeeds.
		myListView.setAdapter(mMyAdapter);
	}

	/**
	 * Only stores the two values and sends no request. Call it before setData() so the next load
	 * uses the chosen endpoint.
	 */
	public void setData(String fromPage, String orderId) {
		this.orderId = orderId;
		this.fromPage = fromPage;
	}

	@Override
	protected void setData() {
		// "-1" is the default, so a fragment that never got an orderId loads the full list.
		if(orderId.equals("-1")){
			reloadList();
		}else{
			reloadCurrList();
		}
		
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.titleBackButton:
			getFragmentManager().popBackStackImmediate();
			break;
		}
	}

	/**
	 * Caches the view lookups of one list row so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public RelativeLayout currDateLayout;
		public TextView currDateText;
		public LinearLayout menuBtnLayout;
		public LinearLayout linesLayout;
		public Button sendMealBtn;
		public Button shareMealBtn;
		public Button getMealBtn;
		public ImageView mealImage;
		public TextView getMealAddress;
		public TextView getMealNodeName;
		public TextView getMealDate;
		public TextView mealName;
		public TextView mealNiceName;
		public TextView mergeCodeText;
		public TextView mealNoMegerCodeText;
		public Button returnBtn;

	}

	/**
	 * Posts main_order_id with a signature and replaces listModel with the child orders parsed by
	 * parserCurrOrder.
	 */
	public void reloadCurrList() {
		titleText.setText("当前订单");
		
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		params.put("main_order_id", orderId);
		// The signature input lists each signed parameter as name followed by value, plus
		// "clientandroid". For orderId "57" the array is {"main_order_id57", "clientandroid"}. It
		// must match the posted parameters.
		String[] paramsArray = new String[] { "main_order_id" + orderId, "clientandroid"};
		params.put("sign", BaseUtil.getSignNo(paramsArray));

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH+"usercenter/childOrderList", params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Both outcomes call cancelLoadingDialog, so any loading dialog opened before the
				// request is closed.
				cancelLoadingDialog();
				noDataText.setVisibility(View.VISIBLE);
				noDataText.setText("待取餐品加载失败");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// Sends the plain-text failure variant into the JSON variant with a null body, so
				// both failures share one error display.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				cancelLoadingDialog();
				try {
					
					// Code 200 means success. 401 shows the server message and logs the user out.
					// Any other code shows the server message and empties the list.
					if (response.getInt("code") != 200) {
						if(response.getInt("code") == 401){
							ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
							AppUtil.exitLogin(mMainActivity);
						}else{
							noDataText.setVisibility(View.VISIBLE);
							noDataText.setText(response.getString("message"));
							listModel.clear();
							mMyAdapter.notifyDataSetChanged();
						}
					} else {
						NoTakeMealParser parser = new NoTakeMealParser();
						// Each success replaces the list object, so listModelSize must be
						// refreshed before notifyDataSetChanged triggers getView.
						listModel = parser.parserCurrOrder(response);
						listModelSize = listModel.size();
						mMyAdapter.notifyDataSetChanged();
						if(listModel!=null && listModel.size()>0){
							// Stores the first row's order_id under a key made from the saved
							// login phone followed by a fixed suffix, so each logged-in phone
							// keeps its own value.
							AppUtil.saveParam(AppUtil.getParam("LoginPHONE", "")+"LastMyNoTakeMealId", listModel.get(0).order_id);
							noDataText.setVisibility(View.GONE);
						}else{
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
	 * Asks for page 1 with up to 300 orders and flag 4 in one request, so the list has no paging.
	 */
	public void reloadList() {
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		params.put("page", 1);
		params.put("limit", 300);
		params.put("flag", 4);
		// Entries follow the same name-plus-value pattern as the posted parameters, e.g.
		// "limit300", "page1", "clientandroid", "flag4", in this array order.
		String[] paramsArray = new String[] { "limit" + 300, "page"+1, "clientandroid", "flag"+4 };
		params.put("sign", BaseUtil.getSignNo(paramsArray));
		
		

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH+"usercenter/orderList", params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				cancelLoadingDialog();
				noDataText.setVisibility(View.VISIBLE);
				noDataText.setText("待取餐品加载失败");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				cancelLoadingDialog();
				try {
					
					if (response.getInt("code") != 200) {
						if(response.getInt("code") == 401){//未登录
							ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
							AppUtil.exitLogin(mMainActivity);
						}else{
							noDataText.setVisibility(View.VISIBLE);
							noDataText.setText("对不起，暂无待取餐品哦~");
							listModel.clear();
							Log.e("TAG", "没有餐品");
							// The shared pending count drops to 0 whenever the server rejects the
							// request for a reason other than 401.
							number.setNumber(0);
							mMyAdapter.notifyDataSetChanged();
						}
					} else {
						NoTakeMealParser parser = new NoTakeMealParser();
						listModel = parser.parser(response);
						listModelSize = listModel.size();
						mMyAdapter.notifyDataSetChanged();
						if(listModel!=null && listModel.size()>0){
							// 保存列表中最新一条订单的id
							AppUtil.saveParam(AppUtil.getParam("LoginPHONE", "")+"LastMyNoTakeMealId", listModel.get(0).order_id);

							Log.e("TAG", "listModel.size():" + listModel.size());
							// The shared count equals the number of parsed rows, e.g. 3 rows give
							// 3.
							number.setNumber(listModel.size());
							noDataText.setVisibility(View.GONE);
							// The guide overlay opens only while ShowCoverNoTakeMeal reads "0"; a
							// missing value also counts as "0".
							if(AppUtil.getParam("ShowCoverNoTakeMeal", "0").equals("0")){
								mMainActivity.addFmFragmentCover("noTakeMeal",fromPage);//导航遮罩
							}
						}else{
							noDataText.setVisibility(View.VISIBLE);
							noDataText.setText("对不起，暂无待取餐品哦~");
							Log.e("TAG", "没有餐品");
							number.setNumber(0);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Groups the first listModelSize rows by composite key. An existing non-empty list gets the
	 * row appended; otherwise a fresh one-row list is created. Example: two rows with food_date
	 * "D", node_address "A" and inner_code "7" both end up under key "DA7" in one two-element
	 * list.
	 */
	private void setMapModelList() {
		for (int i = 0; i < listModelSize; i++) {
			NoTakeMealModel model = listModel.get(i);
			List<NoTakeMealModel> tempList = mapModelList.get(model.food_date+model.node_address+model.inner_code);
			if (tempList != null && tempList.size() > 0) {
				tempList.add(model);
			} else {
				tempList = new ArrayList<NoTakeMealModel>();
				tempList.add(model);
			}
			mapModelList.put(model.food_date+model.node_address + model.inner_code, tempList);
		}
	}

	

	/**
	 * Returns false if any row with the same food_date and inner_code has isMerge "1", or if
	 * exactly one row matches. Otherwise it returns true: three unmerged matches give foodLen 3
	 * and true, and no match at all leaves the flag true.
	 */
	private boolean  canMerge(String foodDate, String innerCode){
		boolean flag=true;
		int foodLen=0;
		for (int i = 0; i < listModelSize; i++) {
			NoTakeMealModel model = listModel.get(i);
			if(model.food_date.equals(foodDate)&&model.inner_code.equals(innerCode)){
				if("1".equals(model.isMerge)){
					flag=false;
					break;
				}else{
					foodLen++;
				}
			}
		}
		if(flag&&foodLen==1){
			flag=false;
		}
		return flag;
	}
	
	/**
	 * The same instance serves as list adapter and as click listener for every row's buttons; the
	 * model is read back from each button's tag.
	 */
	public class MyAdapter extends BaseAdapter implements OnClickListener {

		@Override
		public int getCount() {
			return listModel.size();
		}

		@Override
		public Object getItem(int position) {
			return listModel.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as its id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			// Rows are recycled, so every branch below sets all five section visibilities; a
			// recycled row would otherwise keep the previous row's layout.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.no_take_meal_list_item, null);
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
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Two rows are in the same group when food_date and inner_code are equal. They count
			// as merged when this row's isMerge is "1" and the neighbour's non-empty mergedCode
			// equals this row's. Example with three merged rows sharing code M: the first shows
			// only the date header, the middle shows nothing, and the last shows the merged code
			// and the buttons.
			NoTakeMealModel model = listModel.get(position);
			// list中只有一条
			if (listModelSize == 1) {
				holder.currDateLayout.setVisibility(View.VISIBLE);
				holder.mealNoMegerCodeText.setVisibility(View.VISIBLE);
				holder.mergeCodeText.setVisibility(View.GONE);
				holder.menuBtnLayout.setVisibility(View.VISIBLE);
				holder.linesLayout.setVisibility(View.VISIBLE);

			} 
			//取中间的
			else if(position!=0 && listModelSize!=1){
				//最后一条记录
				if(position+1==listModelSize){
					NoTakeMealModel upmodel = listModel.get(position - 1);
					if (upmodel.food_date.equals(model.food_date)
							&& upmodel.inner_code.equals(model.inner_code)) {
						holder.currDateLayout.setVisibility(View.GONE);
						if("1".equals(model.isMerge)&&!StringUtil.isEmpty(upmodel.mergedCode)&&upmodel.mergedCode.equals(model.mergedCode)){								
							holder.mealNoMegerCodeText.setVisibility(View.GONE);
							holder.mergeCodeText.setVisibility(View.VISIBLE);
							holder.menuBtnLayout.setVisibility(View.VISIBLE);
							holder.linesLayout.setVisibility(View.GONE);
						}else{									
							holder.mealNoMegerCodeText.setVisibility(View.VISIBLE);
							holder.mergeCodeText.setVisibility(View.GONE);
							holder.menuBtnLayout.setVisibility(View.VISIBLE);
							holder.linesLayout.setVisibility(View.GONE);
						}
						
					}else{
						holder.currDateLayout.setVisibility(View.VISIBLE);
						holder.mealNoMegerCodeText.setVisibility(View.VISIBLE);
						holder.mergeCodeText.setVisibility(View.GONE);
						holder.menuBtnLayout.setVisibility(View.VISIBLE);
						holder.linesLayout.setVisibility(View.GONE);
					}
					
					
				}else{
					//1、当前条和前一条一样 
						//2、当前条和后一条一样 
						// 3、当前条和后一条不一样 
					//4、不一样 
						//5、和后一条一样 
						//6、不一样
					NoTakeMealModel upmodel = listModel.get(position - 1);
					if (upmodel.food_date.equals(model.food_date)
							&& upmodel.inner_code.equals(model.inner_code)) {
						//是否和下面一条合并了
						NoTakeMealModel nextmodel = listModel.get(position + 1);
						// Merged with the row above, so the header stays hidden and what shows
						// depends on whether the merge continues below.
						if ("1".equals(model.isMerge) && !StringUtil.isEmpty(upmodel.mergedCode)&&upmodel.mergedCode.equals(model.mergedCode)) {// 该条和上条合并
							if (nextmodel.food_date.equals(model.food_date)
									&& nextmodel.inner_code.equals(model.inner_code)) {
								//是否和下一条合并了
								if("1".equals(model.isMerge)&&!StringUtil.isEmpty(nextmodel.mergedCode)&&nextmodel.mergedCode.equals(model.mergedCode)){								
									// Inside a merged run every section collapses, so the run's
									// codes and buttons appear only once, on its last row.
									holder.currDateLayout.setVisibility(View.GONE);
									holder.mealNoMegerCodeText.setVisibility(View.GONE);
									holder.mergeCodeText.setVisibility(View.GONE);
									holder.menuBtnLayout.setVisibility(View.GONE);
									holder.linesLayout.setVisibility(View.GONE);
								}else{	
									holder.currDateLayout.setVisibility(View.GONE);
									// INVISIBLE keeps the space of the single-order code, while
									// GONE would collapse it.
									holder.mealNoMegerCodeText.setVisibility(View.INVISIBLE);
									holder.mergeCodeText.setVisibility(View.VISIBLE);
									holder.menuBtnLayout.setVisibility(View.VISIBLE);
									holder.linesLayout.setVisibility(View.VISIBLE);
								}

								
							} else {// 后面这条和当前不一样
								holder.currDateLayout.setVisibility(View.GONE);
								holder.mealNoMegerCodeText.setVisibility(View.INVISIBLE);
								holder.mergeCodeText.setVisibility(View.VISIBLE);
								holder.menuBtnLayout.setVisibility(View.VISIBLE);
								holder.linesLayout.setVisibility(View.VISIBLE);
							}
						} else {// 不合并
							holder.currDateLayout.setVisibility(View.GONE);
							holder.mealNoMegerCodeText.setVisibility(View.VISIBLE);
							holder.mergeCodeText.setVisibility(View.GONE);
							holder.menuBtnLayout.setVisibility(View.VISIBLE);
							holder.linesLayout.setVisibility(View.VISIBLE);
						}

					} else {//当前条和上一条不一样
						// Differs from the row above, so this row opens a new group and shows the
						// date header.
						NoTakeMealModel nextmodel = listModel.get(position + 1);
						if (nextmodel.food_date.equals(model.food_date)
								&& nextmodel.inner_code.equals(model.inner_code)) {
							//是否和下面一条合并了
							if ("1".equals(model.isMerge)&& !StringUtil.isEmpty(nextmodel.mergedCode)&&nextmodel.mergedCode.equals(model.mergedCode)) {// 该条和下条合并
								// Merged with the row below: only the header shows, and the code
								// and buttons appear on a later row of the group.
								holder.currDateLayout.setVisibility(View.VISIBLE);
								holder.mealNoMegerCodeText.setVisibility(View.GONE);
								holder.mergeCodeText.setVisibility(View.GONE);
								holder.menuBtnLayout.setVisibility(View.GONE);
								holder.linesLayout.setVisibility(View.GONE);
							} else {// 不和下条合并
								holder.currDateLayout.setVisibility(View.VISIBLE);
								holder.mealNoMegerCodeText.setVisibility(View.VISIBLE);
								holder.mergeCodeText.setVisibility(View.GONE);
								holder.menuBtnLayout.setVisibility(View.VISIBLE);
								holder.linesLayout.setVisibility(View.VISIBLE);
							}
							
						} else {//不和下面一条一致
							holder.currDateLayout.setVisibility(View.VISIBLE);
							holder.mealNoMegerCodeText.setVisibility(View.VISIBLE);
							holder.mergeCodeText.setVisibility(View.GONE);
							holder.menuBtnLayout.setVisibility(View.VISIBLE);
							holder.linesLayout.setVisibility(View.VISIBLE);
						}
					
					}
				
				}
			}
			//第一条
			else {
				//和下面一条比较，一样的话，不管合并不合并都显示当前日期，
				//不一样的话直接显示“当前日期和合并的取餐码布局”
				if (position + 1 < listModelSize) {
					NoTakeMealModel nextmodel = listModel.get(position + 1);
					if (nextmodel.food_date.equals(model.food_date)
							&& nextmodel.inner_code.equals(model.inner_code)) {
							holder.currDateLayout.setVisibility(View.VISIBLE);
							
							if("1".equals(model.isMerge)&&!StringUtil.isEmpty(nextmodel.mergedCode)&&nextmodel.mergedCode.equals(model.mergedCode)){								
								holder.mealNoMegerCodeText.setVisibility(View.GONE);
								holder.mergeCodeText.setVisibility(View.GONE);
								// INVISIBLE keeps the button area's height on the first row of a
								// merged run while hiding its buttons.
								holder.menuBtnLayout.setVisibility(View.INVISIBLE);
								holder.linesLayout.setVisibility(View.GONE);
							}else{									
								holder.mealNoMegerCodeText.setVisibility(View.VISIBLE);
								holder.mergeCodeText.setVisibility(View.GONE);
								holder.menuBtnLayout.setVisibility(View.VISIBLE);
								holder.linesLayout.setVisibility(View.VISIBLE);
							}
					} else {// 和后面这条不一样
						holder.currDateLayout.setVisibility(View.VISIBLE);
						holder.mealNoMegerCodeText.setVisibility(View.VISIBLE);
						holder.mergeCodeText.setVisibility(View.GONE);
						holder.menuBtnLayout.setVisibility(View.VISIBLE);
						holder.linesLayout.setVisibility(View.VISIBLE);
					}

				
				}
				//最后一条
				else {
					// No next row exists within listModelSize, so the first row shows everything.
					holder.currDateLayout.setVisibility(View.VISIBLE);
					holder.mealNoMegerCodeText.setVisibility(View.VISIBLE);
					holder.mergeCodeText.setVisibility(View.GONE);
					holder.menuBtnLayout.setVisibility(View.VISIBLE);
					holder.linesLayout.setVisibility(View.VISIBLE);
				}
				

			}
			
			// food_date must hold at least ten characters; substring(0, 10) keeps the yyyy-MM-dd
			// part of a longer timestamp.
			String date = model.food_date;
			
			// order_status "3" shows a red notice in place of the pickup time; any other status
			// shows white text with the fixed daily window.
			if("3".equals(model.order_status)){
				holder.getMealDate.setTextColor(Color.RED);
				holder.getMealDate.setText("未补货，暂无法取餐");
			}else{
				holder.getMealDate.setTextColor(Color.parseColor("#FFFFFF"));
				holder.getMealDate.setText("取餐时间："+date.substring(0, 10)+" 11:30-22:30");
			}
			
			// The weekday is worked out from the full food_date before the string is cut to ten
			// characters.
			String week = DateUtil.getChinaDayOfWeek(date);
			date = date.substring(0, 10)+"   "+week;
			holder.currDateText.setText("取餐时间："+date);
			holder.getMealNodeName.setText(model.node_address+" "+model.node_name+"#"+model.inner_code);//获取餐品节点
			holder.getMealAddress.setText(model.node_address);//获取餐品地址
			PhotoCache.CachePhtoto1(model.icon, getActivity(), holder.mealImage,
					options, mMainActivity.imageLoader);
			holder.mealName.setText(model.mdse_name);
			holder.mealNiceName.setText(model.mdse_subgrid+"、"+model.mdse_smallgrid);
			// The merged code text is set only when mergedCode is non-empty; the branches above
			// decide whether it is shown.
			if(!StringUtil.isEmpty(model.mergedCode)){
				holder.mergeCodeText.setText("取餐码："+model.mergedCode);
			}
			holder.mealNoMegerCodeText.setText("取餐码："+model.food_code);

			// Each button carries its row's model in its tag, so a single listener can tell which
			// order was tapped.
			holder.sendMealBtn.setTag(model);
			holder.sendMealBtn.setOnClickListener(this);
			holder.shareMealBtn.setTag(model);
			holder.shareMealBtn.setOnClickListener(this);
			holder.getMealBtn.setTag(model);
			holder.getMealBtn.setOnClickListener(this);
			holder.returnBtn.setTag(model);
			holder.returnBtn.setOnClickListener(this);
			return convertView;
		}

		@Override
		public void onClick(View arg0) {
			// The button ids map to type codes for checkAllChecked: 4 pickup, 5 share, 6 message,
			// 7 withdraw.
			switch (arg0.getId()) {
			case R.id.returnBtn:{
				checkAllChecked((NoTakeMealModel) arg0.getTag(), 7);
			}
				break;
			case R.id.getMealBtn:{
				checkAllChecked((NoTakeMealModel) arg0.getTag(), 4);
			}
				break;
			case R.id.shareMealBtn:{
				checkAllChecked((NoTakeMealModel) arg0.getTag(), 5);
			}
				break;
			case R.id.sendMealBtn:{
				checkAllChecked((NoTakeMealModel) arg0.getTag(), 6);
			}
				break;

			default:
				break;
			}
		}

	}
	
	/**
	 * Dispatches on type. Codes 4 to 6 hand the model to another screen, and 7 asks for
	 * confirmation before withdrawing.
	 */
	private void checkAllChecked(final NoTakeMealModel currModel, final int type) {
		if (type == 4) {
			getMeal(currModel);
		} else if (type == 5) {
			// The share screen reads order_ids, so it is filled from this single order_id before
			// handing the model on.
			currModel.order_ids = currModel.order_id;
			mMainActivity.addFmFragmentShare(currModel,fromPage);
		} else if (type == 6) {
			// The message screen reads the plural fields, so both are copied from this single
			// order.
			currModel.mdse_names = currModel.mdse_name;
			currModel.order_ids = currModel.order_id;
			mMainActivity.addFmFragmentShortMessageSend(currModel, fromPage);
		} else if(type == 7){
			
			// The dialog is built on every tap, but it is shown only when food_code is exactly
			// "-". Any other code shows a toast and leaves the dialog unshown.
			dialog = AppUtil.createLoadingBtnDialog(mMainActivity, "提示", "是否退订？", "确认", "取消", "tab04", new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// returnMeal opens its own loading dialog, so the confirmation is dismissed
					// only after the request has been started.
					returnMeal(currModel);
					AppUtil.cancelLoadingBtnDialog(dialog);
				}
			},new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					AppUtil.cancelLoadingBtnDialog(dialog);
					AppUtil.cancelLoadingBtnDialog(dialog);
				}
			},true,true);
			if(!"-".equals(currModel.food_code)){
				ToastUtil.showToastAllCustom(getActivity(), "非预定订单，不能退款哦", "tab04");
			}else{
				dialog.show();
			}
			
				
			
		}
	}

	/**
	 * Posts order_id with a signature built the same way as the list requests. On code 200 it
	 * shows a toast and reloads the full list through reloadList, whatever orderId holds; other
	 * codes show the server message.
	 */
	private void returnMeal(final NoTakeMealModel currModel) {
		createLoadingDialog("提示", "努力提交中...", fromPage);
		
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		params.put("order_id", currModel.order_id);
		String[] paramsArray = new String[] { "order_id" + currModel.order_id, "clientandroid"};
		params.put("sign", BaseUtil.getSignNo(paramsArray));
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH+"order/withdraw", params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				cancelLoadingDialog();
				ToastUtil.showToastAllCustom(getActivity(), "退订失败", fromPage);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				cancelLoadingDialog();
				try {
					if (response.getInt("code") != 200) {
						ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), fromPage);
					} else {
						ToastUtil.showToastAllCustom(getActivity(), "退订成功", fromPage);
						reloadList();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}

	

	/**
	 * Joins the order_ids of rows in currModel's group whose checkThis is set, then posts them
	 * with inner_code and food_date. On success it reloads the same way setData() would, based on
	 * orderId.
	 */
	private void merge(final NoTakeMealModel currModel) {
		createLoadingDialog("提示", "努力提交中...", fromPage);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < listModelSize; i++) {
			NoTakeMealModel model = listModel.get(i);
			if(model.food_date.equals(currModel.food_date)&&model.inner_code.equals(currModel.inner_code)&&model.checkThis){
				sb.append(model.order_id+",");
			}
		}
		
		String ids = sb.toString();
		
		if(!StringUtil.isEmpty(ids)){
			// Drops the trailing comma, e.g. "11,12," becomes "11,12". With no checked rows ids
			// stays empty and nothing is cut.
			ids = ids.substring(0, ids.length()-1);
		}

		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		params.put("order_ids", ids);
		params.put("inner_code", currModel.inner_code);
		params.put("food_date", currModel.food_date);
		

		// The signed array lists the three posted values and "clientandroid" in the same
		// name-plus-value form.
		String[] paramsArray = new String[] { "order_ids" + ids, "clientandroid", "inner_code"+currModel.inner_code, "food_date"+currModel.food_date};
		params.put("sign", BaseUtil.getSignNo(paramsArray));
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH+"user/mergeCode", params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				cancelLoadingDialog();
				ToastUtil.showToastAllCustom(getActivity(), "合并失败", fromPage);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				cancelLoadingDialog();
				try {
					if (response.getInt("code") != 200) {
						ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), fromPage);
					} else {
						ToastUtil.showToastAllCustom(getActivity(), "合并成功", fromPage);
						if(orderId.equals("-1")){
							reloadList();
						}else{
							reloadCurrList();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
	}

	//取餐
	private void getMeal(NoTakeMealModel currModel) {
		// Pickup passes the single order_id as the id list for the ship screen.
		String ids = currModel.order_id;
		mMainActivity.addFmFragmentShip(currModel,ids,fromPage);
	}

	/**
	 * Decodes the file at full ARGB_8888 quality; the result is null when the file cannot be
	 * decoded.
	 */
	private Bitmap getBitMap(File fileD) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(fileD.getAbsolutePath(), opts);
	}

	/**
	 * Downloads pic on a new background thread with 5-second connect and read timeouts, and saves
	 * it only when the response is HTTP 200. The file goes into a subfolder of external storage
	 * when an SD card is present, otherwise into the app's files directory, and is named with the
	 * MD5 of the URL plus ".jpg".
	 */
	private void cacheImag(final String pic) {
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL(pic);
					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					try {
					connection.setReadTimeout(5000);
					connection.setConnectTimeout(5000);
					connection.connect();
					if (connection.getResponseCode() == 200) {
						InputStream is = connection.getInputStream();
						File file = null;
						if (SDUtils.hasSDCard()) {
							File file1 = Environment
									.getExternalStorageDirectory();
							file = new File(file1, "sanquan");
						} else {
							file = getActivity().getFilesDir();
						}
						File fileD = new File(file, MD5.md5(pic) + ".jpg");
						FileOutputStream fos = new FileOutputStream(fileD);
						try {
							byte[] b = new byte[1024];
							int len;
							// Copies the body in 1024-byte chunks until read returns -1; the
							// finally block closes both streams even if a write fails.
							while ((len = is.read(b)) != -1) {
								fos.write(b, 0, len);
							}
						} finally {
							fos.close();
							is.close();
						}
					}
					} finally {
						connection.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
}
