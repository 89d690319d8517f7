/*
 * Loads discover entries page by page from the activity/acList endpoint and shows each as an image
 * row in an XListView; tapping a row opens its URL in a web view through the main activity.
 * setData fills the list from the cache first, then requests the current page. pageNumber,
 * hasNextPage and refreshCount are shared by the refresh and load-more callbacks and the response
 * handler: a non-empty page moves pageNumber on, a pull refresh sets it back to 1, and the counter
 * lets the handler drop replies to requests sent before the latest refresh. A 401 code logs the
 * user out.
 */
package cn.dt.app.fragment.discover;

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
import cn.dt.app.fragment.BaseFragment;
import cn.dt.app.parser.FindParser;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.ObjectUtils;
import cn.dt.app.util.PhotoCache;
import cn.dt.app.util.ToastUtil;
import cn.dt.app.view.XListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged list of discover entries with pull-to-refresh and load-more; the list loaded so far is
 * cached under "find" and shown before the network answers.
 */
public class DiscoverFragment extends BaseFragment implements View.OnClickListener, XListView.IXListViewListener {
    private XListView findListView ;
    private  MyAdapter mMyAdapter;
    /**
     * Next page to request, starting at 1; it moves on only after a page with entries reports that
     * more pages exist.
     */
    private int pageNumber = 1 ;
    /**
     * Set from the parser after each non-empty page and cleared by an empty one; while false,
     * load-more only stops the footer spinner.
     */
    private boolean  hasNextPage = true;
    /**
     * Counts refreshes; a response to a request sent before the latest refresh is ignored.
     */
    private int refreshCount = 0 ;
    private List<FindParser.FindModel> listModel = new ArrayList<FindParser.FindModel>() ;
    private TextView noDataText ;
    DisplayImageOptions options ;

