/*
 * Shows the signed-in user's messages in a pull-to-refresh XListView, fetched page by page from
 * the user/messageList endpoint. setData wires up the list and sends the first request. onRefresh
 * and onLoadMore send later requests through reloadList, whose response handler fills listModel,
 * advances pageNumber while hasNextPage holds, and updates noDataText. refreshCount is shared
 * state that lets a response detect a refresh issued after it was sent. MyAdapter draws the rows
 * of listModel and maps each message's type code to a label.
 */
package cn.dt.app.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.parser.MyMessageParser;
import cn.dt.app.parser.MyMessageParser.MyMessageModel;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.ToastUtil;
import cn.dt.app.view.XListView;
import cn.dt.app.view.XListView.IXListViewListener;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FmFragmentMyMessage extends BaseFragment implements
		OnClickListener, IXListViewListener {

	private XListView myListView;
	private TextView noDataText;
	/**
	 * Next page to request. onRefresh resets it to 1, and it advances only after a non-empty page
	 * that reports more pages.
	 */
	private int pageNumber = 1;
	/**
	 * Cleared by a last or empty page. After that, onLoadMore sends no request until a refresh.
	 */
	private boolean hasNextPage = true;
	/**
	 * Counts refreshes; a response to a request sent before the latest refresh is ignored.
	 */
	private int refreshCount = 0;

	/**
	 * Replaced outright by the parsed list on page 1 and appended to on later pages. The adapter
	 * reads whatever list this field holds when it draws, so every change must be followed by
	 * notifyDataSetChanged.
	 */
	private List<MyMessageModel> listModel = new ArrayList<MyMessageModel>();
	private MyAdapter mMyAdapter = new MyAdapter();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mymessage, null);
		view.findViewById(R.id.titleBackButton).setOnClickListener(this);

		noDataText = (TextView) view.findViewById(R.id.noDataText);

		((TextView) view.findViewById(R.id.titleText)).setText("我的消息");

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
		myListView = (XListView) getView().findViewById(R.id.myListView);
		myListView.setAdapter(mMyAdapter);
		myListView.setXListViewListener(this);

		myListView.setPullLoadEnable(true);
		myListView.setPullRefreshEnable(true);

		// The footer content is hidden only when the inflated layout contains that view.
		if (getView().findViewById(R.id.xlistview_footer_content) != null)
			getView().findViewById(R.id.xlistview_footer_content).setVisibility(
					View.GONE);
	}

	@Override
	public void onRefresh() {
		myListView.setRefreshTime("刚刚");
		pageNumber = 1;
		// Bumping the counter makes responses still in flight from before this refresh return
		// early, so a late page 3 is not appended to a fresh page 1.
		refreshCount++;
		reloadList();
	}

	@Override
	public void onLoadMore() {
		// With no next page, both indicators are stopped so the pulled footer does not keep
		// spinning.
		if (hasNextPage) {
			reloadList();
		} else {
			myListView.stopRefresh();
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
		// 2 the middle entry is "page2". It must mirror the posted page and limit, so change them
		// together.
		String[] paramsArray = new String[] { "limit" + BaseUtil.pageSize,
				"page" + pageNumber, "clientandroid" };
		params.put("sign", BaseUtil.getSignNo(paramsArray));

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH + "user/messageList", params,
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
						noDataText.setText("我的消息加载失败");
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

							// If the code key is missing, getInt throws a JSONException that is
							// only printed; the indicators were already stopped above.
							if (response.getInt("code") == 200) {
								MyMessageParser mParser = new MyMessageParser();
								List<MyMessageModel> tempList = (List<MyMessageModel>) mParser
										.parser(response);

								if (tempList != null && tempList.size() > 0) {
									// Only the exact value "no" ends paging here. An empty page ends
									// it below.
									hasNextPage = mParser.hasNextPage
											.equals("no") ? false : true;

									Log.e("TAG", "tempList:xiaoxi"
											+ tempList.toString());
									// Example: page 1 returns 10 items and hasNextPage is not
									// "no". listModel becomes those 10, the first item's id is
									// stored, and pageNumber moves to 2, so the next load-more
									// posts page 2 and appends.
									if (pageNumber == 1) {
										listModel.clear();
										listModel = tempList;

										// remember the newest message id for this login
										AppUtil.saveParam(AppUtil
												.getParam("LoginPHONE", "")
												+ "LastMyMessageId", tempList
												.get(0).getId());
									} else {
										listModel.addAll(tempList);
									}

									// On the last page pageNumber is left as is. hasNextPage is
									// now false, so onLoadMore will not request again.
									if (hasNextPage) {
										pageNumber++;
									}
									mMyAdapter.notifyDataSetChanged();

									noDataText.setVisibility(View.GONE);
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
								}
								noDataText.setText("对不起，暂无消息哦~");
							} else if (response.getInt("code") == 401) {
								ToastUtil.showToastAllCustom(getActivity(),
										response.getString("message"), "tab04");
								AppUtil.exitLogin(mMainActivity);
							} else {
								noDataText.setVisibility(View.VISIBLE);
								noDataText.setText("对不起，暂无消息哦~");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Holds a row's views, looked up once per inflated row and kept as that row's tag.
	 */
	static class ViewHolder {
		public TextView messageType;
		public TextView messageDate;
		public TextView messageContent;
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

			// Rows are recycled: a row is inflated and tagged only when convertView is null;
			// otherwise its stored holder is reused.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.mymessage_list_item, null);

				holder.messageType = (TextView) convertView
						.findViewById(R.id.messageType);
				holder.messageDate = (TextView) convertView
						.findViewById(R.id.messageDate);
				holder.messageContent = (TextView) convertView
						.findViewById(R.id.messageContent);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MyMessageModel model = listModel.get(position);
			String date = model.getSend_time();
			holder.messageDate.setText(date);
			holder.messageContent.setText(model.getContent());
			// Types 3 and 4 share one label, as do types 6 and 7. A type outside 1 to 8 sets no
			// label on this call.
			if("1".equals(model.getType())){//新增贩售机
				holder.messageType.setText("新增贩售机");
			}else if("2".equals(model.getType())){//新菜上市
				holder.messageType.setText("新菜上市");
			}else if("3".equals(model.getType())||"4".equals(model.getType())){//未补货
				holder.messageType.setText("未补货");
			}else if("5".equals(model.getType())){//退款成功
				holder.messageType.setText("退款成功");
			}else if("6".equals(model.getType())||"7".equals(model.getType())){//活动结果
				holder.messageType.setText("活动结果");
			}else if("8".equals(model.getType())){//服务通知
				holder.messageType.setText("服务通知");
			}
			
			return convertView;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// This page name must match the onPageEnd call in onPause so the analytics start and end
		// calls pair up.
		MobclickAgent.onPageStart("FmFragmentMyMessagePage"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentMyMessagePage");
	}

}
