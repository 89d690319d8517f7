/*
 * Invoice request screen: it loads the amount and order ids that can still be invoiced from
 * usercenter/availableInvoice, shows that amount, then checks the title, address, recipient and
 * mobile fields and posts them with those order ids to user/applyInvoice. The first request stores
 * its results in moneyNum and order_ids, and the second request reads order_ids, so submitting
 * before the load finishes sends its initial value. Two RelativeLayouts are swapped by visibility
 * to switch between the form and an invoice detail view, and two radio buttons pick the send type.
 * Both requests sign their parameters by passing name-plus-value strings to BaseUtil.getSignNo,
 * and both dismiss the loading dialog on each reply and failure callback.
 */
package cn.dt.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.model.InvoiceModel;
import cn.dt.app.parser.InvoiceDetailParser;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.BaseUtil;
import cn.dt.app.util.BigDecimalUtil;
import cn.dt.app.util.CommonUtil;
import cn.dt.app.util.StringUtil;
import cn.dt.app.util.ToastUtil;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开具发票
 */
public class FmFragmentInvoice extends BaseFragment implements View.OnClickListener, View.OnTouchListener{
	/**
	 * Form inputs; all four are read on submit and also have the keyboard hidden for them in
	 * onTouch.
	 */
	private EditText invoiceEditTitle;
	private EditText invoiceEditAddress;
	private EditText invoiceEditPerson;
	private EditText invoiceEditMobile;
	private ListView myListView;
	/**
	 * Send-type choice: invoiceSendTypeED checked means 快递, anything else means 平邮; onClick keeps
	 * the two buttons exclusive.
	 */
	private RadioButton invoiceSendType;
	private RadioButton invoiceSendTypeED;
	private CheckBox checkAll;
	
	private TextView titleText;
	private TextView titleText1;
	private TextView noDataText;
	private TextView countMoney;
	private TextView invoiceCountMoney;
	
	
	/**
	 * invoiceLayout holds the form and invoiceLayout1 the detail view; onClick always shows one
	 * and hides the other.
	 */
	private RelativeLayout invoiceLayout;
	private RelativeLayout invoiceLayout1;
	
	private LinearLayout invoiceDetailLayout;
	
	private boolean checkAllFlag = true; //全选标记
	
	
	/**
	 * Detail rows; onClick only switches to the detail view when this list is non-empty, and
	 * parseList regroups it in place.
	 */
	private List<InvoiceDetailParser.InvoiceDetailModel> listModel = new ArrayList<InvoiceDetailParser.InvoiceDetailModel>();
	
	/**
	 * Invoiceable amount as display text; stays "0.00" until reloadList gets a 200 reply.
	 */
	private String moneyNum = "0.00";//开具发票
	
	/**
	 * Order ids from the server, sent unchanged as Order_ids by confirmButtonClicked; "0" until
	 * loaded.
	 */
	private String order_ids = "0";//开具发票
	@Override
	public void onResume() {
		super.onResume();
		// The page name must match the one passed to onPageEnd in onPause so the analytics can
		// pair start and end.
		MobclickAgent.onPageStart("FmFragmentInvoice"); //统计页面
		
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd("FmFragmentInvoice"); 
	}
	@Override
	protected void setData() {
		titleText.setText("开具发票");
		titleText1.setText("发票明细");
		reloadList();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.invoice, null);
		// Views are looked up once here; every other method uses these fields and assumes this has
		// already run.
		invoiceEditTitle = (EditText)view.findViewById(R.id.invoiceEditTitle);
		invoiceEditAddress = (EditText)view.findViewById(R.id.invoiceEditAddress);
		invoiceEditPerson = (EditText)view.findViewById(R.id.invoiceEditPerson);
		invoiceEditMobile = (EditText)view.findViewById(R.id.invoiceEditMobile);
		myListView = (ListView)view.findViewById(R.id.myListView);
		invoiceSendType = (RadioButton)view.findViewById(R.id.invoiceSendType);
		invoiceSendTypeED = (RadioButton)view.findViewById(R.id.invoiceSendTypeED);
		titleText = (TextView)view.findViewById(R.id.titleText);
		noDataText = (TextView)view.findViewById(R.id.noDataText);
		countMoney = (TextView)view.findViewById(R.id.countMoney);
		invoiceCountMoney = (TextView)view.findViewById(R.id.invoiceCountMoney);
		titleText1 = (TextView)view.findViewById(R.id.titleText1);
		invoiceLayout1 = (RelativeLayout)view.findViewById(R.id.invoiceLayout1);
		invoiceLayout = (RelativeLayout)view.findViewById(R.id.invoiceLayout);
		checkAll = (CheckBox)view.findViewById(R.id.checkAll);
		invoiceDetailLayout = (LinearLayout)view.findViewById(R.id.invoiceDetailLayout);
		
		
		// Both radio buttons route to onClick, which unchecks the partner button.
		view.findViewById(R.id.invoiceSendType).setOnClickListener(this);
		view.findViewById(R.id.invoiceSendTypeED).setOnClickListener(this);
		
