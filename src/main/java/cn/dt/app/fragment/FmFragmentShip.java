/*
 * Confirms pickup of a not-taken meal order at a vending point. The caller stores the order model,
 * the order ids and the originating page through the three-argument setData, and the view shows
 * the node name with its inner code and the address. The ship button posts a signed request to
 * order/ship; while it is in flight, the button is unclickable and a loading dialog shows. A reply
 * with code 200 plays a 6.5-second animation, then refreshes the not-taken list and the order
 * screens and pops this fragment off the back stack. Any other outcome leaves the page open and
 * shows a toast.
 */
package cn.dt.app.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dt.app.AppFragmentManager;
import cn.dt.app.R;
import cn.dt.app.parser.NoTakeMealParser;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.ToastUtil;
import cn.dt.app.view.GifMovieView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class FmFragmentShip extends BaseFragment implements View.OnClickListener {

    private TextView mealNameInnerCode;
    private TextView mealAddress;
    private TextView shipBut;
    private String ids;
    private LinearLayout titleLayout;

    private TextView titleText;
    private LinearLayout shipAnimLayout;
    private GifMovieView shipGif;
    private LinearLayout shipBgLayout;

    /**
     * Tag passed to every dialog and toast this page shows; it is "tab04" unless the caller
     * supplies another one through setData.
     */
    private String fromPage = "tab04";


    /**
     * Order being shipped; getMeal reads food_date and inner_code from it, so it must be stored
     * before the ship button is pressed.
     */
    private NoTakeMealParser.NoTakeMealModel model;

    public FmFragmentShip() {
        super();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("FmFragmentShip"); // 统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("FmFragmentShip");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ship, null);
        mealNameInnerCode = (TextView) view.findViewById(R.id.mealNameInnerCode);
        mealAddress = (TextView) view.findViewById(R.id.mealAddress);
        shipAnimLayout = (LinearLayout) view.findViewById(R.id.shipAnimLayout);
        shipBgLayout = (LinearLayout) view.findViewById(R.id.shipBgLayout);

        shipGif = (GifMovieView) view.findViewById(R.id.shipGif);

        titleLayout = (LinearLayout) view.findViewById(R.id.title);
        view.findViewById(R.id.titleBackButton).setOnClickListener(this);

        shipBut = (TextView) view.findViewById(R.id.shipBut);
        shipBut.setOnClickListener(this);

        titleText = (TextView) view.findViewById(R.id.titleText);
        titleText.setText("订单出货");
        return view;
    }


    @Override
    protected void setData() {
        // Fills the labels from the model stored by the three-argument setData; node "A" with
        // inner code "3" shows as "A#3". Concatenating an empty string makes a null address show
        // as the text null.
        if (model != null) {
            mealNameInnerCode.setText(model.node_name + "#" + model.inner_code);
            mealAddress.setText(model.node_address + "");
        }
    }


    /**
     * Only stores the values; the labels are filled by the no-argument setData, which reads these
     * fields.
     */
    public void setData(NoTakeMealParser.NoTakeMealModel model, String ids, String fromPage) {
        this.model = model;
        this.ids = ids;
        this.fromPage = fromPage;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleBackButton:
                // Leaves without shipping, popping this fragment synchronously.
                this.getFragmentManager().popBackStackImmediate();
                break;
            case R.id.shipBut:
                getMeal();
                break;
            default:
                break;
        }
    }

    private void getMeal() {
        // Blocks repeat taps so the same order is not posted twice; both failure paths and
        // onSuccess make the button clickable again.
        shipBut.setClickable(false);
        RequestParams rp = BaseUtil.getBaseRequestParamsNoSign(getActivity());

        rp.put("order_ids", ids);
        rp.put("food_date", model.food_date);
        rp.put("inner_code", model.inner_code);

        //sign的参数
        String[] signStr = new String[]{
                "order_ids" + ids, "clientandroid",
                "food_date" + model.food_date, "inner_code" + model.inner_code
        };
        // The signature covers key+value pairs matching the three posted parameters plus the fixed
        // "clientandroid" entry, so any change to a posted key or value needs the same change in
        // signStr.
        rp.put("sign", BaseUtil.getSignNo(signStr));
        AsyncHttpClient client = new AsyncHttpClient();
        // The dialog opens before the post, and every response callback below cancels it.
        createLoadingDialog("提示", "努力请求中...", fromPage);
        client.post(BaseUtil.BASE_PATH + "order/ship", rp, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                cancelLoadingDialog();
                ToastUtil.showToastAllCustom(getActivity(), "出货失败", fromPage);
                shipBut.setClickable(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure with a non-JSON body is routed to the JSON overload with a null body,
                // so both failure kinds share one cleanup: dialog closed, toast shown, button
                // re-enabled.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                cancelLoadingDialog();
                shipBut.setClickable(true);

                try {
                    // An HTTP success still counts as a failure unless the body's code is 200;
                    // then the server's message is shown and the page stays. A missing code or
                    // message key throws JSONException, which is only printed.
                    if (response.getInt("code") != 200) {
                        ToastUtil.showToastAllCustom(getActivity(), response.getString("message"), fromPage);
                    } else {
                        shipAnimLayout.setVisibility(View.VISIBLE);
                        shipGif.setMovieResource(R.drawable.ship_anim);
                        // The delay below uses the same 6500 ms, so the overlay is hidden and the
                        // page closed when the animation's set time ends.
                        shipGif.setMovieTime(6500);

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                shipAnimLayout.setVisibility(View.GONE);
                                // Refreshes the not-taken list only if the manager still holds
                                // that fragment, and the order screens through "orderRefresh". An
                                // orderId of "-1" reloads the whole list; any other value reloads
                                // the current list.
                                FmFragmentNotTakeMeal fm = (FmFragmentNotTakeMeal) AppFragmentManager.getAppManager().getStracFragment(FmFragmentNotTakeMeal.class);
                                if (fm != null) {
                                    if ("-1".equals(fm.orderId)) {
                                        fm.reloadList();
                                    } else {
                                        fm.reloadCurrList();
                                    }
                                }
                                EventBus.getDefault().post("orderRefresh"); // 待取餐等订单页
                                // After the wait the fragment may no longer be attached, or its
                                // state may already be saved; the exception is printed instead of
                                // escaping the Runnable.
                                try {
                                    getFragmentManager().popBackStackImmediate();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 6500);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }


}
