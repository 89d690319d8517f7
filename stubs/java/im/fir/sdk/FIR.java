/*
 * Stand-in for the fir.im SDK's FIR: there is no crash-report service, so init does nothing.
 */
package im.fir.sdk;

import android.content.Context;

public class FIR {

	private FIR() {
	}

	public static void init(Context context) {
	}
}
