/*
 * Buy screen for advance orders that reports itself as not today.
 */
package cn.dt.app.fragment.buy;

public class PreBuyFragment extends BuyFragment {
	protected boolean getIsToday() {
		return false;
	}
}
