/*
 * Keeps the application Context in a static field and builds on it: text settings in the
 * SYS_PARAMS SharedPreferences, login state, a per-day search counter, loading dialogs and logout.
 * init must run before any settings or broadcast helper, since they all read ctx. Logout blanks
 * the stored login fields, resets the home and mine screens, the cart and the menu, and opens
 * LoginActivity.
 */
package cn.dt.app.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dt.app.AppFragmentManager;
import cn.dt.app.LoginActivity;
import cn.dt.app.R;
import cn.dt.app.fragment.home.HomePagerFragment;
import cn.dt.app.fragment.mine.MineFragment;
import cn.dt.app.manager.CartManager;
import cn.dt.app.manager.MenuManager;

/**
 *应用通用工具
 */
public class AppUtil {
	public static Context ctx;
	
	/**
	 * Consumes the first Back press (repeat count 0), so a dialog using this listener stays open.
	 * Held-down repeats and all other keys fall through.
	 */
	static DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                return true;
            } else {
                return false;
            }
        }
    };
	public static void init(Context app){
		// Only the first call made while ctx is null stores a context; later calls leave it
		// unchanged.
		if(AppUtil.ctx == null){
			AppUtil.ctx = app;	
		}
	}
	public static final String SYS_PARAMS = "SYS_PARAMS";
	public static SharedPreferences getConfig() {
		// Mode 0 is Context.MODE_PRIVATE.
		return ctx.getSharedPreferences(SYS_PARAMS, 0);
	}

	/**
	 * This only stages the value on the editor; the caller must commit or apply it.
	 */
	public static void saveParam(SharedPreferences.Editor db, String code, String value) {

		db.putString(code, value);
	}

	/**
	 * Every value is stored as text: null becomes "", and anything else goes through string
	 * concatenation, so Integer 5 becomes "5". commit sits in finally, so the edit is written
	 * synchronously on each call.
	 */
	public static void saveParam(String code, Object value) {
		SharedPreferences sp = getConfig();
		SharedPreferences.Editor tx = sp.edit();
		try {
			saveParam(tx, code, value == null ? "" : (value + ""));
		} finally {
			tx.commit();
		}
	}
	public static String getParam(String code, String defaultValue) {
		
		SharedPreferences sp = getConfig();
		return sp.getString(code, defaultValue);
	}
	public static boolean isLogin(){
		String u=getParam("LoginUID", "");
		// A user counts as logged in when StringUtil.isEmpty rejects LoginUID; exitLogin resets it
		// to "".
		return !StringUtil.isEmpty(u);
	}
	public static int getIntParam(String code, int defaultValue) {
		SharedPreferences sp = getConfig();
		// getInt works only for keys stored as ints. saveParam stores strings, and getInt on a
		// string key throws ClassCastException.
		return sp.getInt(code, defaultValue);
	}
	
	/**
	 * loading dialog
	 * @param context
	 * @param title
	 * @param msg
	 * @param fromPage
	 * @return
	 */
	public static Dialog createLoadingDialog(Context context, String title, String msg, String fromPage) {			  
		// 首先得到整个View			  
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null); 
		// 获取整个布局			  
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view); 
		// 页面中的Img    
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.loadingImg);
		//实例化tipTextView
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView); // 提示文字
		// 加载动画			  
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading);  
		//使用ImageView显示动画      
		// 给ImageView添加上述动画设置      
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		//为提示控件绑定值
		tipTextView.setText(msg);					   
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog); // 创建自定义样式dialog  
        loadingDialog.setCanceledOnTouchOutside(false); //不可以点击外部取消
        // Back cancels this dialog, but an outside tap does not, so the spinner stays until
        // dismissed or Back is pressed.
        loadingDialog.setCancelable(true); // 可以用"返回键"取消    		
        loadingDialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT)); 
        return loadingDialog;    
    }
	
	/**
	 * loading dialog can with button event
	 * @param context
	 * @param title
	 * @param msg
	 * @param fromPage
	 * @return
	 */
	public static Dialog createLoadingBtnDialog(Context context, String title, String msg, String confirmBtn, String cancelBtn, String fromPage, View.OnClickListener confirmBtnListener, View.OnClickListener cancelBtnListener, boolean isShowConfirmBtn, boolean isShowCancelBtn) {			  
		// 首先得到整个View			  
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog_btn, null); 
		// 获取整个布局			  
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view); 
		//实例化
        Button dialogConfirmBtn = (Button) v.findViewById(R.id.dialogConfirmBtn);
        Button dialogCancelBtn = (Button) v.findViewById(R.id.dialogCancelBtn);
        //写入按钮上面的文字
        dialogConfirmBtn.setText(confirmBtn);
        dialogCancelBtn.setText(cancelBtn);
        //按钮事件
        dialogConfirmBtn.setOnClickListener(confirmBtnListener);
        dialogCancelBtn.setOnClickListener(cancelBtnListener);
        //是否显示按钮
        if (!isShowConfirmBtn) {
        	// GONE also takes the button out of the layout, so it leaves no blank space.
        	dialogConfirmBtn.setVisibility(View.GONE);
        }
        if (!isShowCancelBtn) {
        	dialogCancelBtn.setVisibility(View.GONE);
        }
		//实例化tipTextView
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView); // 提示文字
		//为提示控件绑定值
		tipTextView.setText(msg);
		// 创建自定义样式dialog		   
        Dialog loadingBtnDialog = new Dialog(context, R.style.loading_dialog); 
		// 点击外部可取消,"返回键"不可取消
		loadingBtnDialog.setCanceledOnTouchOutside(true); 
        loadingBtnDialog.setCancelable(false); 
        loadingBtnDialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT)); 
        return loadingBtnDialog;  
    }
	
	/**
	 * 取消正在显示的dialog
	 * @param loadingBtnDialog
	 */
	public static void cancelLoadingBtnDialog(Dialog loadingBtnDialog) {			
        //取消dialog
		if (loadingBtnDialog != null && loadingBtnDialog.isShowing())
		{
			loadingBtnDialog.dismiss();
		}
    }
	
	public static boolean getTodaySearchNum(){
		// The counter is keyed by today's date string, so it starts from "0" each day. It returns
		// true while the count is at most 4, so if saveTodaySearchNum runs after each search,
		// counts 0 to 4 allow one and 5 blocks.
		return Integer.parseInt(getParam(DateUtil.getCurrentDate(), "0"))<=4;
	}
	
	public static void saveTodaySearchNum(){
		// The count is read, increased by one and written back as text. A non-numeric stored value
		// throws NumberFormatException, and the keys of past days remain in the preferences.
		int num = Integer.parseInt(getParam(DateUtil.getCurrentDate(), "0"))+1;
		saveParam(DateUtil.getCurrentDate(), ""+num);
	}
	
	public static void exitLogin(Context ctx){
		// The parameter ctx hides the static field, so LoginActivity starts from the caller's
		// context. Each saveParam commits separately, one write per field.
		AppUtil.saveParam("LoginUID", "");
		AppUtil.saveParam("LoginPW", "");
		AppUtil.saveParam("RegisterUID", "");
		
		AppUtil.saveParam("LoginBMonth", "");
		AppUtil.saveParam("LoginBDay", "");
		AppUtil.saveParam("LoginNickname", "");
		AppUtil.saveParam("LoginAge", "");
		AppUtil.saveParam("LoginTaste", "");
		AppUtil.saveParam("LoginAdress", "");
		AppUtil.saveParam("LoginSex", "");
		AppUtil.saveParam("LoginAvatar", "");
		AppUtil.saveParam("LoginPHONE", "");
		AppUtil.saveParam("LoginIsReward", "");
		// Each fragment is refreshed only if the manager still holds it. The cart is cleared
		// before the login screen is started, and the menu after.
		HomePagerFragment fm01=(HomePagerFragment) AppFragmentManager.getAppManager().getStracFragment(HomePagerFragment.class);
		if(fm01!=null){
			fm01.reloadList();
			fm01.clear();
		}
		MineFragment fm04=(MineFragment) AppFragmentManager.getAppManager().getStracFragment(MineFragment.class);
		if(fm04!=null){
			fm04.clear();
		}
		CartManager.getInstance().clearAll();
		Intent	intent2=new Intent(ctx,LoginActivity.class);
		ctx.startActivity(intent2);
		MenuManager.getInstance().clearAll();
	}
	
}