    public DiscoverFragment(){
        // The adapter is built before any view exists, so initListView can attach it as soon as
        // the list view is found.
        mMyAdapter = new MyAdapter() ;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.find,null);
        findListView = (XListView)view.findViewById(R.id.find_listView) ;
        noDataText = (TextView)view.findViewById(R.id.noDataText) ;
        options = initOptions(R.color.gray_3c3c3c, R.color.gray_3c3c3c, R.color.gray_3c3c3c, 0);
        ((TextView)view.findViewById(R.id.titleText)).setText("发现");//设置标题
        view.findViewById(R.id.titleBackButton).setOnClickListener(this);
        return view;
    }

    @Override
    protected void setData() {
        initListView();
        reloadList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleBackButton: // 返回
                // Pops this fragment off the back stack at once rather than scheduling the pop.
                getFragmentManager().popBackStackImmediate();
                break;
            default:
                break;
        }
    }

    private  void initListView(){
        // A list saved by an earlier successful load replaces listModel before the adapter is
        // attached, so rows show before the network answers; with no cache the list starts empty.
        Object readli = ObjectUtils.read(getActivity(), "find") ;
        if(readli != null){
            listModel.clear();
            listModel = (List<FindParser.FindModel>) readli ;
            Logger.e("initListView");
        }
        findListView.setAdapter(mMyAdapter);
        findListView.setXListViewListener(this);
        findListView.setPullLoadEnable(true);// 显示;
        findListView.setPullRefreshEnable(true);
        findListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Row positions arrive one higher than listModel indexes, so row 1 opens entry 0.
                FindParser.FindModel model = listModel.get(position-1) ;
                if(model != null){
                    mMainActivity.addFmWebViewNoCheckLogin(model.getTitle(), BaseUtil.getFindAddTsAgin(getActivity(),model.getUrl()),"tab01");//发现详情
                }
            }
        });
        // Hides the load-more footer content at start; the lookup is skipped when the layout has
        // no such view.
        if(getView().findViewById(R.id.xlistview_footer_content)!=null){
            getView().findViewById(R.id.xlistview_footer_content).setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        findListView.setRefreshTime("刚刚");
        // Pull-to-refresh restarts from page 1, and raising refreshCount makes any reply still
        // pending from an older request be ignored.
        pageNumber = 1 ;
        refreshCount ++ ;
        reloadList();
    }

    @Override
    public void onLoadMore() {
        // Load-more asks for pageNumber, which the last successful page already advanced.
        if(hasNextPage){// 加载下一页
            reloadList();
        }else{
            findListView.stopLoadMore();
        }
    }



    static class ViewHolder {
        public ImageView findImage ;
    }
    public  class  MyAdapter extends BaseAdapter {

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
            // A recycled row keeps its ViewHolder in the tag, so the image view is looked up only
            // when the row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.find_item,null);
                holder.findImage = (ImageView)convertView.findViewById(R.id.find_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            FindParser.FindModel mode =listModel.get(position) ;
             if(mode != null){
                 PhotoCache.CachePhtoto(mode.getImg_url(), getActivity(), holder.findImage, options, mMainActivity.imageLoader);
             }
            return convertView;
        }
    }

    public void reloadList() {
        // Records the refresh count at send time for onSuccess to compare. Example: a load-more
        // sent while the count is 0, followed by a pull refresh that raises it to 1, has its reply
        // dropped.
        final int requestRefresh = refreshCount ;
        RequestParams params = BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
        params.put("page", pageNumber);
        params.put("limit", BaseUtil.pageSize);
        params.put("Column", 1);

        // 签名参数须与请求参数一致
        String[] paramsArray = {"limit" + BaseUtil.pageSize,"Column1", "page" + pageNumber,
                "clientandroid"};
        params.put("sign", BaseUtil.getSignNo(paramsArray));
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(BaseUtil.BASE_PATH + "activity/acList", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // Failures stop both spinners and show a toast without consulting
                        // refreshCount.
                        findListView.stopRefresh();
                        findListView.stopLoadMore();
                        ToastUtil.showToastAllCustom(getActivity(),"发现加载失败！","tab01");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // A failure with a non-JSON body is passed to the JSON failure handler
                        // with a null body, so both kinds end the same way.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // Returns before stopping the spinners, leaving that to the reply of the
                        // newer request.
                        if(requestRefresh != refreshCount){
                            return;
                        }
                        Logger.json(response.toString());
                        try {
                            findListView.stopRefresh() ;
                            findListView.stopLoadMore() ;
                            // Any code other than 200 skips parsing and shows the server's message
                            // instead.
                            if (response.getInt("code") == 200) {
                                FindParser parser = new FindParser();
                                List<FindParser.FindModel> tempList = (List<FindParser.FindModel>) parser.parser(response);
                                if (tempList != null && tempList.size() > 0) {
                                    // Any value other than "no" counts as more pages being
                                    // available.
                                    hasNextPage  = parser.hasNextPage.equals("no") ? false : true ;
                                    // Page 1 replaces the list, whether it came from the cache or
                                    // from earlier pages; later pages are appended. Example: after
                                    // a refresh, page 1 with ten entries replaces the list, and
                                    // page 2 then adds its entries after them.
                                    if(pageNumber == 1){
                                        listModel.clear() ;
                                        listModel = tempList ;
                                    }else{
                                        listModel.addAll(tempList) ;
                                    }
                                    // The whole list loaded so far is cached, and initListView shows
                                    // it on the next start.
                                    ObjectUtils.setSave(getActivity(), "find", listModel) ;
                                    if(hasNextPage){//是否显示下一页
                                        // Example: page 1 returns entries and reports more pages,
                                        // so pageNumber becomes 2 and the next load-more fetches
                                        // page 2.
                                        pageNumber ++ ;
                                    }
                                    mMyAdapter.notifyDataSetChanged();
                                    noDataText.setVisibility(View.GONE);
                                } else {
                                    // An empty page ends paging and keeps the entries already
                                    // listed; the no-data text shows only when nothing is listed.
                                    hasNextPage = false ;
                                    if(listModel.isEmpty()){
                                        noDataText.setVisibility(View.VISIBLE);
                                        noDataText.setTextColor(Color.parseColor("#FFFFFF"));
                                        noDataText.setText("没有鲜食鲜事信息");
                                    }
                                }
                            } else {
                                // A 401 code shows the message under "tab04" and logs the user
                                // out; other codes only show the message.
                                if(response.getInt("code")==401){
                                    ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab04");
                                    AppUtil.exitLogin(mMainActivity);
                                }else{
                                    ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), "tab01");
                                }
                            }
                        } catch (JSONException e) {
                            // A reply missing the code or message key ends here, after both
                            // spinners have already stopped.
                            e.printStackTrace();
                        }

                    }
                });
    }
}
