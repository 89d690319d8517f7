/*
 * Stand-in for ShareSDK's PlatformListFakeActivity: only its share-button callback type is used.
 * The system share chooser does not say which app was picked, so the callback is never called.
 */
package cn.sharesdk.onekeyshare;

import java.util.List;

import android.view.View;

public class PlatformListFakeActivity {

	public interface OnShareButtonClickListener {
		void onClick(View v, List<Object> checkPlatforms);
	}
}
