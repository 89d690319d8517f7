/*
 * Runs network Task objects on a small thread pool; AsyncAddCard creates one lazily and keeps it
 * in UmsGlobalInfo.
 */
package cn.dt.app.pay.ums;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor 
{
	protected Context ctx;
	protected ConnectivityManager manager;

	private static final int CORE_POOL_SIZE = 3;  
	private static final int MAX_POOL_SIZE = 5;  
	private static final int KEEP_ALIVE = 3; //3秒  

	/**
	 * PriorityBlockingQueue is unbounded, and 5 is only its initial capacity, so the pool never
	 * grows past its three core threads. Queued tasks are taken in their natural ordering, so each
	 * must be Comparable.
	 */
	private BlockingQueue<Runnable> queue = new PriorityBlockingQueue<Runnable>(5);  
	
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(  
			CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE,  
			TimeUnit.SECONDS, queue, new ThreadPoolExecutor.DiscardOldestPolicy());
	
	public TaskExecutor(Context _ctx)
	{
		ctx = _ctx;
	}	
	
	 public void execute(Task<?> task) 
	 {	 	    
	   executor.execute(task);
	 }
	 
	 /**
	     * Cancels all running or waiting tasks.
	     */
	    public void shutdown() {
	        // After shutdownNow, running tasks are interrupted and queued ones dropped. Tasks
	        // later passed to execute are silently discarded by the DiscardOldestPolicy.
	        this.executor.shutdownNow();
	    }
}
