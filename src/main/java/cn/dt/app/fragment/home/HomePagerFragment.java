/*
 * Hosts a two-page ViewPager: page 0 is the home list and page 1 is the single-machine menu.
 * onCreateView swaps in a fixed-speed scroller by reflection and builds both child fragments,
 * linking each back to this fragment. It then resets them through reloadList before the adapter is
 * attached. showSingleVmFragment loads a machine into the menu page and slides to it. If the cart
 * holds items from a different machine, it first asks the user to clear the cart or go to
 * checkout. A back press on page 1 returns to page 0.
 */
package cn.dt.app.fragment.home;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import cn.dt.app.R;
import cn.dt.app.fragment.BaseFragment;
import cn.dt.app.fragment.buy.SingleVmMenuFragment;
import cn.dt.app.manager.CartManager;
import cn.dt.app.manager.MenuManager;
import cn.dt.app.util.AppUtil;

import com.ToxicBakery.viewpager.transforms.ABaseTransformer;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class HomePagerFragment extends BaseFragment {
    private Dialog dialog;
    private SingleVmMenuFragment singleVmMenuFragment;
    private HomeFragment homeFragment;
    private PagerAdapter adapter;
    private ViewPager viewPager;
    public boolean isFirst;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.buy_pager_layout, null);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        try {
            Field mField;
            // The private "mScroller" field of ViewPager is replaced so that page changes use
            // FixedSpeedScroller with a 300 ms linear animation. If the field lookup or assignment
            // throws, the exception is only printed and the pager keeps its own scroller.
            mField = ViewPager.class.getDeclaredField("mScroller");
            mField.setAccessible(true);
            mScroller = new FixedSpeedScroller(viewPager.getContext(), new LinearInterpolator());
            mScroller.setmDuration(300);
            mField.set(viewPager, mScroller);
        } catch (Exception e) {
            e.printStackTrace();
        }

        adapter = new PagerAdapter(getChildFragmentManager());

        viewPager.setPageTransformer(false, new TranslateTtransforms());

        homeFragment = new HomeFragment();
        // Both children receive the activity reference and a link back to this fragment before
        // reloadList runs, because reloadList calls into both of them.
        homeFragment.mMainActivity = mMainActivity;
        homeFragment.setParentFragment(this);
        singleVmMenuFragment = new SingleVmMenuFragment();
        singleVmMenuFragment.mMainActivity = mMainActivity;
        singleVmMenuFragment.setPagerFragment(this);

        reloadList();
        // The adapter is attached after reloadList, so the setCurrentItem(0, false) inside
        // reloadList runs while the pager has no adapter yet.
        viewPager.setAdapter(adapter);

        return view;
    }


    public void clear() {
        homeFragment.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts are refreshed on every resume, not only on first creation.
        getCount2();
    }


    /**
     * Reloads the home list, jumps to page 0 without animation and empties the menu page, so a
     * later machine selection starts from a clean menu.
     */
    public void reloadList() {
        homeFragment.reloadList();
        viewPager.setCurrentItem(0, false);
        singleVmMenuFragment.clear();
    }

    public void refreshUI(JSONObject json) {
    }

    public void getCount2() {
        homeFragment.getCount2();
    }

    public void setCouponCountGONE() {
    }

    @Override
    protected void setData() {
    }


    /**
     * Always exposes exactly two pages and returns the same fragment instances held in the fields,
     * so state set on them directly is what the pager shows.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? homeFragment : singleVmMenuFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Assigned in onCreateView. It stays null if that method has not run.
     */
    private FixedSpeedScroller mScroller = null;

    /**
     * 解决默认的viewpger切换速度过快
     */
    public static class FixedSpeedScroller extends Scroller {

        /**
         * This 1500 ms default applies unless setmDuration is called; onCreateView sets 300.
         */
        private int mDuration = 1500;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        /**
         * Both overloads ignore any duration the caller passes and use mDuration, so every scroll
         * the pager starts takes the same time.
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        public void setmDuration(int time) {
            mDuration = time;
        }

        public int getmDuration() {
            return mDuration;
        }

    }

    /**
     * Holds a page that is leaving to the left in place while the incoming page slides over it.
     */
    public static class TranslateTtransforms extends ABaseTransformer {

        @Override
        protected void onTransform(View view, float position) {
            // For a page left of centre, the translation cancels the pager's scroll. For example,
            // at width 1080 and position -0.5 the page is shifted right by 540 px, exactly
            // offsetting the 540 px it was scrolled left.
            if (position < 0) {
                view.setTranslationX(-view.getWidth() * position);

            } else {
                view.setTranslationX(0);
            }
        }

    }

    public void showHome() {
        if (viewPager != null) {
            viewPager.setCurrentItem(0, false);
        }
    }

    /**
     * Copies inner_code, node_name and node_address into a new object under the keys inner_code,
     * name and address for MenuManager. mdse_id goes only to the menu fragment.
     */
    public void showSingleVmFragment(final com.alibaba.fastjson.JSONObject vm) {
        final com.alibaba.fastjson.JSONObject vmJson = new com.alibaba.fastjson.JSONObject();
        final String inner_code = vm.getString("inner_code");
        String name = vm.getString("node_name");
        String address = vm.getString("node_address");
        final String mdse_id = vm.getString("mdse_id");
        vmJson.put("inner_code", inner_code);
        vmJson.put("name", name);
        vmJson.put("address", address);
        // A conflict exists only when the cart is non-empty and its machine's innerCode differs
        // from the selected one. With an empty cart the second check is skipped by short-circuit
        // evaluation.
        if (CartManager.getInstance().getTotalOrderCount() > 0 &&
                !CartManager.getInstance().getCurrentMachineModel().innerCode.equals(inner_code)) {
            dialog = AppUtil.createLoadingBtnDialog(getActivity(), "提示",
                    "购物车内有未结算餐品", "清空购物车", "去结算",
                    "tab03", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clears the cart, then loads the new machine into the menu page. Here
                            // the current machine is set last, whereas the no-conflict branch sets
                            // it first.
                            AppUtil.cancelLoadingBtnDialog(dialog);
                            CartManager.getInstance().clearAll();
                            singleVmMenuFragment.setInnerCode(inner_code);
                            singleVmMenuFragment.setMdse_id(mdse_id);
                            singleVmMenuFragment.clear();
                            singleVmMenuFragment.setData();
                            viewPager.setCurrentItem(1);
                            MenuManager.getInstance().setCurrentMachine(vmJson);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtil.cancelLoadingBtnDialog(dialog);
                            // Switches to tab index 3 and leaves both the cart and the current
                            // machine unchanged.
                            mMainActivity.tabHost.setCurrentTab(3);
                        }
                    }, true, true);
            dialog.show();
        } else {
            MenuManager.getInstance().setCurrentMachine(vmJson);
            singleVmMenuFragment.setInnerCode(inner_code);
            singleVmMenuFragment.setMdse_id(mdse_id);
            singleVmMenuFragment.clear();
            singleVmMenuFragment.setData();
            viewPager.setCurrentItem(1);
        }

    }

    @Override
    public boolean onBackDown() {
        // On page 1 the press is consumed (true) and the pager returns to page 0; on page 0 it
        // falls through to BaseFragment.
        int cur = viewPager.getCurrentItem();
        if (cur == 1) {
            viewPager.setCurrentItem(0);
            return true;
        } else {
            return super.onBackDown();
        }
    }


}
