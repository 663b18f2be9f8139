package com.quabeto.faketime;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quabeto.faketime.menu.MenuAdapter;
import com.quabeto.faketime.menu.MenuItem2;

import java.util.ArrayList;
import java.util.List;

import net.brivabex.util.Logger;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements View.OnClickListener {

	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * Shared preference flag set once the user has opened the drawer manually.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	/**
	 * Set in onAttach and cleared in onDetach. It is null outside that window, so selectItem
	 * checks it before use.
	 */
	private NavigationDrawerCallbacks callbacks;

	private ActionBarDrawerToggle drawerToggle;

	private DrawerLayout drawerLayout;
	private ListView drawerListView;
	private View fragmentContainerView;

	/**
	 * Starts at 0, is restored from the saved bundle in onCreate, and is written back in
	 * onSaveInstanceState, so the selection survives recreation.
	 */
	private int currentSelectedPosition = 0;
	private boolean fromSavedInstanceState;
	private boolean userLearnedDrawer;

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read in the flag indicating whether or not the user has demonstrated awareness of the
		// drawer. See PREF_USER_LEARNED_DRAWER for details.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Defaults to false when the preference has never been written, as on first launch.
		userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		// onCreate runs before onCreateView and setUp, so the selectItem call below only stores
		// the position and notifies the activity. The list row is checked later, in onCreateView.
		if (savedInstanceState != null) {
			currentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			fromSavedInstanceState = true;
		}

		// Select either the default item (0) or the last selected item.
		selectItem(currentSelectedPosition);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Indicate that this fragment would like to influence the set of actions in the action bar.
		setHasOptionsMenu(true);
	}
	private ActionBar getActionBar(){
		return getActivity().getActionBar();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		drawerListView = (ListView) view.findViewById(R.id.listView);

		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});

		List<MenuItem2> menus = new ArrayList<MenuItem2>();

		String[] main = getResources().getStringArray(R.array.nav_drawer_main);
		// Every element of a new array is null, so each MenuItem2 is built with a null drawable.
		Drawable[] menuImages = new Drawable[main.length];
		for (int i = 0; i < main.length; i++) {
			menus.add(new MenuItem2(menuImages[i], main[i]));
		}
		MenuAdapter adapter = new MenuAdapter(getActivity(), drawerListView);
		adapter.setLayoutResId(R.layout.item_menu);
		// Both colours come from the same resource, so checked and unchecked rows are drawn alike.
		adapter.setNormalColor(getResources().getColor(R.color.navigation_drawer_bg));
		adapter.setCheckedColor(getResources().getColor(R.color.navigation_drawer_bg));

		adapter.setItems(menus);
		drawerListView.setAdapter(adapter);
		// This applies the position chosen in onCreate, which ran before the list existed.
		drawerListView.setItemChecked(currentSelectedPosition, true);

		// Any failure here, including a missing TextView, is only logged. The version label then
		// keeps whatever the layout gave it.
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			((TextView) view.findViewById(R.id.softwareVersion)).setText(pInfo.versionName);
		} catch (Exception e) {
			Logger.logError("FAKETIME:NavMenu", 
					e.getMessage(), e);
		}
		
		// All five buttons share onClick below, which dispatches on the view id.
		view.findViewById(R.id.findUsOnFacebook).setOnClickListener(this);
		view.findViewById(R.id.googlePlayStore).setOnClickListener(this);
		view.findViewById(R.id.emailUs).setOnClickListener(this);
		view.findViewById(R.id.shareAppLink).setOnClickListener(this);
		view.findViewById(R.id.more).setOnClickListener(this);
		
		return view;
	}

	public boolean isDrawerOpen() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Call this after the activity's content view is set, because fragmentId is looked up in
		// the activity. The activity also needs a framework ActionBar, since the result of
		// getActionBar is used without a null check.
		fragmentContainerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;
		// set a custom shadow that overlays the main content when the drawer opens
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// The drawer toggle ties together the proper interactions
		// between the navigation drawer and the action bar app icon.
		drawerToggle = new ActionBarDrawerToggle(
				getActivity(),
				this.drawerLayout,
				R.drawable.ic_drawer,
				R.string.navigation_drawer_open,
				R.string.navigation_drawer_close
		) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!NavigationDrawerFragment.this.isAdded()) {
					return;
				}

				// The field is set before the write so that later opens skip it. apply() writes
				// asynchronously, and the value read in onCreate comes from this preference.
				if (!userLearnedDrawer) {
					// The user manually opened the drawer; store this flag.
					userLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
				}

				NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (!NavigationDrawerFragment.this.isAdded()) {
					return;
				}

				NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
			}
		};

		// Defer code dependent on restoration of previous instance state.
		this.drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});

		this.drawerLayout.setDrawerListener(drawerToggle);
	}

	/**
	 * Each call stores the position, checks the row and notifies the activity, even if the
	 * position is unchanged. The null checks allow the call from onCreate, before the list, drawer
	 * or setUp exist.
	 */
	void selectItem(int position) {
		currentSelectedPosition = position;
		if (drawerListView != null) {
			drawerListView.setItemChecked(position, true);
		}
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(fragmentContainerView);
		}
		if (callbacks != null) {
			callbacks.onNavigationDrawerItemSelected(position);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here on attach, with a clearer
			// message than a later cast would give.
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, currentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// drawerToggle is only created in setUp. Configuration changes and menu selections
		// reaching this fragment before setUp would dereference null.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	void openGooglePlayPage() {
		try {
			Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(
					goToMarket);
		} catch (Exception e) {
			Logger.logError("FAKETIME:NavMenu",
					"open googleplay", e);
		}
	}
	
	void openDeveloperPage() {
		try {
			Uri uri = Uri.parse("market://search?q=pub:Example Studio&c=apps");
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(
					goToMarket);
		} catch (Exception e) {
			Logger.logError("FAKETIME:NavMenu",
					"open googleplay", e);
		}
	}

	@Override
	public void onClick(View v) {
		// The guard covers clicks arriving before setUp has supplied the drawer.
		if(drawerLayout != null)
			drawerLayout.closeDrawer(fragmentContainerView);

		if (v.getId() == R.id.findUsOnFacebook) {
			try {
				Uri uri;
				try {
					// The returned PackageInfo is discarded. Only whether the lookup throws
					// NameNotFoundException decides which URI is used.
					getActivity().getPackageManager().getPackageInfo("com.facebook.ktana", 0);
					// Open the page inside the Facebook app when it is installed
					uri = Uri.parse("fb://facewebmodal/f?href=" + "http://blog.example/app-policy.html");
				} catch (PackageManager.NameNotFoundException notInstalled) {
					uri = Uri.parse("http://blog.example/app-policy.html");
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} catch(Exception ex) {
				Logger.logError("FAKETIME:NavMenu",
						"", ex);
			}
			return;
		}
		if (v.getId() == R.id.googlePlayStore) {
			// The neutral button and cancelling, by back or by an outside touch, both open the
			// store page. A button click dismisses rather than cancels, so the page opens only
			// once per dialog.
			final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setTitle(getString(R.string.reviews_title));
			alertDialog.setMessage(getString(R.string.reviews_content));
			
			alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
					getString(R.string.nav_menu_reviews),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openGooglePlayPage();
						}
					});
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					openGooglePlayPage();
				}
			});
			alertDialog.show();
			return;
		}
		if (v.getId() == R.id.more) {
			openDeveloperPage();
			return;
		}				
		if (v.getId() == R.id.shareAppLink) {
			try {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.facebook_page));
				startActivity(sendIntent);
			} catch(Exception ex) {
				Logger.logError("FAKETIME:NavMenu", "share a link to facebook", ex);
			}
			return;
		}			
		// This cast requires the host to be MainActivity, a stricter condition than the
		// NavigationDrawerCallbacks check in onAttach. Any other host throws ClassCastException
		// here.
		if (v.getId() == R.id.emailUs) {
			((MainActivity) getActivity()).sendEmail("FakeTime Android", "");
			return;
		}			
	}
}
