/*
 * Builds and opens the one-key share panel. Each public method initializes the share library with
 * the given context, configures a new OnekeyShare with title, text, comment and hidden platforms,
 * then calls show to display the platform picker. Apart from the singleton instance, nothing is
 * kept between calls.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.view.View;

import cn.dt.app.util.ContantValue;
import cn.sharesdk.framework.ShareSDK;

import com.orhanobut.logger.Logger;

import java.util.List;

public class ShareUtil {
    private static ShareUtil instance;

    private ShareUtil() {
    }

    /**
     * Creates the instance lazily on the first call and returns the same object afterwards; the
     * class holds no other state.
     */
    public static ShareUtil getInstance() {
        if (instance == null) {
            instance = new ShareUtil();
        }
        return instance;
    }

    /**
     * @param context
     * @param titleUrl   分享标题
     * @param content    分享文本，同时作为评论
     * @param shareMview 选择QQ分享时要分享的视图
     */
    public void share(Context context, String titleUrl, String content, final View shareMview) {


        // The library is initialized on every call before any OnekeyShare is configured, so
        // callers need no separate setup step.
        ShareSDK.initSDK(context);
        final OnekeyShare oks;
        oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();//关闭sso授权

        // The titleUrl argument is used as the share title, and the title link itself is cleared
        // to null.
        oks.setTitle(titleUrl);
        oks.setTitleUrl(null);
        oks.setComment(content);
        oks.setText(content);
        // This method hides four platforms from the picker, while showShare hides only three and
        // leaves QQ visible.
        oks.addHiddenPlatform("QZone");
        oks.addHiddenPlatform("ShortMessage");
        oks.addHiddenPlatform("Email");
        oks.addHiddenPlatform("QQ");

        // 选择QQ时分享视图
        oks.setOnShareButtonClickListener(new PlatformListFakeActivity.OnShareButtonClickListener() {
            @Override
            public void onClick(View v, List<Object> checkPlatforms) {
                // The size check avoids calling get(0) on an empty selection; the view is attached
                // only when the first checked platform equals the string QQ.
                if (checkPlatforms.size() > 0 && checkPlatforms.get(0).equals("QQ")) {
                    oks.setViewToShare(shareMview);
                }
                Logger.e("" + checkPlatforms);

            }
        });

        // 启动分享GUI
        oks.show(context);
    }

    /**
     * @param context
     * @param title     分享标题
     * @param titleUrl  标题链接
     * @param text      分享的内容文字
     * @param url       分享的链接
     * @param comment   分享的评论
     * @param siteUrl   未使用
     * @param imagePath 本地图片
     * @param imageUrl  网络图片
     * @param isShowAll 未使用
     */
    public void showShare(Context context, String title, String titleUrl, String text, String url, String comment, String siteUrl, String imagePath, String imageUrl, boolean isShowAll) {

        ShareSDK.initSDK(context);
        final OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();//关闭sso授权
        oks.setTitle(title);
        oks.addHiddenPlatform("QZone");
        oks.addHiddenPlatform("ShortMessage");
        oks.addHiddenPlatform("Email");
        oks.setTitleUrl(titleUrl);
        // 分享文本
        oks.setText(text);
        // Images are set only when the global ContantValue.isText flag is false; when it is true
        // the share carries only title, text, link and comment.
        if (!ContantValue.isText) {
            oks.setImagePath(imagePath);
            oks.setImageUrl(imageUrl);
            // 网络图片固定使用此地址
            oks.setImageUrl("http://img3.duitang.com/uploads/item/201605/06/20160506093146_LhSir.png");
        }
        oks.setUrl(url);
        oks.setComment(comment);
        // 启动分享GUI
        oks.show(context);
    }
}
