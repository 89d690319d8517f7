/*
 * Shows the cart as two pages of one list fragment type, one set up for same-day orders and one
 * for pre-orders, chosen by two tab buttons above a ViewPager. A tab click selects its button,
 * jumps the pager to that page, tells that list to reload, and asks for coupons only when
 * CartManager reports orders of that kind. A String posted on EventBus as "cartChanged" relabels
 * both tabs with their order counts, and refresh picks which tab to open from the same counts.
 */
package cn.dt.app.fragment.cart;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.dt.app.R;
import cn.dt.app.fragment.BaseFragment;
import cn.dt.app.manager.CartManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CartFragment extends BaseFragment {

    private Button today;
    private Button preBuy;
    private ViewPager pager;
    /**
     * Both list fragments are created in onCreateView and returned by PagerAdapter, so the tab
     * handlers act on the same instances the pager shows.
     */
    private CartListFragment todayListFragment;
    private CartListFragment preBuyListFragment;

    private PagerAdapter adapter;

    @Override
    protected void setData() {
        // Marks the same-day tab as chosen; it relies on onCreateView having already assigned
        // today.
        today.setSelected(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cart_layout, null);
        today = (Button) view.findViewById(R.id.today);
        preBuy = (Button) view.findViewById(R.id.preBuy);
        todayListFragment = new CartListFragment();
        preBuyListFragment = new CartListFragment();
        todayListFragment.setIsToday(true);
        preBuyListFragment.setIsToday(false);


        pager = (ViewPager) view.findViewById(R.id.pager);
        adapter = new PagerAdapter(getChildFragmentManager());

        pager.setAdapter(adapter);

        // 当日购
        today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                today.setSelected(true);
                preBuy.setSelected(false);
                // Page 0 is the same-day list in PagerAdapter.getItem; false switches pages
                // without the scroll animation.
                pager.setCurrentItem(0, false);
                todayListFragment.setData();
                // Coupons are requested only when there is at least one same-day order; with zero
                // the list still reloads.
                if (CartManager.getInstance().getTodayOrderCount() > 0) {
                    todayListFragment.requestCoupon();
                }
            }
        });
        // 抢鲜订
        preBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                today.setSelected(false);
                preBuy.setSelected(true);
                pager.setCurrentItem(1, false);
                preBuyListFragment.setData();
                if (CartManager.getInstance().getPreBuyOrderCount() > 0) {
                    preBuyListFragment.requestCoupon();
                }
            }
        });
        today.setSoundEffectsEnabled(false);
        preBuy.setSoundEffectsEnabled(false);

        EventBus eventBus = EventBus.getDefault();
        // Registering here is what lets onEvent receive String events posted to the default bus.
        eventBus.register(this);

        return view;
    }

    @Subscribe
    public void onEvent(String action) {
        // Only the exact string "cartChanged" relabels the tabs; any other String event is
        // ignored.
        if (action.equals("cartChanged")) {
            refreshTab();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void refreshTab() {
        // A count of 3 gives "当日购(3)"; zero, or any value not above zero, gives "当日购(0)".
        if (CartManager.getInstance().getTodayOrderCount() > 0) {
            today.setText("当日购(" + CartManager.getInstance().getTodayOrderCount() + ")");
        } else {
            today.setText("当日购(0)");
        }
        if (CartManager.getInstance().getPreBuyOrderCount() > 0) {
            preBuy.setText("抢鲜订(" + CartManager.getInstance().getPreBuyOrderCount() + ")");
        } else {
            preBuy.setText("抢鲜订(0)");
        }
    }

    public void refresh() {
        // 两个列表都没有 显示 当日购
        if (CartManager.getInstance().getTodayOrderCount() == 0 && CartManager.getInstance().getPreBuyOrderCount() > 0) {
            // performClick runs the tab handler, which already asks for coupons when that tab's
            // count is positive; the requestCoupon call after it runs whatever the count.
            preBuy.performClick();
            preBuyListFragment.requestCoupon();
        } else {
            today.performClick();
            todayListFragment.requestCoupon();
        }
        // Labels are updated after the tab switch so they show the current CartManager counts.
        refreshTab();
    }

    private class PagerAdapter extends FragmentPagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 maps to the same-day list and any other position to the pre-order list,
            // matching the 0 and 1 used by the tab handlers.
            return position == 0 ? todayListFragment : preBuyListFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
