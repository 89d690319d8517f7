/*
 * Sends one order request on a background thread, then on the main thread either opens the
 * Initialize payment screen with the server's reply or shows a failure toast. onPreExecute shows
 * the progress dialog, and doInBackground hands an HttpTask to the shared TaskExecutor and polls
 * UmsGlobalInfo.netResult. onPostExecute then clears that field, closes the dialog and checks the
 * reply. The reply travels only through the static netResult and currentHttpTask fields, which
 * every such request shares.
 */
package cn.dt.app.pay.ums;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lanvilio.umspay.activity.Initialize;

public class AsyncAddCard extends AsyncTask<Integer, Integer, String>{

	@Override
	protected String doInBackground(Integer... params)
	{
		String timestamp = null;
		 
		 HttpTask task = Utilss.getHttpTask("https://203.0.113.1:8602/umspaysh/infControlor!testOrder.ac", "");
		 
		 if (UmsGlobalInfo.taskExecutor == null) {
			 UmsGlobalInfo.taskExecutor = new TaskExecutor(Utilss.activity); 
		 }
		 // A late answer to an earlier request may have landed after that one's reset.
		 UmsGlobalInfo.netResult = null;
		 UmsGlobalInfo.currentHttpTask = task;   
		 UmsGlobalInfo.taskExecutor.execute(task);
		 //sleepForResult 
		 int i = 0;
		 
		 // The loop polls every 200 ms. i climbs to 101 before the break, so the wait ends after
		 // 101 sleeps, about 20.2 s. If currentHttpTask is set to null during the wait, the task
		 // gives up at once with null.
		 while(UmsGlobalInfo.netResult == null){
			 
			 if(UmsGlobalInfo.currentHttpTask == null){
				 return null;
			 }
			 
			 if(i > 100 ){
				 break;
			 }
			 i++;
			 
			 try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// An interrupt is only printed and the loop keeps polling, so it does not cut the
				// wait short.
				e.printStackTrace();
			}
		 }
		 
		 //成功
		 if(UmsGlobalInfo.netResult != null){
			 timestamp = UmsGlobalInfo.netResult;
		 }		 		 
		return timestamp; 
	}

	/**
	 * 此方法在主线程中被调用
	 */
	@Override
	protected void onPostExecute(String result)
	{
		UmsGlobalInfo.netResult = null;
		Utilss.closeProgressDialog();
		
		if(result != null){
			String temp[] = result.split("\\|");
			// split drops trailing empty fields, so "a|b|" gives length 2 and is rejected just
			// like a reply with no third field. "a|b|c" passes, with "c" in temp[2].
			if (temp.length < 3 || temp[2] == null || temp[2].equals("")) {
				Toast.makeText(Utilss.activity, "TransId为空", Toast.LENGTH_LONG).show();
				return;
			}
			 Intent i = new Intent(Utilss.activity,Initialize.class);
	         i.putExtra("xml", result);
	         i.putExtra("istest", "0");
	         // The whole reply goes to the Initialize activity as the "xml" extra, with request
	         // code 0.
	         Utilss.activity.startActivityForResult(i,0);
		}
		else
		{
			Toast.makeText(Utilss.activity, "下单失败！~~~~", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 此方法在主线中被调用
	 */
	@Override
	protected void onPreExecute()
	{
		Utilss.showProgressDialog();
	}
}
