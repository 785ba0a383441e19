/*
 * Keeps a map from tag to TabInfo. addTab gives each tab empty TabHost content and registers its
 * Fragment class. onTabChanged detaches the previous tab's Fragment and adds or reattaches the new
 * one in the container, committing at once. Each Fragment is created on the first visit and then
 * kept, so a tab keeps its instance while detached.
 */
package com.example.honzenproj;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

/**
 * 选项卡管理器：TabHost只显示标签，每个标签对应的Fragment放在containerId容器里。
 * 切换时旧的Fragment detach，新的第一次add，以后attach。
 */
public class TabManager implements TabHost.OnTabChangeListener {
	private final FragmentActivity mActivity;
	private final TabHost mTabHost;
	private final int mContainerId;
	private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
	/**
	 * Null before the first change; compared by identity so that reselecting the same tab is
	 * skipped.
	 */
	private TabInfo mLastTab;

	private static final class TabInfo {
		private final String tag;
		private final Class<?> clss;
		private final Bundle args;
		private Fragment fragment;

		TabInfo(String _tag, Class<?> _class, Bundle _args) {
			tag = _tag;
			clss = _class;
			args = _args;
		}
	}

	// 标签自己的内容是一个空View
	private static class EmptyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		EmptyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			return new View(mContext);
		}
	}

	public TabManager(FragmentActivity activity, TabHost tabHost, int containerId) {
		mActivity = activity;
		mTabHost = tabHost;
		mContainerId = containerId;
		// 加第一个标签时TabHost会回调这里，第一个Fragment就显示出来了；之后调用者换上自己的监听
		mTabHost.setOnTabChangedListener(this);
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new EmptyTabFactory(mActivity));
		String tag = tabSpec.getTag();

		TabInfo info = new TabInfo(tag, clss, args);

		// A repeated tag replaces the earlier entry, so only the later class is used for that tag.
		mTabs.put(tag, info);
		mTabHost.addTab(tabSpec);
	}

	@Override
	public void onTabChanged(String tabId) {
		TabInfo newTab = mTabs.get(tabId);
		// An unknown tabId yields null: the old Fragment is still detached and nothing is shown.
		if (mLastTab != newTab) {
			FragmentManager fm = mActivity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			if (mLastTab != null && mLastTab.fragment != null) {
				ft.detach(mLastTab.fragment);
			}
			if (newTab != null) {
				if (newTab.fragment == null) {
					newTab.fragment = Fragment.instantiate(mActivity, newTab.clss.getName(), newTab.args);
					ft.add(mContainerId, newTab.fragment, newTab.tag);
				} else {
					ft.attach(newTab.fragment);
				}
			}
			mLastTab = newTab;
			ft.commit();
			// Runs the commit now, so the new Fragment is in place when onTabChanged returns.
			fm.executePendingTransactions();
		}
	}
}
