/*
 * Static state shared by the payment request code: the pool, the HttpTask in flight and the server
 * reply. netResult and currentHttpTask are volatile because the AsyncTask thread polls them while
 * other threads write them.
 */
package cn.dt.app.pay.ums;

public class UmsGlobalInfo {
	
	public static boolean isCancelThread = false;
	
	//网络任务队列
	public static TaskExecutor taskExecutor;
	
	//当前正在进行的网络任务
	public static volatile HttpTask currentHttpTask;
	
	//服务器上面的时间
	public static String netTimestamp = "";
	
	//服务器上面图片的时间
	public static String netTimestampForImg = "";
	
	//服务器响应到的网络内容
	public static volatile String netResult;

	//服务器响应到的图片网络内容
	public static String netResultForImg;
	
	//当前的session
	public static String sessionID = "";
	
	//远程服务器是否可以访问
	public static int netStatus = 1;
	
	//获取网络类型
	public static byte netWorkClass = 0;
	
	//超时时间
	public static int netTimeOut = 20000;

}
