/*
 * Callbacks a Task reports to when it starts, fails or completes with a result.
 */
package cn.dt.app.pay.ums;

public interface TaskListener 
{
	void taskStarted(Task<?> task);
	void taskFailed(Task<?> task, boolean userStopped, boolean connectionLost, Throwable throwable);
	public void taskCompleted(Task<?> task, Object result);
}
