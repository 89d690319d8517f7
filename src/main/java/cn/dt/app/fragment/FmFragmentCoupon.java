/*
 * Shows the user's coupons in a list that supports pull-to-refresh and load-more, fetched page by
 * page from coupon/couponList. setData runs on the first start to wire up the list and request
 * page 1. Each non-empty page either replaces listModel (page 1) or is appended to it, and
 * pageNumber advances only while the server reports more pages. refreshCount lets a refresh make
 * responses still in flight stale. On page 1 the highest coupon id is saved per login phone, and a
 * 401 code shows the server message and logs the user out.
 */
package cn.dt.app.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.parser.CouponParser;
import cn.dt.app.parser.CouponParser.CouponModel;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.ToastUtil;
import cn.dt.app.view.XListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/** 我的优惠券*/
public class FmFragmentCoupon extends BaseFragment implements XListView.IXListViewListener, View.OnClickListener{
	private XListView couponListView;
	/**
	 * The page the next request asks for; onRefresh resets it to 1, and it goes up after a
	 * non-empty page while hasNextPage is true.
	 */
	private int pageNumber = 1;
	/**
	 * Taken from the parser's hasNextPage, where only the value "no" gives false; also set to
	 * false when a later page comes back empty.
	 */
	private boolean hasNextPage = true;
	/**
	 * Counts refreshes; a response to a request sent before the latest refresh is ignored.
	 */
	private int refreshCount = 0;
	private TextView noDataText;
	/**
	 * The adapter reads this field on every call, so replacing the list object on page 1 is picked
	 * up by notifyDataSetChanged.
	 */
	private List<CouponModel> listModel = new ArrayList<CouponModel>();
	private MyAdapter mMyAdapter = new MyAdapter();

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentCoupon");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentCoupon");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.coupon, null);
		couponListView = (XListView) view.findViewById(R.id.couponListView);
		noDataText = (TextView) view.findViewById(R.id.noDataText);
		// onClick handles this id by popping the back stack.
		view.findViewById(R.id.titleBackButton).setOnClickListener(this);
		((TextView)view.findViewById(R.id.titleText)).setText("我的优惠券");
		return view;
	}

	@Override
	protected void setData() {
		initListView();
		reloadList();
	}

	/**
	 * 初始化ListView
	 */
	private void initListView() {
		couponListView.setAdapter(mMyAdapter);
		couponListView.setXListViewListener(this);
		couponListView.setPullLoadEnable(true);
		couponListView.setPullRefreshEnable(true);
		
		// Checked for null first because findViewById may find no such view; the footer starts
		// hidden even though load-more is enabled.
		if (getView().findViewById(R.id.xlistview_footer_content) != null) {
			getView().findViewById(R.id.xlistview_footer_content).setVisibility(View.GONE);
		}
	}

	/**
	 * 刷新
	 */
	@Override
	public void onRefresh() {
		couponListView.setRefreshTime("刚刚");
		pageNumber = 1;
		// Bumping the counter before the request makes every response to an earlier request stale.
		refreshCount++;
		reloadList();
	}
	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		// Once hasNextPage is false, pulling up only ends the footer's loading state and sends no
		// request.
		if (hasNextPage) {
			reloadList();
		} else {
			couponListView.stopLoadMore();
		}
	}

	public synchronized void reloadList() {
		// Captured for each request and compared in onSuccess; load-more never changes
		// refreshCount, so only a refresh makes older responses stale.
		final int requestRefresh = refreshCount;
		   RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
        params.put("page", pageNumber);
        params.put("limit", BaseUtil.pageSize);
        // The sign is built from the same values as the params, as strings like "page2" when
        // pageNumber is 2, so page and limit must change here and above together.
        String[] paramsArray = {"clientandroid", "limit" + BaseUtil.pageSize ,"page" + pageNumber};
        params.put("sign", BaseUtil.getSignNo(paramsArray));
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH + "coupon/couponList",
				params, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						// Ends both pull indicators and shows a failure text, even when the list
						// already holds items.
						couponListView.stopRefresh();
						couponListView.stopLoadMore();
						cancelLoadingDialog();
						noDataText.setVisibility(View.VISIBLE);
						noDataText.setText("优惠劵加载失败");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						// A failure with a string body reuses the JSON overload with a null error
						// object.
						onFailure(statusCode, headers, throwable, (JSONObject) null);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							couponListView.stopRefresh();
							couponListView.stopLoadMore();
							cancelLoadingDialog();
							// Stale responses are dropped only after the indicators and the dialog
							// have been cleared, so the list never stays in a loading state.
							if (requestRefresh != refreshCount) {
								return;
							}
							if (response.getInt("code") == 200) {
								CouponParser couponParser = new CouponParser();
								List<CouponModel> temp = (List<CouponModel>)couponParser.parser(response);
								Log.e("TAG", "CouponModel:" + temp.toString());
								if (temp != null && temp.size() > 0) {
									int idTemp = 0;
									try {
										hasNextPage = couponParser.hasNextPage.equals("no") ? false : true;
										if (pageNumber == 1) {
											listModel.clear();
											listModel = temp;
											// 取最大的优惠券id
											try{
												// Ids are strings compared as numbers. For example,
												// "3", "7", "5" leave idString as "7" and idTemp as
												// 7. If any id fails to parse, the exception is
												// caught and idTemp stays 0, which is then saved.
												String idString = temp.get(0).coupon_id;
												for (int i = 0, count = temp.size(); i < count; i++) {
													CouponModel tempModel = temp.get(i);
													if (Integer.parseInt(idString) < Integer.parseInt(tempModel.coupon_id)) {
														idString = tempModel.coupon_id;
													}
												}
												idTemp = Integer.parseInt(idString);
											}catch(Exception e){
												e.printStackTrace();
											}
										} else {
											listModel.addAll(temp);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									// Keyed by the login phone. Only the first page computes idTemp,
									// so only the first page stores it.
									if (pageNumber == 1) {
										AppUtil.saveParam(AppUtil.getParam("LoginPHONE", "") + "LastMyCouponId", idTemp);
									}

									// With no next page, pageNumber stays the same and onLoadMore
									// sends no further requests.
									if (hasNextPage) {
										pageNumber++;
									}

									mMyAdapter.notifyDataSetChanged();
									noDataText.setVisibility(View.GONE);
								} else if (pageNumber == 1) {
									listModel.clear();
									mMyAdapter.notifyDataSetChanged();
									noDataText.setVisibility(View.VISIBLE);
									noDataText.setText("对不起，暂无优惠券哦~");
								} else {
									hasNextPage = false;
								}
							} else if(response.getInt("code") == 401){
									ToastUtil.showToastAllCustom(getActivity(), response.getString("message"),"tab04");
									AppUtil.exitLogin(mMainActivity);
							}else {
								noDataText.setVisibility(View.VISIBLE);
								noDataText.setText("对不起，暂无优惠券哦~");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	public class MyAdapter extends BaseAdapter {
		public MyAdapter() {
		}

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
			// The position serves as the item id, so ids change when the list is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				// Rows are inflated once and reused through the ViewHolder stored in their tag.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.cell_coupon, null);
				holder.couponInfoText = (TextView) convertView.findViewById(R.id.couponInfoText);
				holder.betweenDate = (TextView) convertView.findViewById(R.id.betweenDate);
				holder.money = (TextView) convertView.findViewById(R.id.money);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CouponModel model = listModel.get(position);

			holder.couponInfoText.setText(model.name);
			holder.money.setText(model.money);
			// Start and end times are shown as received from the server.
			holder.betweenDate.setText("限" + model.start_time + "至" + model.end_time + "使用");
			return convertView;
		}
	}

	static class ViewHolder {
		public RelativeLayout couponBaseLayout;
		public TextView couponInfoText;
		public TextView betweenDate;
		public TextView money;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titleBackButton:
				getFragmentManager().popBackStackImmediate();
				break;
		}
	}
}
