package com.dortevex.life.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.user.FeedBackActivity;
import com.dortevex.life.user.InstructionActivity;
import com.dortevex.life.user.MessageCenterActivity;
import com.dortevex.life.user.OperateRecordActivity;
import com.dortevex.life.user.SafeWarningActivity;
import com.dortevex.life.user.UserInfoActivity;
import com.dortevex.life.util.ScreenUtil;
import com.dortevex.life.util.Util;
import com.dortevex.life.widget.ActionSheet;

/**
 * The home screen: a tab bar over five pages (home, groups, scenes, community, property
 * management), and behind the action bar's right button a menu of the account, help and service
 * screens. A page stays alive while another is shown, so it gets onHiddenChanged.
 */
public class HomeActivity extends NavigationBarActivity implements RadioGroup.OnCheckedChangeListener {

	/** Door-bell events not yet seen, shown as the launcher badge; 0 again when a screen resumes. */
	public static int showLuncherNO;

	private static final int[] TABS = { R.id.homeTab, R.id.groupTab, R.id.sceneTab, R.id.communityTab, R.id.propertyTab };
	private static final Class<?>[] PAGES = { HomeFragment.class, GroupFragment.class, SceneFragment.class,
			CommunityFragment.class, PropertyManagementFragment.class };
	/** In the order of R.array.home_menu. */
	private static final Class<?>[] MENU = { UserInfoActivity.class, FeedBackActivity.class, InstructionActivity.class,
			MessageCenterActivity.class, OperateRecordActivity.class, SafeWarningActivity.class,
			SceneListActivity.class, GroupActivity.class, CustomerServiceActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		setRightButtonResource(R.drawable.ic_setting);
		// The home grid has three columns, 6 dp padding on each side and 4 dp between columns.
		ScreenUtil.itemWidth = (Util.getScreenWidth(this) - ScreenUtil.dipToPx(this, 20)) / 3;
		RadioGroup tabs = (RadioGroup) findViewById(R.id.tabs);
		tabs.setOnCheckedChangeListener(this);
		tabs.check(R.id.homeTab);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		HomePagerFragment page = null;
		for (int i = 0; i < TABS.length; i++) {
			Fragment fragment = manager.findFragmentByTag("page" + i);
			if (TABS[i] != checkedId) {
				if (fragment != null) {
					transaction.hide(fragment);
				}
			} else if (fragment == null) {
				fragment = Fragment.instantiate(this, PAGES[i].getName());
				transaction.add(R.id.pages, fragment, "page" + i);
			} else {
				transaction.show(fragment);
			}
			if (TABS[i] == checkedId) {
				page = (HomePagerFragment) fragment;
			}
		}
		transaction.commitNow();
		setTitle(page.mTitle != 0 ? getText(page.mTitle) : ((TextView) group.findViewById(checkedId)).getText());
	}

	@Override
	protected void onRightButtonClick(View v) {
		ActionSheet menu = new ActionSheet(this);
		String[] labels = getResources().getStringArray(R.array.home_menu);
		for (int i = 0; i < MENU.length; i++) {
			final Class<?> screen = MENU[i];
			menu.addMenuItem(labels[i], new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(HomeActivity.this, screen));
				}
			});
		}
		menu.setCancelButton(R.string.button_cancel, null);
		menu.show();
	}

	/**
	 * Base of the home pages. setTitle may come before the page has a view: the host shows the
	 * title while the page is selected, or the tab's label when the page sets none.
	 */
	public static class HomePagerFragment extends Fragment {
		int mTitle;

		public void setTitle(int resId) {
			mTitle = resId;
		}

		public View findViewById(int id) {
			return getView().findViewById(id);
		}

		public void runOnUiThread(Runnable action) {
			getActivity().runOnUiThread(action);
		}
	}
}
