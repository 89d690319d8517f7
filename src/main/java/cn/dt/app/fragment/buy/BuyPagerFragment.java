/*
 * Hosts a two-page ViewPager: page 0 is the category list from newBuyFragment, page 1 the food
 * list. Both children are created with the view, given the parent's main activity, and served by a
 * FragmentPagerAdapter on the child fragment manager. Page turns use a fixed 300 ms scroller. On
 * request, the page that is current gets refreshed. The back key on page 1 moves the pager to page
 * 0.
 */
package cn.dt.app.fragment.buy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import cn.dt.app.R;
import cn.dt.app.fragment.BaseFragment;
import cn.dt.app.fragment.home.HomePagerFragment;

import java.lang.reflect.Field;

/**
 * 当日购: 两页的ViewPager, 第0页是分类列表buyFragment, 第1页是餐品列表foodListFragment.
 * 两页都是子fragment, 它们通过getParentFragment()找到本页面.
 */
public class BuyPagerFragment extends BaseFragment {
	/** 本页面所在的tab下标, 与tabHost.getCurrentTab()比较 */
	public int index;
	private BuyFragment buyFragment;
	private FoodListFragment foodListFragment;
	private ViewPager viewPager;

	/** 分类列表页面(抢鲜订换成PreBuyFragment) */
	protected BuyFragment newBuyFragment() {
		// Overridable factory; whatever it returns is placed at position 0.
		return new BuyFragment();
	}

	public int getIndex() {
		return 1;
	}

	public FoodListFragment getFoodListFragment() {
		return foodListFragment;
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.buy_pager_layout, null);
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		// mScroller is a private ViewPager field, so it is replaced by reflection. If that fails,
		// the stack trace is printed and the default scroller stays.
		try {
			// 换掉ViewPager的私有scroller, 翻页固定用300ms
			Field mField = ViewPager.class.getDeclaredField("mScroller");
			mField.setAccessible(true);
			HomePagerFragment.FixedSpeedScroller scroller = new HomePagerFragment.FixedSpeedScroller(viewPager.getContext(), new LinearInterpolator());
			scroller.setmDuration(300);
			mField.set(viewPager, scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
		viewPager.setPageTransformer(false, new HomePagerFragment.TranslateTtransforms());

		// New child instances are made on every view creation. FragmentPagerAdapter calls getItem
		// only for a position whose fragment is not already in the child manager.
		buyFragment = newBuyFragment();
		buyFragment.mMainActivity = mMainActivity;
		buyFragment.setPagerFragment(this);
		foodListFragment = new FoodListFragment();
		foodListFragment.mMainActivity = mMainActivity;

		viewPager.setAdapter(new PagerAdapter(getChildFragmentManager()));
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// index is set to 1 here, the same value getIndex() returns.
		index = 1;
	}

	@Override
	protected void setData() {
	}

	/** 切到本tab时刷新当前页: 第0页重新加载贩售机和菜单, 第1页刷新餐品列表 */
	public void refreshCurrentList() {
		if (viewPager == null) {
			return;
		}
		if (viewPager.getCurrentItem() == 0) {
			if (buyFragment != null) {
				buyFragment.setData();
			}
		} else if (foodListFragment != null) {
			foodListFragment.refresh();
		}
	}

	@Override
	public boolean onBackDown() {
		// 在餐品列表页时返回分类列表页
		if (viewPager != null && viewPager.getCurrentItem() == 1) {
			viewPager.setCurrentItem(0);
			// Returning true tells the caller that the back key was handled here.
			return true;
		}
		return super.onBackDown();
	}

	private class PagerAdapter extends FragmentPagerAdapter {

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return position == 0 ? buyFragment : foodListFragment;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
}
