/*
 * Bottom-anchored dialog as wide as the screen, with a content container and confirm and cancel
 * views that callers fill in and attach their own handlers to; tapping the view with id layout
 * dismisses it.
 */
package cn.dt.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import cn.dt.app.R;

public class PickerDialog extends Dialog{
	private RelativeLayout content;
	private View confirm ,cancel;
	
	public PickerDialog(Context context) {
		super(context , R.style.DialogWithAnimation);
		setContentView(R.layout.dialog_picker);
        getWindow().getAttributes().gravity = Gravity.BOTTOM;
        getWindow().getAttributes().width = context.getResources().getDisplayMetrics().widthPixels;
        // The attributes object is changed in place, and passing it back to setAttributes makes
        // the window apply the bottom gravity and the width.
        getWindow().setAttributes(getWindow().getAttributes());
		
        confirm = findViewById(R.id.confirm);
        cancel = findViewById(R.id.cancel);
        content = (RelativeLayout)findViewById(R.id.content);
        findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PickerDialog.this.dismiss();
			}
		});
	}
	
	public RelativeLayout getContent() {
		return content;
	}
	public View getCancel() {
		return cancel;
	}
	public View getConfirm() {
		return confirm;
	}
}