		view.findViewById(R.id.confirmButton).setOnClickListener(this);
		view.findViewById(R.id.confirmBackButton).setOnClickListener(this);
		
		view.findViewById(R.id.titleBackButton).setOnClickListener(this);
		view.findViewById(R.id.titleBackButton1).setOnClickListener(this);
		
		// Touching the scroll view hides the keyboard through onTouch.
		view.findViewById(R.id.scrollView).setOnTouchListener(this);
		
		return view;
	}


	/**
	 * Posts page 1 with limit 300; on a 200 reply the data object gives the total money and the
	 * order id string used later on submit.
	 */
	private void reloadList(){
		RequestParams params =BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
		params.put("page", 1);
		params.put("limit", 300);
		
		// The signed strings carry the same page and limit values as the params above, so a change
		// to either has to be made in both places.
		String [] temp = {
				"limit"+300,
				"page"+1,
				"clientandroid"
		};
		params.put("sign", BaseUtil.getSignNo(temp));
		
		AsyncHttpClient httpClient = new AsyncHttpClient();
		createLoadingDialog("提示","努力加载中...","tab04");
		httpClient.post(BaseUtil.BASE_PATH + "usercenter/availableInvoice", params, new JsonHttpResponseHandler(){
			
			
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				cancelLoadingDialog();
				ToastUtil.showToastAllCustom(getActivity(), "发票明细加载失败","tab04");
			}
			
			// Replies that are not JSON land here and are handed to the JSON overload with a null
			// body, so both paths share the dialog dismissal and the toast.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				cancelLoadingDialog();
				try {
					// Among failing codes only 401 is acted on: it shows the server message and
					// logs the user out; any other non-200 code leaves moneyNum and the label as
					// they were.
					if(response.getInt("code") != 200){
						if(response.getInt("code") == 401){
							ToastUtil.showToastAllCustom(getActivity(), response.getString("message"),"tab04");
							AppUtil.exitLogin(mMainActivity);
						}
					}else{
						JSONObject  temp = response.getJSONObject("data");
						// optLong yields 0 when money is missing; divString gets that value, 100.0
						// and a scale of 2, and its string is what moneyNum and the label hold.
						moneyNum = BigDecimalUtil.divString(temp.optLong("money"), 100.0, 2);
						// getString throws if order_ids is absent; the catch below then skips the
						// label update even though moneyNum was already changed.
						order_ids = temp.getString("order_ids");
						invoiceCountMoney.setText("￥"+moneyNum);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.confirmButton:
			confirmButtonClicked();
			break;
		case R.id.invoiceDetailLayout:
			if(listModel != null && listModel.size()>0){
				invoiceLayout.setVisibility(View.GONE);
				invoiceLayout1.setVisibility(View.VISIBLE);
			}else{
				ToastUtil.showToastAllCustom(mMainActivity, "暂无可申请发票订单", "tab04");
			}
			break;
		case R.id.invoiceSendType:
			// Clearing the other button first makes the two act as one choice; the branch below
			// leaves the clicked button in the state the click gave it.
			invoiceSendTypeED.setChecked(false);
			if(!invoiceSendType.isChecked()){
				invoiceSendType.setChecked(false);
			}else{
				invoiceSendType.setChecked(true);
			}
			break;
		case R.id.invoiceSendTypeED:
			invoiceSendType.setChecked(false);
			if(!invoiceSendTypeED.isChecked()){
				invoiceSendTypeED.setChecked(false);
			}else{
				invoiceSendTypeED.setChecked(true);
			}
			break;
		// Both back buttons on the detail view return to the form without leaving the fragment.
		case R.id.titleBackButton1:
			invoiceLayout1.setVisibility(View.GONE);
			invoiceLayout.setVisibility(View.VISIBLE);
			
			break;
		case R.id.confirmBackButton:
			invoiceLayout1.setVisibility(View.GONE);
			invoiceLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.titleBackButton:
			// The keyboard is hidden before popping so it does not stay open over the previous
			// screen.
			CommonUtil.setHideInputMethod(mMainActivity);
			getFragmentManager().popBackStackImmediate();
			break;
		}
	}
	
	/**
	 * Checks fields in order and stops at the first failure with its own toast: title, address and
	 * recipient must be non-empty and the mobile must pass StringUtil.isMobile; only then is the
	 * request sent.
	 */
	private void confirmButtonClicked(){
		String title = invoiceEditTitle.getText().toString();
		if(StringUtil.isEmpty(title)){
			ToastUtil.showToastAllCustom(mMainActivity, "抬头不能为空", "tab04");
		}else {
			String address = invoiceEditAddress.getText().toString();
			if(StringUtil.isEmpty(address)){
				ToastUtil.showToastAllCustom(mMainActivity, "地址邮编不能为空", "tab04");
			}else {
				String person = invoiceEditPerson.getText().toString();
				if(StringUtil.isEmpty(person)){
					ToastUtil.showToastAllCustom(mMainActivity, "收件人不能为空", "tab04");
				}else {
					String mobile = invoiceEditMobile.getText().toString();
					if(!StringUtil.isMobile(mobile)){
						ToastUtil.showToastAllCustom(mMainActivity, "手机号码格式不正确", "tab04");
					}else {
						// With neither radio button checked the type stays 平邮.
						String sendType = "平邮";
						if(invoiceSendTypeED.isChecked()){
							sendType = "快递";
						}
						
						RequestParams params =BaseUtil.getBaseRequestParamsNoSign(mMainActivity);
						params.put("Order_ids", order_ids);
						params.put("InvoiceName", title);
						params.put("Address", address);
						params.put("RealName", person);
						params.put("Mobileno", mobile);
						params.put("SendType", sendType);
						
						// Each signed entry is a parameter name joined to its value, ending with
						// clientandroid; they are built from the same local variables as the
						// params above.
						String [] temp = {
								"InvoiceName"+title,
								"Address"+address,
								"RealName"+person,
								"Mobileno"+mobile,
								"SendType"+sendType,
								"Order_ids"+order_ids,
								"clientandroid"
						};
						params.put("sign", BaseUtil.getSignNo(temp));
						
						AsyncHttpClient httpClient = new AsyncHttpClient();
						createLoadingDialog("提示","努力提交中...","tab04");
						httpClient.post(BaseUtil.BASE_PATH + "user/applyInvoice", params, new JsonHttpResponseHandler(){
							@Override
							public void onFailure(int statusCode, Header[] headers,
									Throwable throwable, JSONObject errorResponse) {
								super.onFailure(statusCode, headers, throwable, errorResponse);
								cancelLoadingDialog();
								ToastUtil.showToastAllCustom(getActivity(), "申请失败","tab04");
							}
									
							@Override
							public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
								onFailure(statusCode, headers, throwable, (JSONObject) null);
							}
									
							@Override
							public void onSuccess(int statusCode, Header[] headers,
									JSONObject response) {
								super.onSuccess(statusCode, headers, response);
								try {
									cancelLoadingDialog();
									// A non-200 code shows the server's message and keeps the form
									// filled so the user can correct it; 200 toasts success and
									// pops this fragment.
									if(response.getInt("code") != 200){
										ToastUtil.showToastAllCustom(getActivity(), response.getString("message"),"tab04");
									}else{
										ToastUtil.showToastAllCustom(getActivity(), "申请成功","tab04");
										getFragmentManager().popBackStackImmediate();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});	
					}
				}
			}
		}
	}
	
	/**
	 * Regroups listModel by parent_id into one row per group. The first model of each group is
	 * reused, not copied, and gets the group's product names joined with <br/>, the sum of
	 * pay_price and the order ids each followed by a comma. For example, two rows with parent_id
	 * "7", pay_price 10.5 and 4.5 and order ids 1 and 2 become one row with theOrderMoney 15.0 and
	 * ids "1,2,". Groups come back in HashMap order, not input order.
	 */
	public void parseList(){
		List<InvoiceDetailParser.InvoiceDetailModel> tempListModel= new ArrayList<InvoiceDetailParser.InvoiceDetailModel>();
		Map<String,List<InvoiceDetailParser.InvoiceDetailModel>>  tempMap = new  HashMap<String,List<InvoiceDetailParser.InvoiceDetailModel>>();
		int len = listModel.size();
		for(int i = 0; i < len ; i++){
			InvoiceDetailParser.InvoiceDetailModel  m = listModel.get(i);
			// Rows sharing a parent_id are appended to the same list, so each key ends with one
			// list holding all its rows.
			List<InvoiceDetailParser.InvoiceDetailModel> mapListModel = tempMap.get(m.parent_id);
			if(mapListModel == null){
				mapListModel = new ArrayList<InvoiceDetailParser.InvoiceDetailModel>();
			}
			mapListModel.add(m);
			tempMap.put(m.parent_id, mapListModel);
		}
		// The source list is emptied before grouped rows are added back, so afterwards it holds
		// only one row per parent_id.
		listModel.clear();
		
		Iterator<Map.Entry<String, List<InvoiceDetailParser.InvoiceDetailModel>>> it = tempMap.entrySet().iterator();  
		while (it.hasNext()) {  
			tempListModel.clear();
		    Map.Entry<String, List<InvoiceDetailParser.InvoiceDetailModel>> entry = it.next();  
		    entry.getKey();
		    tempListModel = entry.getValue();
		    
		    InvoiceDetailParser.InvoiceDetailModel currModel = new InvoiceDetailParser.InvoiceDetailModel();
		    StringBuilder mealNameSb = new StringBuilder();
		    StringBuilder ids = new StringBuilder();//订单IDS
		    double countMoney = 0;
		    for(int i = 0; i < tempListModel.size() ;i++){
		    	if(i == 0){
		    		currModel = tempListModel.get(i);
		    	}
		    	mealNameSb.append(tempListModel.get(i).mdse_name + "<br/>");
		    	countMoney += tempListModel.get(i).pay_price ;
		    	ids.append(tempListModel.get(i).order_id + ",");
		    }
		    currModel.theOrderMdseNames = mealNameSb.toString();
		    currModel.theOrderMoney = countMoney;
		    currModel.ids = ids.toString();
		    listModel.add(currModel);
		}  
	}

	
	/**
	 * 开具发票
	 * 可发票订单数据刷新接口
	 */
	public interface InvoiceDataInterface{
		void invoiceData(InvoiceModel invoice);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);   
		   
		   imm.hideSoftInputFromWindow(invoiceEditTitle.getWindowToken(),0);  
		   imm.hideSoftInputFromWindow(invoiceEditAddress.getWindowToken(),0);  
		   imm.hideSoftInputFromWindow(invoiceEditPerson.getWindowToken(),0); 
		   imm.hideSoftInputFromWindow(invoiceEditMobile.getWindowToken(),0);  
		return false;
	}
	
}
