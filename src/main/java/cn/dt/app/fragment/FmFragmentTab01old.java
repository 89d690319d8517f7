/*
 * Shows a paged, pull-to-refresh list of items fetched from the server's xianshi/newsList endpoint
 * and opens a tapped item in a web view fragment. setData wires the list view and requests the
 * current page. onRefresh goes back to page one, and onLoadMore asks for the next page while the
 * server reports more. Each response is parsed by Tab01Parser into listModel, which the inner
 * adapter reads to build rows. pageNumber, hasNextPage and refreshCount are shared between the
 * list callbacks and the request handler, and setData relies on the views that onCreateView looks
 * up.
 */
package cn.dt.app.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.parser.Tab01Parser;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;
import cn.dt.app.view.XListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FmFragmentTab01old extends BaseFragment implements XListView.IXListViewListener {
	private XListView tab01ListView;
	private TextView noDataText; // 如果数据为空，显示
	/**
	 * Built in onCreateView and passed to the image loader for every row's logo.
	 */
	DisplayImageOptions options;

	/**
	 * The page the next request asks for; it only advances after a non-empty response that reports
	 * another page.
	 */
	private int pageNumber = 1; // 默认显示第一页
	/**
	 * Set from the parser after each non-empty response; while false, pulling up only stops the
	 * footer spinner.
	 */
	private boolean hasNextPage = true; // 是否下载下一页
	/**
	 * Counts refreshes; a response to a request sent before the latest refresh is ignored.
	 */
	private int refreshCount = 0;
	/**
	 * The adapter's data source: replaced by the parsed list on page one, appended to on later
	 * pages.
	 */
	private List<Tab01Parser.Tab01Model> listModel = new ArrayList<Tab01Parser.Tab01Model>();
	private MyAdapter mMyAdapter = new MyAdapter();

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentTab01"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentTab01");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab01, null);
		tab01ListView = (XListView) view.findViewById(R.id.tab01ListView);
		noDataText = (TextView) view.findViewById(R.id.noDataText);

		// Empty or failed image URIs show the same placeholder, and a corner radius of 0 keeps the
		// images square.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.image_empty_280_300) // 默认图片
				.showImageOnFail(R.drawable.image_empty_280_300).cacheOnDisk(true) // 缓存
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new RoundedBitmapDisplayer(0)).build();
		
		TextView titleText = (TextView) view.findViewById(R.id.titleText);
		titleText.setText("鲜食鲜事");
		
		return view;
	}

	@Override
	protected void setData() {
		initListView();
		reloadList();
	}

	private void initListView() {
		tab01ListView.setAdapter(mMyAdapter);
		tab01ListView.setXListViewListener(this);

		tab01ListView.setPullLoadEnable(true);
		tab01ListView.setPullRefreshEnable(true);

		tab01ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// 列表带有下拉刷新的头部，位置需减一
				Tab01Parser.Tab01Model model = listModel.get(arg2 - 1);
				if (model != null) {
					// For type "2" the login uid (or "0" when none is stored) and the client are
					// appended, so a link L becomes L?uid=0&client=android for a logged-out user.
					if ("2".equals(model.activityType)) { // 外部链接
						mMainActivity.addFmWebViewFragment(model.activityName, model.contentLink + "?uid=" + AppUtil.getParam("LoginUID", "0")
								+ "&client=android", "tab01");
					} else {
						mMainActivity.addFmWebViewFragment(model.activityName, model.contentLink, "tab01");
					}
				}
			}
		});

		// Hides the footer's content before any data has arrived.
		if (getView().findViewById(R.id.xlistview_footer_content) != null) {
			getView().findViewById(R.id.xlistview_footer_content).setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefresh() {
		tab01ListView.setRefreshTime("刚刚");
		pageNumber = 1; // 重置
		// Any request sent before this increment carries the old count, so its success response is
		// dropped in onSuccess.
		refreshCount++;
		reloadList();
	}

	@Override
	public void onLoadMore() {
		if (hasNextPage)
			reloadList();
		else
			tab01ListView.stopLoadMore();
	}

	/**
	 * 加载鲜食鲜事列表
	 */
	private void reloadList() {
		// Captured at send time so the handler can tell whether a refresh happened while this
		// request was in flight.
		final int requestRefresh = refreshCount;
		// 获取动态签名
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		params.put("page", pageNumber);
		params.put("limit", BaseUtil.pageSize);
		params.put("Column", 1);
		// The sign is computed from name+value strings in this fixed order, so it must be changed
		// together with the page, limit and Column values put above, or the sign will not match
		// what is sent.
		String[] paramsArray = {"limit" + BaseUtil.pageSize, "Column1", "page" + pageNumber, "client" + "android"};
		params.put("sign", BaseUtil.getSignNo(paramsArray));

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH + "xianshi/newsList", params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				tab01ListView.stopRefresh();
                tab01ListView.stopLoadMore();
				noDataText.setVisibility(View.VISIBLE);
				noDataText.setTextColor(Color.parseColor("#FFFFFF"));
				noDataText.setText("鲜食鲜事加载失败");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// A non-JSON failure body is routed to the JSON failure handler with a null
				// response, so both cases show the same message.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// Skips responses to requests that were sent before the latest refresh.
				if (requestRefresh != refreshCount) {
					return;
				}
				try {
					tab01ListView.stopRefresh();
					tab01ListView.stopLoadMore();
					if (response.getInt("code") != 200) { // 如果请求失败
						String infoString = response.getString("message");
						ToastUtil.showToastAllCustom(getActivity(), infoString, "tab01");
					} else {
						Tab01Parser lp = new Tab01Parser();
						// 获取的数据对象
						List<Tab01Parser.Tab01Model> tempList = (List<Tab01Parser.Tab01Model>) lp.parser(response);
						// 如果返回数据的话
						if (tempList != null && tempList.size() > 0) {
							// Any value other than "no" counts as having a next page.
							hasNextPage = lp.hasNextPage.equals("no") ? false : true;
							if (pageNumber == 1) {
								listModel.clear();
								// Later pages are appended to this parsed list, because it becomes
								// the one the adapter reads.
								listModel = tempList; // 赋值
							} else {
								listModel.addAll(tempList); // 加入新数据
							}

							if (hasNextPage) { // 如果有下一页
								// On the last page pageNumber stays put, and further load-more
								// calls are stopped by hasNextPage.
								pageNumber++;
							}
							mMyAdapter.notifyDataSetChanged(); // 重新加载mainListView
							noDataText.setVisibility(View.GONE);
						} else {
							// An empty page one clears the old rows. An empty later page keeps the
							// rows already shown, and the message appears only if none are left.
							if (pageNumber == 1) {
								listModel.clear();
								mMyAdapter.notifyDataSetChanged();
							}
							if (listModel.isEmpty()) {
								noDataText.setVisibility(View.VISIBLE);
								noDataText.setTextColor(Color.parseColor("#FFFFFF"));
								noDataText.setText("没有鲜食鲜事信息");
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	// MyAdapter，加载每行的item
	public class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Reads the listModel field on each call, so the adapter sees the list even after page
			// one reassigns it.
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
			// Recycled rows reuse the holder stored in the tag instead of looking up their child
			// views again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.tab01_item_old, null);
				// 对holder赋值
				holder.tab01LogoImage = (ImageView) convertView.findViewById(R.id.tab01LogoImage);
				holder.tab01Name = (TextView) convertView.findViewById(R.id.tab01Name);
				holder.tab01Date = (TextView) convertView.findViewById(R.id.tab01Date);
				// 设置获取的数据viewHolder中
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 赋值
			Tab01Parser.Tab01Model model = listModel.get(position);
			if (model != null) {
				// -------------------------------logoImage----------------------------------
				mMainActivity.imageLoader.displayImage(model.iconPath, holder.tab01LogoImage, options);
				// ---------------------------------name----------------------------------
				holder.tab01Name.setText(model.activityName);
				// ---------------------------------date--------------------------------
				String time = model.startTime;
				// The date shows only the first 10 characters; a 19-character value, for example,
				// is cut to 10, and shorter values show no date.
				if (!StringUtil.isEmpty(time) && time.length() > 9) {
					holder.tab01Date.setText(model.startTime.subSequence(0, 10));
				} else {
					holder.tab01Date.setText("");
				}
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's child views so each getView only sets text and images.
	 */
	static class ViewHolder {
		public ImageView tab01LogoImage;
		public TextView tab01Name;
		public TextView tab01Date;
	}
}
