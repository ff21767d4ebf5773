package fine.radio.bigband;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through {@link #setContentView()}, installs the
 * toolbar as the action bar and shows Up when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }

        // No palette swatch is taken from any image here, so both colours are -1 (none) and the
        // screen falls back to its toolbar theme.
        onToolbarSwatchReady(-1, -1);
    }

    /** Sets the screen's title, shown in the toolbar. */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called by a subclass's onCreateOptionsMenu(Menu) after it has inflated its own items. The
     * base adds no items; true shows the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Hook for loading ads; the base loads none. */
    public void onDelayedAdLoad() {
    }

    /** Receives the toolbar colours; -1 means none. */
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    /** Calls setContentView(layout) with the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Tells whether a parent screen of an activity exists in this app. */
    public static class ParentChecker {

        /**
         * True when a class named in the activity's getParentClassNamesArray() exists.
         * navigationStyle names the app's navigation style and does not change the answer.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this app; try the next one
                }
            }
            return false;
        }
    }
}
