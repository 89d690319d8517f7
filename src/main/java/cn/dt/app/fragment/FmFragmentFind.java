/*
 * Shows a paged, pull-to-refresh list of image rows. Tapping a row opens that entry's URL in a web
 * view. setData first shows the list cached under the key "find", then requests the current page
 * from activity/acList. pageNumber, hasNextPage and refreshCount are shared between onRefresh,
 * onLoadMore and the response handler: a refresh resets the page to 1 and bumps refreshCount, and
 * a successful non-empty response either replaces the list (page 1) or appends to it, caches it
 * and advances the page. getBitMap and cacheImag decode a local image file and download an image
 * to a file named by the MD5 of its URL.
 */
package cn.dt.app.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.parser.FindParser;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.MD5;
import cn.dt.app.util.ObjectUtils;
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

public class FmFragmentFind extends BaseFragment implements View.OnClickListener,XListView.IXListViewListener {
	
	private XListView findListView;
	private TextView noDataText;
	/**
	 * Next page to request; it starts at 1 and moves up only after a non-empty page that reports
	 * more pages.
	 */
	private int pageNumber=1;
	/**
	 * Set from the parser after each non-empty page; while false, onLoadMore stops the footer
	 * without sending a request.
	 */
	private boolean hasNextPage=true;
	/**
	 * Counts refreshes; a response to a request sent before the latest refresh is ignored.
	 */
	private int refreshCount=0;
	/**
	 * listitem的model
	 */
	private List<FindParser.FindModel> listModel=new ArrayList<FindParser.FindModel>();
	/**
	 * 调用Adapter类，执行内部类方法
	 */
	private MyAdapter mMyAdapter=new MyAdapter();
	DisplayImageOptions options ;
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentFind");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FmFragmentFind");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.find, null);
		findListView=(XListView) fragmentView.findViewById(R.id.find_listView);
		noDataText=(TextView) fragmentView.findViewById(R.id.noDataText);
		// The three colour arguments are all the same gray; the display options are reused by
		// every row's image load.
		options=initOptions(R.color.gray_3c3c3c,R.color.gray_3c3c3c,R.color.gray_3c3c3c,0);
		TextView titleText = (TextView) fragmentView.findViewById(R.id.titleText);
		titleText.setText("发现");
		return fragmentView;
	}
	
	protected void setData(){
		initListView();
		reloadList();
	}
	
	/**
	 * 读取本地缓存的发现列表并初始化列表控件
	 */
	private void initListView() {
		// Reads whatever was saved under "find" by the last successful load; if nothing is stored,
		// the list starts empty until the request returns.
		Object obj=ObjectUtils.read(getActivity(), "find");
		if(obj!=null){
			listModel.clear();
			listModel=(List<FindParser.FindModel>) obj;
			
			Log.e("TAG", "1");
		}
		findListView.setAdapter(mMyAdapter);
		findListView.setXListViewListener(this);
		findListView.setPullLoadEnable(true);
		findListView.setPullRefreshEnable(true);
		findListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// position is shifted down by one before indexing listModel, so row 1 maps to
				// index 0.
				FindParser.FindModel model=listModel.get(position-1);
				if (model!=null) {
					mMainActivity.addFmWebViewNoCheckLogin(model.getTitle(), BaseUtil.getFindAddTsAgin(getActivity(), model.getUrl()),"tab01");
				}
			}
		});
		// The footer content is hidden at setup when the view exists in the fragment's layout.
		if (getView().findViewById(R.id.xlistview_footer_content)!=null) {
			getView().findViewById(R.id.xlistview_footer_content).setVisibility(View.GONE);
		}
		
	}
	

	@Override
	public void onClick(View v) {	
	}

	/**
	 * Stored as the row's tag, so a recycled row reuses its ImageView instead of looking it up
	 * again.
	 */
	static class ViewHolder {
		public ImageView findImage;
	}
	/**
	 * 定义内部类继承BaseAdapter，重写内部类方法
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
			if (convertView == null) {
				holder = new ViewHolder();  	
				convertView=LayoutInflater.from(getActivity()).inflate(R.layout.find_item,null);
				holder.findImage=(ImageView)convertView.findViewById(R.id.find_image);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			FindParser.FindModel model=listModel.get(position);
			if (model!=null) {
				// Each time a row is bound, its image is loaded into the reused ImageView, so a
				// recycled row gets the image of its new position.
				PhotoCache.CachePhtoto(model.getImg_url(), getActivity(), holder.findImage,options,mMainActivity.imageLoader);
			}
			return convertView;
		}
	
	}
	
	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		findListView.setRefreshTime("刚刚");
		// Reset before reloadList, so the response replaces the list instead of appending to it.
		pageNumber=1;
		// Any request still in flight now holds an older count, and its success response is
		// dropped in onSuccess.
		refreshCount++;
		reloadList();
	}
	/**
	 * 上拉加载
	 */
	@Override
	public void onLoadMore() {
		if (hasNextPage) {
			reloadList();
		} else {
			findListView.stopLoadMore();
		}
	}
	
	public void reloadList() {
		// Captures the refresh generation at send time. Example: a load-more is sent at count 0,
		// then a pull-to-refresh makes it 1; the late page-2 response is then ignored instead of
		// being appended to the fresh page 1.
		final int requestRefresh = refreshCount;
		RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		params.put("page", pageNumber);
		params.put("limit", BaseUtil.pageSize);
		params.put("Column", 1);

		// Same name-plus-value strings as the sent parameters, e.g. page 2 gives "page2".
		String[] paramsArray = new String[] {"limit" + BaseUtil.pageSize, "Column1", "page" + pageNumber, "clientandroid" };
		params.put("sign", BaseUtil.getSignNo(paramsArray));
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(BaseUtil.BASE_PATH + "activity/acList", params, new JsonHttpResponseHandler() {
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				findListView.stopRefresh();
				findListView.stopLoadMore();
				ToastUtil.showToastAllCustom(getActivity(), "发现加载失败！","tab01");
			}
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// The generation check is done only on success; both failure handlers still stop
				// the refresh and load-more indicators.
				if (requestRefresh != refreshCount) {
					return;
				}
				Log.e("TAG", "find response:"+response);
				try {
					findListView.stopRefresh();
					findListView.stopLoadMore();
					if (response.getInt("code") == 200) {
						FindParser mFindParser=new FindParser();
						List<FindParser.FindModel> 	 tempList=(List<FindParser.FindModel>) mFindParser.parser(response);
						if (tempList!=null && tempList.size()>0) {
							// Any value other than "no" counts as having more pages.
							hasNextPage=mFindParser.hasNextPage.equals("no")?false:true;
								if (pageNumber == 1) {
									listModel.clear();
									listModel=tempList;
								} else {
									listModel.addAll(tempList);
								}
								// The whole list loaded so far is cached, and initListView shows
								// it on the next start.
								ObjectUtils.setSave(getActivity(), "find", listModel);
								// When the last page arrives, pageNumber stays put and hasNextPage
								// is false, so onLoadMore only stops the footer.
								if (hasNextPage) {
									pageNumber++;
								}
								mMyAdapter.notifyDataSetChanged();
								noDataText.setVisibility(View.GONE);
						}else {
							// An empty or null page leaves the current list, pageNumber and
							// hasNextPage as they were and only shows the empty-state text.
							noDataText.setVisibility(View.VISIBLE);
							noDataText.setTextColor(Color.parseColor("#FFFFFF"));
							noDataText.setText("没有鲜食鲜事信息");
						}
					} else if (response.getInt("code") == 401) {
						// As in the feedback screen, a 401 shows the message and calls
						// AppUtil.exitLogin.
						ToastUtil.showToastAllCustom(getActivity(),response.getString("message"), "tab04");
						AppUtil.exitLogin(mMainActivity);
					} else {
						ToastUtil.showToastAllCustom(getActivity(),response.getString("message"), "tab01");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * 格式化图片
	 * @param fileD
	 * @return
	 */
	private Bitmap getBitMap(File fileD) {
		BitmapFactory.Options opts = new BitmapFactory.Options(); 
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888; 
		// Decodes the full file at 32 bits per pixel with no downsampling; BitmapFactory returns
		// null if the file cannot be decoded.
		Bitmap bm=BitmapFactory.decodeFile(fileD.getAbsolutePath(),opts); 
		return bm;
	}
	/**
	 * 下载图片并缓存到本地
	 * @param pic
	 */
	private void cacheImag(final String pic) {
		// Runs on its own thread, because HttpURLConnection blocks; every exception, including a
		// timeout, is only printed.
		new Thread() {
			public void run() {
				try {
					URL url = new URL(pic);
					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					try {
					// 5000 ms limits for both connecting and each read.
					connection.setReadTimeout(5000);
					connection.setConnectTimeout(5000);
					connection.connect();
					// Only a 200 response is written to disk; any other status just disconnects.
					if (connection.getResponseCode() == 200) {
						InputStream is = connection.getInputStream();
						File file = null;
						if (SDUtils.hasSDCard()) {
							File file1 = Environment
									.getExternalStorageDirectory();
							// Uses a "sanquan" folder on external storage when SDUtils reports a
							// card, otherwise the app's private files directory.
							file = new File(file1+"/sanquan");
						} else {
							file = getActivity().getFilesDir();
						}
						// Naming the file by the MD5 of the URL gives each image URL one file,
						// which is overwritten on a repeat download.
						File fileD = new File(file, MD5.md5(pic) + ".jpg");
						FileOutputStream fos = new FileOutputStream(fileD);
						try {
							byte[] b = new byte[1024];
							int len = 0;
							// Copies in 1024-byte chunks until read returns -1 at end of stream.
							while ((len = is.read(b)) != -1) {
								fos.write(b, 0, len);
							}
						} finally {
							// Both streams are closed in finally, so a failed write still releases
							// them before the connection is closed.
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
			};
		}
		.start();
	}

}
