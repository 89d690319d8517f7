/*
 * Shows remote images through Universal Image Loader while keeping a local copy of each, named by
 * the MD5 of its URL with a .jp suffix. A SharedPreferences file maps each URL hash to the
 * Content-Length the server reported, and a cached file is used only if it is at least that long.
 * Lookup tries the app's private files directory, then a sanquan folder on external storage. On a
 * miss or a short file, the image is shown from the network and cacheImag downloads it again on a
 * background thread. CachePhtoto1 follows the same path but passes most display URLs through
 * BaseUtil.replaceIconPath.
 */
package cn.dt.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PhotoCache {
    /**
     * Created lazily by the first call to either display method. cacheImag uses it from its worker
     * thread, so a display method must run first.
     */
    private static SharedPreferences sp = null;

    //缓存图片
    public static void CachePhtoto(String ImageUrl, Context context, ImageView imageView, DisplayImageOptions options, ImageLoader imageLoader) {

        if (null == sp) {
            sp = context.getSharedPreferences("waitQu", Context.MODE_PRIVATE);
        }
        /*
        * 缓存图片的思路：
        * 先从自己定义的文件夹中读取文件
        * 如果没又再从SD存储卡中获取
        * 都没有就从网络获取，并且在子线程中开启，将图片下载下来，并且把它的大小和MD5值保持下来，给下次使用验证
        * 这样就可以实现缓存图片的功能了
        */
        String MD5ImageUrl = MD5.md5(ImageUrl);
        // The cache key is the hash of the full URL, so the same image under a different URL is
        // cached separately.
        File files = context.getFilesDir();
        File f = new File(files, MD5ImageUrl + ".jp");
        if (f.exists()) {//判断这个文件是否存在
            //从自定义文件夹中读取
            try {
                FileInputStream fis = new FileInputStream(f);//文件输入流
                // available() on a freshly opened FileInputStream gives the bytes left to read,
                // which serves here as the file size.
                long fileAvailable = fis.available();//文件可用的长度
                fis.close();
                //根据URL去取得他的大小
                String sps = sp.getString(MD5ImageUrl, "");
                // With no recorded length the file cannot be checked, so it is deleted and fetched
                // again.
                if ("".equals(sps)) {//如果为空就从网络获取
                    //同时清空这张图片的缓存
                    f.delete();
                    imageLoader.displayImage(ImageUrl, imageView, options);
                    //开始一个子线程重新下载这个图片
                    cacheImag(ImageUrl, context);//缓存图片的方法
                } else {
                    // A file shorter than the recorded Content-Length counts as a partial
                    // download, for example 40000 bytes against "52310". A non-numeric stored
                    // value makes parseLong throw; the catch prints it and nothing is displayed.
                    if (fileAvailable < Long.parseLong(sps)) {
                        //说明图片文件大小不正确，需要再去网络加载
                        //同时清空这张图片的缓存
                        f.delete();
                        imageLoader.displayImage(ImageUrl, imageView, options);

                        //开始一个子线程重新下载这个图片
                        cacheImag(ImageUrl, context);//缓存图片的方法

                    } else {//说明图片不需要重新下载
                        // The display path is built from AppSDUtil.appLocation rather than from
                        // the File f checked above.
                        imageLoader.displayImage("file://" + AppSDUtil.appLocation(context) + "/" + MD5ImageUrl + ".jp", imageView, options);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {//如果私有目录的文件不存在，那么就去SD存储卡中获取 判断是否有SD存储卡

            // Reached only when the private copy is missing. Without mounted external storage, the
            // image is shown from the network and downloaded again.
            if (SDUtils.hasSDCard()) {
                File sdcard = Environment.getExternalStorageDirectory();
                File sdcardFile = new File(sdcard, "sanquan");
                File f1 = new File(sdcardFile, MD5ImageUrl + ".jp");
                //判断这个文件是否存储
                if (f1.exists()) {
                    //从SD存储卡中加载
                    try {
                        FileInputStream fis = new FileInputStream(f1);//文件输入流
                        long fileAvailable = fis.available();//文件可用的长度
                        fis.close();
                        //根据URL取得他的大小
                        String sps = sp.getString(MD5ImageUrl, "");
                        if ("".equals(sps)) {//如果为空就从网络获取
                            //同时清空这张图片的缓存
                            f1.delete();
                            imageLoader.displayImage(ImageUrl, imageView, options);
                            //开始一个子线程重新下载这个图片
                            cacheImag(ImageUrl, context);//缓存图片的方法

                        } else {
                            if (fileAvailable < Long.parseLong(sps)) {
                                //说明图片文件大小不正确，需要再去网络加载
                                //同时清空这张图片的缓存
                                f1.delete();
                                imageLoader.displayImage(ImageUrl, imageView, options);

                                //开始一个子线程重新下载这个图片
                                cacheImag(ImageUrl, context);//缓存图片的方法

                            } else {//说明图片不需要重新下载
                                imageLoader.displayImage("file://" + AppSDUtil.sdLocation() + "/sanquan/" + MD5ImageUrl + ".jp", imageView, options);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Neither location has a copy, so the image is shown from the network and a
                    // download is started.
                    imageLoader.displayImage(ImageUrl, imageView, options);
                    //开始一个子线程重新下载这个图片
                    cacheImag(ImageUrl, context);//缓存图片的方法
                }

            } else {
                imageLoader.displayImage(ImageUrl, imageView, options);
                //开始一个子线程重新下载这个图片
                cacheImag(ImageUrl, context);//缓存图片的方法
            }
        }


    }

    public static void CachePhtoto1(String ImageUrl, Context context, ImageView imageView, DisplayImageOptions options, ImageLoader imageLoader) {

        if (null == sp) {
            sp = context.getSharedPreferences("waitQu", Context.MODE_PRIVATE);
        }
        /*
        * 缓存图片的思路：
        * 先从自己定义的文件夹中读取文件
        * 如果没又再从SD存储卡中获取
        * 都没有就从网络获取，并且在子线程中开启，将图片下载下来，并且把它的大小和MD5值保持下来，给下次使用验证
        * 这样就可以实现缓存图片的功能了
        */
        String MD5ImageUrl = MD5.md5(ImageUrl);
        File files = context.getFilesDir();
        File f = new File(files, MD5ImageUrl + ".jp");
        if (f.exists()) {//判断这个文件是否存在
            //从自定义文件夹中读取
            try {
                FileInputStream fis = new FileInputStream(f);//文件输入流
                long fileAvailable = fis.available();//文件可用的长度
                fis.close();
                //根据URL去取得他的大小
                String sps = sp.getString(MD5ImageUrl, "");
                if ("".equals(sps)) {//如果为空就从网络获取
                    //同时清空这张图片的缓存
                    f.delete();
                    // The network fallback requests the variant that replaceIconPath builds from
                    // the URL, while cacheImag still downloads, and keys the cache on, the
                    // unmodified URL.
                    imageLoader.displayImage(BaseUtil.replaceIconPath(ImageUrl, "140-140_general_order3"), imageView, options);
                    //开始一个子线程重新下载这个图片
                    cacheImag(ImageUrl, context);//缓存图片的方法
                } else {
                    if (fileAvailable < Long.parseLong(sps)) {
                        //说明图片文件大小不正确，需要再去网络加载
                        //同时清空这张图片的缓存
                        f.delete();
                        imageLoader.displayImage(BaseUtil.replaceIconPath(ImageUrl, "140-140_general_order3"), imageView, options);

                        //开始一个子线程重新下载这个图片
                        cacheImag(ImageUrl, context);//缓存图片的方法

                    } else {//说明图片不需要重新下载
                        // replaceIconPath is applied to the whole local path, so it rewrites the
                        // text between the first '_' and the last '.' of that path.
                        imageLoader.displayImage(BaseUtil.replaceIconPath("file://" + AppSDUtil.appLocation(context) + "/" +
                                MD5ImageUrl + ".jp", "140-140_general_order3"), imageView, options);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {//如果私有目录的文件不存在，那么就去SD存储卡中获取 判断是否有SD存储卡

            if (SDUtils.hasSDCard()) {
                File sdcard = Environment.getExternalStorageDirectory();
                File sdcardFile = new File(sdcard, "sanquan");
                File f1 = new File(sdcardFile, MD5ImageUrl + ".jp");
                //判断这个文件是否存储
                if (f1.exists()) {
                    //从SD存储卡中加载
                    try {
                        FileInputStream fis = new FileInputStream(f1);//文件输入流
                        long fileAvailable = fis.available();//文件可用的长度
                        fis.close();
                        //根据URL取得他的大小
                        String sps = sp.getString(MD5ImageUrl, "");
                        if ("".equals(sps)) {//如果为空就从网络获取
                            //同时清空这张图片的缓存
                            f1.delete();
                            imageLoader.displayImage(ImageUrl, imageView, options);
                            //开始一个子线程重新下载这个图片
                            cacheImag(ImageUrl, context);//缓存图片的方法

                        } else {
                            if (fileAvailable < Long.parseLong(sps)) {
                                //说明图片文件大小不正确，需要再去网络加载
                                //同时清空这张图片的缓存
                                f1.delete();
                                imageLoader.displayImage(ImageUrl, imageView, options);

                                //开始一个子线程重新下载这个图片
                                cacheImag(ImageUrl, context);//缓存图片的方法

                            } else {//说明图片不需要重新下载
                                imageLoader.displayImage(BaseUtil.replaceIconPath("file://" + AppSDUtil.sdLocation() + "/sanquan/" +
                                        MD5ImageUrl + ".jp", "140-140_general_order3"), imageView, options);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    imageLoader.displayImage(BaseUtil.replaceIconPath(ImageUrl, "140-140_general_order3"), imageView, options);
                    //开始一个子线程重新下载这个图片
                    cacheImag(ImageUrl, context);//缓存图片的方法
                }

            } else {
                imageLoader.displayImage(BaseUtil.replaceIconPath(ImageUrl, "140-140_general_order3"), imageView, options);
                //开始一个子线程重新下载这个图片
                cacheImag(ImageUrl, context);//缓存图片的方法
            }
        }


    }

    /**
     * 缓存图片的方法
     *
     * @param pic
     * @param context
     */
    private static void cacheImag(final String pic, final Context context) {
        // Each call starts a new thread. Two calls for the same URL write to the same file.
        new Thread() {
            @Override
            public void run() {
                try {
                    URL url = new URL(pic);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    try {
                    // Read and connect each time out after 5 seconds. A timeout is caught below,
                    // and nothing is cached.
                    conn.setReadTimeout(5000);
                    conn.setConnectTimeout(5000);
                    conn.connect();
                    int responeCode = conn.getResponseCode();//获取响应码

                    // Any status other than 200 stores no length and writes no file.
                    if (responeCode == 200) {
                        InputStream is = conn.getInputStream();
                        // getContentLength returns -1 when the server sends no length. That is
                        // stored as "-1", and because no file size is below -1, the copy is later
                        // accepted without a real check.
                        long length = conn.getContentLength();
                        // The length is committed before the body is written, so an interrupted
                        // download leaves a shorter file that the size check later rejects.
                        sp.edit().putString(MD5.md5(pic), length + "").commit();
                        File iamgeFile;
                        // Prefers external storage when it is mounted, creating the sanquan folder
                        // if needed, and otherwise uses the private files directory. These are the
                        // two places the display methods look.
                        if (SDUtils.hasSDCard()) {
                            File pai = Environment.getExternalStorageDirectory();
                            String path = pai + "/sanquan";
                            File file1 = new File(path);
                            if (!file1.exists()) {
                                file1.mkdirs();
                            }
                            iamgeFile = new File(file1, MD5.md5(pic) + ".jp");

                        } else {
                            iamgeFile = new File(context.getFilesDir(), MD5.md5(pic) + ".jp");
                        }
                        FileOutputStream fos = new FileOutputStream(iamgeFile);
                        try {
                            byte[] bytes = new byte[1024];
                            int len = 0;
                            while ((len = is.read(bytes)) != -1) {
                                fos.write(bytes, 0, len);//将图片写入缓存文件
                            }
                        } finally {
                            // Both streams are closed even if a write fails, and the outer finally
                            // always disconnects.
                            fos.close();
                            is.close();
                        }
                    }
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.start();
    }

}
