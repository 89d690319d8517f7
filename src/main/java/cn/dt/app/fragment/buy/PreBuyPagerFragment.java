/*
 * Pager for advance ordering that creates PreBuyFragment pages and reports a fixed index of 2.
 */
package cn.dt.app.fragment.buy;

import android.os.Bundle;
import android.view.View;

public class PreBuyPagerFragment extends BuyPagerFragment {
	@Override
	protected BuyFragment newBuyFragment() {
		return new PreBuyFragment();
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set after the parent's setup, so 2 replaces any value the parent assigned.
        index = 2;
    }
	public int getIndex() {
		return 2;
	}
}
