package co.alberia.japantales;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: the layout hook, the toolbar with its title and colours, the Up
 * button and the delayed banner load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether one of a screen's parents is a screen of this app. The answer is kept per key.
     */
    static class ParentChecker {

        private final Map<String, Boolean> answers = new HashMap<String, Boolean>();

        boolean isReachable(AndromoActivity activity, String key) {
            Boolean reachable = answers.get(key);
            if (reachable == null) {
                reachable = false;
                for (String className : activity.getParentClassNamesArray()) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                        reachable = true;
                        break;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not a screen of this app
                    }
                }
                answers.put(key, reachable);
            }
            return reachable;
        }
    }

    private Toolbar toolbar;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * Called once the screen's views are in place, with the toolbar's background colour and the
     * colour of its text.
     */
    protected abstract void onToolbarSwatchReady(int requestedColor, int detectedColor);

    /** Called a second after the screen is created, to load the banner again. */
    public void onDelayedAdLoad() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary),
                    ThemeUtils.getPrimaryColor(toolbar.getContext().getTheme()));
        }
        getWindow().getDecorView().postDelayed(delayedAdLoad, 1000);
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** Finishes a screen's menu; an empty menu is shown only when showEmpty is set. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showEmpty) {
        return super.onCreateOptionsMenu(menu) && (showEmpty || menu.hasVisibleItems());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
