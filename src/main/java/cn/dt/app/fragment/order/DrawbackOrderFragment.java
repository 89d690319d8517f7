/*
 * Order list variant that keeps the parent's header setup, then adds a drawback_header view above
 * the list rows.
 */
package cn.dt.app.fragment.order;

import android.view.View;

import cn.dt.app.R;

public class DrawbackOrderFragment extends OrderListFragment {

    @Override
    public void onAddHeader() {
        super.onAddHeader();
        View header = View.inflate(mMainActivity, R.layout.drawback_header, null);
        myListView.addHeaderView(header);
    }
}
