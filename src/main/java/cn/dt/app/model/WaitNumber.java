/*
 * Process-wide singleton holding one count; setNumber always calls notifyObservers, but Observable
 * only delivers after setChanged, so observers hear only real changes.
 */
package cn.dt.app.model;

import java.util.Observable;

/**
 * @ClassName: WaitNumber
 * @Description: 传递信息——数量变化时通知观察者
 */
public class WaitNumber extends Observable {

	private static WaitNumber wait = new WaitNumber();
	private static int number = 0;

	private WaitNumber() {
	}

	public static WaitNumber getWait() {
		return wait;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int num) {
		if (number != num) {
			number = num;
			setChanged();
		}
		notifyObservers();
	}
}
