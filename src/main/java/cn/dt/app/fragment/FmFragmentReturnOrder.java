/*
 * Shows a paged list of the user's cancelled-order records, fetched from the
 * usercenter/refundOrderList endpoint. setData sets up the XListView and requests the first page.
 * Pull-to-refresh resets paging and starts a new request. Load-more requests the next page while
 * the server reports more. Each successful response either replaces or extends listModel and then
 * notifies MyAdapter, which draws one row per record. The file also has helpers that total pay
 * prices by parent id, decode a bitmap file, and download an image to storage on a background
 * thread.
 */
package cn.dt.app.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.parser.MyOrderParser;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.MD5;
import cn.dt.app.util.PhotoCache;
import cn.dt.app.util.SDUtils;
import cn.dt.app.util.ToastUtil;
import cn.dt.app.view.XListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FmFragmentReturnOrder extends BaseFragment implements View.OnClickListener, XListView.IXListViewListener{
	private XListView myListView;
	private TextView noDataText;
	DisplayImageOptions options;
	/**
	 * Page number sent with the next request. It starts at 1 and onRefresh resets it to 1. It only
	 * advances after a non-empty page whose hasNextPage is not "no". For example, page 1 arrives
	 * with items and "yes", so this becomes 2 and the next load-more asks for page 2.
	 */
	private int pageNumber=1;
	/**
	 * onLoadMore does nothing while this is false; a response sets it (an empty page to false), and
	 * onRefresh leaves it as it is.
	 */
	private boolean hasNextPage=true;
	/**
	 * Counts refreshes; a response to a request sent before the latest refresh is ignored.
	 */
	private int refreshCount=0;
	/**
	 * Rows drawn by MyAdapter. A page-1 response swaps in the parser's list as this field; later
	 * pages are appended to it.
	 */
	private List<MyOrderParser.MyOrder> listModel = new ArrayList<MyOrderParser.MyOrder>();
	private MyAdapter mMyAdapter = new MyAdapter();

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentMyOrder");
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentMyOrder");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.myorder, null);
		view.findViewById(R.id.titleBackButton).setOnClickListener(this);
		// The same empty-image drawable is used for every placeholder state of the row images
		// loaded in getView.
		options=initOptions(R.drawable.image_empty_140_140, R.drawable.image_empty_140_140, R.drawable.image_empty_140_140,0);
		noDataText = (TextView) view.findViewById(R.id.noDataText);
		((TextView)view.findViewById(R.id.titleText)).setText("退订记录");
		return view;
	}
	

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.titleBackButton: {
			getFragmentManager().popBackStackImmediate();
			break;
		}
		default:
			break;
		}
		
	}

	@Override
	protected void setData() {
		initListView();
		reloadList();
	}
	
	/**
	 * Uses getView(), so it can only run once the view exists, which is why setData calls it. The
	 * footer content is hidden only when the layout has it; the null check keeps a layout without
	 * it from throwing.
	 */
	private void initListView() {
		myListView = (XListView) getView().findViewById(R.id.orderListView);
		myListView.setAdapter(mMyAdapter);
		myListView.setXListViewListener(this);
		myListView.setPullLoadEnable(true);
		myListView.setPullRefreshEnable(true);
		if(getView().findViewById(R.id.xlistview_footer_content) != null) {
			getView().findViewById(R.id.xlistview_footer_content).setVisibility(View.GONE);
		}
	}

	/**
	 * Setting the page back to 1 makes the response replace the list. Incrementing refreshCount
	 * makes onSuccess drop any response to a request sent before this refresh.
	 */
	@Override
	public void onRefresh() {
		myListView.setRefreshTime("刚刚");
		pageNumber=1;
		refreshCount++;
		reloadList();
	}

	/**
	 * When paging has ended, the footer's loading state is stopped right away instead of sending a
	 * request that would return nothing new.
	 */
	@Override
	public void onLoadMore() {
		if (hasNextPage) {
			reloadList();
		} else {
			myListView.stopLoadMore();
		}
	}

	private void reloadList() {
		// Snapshot of the refresh counter at send time. onSuccess compares it with the live value
		// to spot stale responses.
		final int requestRefresh = refreshCount;
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		params.put("page", pageNumber);
		params.put("limit", BaseUtil.pageSize);
		
		// SIGN 签名
		String[] paramsArray = new String[]{"limit"+BaseUtil.pageSize,"page"+pageNumber,"clientandroid"};
		params.put("sign",BaseUtil.getSignNo(paramsArray));
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH + "usercenter/refundOrderList",
				params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						cancelLoadingDialog();
						myListView.stopRefresh();
						myListView.stopLoadMore();
						noDataText.setVisibility(View.VISIBLE);
						noDataText.setText("退订记录加载失败");
					}

					// A non-JSON error body is sent to the JSONObject overload with a null body,
					// so both failure paths share the same cleanup and message.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						onFailure(statusCode, headers, throwable, (JSONObject) null);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						cancelLoadingDialog();
						// The loading dialog is dismissed before this check, so a dropped stale
						// response still clears it.
						if (requestRefresh != refreshCount) {
							return;
						}
						MyOrderParser parser;
						try {
							myListView.stopRefresh();
							myListView.stopLoadMore();
							// Code 401 shows the server message and logs the user out. Any other
							// non-200 code shows the empty-records text without touching the list.
							if (response.getInt("code") != 200) {
								if (response.getInt("code") == 401) {
									ToastUtil.showToastAllCustom(getActivity(),
											response.getString("message"),
											"tab04");
									AppUtil.exitLogin(mMainActivity);
								} else {
									noDataText.setVisibility(View.VISIBLE);
									noDataText.setText("对不起，暂无退订记录哦~");
								}
							} else {
								parser = new MyOrderParser();
								List<MyOrderParser.MyOrder> tempList = (List) parser.parserReturn(response);
								if (tempList != null && tempList.size() > 0) {
									// Paging ends only when the parser's flag is exactly "no". Any
									// other value keeps load-more active.
									hasNextPage=parser.hasNextPage.equals("no")?false:true;
									// On page 1 the old rows are dropped and the parser's list
									// becomes listModel itself. Later pages add to whatever list
									// is current.
									if (pageNumber == 1) {
										listModel.clear();
										listModel = tempList;
									} else {
										listModel.addAll(tempList);
									}
									// On the last page the number is not advanced, and onLoadMore
									// stops requesting because hasNextPage is now false.
									if(hasNextPage)pageNumber++;
									noDataText.setVisibility(View.GONE);
									mMyAdapter.notifyDataSetChanged();
								} else {
									// An empty or null page ends paging, whatever the server flag
									// says.
									hasNextPage = false;
								}
								// Only an empty first page clears the rows and shows the empty
								// text. An empty later page keeps the rows already loaded.
								if (pageNumber == 1 && (tempList==null||tempList.size()<=0)) {
									listModel.clear();
									mMyAdapter.notifyDataSetChanged();
									noDataText.setVisibility(View.VISIBLE);
									noDataText.setText("对不起，暂无退订记录哦~~");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							noDataText.setVisibility(View.VISIBLE);
							noDataText.setText("退订记录加载失败");
						}
					}
				});
	}

	/**
	 * Reads listModel directly, so every change to that list must be followed by
	 * notifyDataSetChanged, as reloadList does.
	 */
	public class MyAdapter extends BaseAdapter {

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views are inflated once and their child views are cached in a ViewHolder tag. A
			// recycled view reuses them instead of searching again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.returnorder_list_item, null);
				holder.currOrderTitle = (LinearLayout) convertView.findViewById(R.id.currOrderTitle);
				holder.currOrderDate = (TextView) convertView.findViewById(R.id.currOrderDate);
				holder.currDate = (TextView) convertView.findViewById(R.id.currDate);
				holder.getMealAddress = (TextView) convertView.findViewById(R.id.getMealAddress);
				holder.mealName = (TextView) convertView.findViewById(R.id.mealName);
				holder.mealPrice = (TextView) convertView.findViewById(R.id.mealPrice);
				holder.mealNiceName = (TextView) convertView.findViewById(R.id.mealNiceName);
				holder.mealNum = (TextView) convertView.findViewById(R.id.mealNum);
				holder.orderStatus = (TextView) convertView.findViewById(R.id.orderStatus);
				holder.countMoney = (TextView) convertView.findViewById(R.id.countMoney);
				holder.innerCodeName = (TextView) convertView.findViewById(R.id.innerCodeName);
				holder.mealImage = (ImageView) convertView.findViewById(R.id.mealImage);
				holder.theOrderCountMoneyLayout = (RelativeLayout) convertView.findViewById(R.id.theOrderCountMoneyLayout);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MyOrderParser.MyOrder modle = listModel.get(position);
			// The date header shows only above the first row. Recycled views must reset it each
			// time, or a header could reappear further down.
			if(position==0){
				holder.currOrderTitle.setVisibility(View.VISIBLE);
			} else{
				holder.currOrderTitle.setVisibility(View.GONE);
			}
			holder.mealPrice.setText("￥"+modle.pay_price);
			holder.mealName.setText(modle.mdse_name);
			holder.mealNiceName.setText(modle.mdse_subgrid+"、"+modle.mdse_smallgrid);
			
			holder.currDate.setText(modle.modified);
			holder.orderStatus.setText(modle.order_status_desc);
			
			// The icon is loaded through PhotoCache with this fragment's options and the
			// activity's image loader.
			PhotoCache.CachePhtoto(modle.icon, getActivity(), holder.mealImage, options,mMainActivity.imageLoader);
			return convertView;
		}

	}
	
	/**
	 * 计算一次购买多份的一起总付款
	 */
	public String theOrderCountMoney(String parentId){
		int len = listModel.size();
		// Works in strings throughout. It adds the pay_price of each row whose parent_id equals
		// parentId through CommonUtil.add. With no matching row the result stays "0.00".
		String countMoney = "0.00";
		for(int i=0;i<len;i++){
			if(parentId.equals(listModel.get(i).parent_id)) {
				countMoney=CommonUtil.add(countMoney,listModel.get(i).pay_price);
			}
		}
		return countMoney;
	}

	/**
	 * Holds the child views of one inflated row so getView looks each one up only once per row.
	 */
	static class ViewHolder {
		public TextView currOrderDate;//退订日期
		public TextView currDate;//退款时间
		public TextView mealName;//商品名称
		public TextView mealPrice;//商品价格
		public TextView mealNum;//商品数量
		public TextView getMealAddress;//取餐地址
		public TextView orderStatus;//订单状态
		public TextView countMoney;//合计金额
		public TextView innerCodeName;//机器名称
		public TextView mealNiceName;//商品规格
		private LinearLayout currOrderTitle;//退款日期头 ：退款日期
		private RelativeLayout theOrderCountMoneyLayout;//合计显示框
		public ImageView mealImage;//商品图片
	}
	
	/**
	 * Decodes the file at full ARGB_8888 quality. BitmapFactory.decodeFile returns null when the
	 * file cannot be decoded.
	 */
	private Bitmap getBitMap(File fileD){
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeFile(fileD.getAbsolutePath(), opts);
		return bitmap;
	}
	
	/**
	 * Runs the download on a new thread with 5-second connect and read timeouts. Only a 200
	 * response is saved. The target is the xianyue folder on external storage when SDUtils reports
	 * a card, otherwise the app's files directory. The file name is the MD5 of the URL plus .jpg,
	 * so the same URL overwrites the same file. Data is copied in 1 KB chunks, and any exception
	 * is printed and dropped.
	 */
	private void cacheImag(final String pic) {
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL(pic);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setReadTimeout(5 * 1000);
					conn.setConnectTimeout(5 * 1000);
					conn.connect();
					if (conn.getResponseCode() == 200) {
						InputStream is = conn.getInputStream();
						File file;
						if (SDUtils.hasSDCard()) {
							File sdCardDir = Environment
									.getExternalStorageDirectory();
							file = new File(sdCardDir, "xianyue");
						} else {
							file = getActivity().getFilesDir();
						}
						File fileD = new File(file, MD5.md5(pic) + ".jpg");
						FileOutputStream fos = new FileOutputStream(fileD);
						byte[] b = new byte[1024];
						int len;
						while ((len = is.read(b)) != -1) {
							fos.write(b, 0, len);
						}
						fos.close();
						is.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
}
