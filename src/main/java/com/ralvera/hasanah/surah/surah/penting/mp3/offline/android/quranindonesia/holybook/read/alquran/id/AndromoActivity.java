/*
 * Base for the app's screens. onCreate first calls the setContentView() hook that subclasses fill
 * in. Unless isToolbarEnabled() is overridden to false, it then installs the layout's R.id.toolbar
 * view as the action bar. Finally it shows the up arrow as isParentReachable() says. The options
 * menu adds an About item that opens AndromoAboutActivity, and the up item asks ParentChecker for
 * a parent screen, brings it forward and finishes this one. Subclasses change behaviour by
 * overriding the small hook methods, which default to off, empty or null.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base screen: lays out its content through the setContentView() hook, installs R.id.toolbar as the
 * action bar with up navigation when a parent screen is reachable, and offers the About item.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Finds the parent screen: the first of getParentClassNamesArray() declared by this app, other than the asking one. */
    public static class ParentChecker {

        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * Each listed name is resolved against the package. With package "a.b", ".Main" becomes
         * "a.b.Main", a bare "Main" also becomes "a.b.Main", and a name that already has a dot is
         * taken as is. The result is null when the list is null, the package info cannot be read,
         * or the manifest declares no activities. An empty list also runs through the loop to
         * null.
         */
        static String findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            String packageName = activity.getPackageName();
            PackageInfo info;
            try {
                info = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
            if (info.activities == null) {
                return null;
            }
            for (String name : names) {
                String className = name.startsWith(".") ? packageName + name
                        : name.indexOf('.') < 0 ? packageName + "." + name : name;
                // Skipping the asking class keeps a screen from naming itself as its own parent.
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                for (ActivityInfo activityInfo : info.activities) {
                    // Only names declared in the manifest count, so a listed class the manifest
                    // does not declare is passed over for the next name.
                    if (className.equals(activityInfo.name)) {
                        return className;
                    }
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a R.id.toolbar view keeps the default action bar.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Stays false unless a subclass overrides isParentReachable(), even when findParent
            // would find a parent.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setContentView() {
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Empty by default, so findParent finds no parent unless a subclass lists names.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    protected void setToolbarTitle(int resId) {
        // Sets both the window title and the action bar title, so the two never disagree.
        setTitle(resId);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Adds About in the secondary category. showAboutAsAction decides whether it may sit in the
     * bar when there is room or always stays in the overflow.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showAboutAsAction) {
        MenuItem about = menu.add(Menu.NONE, R.id.about_menu_item, Menu.CATEGORY_SECONDARY, R.string.about_menu_item);
        about.setShowAsAction(showAboutAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about_menu_item) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        // CLEAR_TOP brings an existing parent forward and removes the screens above it rather than
        // stacking a new copy. This screen finishes either way, so with no parent, up simply
        // closes it.
        if (item.getItemId() == android.R.id.home) {
            String parent = ParentChecker.findParent(this);
            if (parent != null) {
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
