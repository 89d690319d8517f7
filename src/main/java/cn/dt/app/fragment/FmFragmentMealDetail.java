/*
 * Shows one menu item's details: setData(MenuItemModel) stores the model, and the no-argument
 * setData later writes its name, prices, side dish text and staple food into the views bound in
 * onCreateView. onCreateView also builds image display options, and the back button pops the
 * fragment.
 */
package cn.dt.app.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dt.app.R;
import cn.dt.app.parser.MenuParser;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

public class FmFragmentMealDetail extends BaseFragment implements View.OnClickListener{
	private TextView mealName;
	private TextView officePriceText;
	private TextView priceText;

	private TextView subgridText;
	private TextView staplefoodText;
	
	private ImageView mealImage;
	/**
	 * Null until setData(MenuItemModel) is called; until then setData() changes nothing.
	 */
	private MenuParser.MenuItemModel  model;
	
	/**
	 * Built in onCreateView, so null before the view exists.
	 */
	DisplayImageOptions options;//图片参数
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FmFragmentMealDetail");  //统计页面
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd("FmFragmentMealDetail"); 
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_detail, null);
		
		mealName = (TextView)view.findViewById(R.id.mealName);
		officePriceText = (TextView)view.findViewById(R.id.officePriceText);
		priceText = (TextView)view.findViewById(R.id.priceText);
		subgridText = (TextView)view.findViewById(R.id.subgridText);
		staplefoodText = (TextView)view.findViewById(R.id.staplefoodText);
		mealImage = (ImageView)view.findViewById(R.id.mealImage);
		
		options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.image_empty_480_640)  //加载中默认显示图片
        .showImageForEmptyUri(R.drawable.image_empty_480_640) //无图时显示
        .showImageOnFail(R.drawable.image_empty_480_640)  //加载中发生错误显示图片
        .resetViewBeforeLoading(true)  //是否重置imageview
        .cacheOnDisk(true)  //图片缓存磁盘
        .imageScaleType(ImageScaleType.EXACTLY) //图片放大缩小设置EXACTLY:图像将被完全按比例缩小的目标大小 
        .bitmapConfig(Bitmap.Config.RGB_565) //像素设置
        .considerExifParams(true)  //图像旋转处理 
        .displayer(new RoundedBitmapDisplayer(0)) //是否可以为图片设计圆角弧度
        .build();
		
		view.findViewById(R.id.titleBackButton).setOnClickListener(this);
		
		return view;
	}

	@Override
	protected void setData() {
		// getView is used for the title, so this must run after onCreateView.
		if(model != null){
			((TextView)getView().findViewById(R.id.titleText)).setText(model.MDSE_NAME);
			// Names over 7 characters get size 22, others 26; an 8-character name shows at 22, a
			// 7-character one at 26.
			if(model.MDSE_NAME.length()>7){
				mealName.setTextSize(22);
			}else {
				mealName.setTextSize(26);
			}
			mealName.setText(model.MDSE_NAME);
			// The offer price is shown with the 售价： prefix and 元 suffix, while the purchase price
			// is shown raw.
			officePriceText.setText("售价："+model.OFFER_PRICE+"元");
			priceText.setText(model.PURCHASE_PRICE);
			// Joined with <br> and rendered as HTML so the subgrid detail and the small grid text
			// sit on separate lines.
			subgridText.setText(Html.fromHtml(model.MDSE_SUBGRID_DETAIL + "<br>" + model.MDSE_SMALLGRID));
			staplefoodText.setText(model.MDSE_STAPLEFOOD);
		}
	}

	public void setData(MenuParser.MenuItemModel model) {
		this.model = model;
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.titleBackButton:
			getFragmentManager().popBackStackImmediate();
			break;
		}
	}
}
