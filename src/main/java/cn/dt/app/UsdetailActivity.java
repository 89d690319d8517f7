/*
 * Shows a paged, pull-to-refresh list of money bill entries fetched from a remote endpoint.
 * onCreate sets up the list and loads the first page. onRefresh resets to page 1 and bumps a
 * refresh counter, and onLoadMore asks for the next page while more pages exist. reloadList posts
 * the page request; its handler stops the list's spinners, then replaces or appends rows and
 * advances the page number only when the server reports another page. The adapter reads the shared
 * listModel to draw each row's description, amount and date.
 */
package cn.dt.app;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dt.app.parser.MyUsParser;
import cn.dt.app.parser.MyUsParser.MyUsModel;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.BigDecimalUtil;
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

public class UsdetailActivity extends BaseActivity implements OnClickListener, IXListViewListener {

    private XListView myListView;
    private TextView noDataText;// 暂无数据
    /**
     * The page the next request asks for; it starts at 1 and moves on only after a successful page
     * that reports more pages.
     */
    private int pageNumber = 1;//分页数
    /**
     * Cleared when a page comes back empty or the parser reports "no"; while false, onLoadMore
     * only stops the spinners and sends nothing.
     */
    private boolean hasNextPage = true;
    /**
     * Counts refreshes; a response to a request sent before the latest refresh is ignored.
     */
    private int refreshCount = 0;
    /**
     * Rows the adapter shows; replaced when page 1 arrives and appended to for later pages.
     */
    private List<MyUsModel> listModel = new ArrayList<MyUsModel>();
    private MyAdapter mMyAdapter = new MyAdapter();

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("FmFragmentUsdetail");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("FmFragmentUsdetail");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.us_detail);

        findViewById(R.id.titleBackButton).setOnClickListener(this);

        noDataText = (TextView) findViewById(R.id.noDataText);

        ((TextView) findViewById(R.id.titleText)).setText("消费明细");

        initListView();

        reloadList();

    }

    private void initListView() {
        myListView = (XListView) findViewById(R.id.myListView);
        myListView.setAdapter(mMyAdapter);
        myListView.setXListViewListener(this);
        myListView.setPullLoadEnable(true);
        myListView.setPullRefreshEnable(true);

        // Hides the footer content at start; the null check skips this when the layout has no view
        // with that id.
        if (findViewById(R.id.xlistview_footer_content) != null) {
            findViewById(R.id.xlistview_footer_content).setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        myListView.setRefreshTime("刚刚");
        pageNumber = 1;
        // Bumping the counter makes successful responses to requests sent before this refresh be
        // dropped, so an old page cannot land on the reset list.
        refreshCount++;
        reloadList();
    }

    @Override
    public void onLoadMore() {
        // Without more pages the spinners must still be stopped, or the footer would stay in its
        // loading state.
        if (hasNextPage) {
            reloadList();
        } else {
            myListView.stopRefresh();
            myListView.stopLoadMore();
        }
    }

    /**
     * 加载列表数据
     */
    private void reloadList() {
        // Remembers which refresh this request belongs to, for the check in onSuccess.
        final int requestRefresh = refreshCount;
        RequestParams params = BaseUtil.getBaseRequestParamsNoSign(this);
        params.put("page", pageNumber);
        params.put("limit", BaseUtil.pageSize);

        // Each sign entry is a parameter name followed by its value, so page 2 with a page size of
        // 10 gives "limit10" and "page2".
        String[] paramsArray = new String[3];
        paramsArray[0] = "limit" + BaseUtil.pageSize;
        paramsArray[1] = "page" + pageNumber;
        paramsArray[2] = "clientandroid";
        params.put("sign", BaseUtil.getSignNo(paramsArray));
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(BaseUtil.BASE_PATH + "user/moneyBillList", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                cancelLoadingDialog();
                myListView.stopRefresh();
                myListView.stopLoadMore();
                noDataText.setVisibility(View.VISIBLE);
                noDataText.setText("消费明细加载失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Sends string-body failures to the JSON failure path, so both show the same
                // failure text.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e("TAG", "response:" + response.toString());
                cancelLoadingDialog();
                // The loading dialog is already dismissed before this check, so a stale response
                // still closes it but changes nothing else.
                if (requestRefresh != refreshCount) {
                    return;
                }
                try {
                    myListView.stopRefresh();
                    myListView.stopLoadMore();
                    // Any code other than 200 shows the empty message and leaves the rows, page
                    // number and hasNextPage as they were.
                    if (response.getInt("code") != 200) {
                        noDataText.setVisibility(View.VISIBLE);
                        noDataText.setText("对不起，暂无消费明细哦~");
                        return;
                    }

                    MyUsParser parser = new MyUsParser();
                    List<MyUsModel> tempList = (List<MyUsModel>) parser.parser(response);
                    if (tempList != null && tempList.size() > 0) {

                        // Any value other than exactly "no" counts as another page.
                        hasNextPage = !parser.hasNextPage.equals("no");
                        if (pageNumber == 1) {
                            listModel.clear();
                            // On page 1 the parsed list replaces the old one; the clear above only
                            // empties the list object being dropped.
                            listModel = tempList;
                        } else {
                            listModel.addAll(tempList);
                        }

                        if (hasNextPage) {// 有下一页时页码加一
                            // If page 3 reports "no", pageNumber stays 3 and hasNextPage is false,
                            // so later load-more calls send no request.
                            pageNumber++;
                        }
                        mMyAdapter.notifyDataSetChanged();
                        noDataText.setVisibility(View.GONE);
                    } else {
                        hasNextPage = false;
                    }

                    // When the first page comes back empty, the old rows are cleared and the empty
                    // message is shown.
                    if (pageNumber == 1 && tempList.size() <= 0) {
                        listModel.clear();
                        mMyAdapter.notifyDataSetChanged();
                        noDataText.setVisibility(View.VISIBLE);
                    }

                    // The text is set every time; whether it shows depends on the visibility
                    // chosen above.
                    noDataText.setText("对不起，暂无消费明细哦~");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleBackButton:
                this.finish();
                break;

            default:
                break;
        }
    }


    static class ViewHolder {
        public TextView dateText;
        public TextView detailText;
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflation and view lookups run only when no recycled row is given; the holder
                // kept in the tag lets recycled rows skip findViewById.
                convertView = LayoutInflater.from(UsdetailActivity.this).inflate(R.layout.us_detail_list_item, null);
                holder.detailText = (TextView) convertView.findViewById(R.id.detail_text);
                holder.dateText = (TextView) convertView.findViewById(R.id.date_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MyUsModel model = listModel.get(position);
            // The money string is parsed as a double, which throws NumberFormatException if it is
            // not numeric, and passed with 100.0 and 2 to divString; the result sits between the
            // description and the 元 suffix.
            holder.detailText.setText(model.getFlag_desc() + BigDecimalUtil.divString(Double.parseDouble(model.getMoney()), 100.0, 2) + "元");
            holder.dateText.setText(model.getCreated());
            return convertView;
        }
    }

}
