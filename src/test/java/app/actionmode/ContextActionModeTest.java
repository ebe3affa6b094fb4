/*
 * Checks four things about a ContextActionMode: it shows its title in the context view, it passes
 * menu item clicks and invalidation to its callback, and finishing it twice runs the destroy
 * callback only once. An int array counts clicks, prepares and destroys, and the final assertion
 * expects exactly one of each.
 */
package app.actionmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Arrays;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextActionModeTest {

    @Test
    public void relaysTheMenuToTheCallbackAndFinishesOnce() {
        // ActionBarContextView reads AppCompat theme attributes, so the application context is
        // wrapped in an AppCompat theme before the view is built.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat);
        ActionBarContextView view = new ActionBarContextView(context);
        // The slots are indexed as clicked 0, prepared 1, destroyed 2, which fixes the order in
        // which the final string lists them.
        int[] calls = new int[3]; // clicked, prepared, destroyed
        ActionMode.Callback callback = new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                calls[1]++;
                return true;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                calls[0]++;
                return true;
            }

            public void onDestroyActionMode(ActionMode mode) {
                calls[2]++;
            }
        };
        ContextActionMode mode = new ContextActionMode(context, view, callback, false);
        mode.setTitle("Edit");
        assertEquals("Edit", view.getTitle().toString());

        MenuItem copy = mode.getMenu().add("Copy");
        // A click performed through the mode's menu must reach onActionItemClicked, and its true
        // result is passed back.
        assertTrue(((MenuBuilder) mode.getMenu()).performItemAction(copy, 0));
        mode.invalidate();
        mode.finish();
        // The second finish must not call onDestroyActionMode again, which the destroyed count of
        // 1 checks.
        mode.finish();
        // Expects one click, one prepare from the single invalidate, and one destroy despite the
        // two finish calls.
        assertEquals("[1, 1, 1]", Arrays.toString(calls));
    }
}
