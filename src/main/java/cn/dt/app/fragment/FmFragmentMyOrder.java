/*
 * Shows the user's order history in a pull-to-refresh XListView, fetched page by page from
 * usercenter/orderHistoryList, with one row per order item. setData wires up the list and sends
 * the first request. onRefresh and onLoadMore call reloadList, whose handler fills listModel and
 * advances pageNumber while hasNextPage holds, and refreshCount lets a response detect a newer
 * refresh. MyAdapter groups adjacent items that share a parent_id: the order header appears above
 * the first item and the total from theOrderCountMoney appears below the last.
 */
package cn.dt.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.parser.MyOrderParser;
import cn.dt.app.parser.MyOrderParser.MyOrder;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.DateUtil;
import cn.dt.app.util.ToastUtil;
import cn.dt.app.view.XListView;
import cn.dt.app.view.XListView.IXListViewListener;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FmFragmentMyOrder extends BaseFragment implements OnClickListener,
		IXListViewListener {

	private XListView myListView;
	private TextView noDataText;

	/**
	 * Next page to request. It is reset to 1 by onRefresh and advanced only after a non-empty page
	 * that reports more pages.
	 */
	private int pageNumber = 1;
	/**
	 * Cleared by a last or empty page. After that, onLoadMore sends no request.
	 */
	private boolean hasNextPage = true;
	/**
	 * Counts refreshes; a response to a request sent before the latest refresh is ignored.
	 */
	private int refreshCount = 0;

	/**
	 * Replaced by the parsed list on page 1 and appended to afterwards. Both the adapter and
	 * theOrderCountMoney read this field, so every change must be followed by
	 * notifyDataSetChanged.
	 */
	private List<MyOrder> listModel = new ArrayList<MyOrder>();
	private MyAdapter mMyAdapter = new MyAdapter();
	/**
	 * Built in onCreateView and used for every row's image. The placeholder covers loading, an
	 * empty URI and a failed load; images are cached in memory and on disk, and a corner radius of
	 * 0 draws no rounded corners.
	 */
	DisplayImageOptions options;

	@Override
	public void onResume() {
		super.onResume();
		// This page name must match the onPageEnd call in onPause so the analytics calls pair up.
		MobclickAgent.onPageStart("FmFragmentMyOrder"); // 统计页面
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

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_empty_140_140)
				.showImageForEmptyUri(R.drawable.image_empty_140_140)
				.showImageOnFail(R.drawable.image_empty_140_140)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(0)).build();

		noDataText = (TextView) view.findViewById(R.id.noDataText);

		((TextView) view.findViewById(R.id.titleText)).setText("历史订单");

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleBackButton:
			// goback
			this.getFragmentManager().popBackStackImmediate();
			break;
		default:
			break;
		}

	}

	@Override
	protected void setData() {
		// Must run before the first request, because every response handler calls myListView.
		initListView();
		reloadList();
	}

	private void initListView() {
		myListView = (XListView) getView().findViewById(R.id.orderListView);
		myListView.setAdapter(mMyAdapter);
		myListView.setXListViewListener(this);

		myListView.setPullLoadEnable(true);
		myListView.setPullRefreshEnable(true);

		if (getView().findViewById(R.id.xlistview_footer_content) != null)
			getView().findViewById(R.id.xlistview_footer_content).setVisibility(
					View.GONE);
	}

	@Override
	public void onRefresh() {
		myListView.setRefreshTime("刚刚");
		pageNumber = 1;
		// Bumping the counter makes any response sent before this refresh return early, so it
		// cannot be mixed into the fresh first page.
		refreshCount++;
		reloadList();
	}

	@Override
	public void onLoadMore() {
		if (hasNextPage) {
			reloadList();
		} else {
			// Only the load-more footer is stopped on this path.
			myListView.stopLoadMore();
		}
	}

	private void reloadList() {
		// Captures the refresh generation at send time, for comparison in onSuccess.
		final int requestRefresh = refreshCount;
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		params.put("page", pageNumber);
		params.put("limit", BaseUtil.pageSize);

		// The signature input lists limit, page and client as name-plus-value strings, so for page
		// 3 the middle entry is "page3". It must mirror the posted values, so change them
		// together.
		String[] paramsArray = new String[] { "limit" + BaseUtil.pageSize,
				"page" + pageNumber, "clientandroid" };
		params.put("sign", BaseUtil.getSignNo(paramsArray));

		AsyncHttpClient client = new AsyncHttpClient();
		// Shows a loading dialog for each request. Both the failure path and the success path
		// close it with cancelLoadingDialog.
		createLoadingDialog("提示", "努力加载中...", "tab04");
		client.post(BaseUtil.BASE_PATH + "usercenter/orderHistoryList", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						cancelLoadingDialog();
						myListView.stopRefresh();
						myListView.stopLoadMore();
						noDataText.setVisibility(View.VISIBLE);
						noDataText.setText("我的订单加载失败");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// Sends text or non-JSON failures into the JSON overload, so both kinds
						// show the same failure text.
						onFailure(statusCode, headers, throwable, (JSONObject) null);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						// The dialog is closed before the stale check, so an outdated response
						// still clears it.
						cancelLoadingDialog();
						if (requestRefresh != refreshCount) {
							return;
						}

						try {
							myListView.stopRefresh();
							myListView.stopLoadMore();

							if (response.getInt("code") == 200) {
								MyOrderParser mParser = new MyOrderParser();
								List<MyOrder> tempList = (List<MyOrder>) mParser
										.parser(response);

								// Only the exact value "no" ends paging here. An empty page ends
								// it in the branch below.
								if (tempList != null && tempList.size() > 0) {
									// Only the exact value "no" ends paging here. An empty page ends
									// it below.
									hasNextPage = mParser.hasNextPage
											.equals("no") ? false : true;

									// Later pages are appended at the end, so items of one order
									// that end page 2 and begin page 3 stay next to each other,
									// and the adapter still groups them.
									if (pageNumber == 1) {
										listModel.clear();
										listModel = tempList;
									} else {
										listModel.addAll(tempList);
									}

									if (hasNextPage) {
										pageNumber++;
									}
									noDataText.setVisibility(View.GONE);
									mMyAdapter.notifyDataSetChanged();
								} else {
									hasNextPage = false;
								}
									
								// An empty first page clears whatever an earlier refresh showed
								// and shows the no-data text. An empty later page leaves the list
								// as it is.
								if (pageNumber == 1
										&& !(tempList != null && tempList.size() > 0)) {
									listModel.clear();
									mMyAdapter.notifyDataSetChanged();
									noDataText.setVisibility(View.VISIBLE);
									noDataText.setText("对不起，暂无历史订单哦~");
								}
							} else if (response.getInt("code") == 401) {
								ToastUtil
										.showToastAllCustom(
												getActivity(),
												response.getString("message"),
												"tab04");
								AppUtil.exitLogin(mMainActivity);
							} else {
								noDataText.setVisibility(View.VISIBLE);
								noDataText.setText("对不起，暂无历史订单哦~");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Sums pay_price over every loaded item with the given parent_id, starting from "0.00" and
	 * adding with CommonUtil.add on strings. It scans the whole list, so matching items need not
	 * be adjacent; items on pages not yet loaded are not counted. Each visible total row calls it,
	 * costing one pass over listModel per call.
	 */
	public String theOrderCountMoney(String parent_id) {
		int len = listModel.size();

		String countMoney = "0.00";

		for (int i = 0; i < len; i++) {
			if (parent_id.equals(listModel.get(i).parent_id)) {
				countMoney = CommonUtil.add(countMoney, listModel.get(i).pay_price);
			}
		}

		return countMoney;
	}

	/**
	 * Holds a row's views, looked up once per inflated row and kept as that row's tag.
	 */
	static class ViewHolder {
		private LinearLayout currOrderTitle;
		public TextView currOrderDate;
		public TextView innerCodeName;
		public TextView getMealAddress;
		public ImageView mealImage;
		public TextView mealName;
		public TextView mealPrice;
		public TextView mealNiceName;
		public TextView mealNum;
		public TextView orderStatus;
		public TextView countMoney;
		private RelativeLayout theOrderCountMoneyLayout;
	}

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

	
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// Rows are recycled, so every branch below sets both visibility states rather than
			// relying on the inflated defaults.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.myorder_list_item, null);

				holder.currOrderTitle = (LinearLayout) convertView
						.findViewById(R.id.currOrderTitle);
				holder.currOrderDate = (TextView) convertView
						.findViewById(R.id.currOrderDate);
				holder.getMealAddress = (TextView) convertView
						.findViewById(R.id.getMealAddress);
				holder.mealName = (TextView) convertView
						.findViewById(R.id.mealName);
				holder.mealPrice = (TextView) convertView
						.findViewById(R.id.mealPrice);
				holder.mealNiceName = (TextView) convertView
						.findViewById(R.id.mealNiceName);
				holder.mealNum = (TextView) convertView
						.findViewById(R.id.mealNum);
				holder.orderStatus = (TextView) convertView
						.findViewById(R.id.orderStatus);
				holder.countMoney = (TextView) convertView
						.findViewById(R.id.countMoney);
				holder.innerCodeName = (TextView) convertView
						.findViewById(R.id.innerCodeName);
				holder.mealImage = (ImageView) convertView
						.findViewById(R.id.mealImage);
				holder.theOrderCountMoneyLayout = (RelativeLayout) convertView
						.findViewById(R.id.theOrderCountMoneyLayout);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MyOrder model = listModel.get(position);

			// show the order header only on the first item of each parent order
			if (position == 0) {
				holder.currOrderTitle.setVisibility(View.VISIBLE);
			} else {
				if (model.parent_id.equals(listModel.get(position - 1).parent_id)) {
					holder.currOrderTitle.setVisibility(View.GONE);
				} else {
					holder.currOrderTitle.setVisibility(View.VISIBLE);
				}
			}

			// show the order total only on the last item of each parent order
			if ((position + 1) < listModel.size()) {
				MyOrder nextModel = listModel.get(position + 1);

				if (model.parent_id.equals(nextModel.parent_id)) {
					holder.theOrderCountMoneyLayout.setVisibility(View.GONE);
				} else {
					holder.theOrderCountMoneyLayout.setVisibility(View.VISIBLE);
					holder.countMoney.setText(""
							+ theOrderCountMoney(model.parent_id));
				}
			} else {
				holder.theOrderCountMoneyLayout.setVisibility(View.VISIBLE);
				holder.countMoney.setText(""
						+ theOrderCountMoney(model.parent_id));
			}

			String date = model.food_date;
			// The date line is food_date, three spaces, then the weekday that
			// DateUtil.getChinaDayOfWeek derives from the same date string.
			date = model.food_date + "   " + DateUtil.getChinaDayOfWeek(date);
			holder.currOrderDate.setText(date);

			// Node name and inner code are joined with "#".
			holder.innerCodeName.setText(model.node_name + "#"
					+ model.inner_code);
			holder.getMealAddress.setText(model.node_address);
			holder.mealPrice.setText("￥" + model.pay_price);

			holder.mealName.setText(model.mdse_name);
			holder.mealNiceName.setText(model.mdse_subgrid + "、"
					+ model.mdse_smallgrid);
			// The quantity view is hidden on every row.
			holder.mealNum.setVisibility(View.GONE);
			holder.orderStatus.setText(model.order_status_desc);

			// The icon path is rewritten by BaseUtil.replaceIconPath with a size tag, then loaded
			// through the activity's shared image loader using the options built in onCreateView.
			mMainActivity.imageLoader.displayImage(BaseUtil.replaceIconPath(model.icon,
					"140-140_general_order3"), holder.mealImage, options);

			return convertView;
		}
	}

}
