/*
 * Stand-in for ShareSDK's OnekeyShare: the setters keep their values; show(Context) hands the title,
 * text and link to Android's share chooser (ACTION_SEND, text/plain). Images, comment, hidden
 * platforms and the view to share are kept but not sent.
 */
package cn.sharesdk.onekeyshare;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * disableSSOWhenAuthorize and the share-button listener are stored but never read in this stub,
 * whereas ShareSDK's OnekeyShare acts on both.
 */
public class OnekeyShare {

	private String title;
	private String titleUrl;
	private String text;
	private String url;
	private String comment;
	private String imagePath;
	private String imageUrl;
	private boolean disableSSO;
	private View viewToShare;
	private PlatformListFakeActivity.OnShareButtonClickListener shareButtonClickListener;
	private final List<String> hiddenPlatforms = new ArrayList<String>();

	public OnekeyShare() {
	}

	public void disableSSOWhenAuthorize() {
		disableSSO = true;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void addHiddenPlatform(String platform) {
		hiddenPlatforms.add(platform);
	}

	public void setViewToShare(View view) {
		viewToShare = view;
	}

	public void setOnShareButtonClickListener(PlatformListFakeActivity.OnShareButtonClickListener listener) {
		shareButtonClickListener = listener;
	}

	public void show(Context context) {
		String link = url != null ? url : titleUrl;
		StringBuilder body = new StringBuilder(text == null ? "" : text);
		// The link goes on its own line only when the text does not already contain it.
		if (link != null && body.indexOf(link) < 0) {
			if (body.length() > 0) {
				body.append('\n');
			}
			body.append(link);
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		if (title != null) {
			send.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		send.putExtra(Intent.EXTRA_TEXT, body.toString());
		Intent chooser = Intent.createChooser(send, title);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
