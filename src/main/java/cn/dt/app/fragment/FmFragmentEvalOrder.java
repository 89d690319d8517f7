/*
 * Lists orders awaiting evaluation, fetched from "usercenter/orderList" with flag 7 as a single
 * page of up to 300 items, and opens the rating screen for the one the user picks. reloadList is
 * the one loading path: setData, pull-to-refresh and onBackPressed all call it, and its callback
 * replaces listModel and notifies MyAdapter. MyAdapter renders each EvalOrder and tags each row's
 * evaluate button with its model, so a click hands that model to
 * mMainActivity.addFmFragmentEvalMeal. A failed load or a non-200 code shows a message in
 * noDataText, and 401 logs the user out.
 */
package cn.dt.app.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.parser.MyEvalOrderParser;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.MD5;
import cn.dt.app.util.PhotoCache;
import cn.dt.app.util.SDUtils;
import cn.dt.app.util.ToastUtil;
import cn.dt.app.view.XListView;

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
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FmFragmentEvalOrder extends BaseFragment implements
		View.OnClickListener, XListView.IXListViewListener {

	private TextView noDataText;

	private XListView myListView;

	/**
	 * Backing data for MyAdapter; each successful load replaces the whole list, and the adapter
	 * always reads through this field, so it sees the new list after notifyDataSetChanged.
	 */
	private List<MyEvalOrderParser.EvalOrder> listModel = new ArrayList<MyEvalOrderParser.EvalOrder>();

	/**
	 * Created with the fragment so it already exists when onCreateView attaches it to the list
	 * view.
	 */
	private MyAdapter mMyAdapter = new MyAdapter();

	/**
	 * Passed to PhotoCache for each row image in MyAdapter.getView.
	 */
	DisplayImageOptions options;// 异步加载图片

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentEvalOrder");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentEvalOrder");
	}

	@Override
	protected void setData() {
		this.reloadList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.eval_order, null);

		myListView = (XListView) view.findViewById(R.id.myListView);
		myListView.setXListViewListener(this);

		myListView.setAdapter(mMyAdapter);

		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_empty_140_140).showImageForEmptyUri(R.drawable.image_empty_140_140).showImageOnFail(R.drawable.image_empty_140_140).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(0)).build();

		TextView titleText = (TextView) view.findViewById(R.id.titleText);
		titleText.setText("待评价餐品");

		noDataText = (TextView) view.findViewById(R.id.noDataText);

		view.findViewById(R.id.titleBackButton).setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.titleBackButton:
			getFragmentManager().popBackStackImmediate();
			break;
		}
	}

	/**
	 * 加载列表
	 */
	private void reloadList() {

		RequestParams params = BaseUtil
				.getBaseRequestParamsNoSign(mMainActivity);
		params.put("page", 1);
		params.put("limit", 300);
		params.put("flag", 7);
		// Signature input pairs each key with its value as put above; changing page, limit or flag
		// means changing both places.
		String[] ss = { "limit300", "page1", "clientandroid", "flag7" };
		params.put("sign", BaseUtil.getSignNo(ss));

		final AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH + "usercenter/orderList", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						// Ends the pull-to-refresh header; the current list is left as it is and
						// only the failure text is shown.
						myListView.stopRefresh();
						cancelLoadingDialog();
						noDataText.setVisibility(View.VISIBLE);
						noDataText.setText("待评价订单加载失败");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						onFailure(statusCode, headers, throwable, (JSONObject) null);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						myListView.stopRefresh();
						cancelLoadingDialog();
						Log.e("TAG", "");
						try {
							// 401 shows the server message and logs out; any other non-200 code is
							// shown as an empty list.
							if (response.getInt("code") != 200) {
								if (response.getInt("code") == 401) {
									ToastUtil.showToastAllCustom(
											getActivity(),
											response.getString("message"),
											"tab04");
									AppUtil.exitLogin(mMainActivity);
								} else {
									noDataText.setVisibility(View.VISIBLE);
									noDataText.setText("对不起，暂无待评价餐品哦~");

									listModel.clear();
									mMyAdapter.notifyDataSetChanged();
								}
								return;
							}
							MyEvalOrderParser parse = new MyEvalOrderParser();
							// The parsed result replaces listModel; MyAdapter reads it through the
							// field.
							listModel = (List<MyEvalOrderParser.EvalOrder>) parse.parser(response);
							// An empty result shows the empty-list text; otherwise that text is
							// hidden and the rows redrawn.
							if (listModel == null || listModel.size() <= 0) {
								noDataText.setVisibility(View.VISIBLE);
								noDataText.setText("对不起，暂无待评价餐品哦~");

								listModel.clear();
								mMyAdapter.notifyDataSetChanged();
							} else {
								mMyAdapter.notifyDataSetChanged();
								noDataText.setVisibility(View.GONE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});

	}

	@Override
	public void onRefresh() {
		this.reloadList();
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * FmFragmentEvalMeal calls this after a successful rating, so the list is fetched again.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		this.reloadList();
	}

	/**
	 * Decodes the file at ARGB_8888, four bytes per pixel.
	 */
	private Bitmap getBitMap(final File fileD) {

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

		return BitmapFactory.decodeFile(fileD.getAbsolutePath(), opts);
	}

	/*
	 * 缓存图像
	 * 
	 * @param pic
	 */
	private void cacheImag(final String pic) {
		// Downloads pic on a new thread with 5 s connect and read timeouts; only on HTTP 200 are
		// the bytes copied in 1 KB chunks to a file, and the streams and connection are closed in
		// finally blocks. Any exception is printed and swallowed.
		new Thread() {
			public void run() {
				try {
					URL url = new URL(pic);

					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					try {
					conn.setReadTimeout(5000);
					conn.setConnectTimeout(5000);
					conn.connect();

					if (conn.getResponseCode() == 200) {
						InputStream is = conn.getInputStream();
						File file;
						// With external storage present the file goes into a "sanquan" folder
						// under its root, otherwise into the app's private files directory.
						if (SDUtils.hasSDCard()) {
							File sdDir = Environment
									.getExternalStorageDirectory();
							// 获取根目录
							file = new File(sdDir, "sanquan");
						} else {
							file = getActivity().getFilesDir();
						}

						// Naming by the MD5 of the URL maps the same URL to the same file,
						// overwriting any earlier copy.
						File fileD = new File(file, MD5.md5(pic) + ".jpg");
						FileOutputStream fos = new FileOutputStream(fileD);
						try {
							byte[] b = new byte[1024];
							int len;
							while ((len = is.read(b)) != -1) {
								fos.write(b, 0, len);
							}
						} finally {
							fos.close();
							is.close();
						}
					}
					} finally {
						conn.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	/**
	 * Holds the row's child views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public TextView currDateText;
		public ImageView mealImage;
		public TextView mealName;
		public TextView mealPrice;
		public TextView mealNiceName;
		public Button evalConfirmBtn;
	}

	public class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads listModel on every call, so a list swapped in by reloadList shows after
			// notifyDataSetChanged.
			return listModel.size();
		}

		@Override
		public Object getItem(int position) {
			return listModel.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated only when no recycled view is offered; a recycled view carries its
			// holder in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.eval_order_list_item, null);
				holder.evalConfirmBtn = (Button) convertView
						.findViewById(R.id.evalConfirmBtn);
				holder.mealImage = (ImageView) convertView
						.findViewById(R.id.mealImage);
				holder.mealName = (TextView) convertView
						.findViewById(R.id.mealName);
				holder.mealPrice = (TextView) convertView
						.findViewById(R.id.mealPrice);
				holder.mealNiceName = (TextView) convertView
						.findViewById(R.id.mealNiceName);
				holder.currDateText = (TextView) convertView
						.findViewById(R.id.currDateText);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MyEvalOrderParser.EvalOrder model = listModel.get(position);

			// Loads the row image from model.icon through the main activity's image loader with
			// the placeholders in options.
			PhotoCache.CachePhtoto1(model.icon, getActivity(),
					holder.mealImage, options, mMainActivity.imageLoader);
			holder.mealName.setText(model.mdse_name);
			holder.mealPrice.setText("￥" + model.pay_price);
			holder.mealNiceName.setText(model.mdse_subgrid + "、"
					+ model.mdse_smallgrid);
			// Keeps the first ten characters of created; a shorter string throws
			// StringIndexOutOfBoundsException.
			holder.currDateText.setText(model.created.substring(0, 10));

			// The model is stored on the button because rows are recycled; the listener reads the
			// tag at click time, so a click always uses the row's current item.
			holder.evalConfirmBtn.setTag(model);
			holder.evalConfirmBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					MyEvalOrderParser.EvalOrder model = (MyEvalOrderParser.EvalOrder) view.getTag();
					mMainActivity.addFmFragmentEvalMeal(model);
				}
			});

			return convertView;
		}
	}
}
