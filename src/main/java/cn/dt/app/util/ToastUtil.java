/*
 * Shows short toasts, falling back to AppUtil.ctx when the caller passes no context. Some variants
 * center the toast, and two insert the launcher icon ahead of the message in the toast's default
 * view. showToastAllCustom instead reuses one static toast built from the toast_custom layout on
 * its first call; later calls only change its text.
 */
package cn.dt.app.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dt.app.application.SQApplication;
import cn.dt.app.R;

/**
 * toast工具类
 *
 */
public class ToastUtil {
    public static Toast toast;
    public static TextView text = null;
    public static View layout = null;

    public static void showToast(Context context, String info) {

        if (context == null) {
            context = AppUtil.ctx;
        }

        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
    }

    public static void showImageToast11(Context context, String info) {

        if (context == null) {
            context = AppUtil.ctx;
        }

        Toast toast = Toast.makeText(context, info, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // Casts the default toast view to LinearLayout. Inserting at index 0 puts the icon before
        // the message text.
        LinearLayout toastView = (LinearLayout) toast.getView();
        ImageView imageCodeProject = new ImageView(context);
        imageCodeProject.setImageResource(R.drawable.ic_launcher);

        toastView.addView(imageCodeProject, 0);
        toast.show();
    }

    // 显示到中间 带头像
    public static void showImageToast(Context context, int id) {

        if (context == null) {
            context = AppUtil.ctx;
        }

        Toast toast = Toast.makeText(context, id, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        LinearLayout toastView = (LinearLayout) toast.getView();
        ImageView imageCodeProject = new ImageView(context);
        imageCodeProject.setImageResource(R.drawable.ic_launcher);

        toastView.addView(imageCodeProject, 0);
        toast.show();
    }


    public static void showToastCenter(Context context, int id) {

        if (context == null) {
            context = AppUtil.ctx;
        }

        Toast toast = Toast.makeText(context, id, Toast.LENGTH_SHORT);

        // Shifts the toast 10 pixels right and 10 pixels down from the center.
        toast.setGravity(Gravity.CENTER, 10, 10);
        toast.show();
    }

    public static void showToastAllCustom(Activity context, String info, String page) {

        // Any exception while building or showing the toast is printed, and no toast appears.
        try {

            // Built only once. The context from that first call stays in the static toast and
            // layout, and later calls just set new text and show it again.
            if (toast == null) {
                if (context == null) {
                    toast = new Toast(SQApplication.getInstacne());
                } else {
                    toast = new Toast(context);
                }
                //最终换算确定将toast居中的方法
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                layout = LayoutInflater.from(context == null
                        ? SQApplication.getInstacne() : context).inflate(
                        R.layout.toast_custom, null);
                text = (TextView) layout.findViewById(R.id.tipTextView);
            }

            text.setText(info);
            toast.setView(layout);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
