package eldefen.djsodaterbaru.djmusichits.djremix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * The base of the app's screens: the subclass's layout with its toolbar as the action bar, up
 * navigation to a parent screen when one exists, and the toolbar's colours handed to the subclass
 * once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Checks whether one of the classes named by getParentClassNamesArray is an activity other
     * than the asking one.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String design) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        Class<?> cls = Class.forName(name);
                        if (Activity.class.isAssignableFrom(cls) && cls != activity.getClass()) {
                            return cls;
                        }
                    } catch (ClassNotFoundException e) {
                        // not part of this app
                    }
                }
            }
            return null;
        }
    }

    /**
     * Sets the screen's layout; called by onCreate before the subclass looks up its views.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called after the subclass's onCreate with the toolbar's colour and its title colour.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            int textColor = -1;
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View child = toolbar.getChildAt(i);
                if (child instanceof TextView
                        && TextUtils.equals(((TextView) child).getText(), toolbar.getTitle())) {
                    textColor = ((TextView) child).getCurrentTextColor();
                    break;
                }
            }
            onToolbarSwatchReady(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary), textColor);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The subclass has inflated its own items; the base adds none, so the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes back to the parent screen, only when there is one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
