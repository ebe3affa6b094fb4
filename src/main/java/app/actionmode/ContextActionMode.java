/*
 * Adapts an ActionBarContextView to the appcompat ActionMode API. Title, subtitle, custom view and
 * the title-optional hint are written to the view and read back from it, while the menu is a
 * MenuBuilder owned by this object. Because that menu's callback is this object, item selections
 * reach the client callback's onActionItemClicked, and invalidate() reruns onPrepareActionMode on
 * the same menu. finish() hands the mode to onDestroyActionMode.
 */
package app.actionmode;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public class ContextActionMode extends ActionMode implements MenuBuilder.Callback {
    /**
     * Resolves string resources for setTitle(int) and setSubtitle(int). The menu and the inflater
     * use the context view's own context instead.
     */
    private Context context;
    private ActionBarContextView contextView;
    private ActionMode.Callback callback;
    private WeakReference<View> customView;
    private MenuBuilder menu;
    /**
     * Set by the first finish() and never cleared, so later finish() calls do nothing.
     */
    private boolean finished;
    private boolean titleOptional;

    public ContextActionMode(Context context, ActionBarContextView actionBarContextView, ActionMode.Callback callback, boolean titleOptional) {
        this.context = context;
        this.contextView = actionBarContextView;
        this.callback = callback;
        // The default for items that set no show-as-action value.
        this.menu = new MenuBuilder(actionBarContextView.getContext()).setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        this.menu.setCallback(this);
        this.titleOptional = titleOptional;
    }

    @Override
    public void finish() {
        // Repeated calls are ignored, so onDestroyActionMode runs only once per mode.
        if (this.finished) {
            return;
        }
        this.finished = true;
        this.callback.onDestroyActionMode(this);
    }

    @Override
    public View getCustomView() {
        WeakReference<View> weakReference = this.customView;
        return weakReference != null ? weakReference.get() : null;
    }

    @Override
    public Menu getMenu() {
        return this.menu;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // A new inflater on each call, bound to the context view's context, which is the same
        // context the menu was built with.
        return new SupportMenuInflater(this.contextView.getContext());
    }

    @Override
    public CharSequence getSubtitle() {
        return this.contextView.getSubtitle();
    }

    @Override
    public CharSequence getTitle() {
        return this.contextView.getTitle();
    }

    @Override
    public void invalidate() {
        // Reuses the existing menu, so the callback edits it in place. The boolean that
        // onPrepareActionMode returns is ignored.
        this.callback.onPrepareActionMode(this, this.menu);
    }

    @Override
    public boolean isTitleOptional() {
        return this.contextView.isTitleOptional();
    }

    @Override
    public void setCustomView(View view) {
        this.contextView.setCustomView(view);
        // Held weakly so the mode does not keep a removed view alive. getCustomView() returns null
        // once it is collected.
        this.customView = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public void setSubtitle(int resId) {
        setSubtitle(this.context.getString(resId));
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        this.contextView.setSubtitle(subtitle);
    }

    @Override
    public void setTitle(int resId) {
        setTitle(this.context.getString(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        this.contextView.setTitle(title);
    }

    @Override
    public void setTitleOptionalHint(boolean optional) {
        // The base class records the hint and the view applies it. isTitleOptional() reads it back
        // from the view, not from the field.
        super.setTitleOptionalHint(optional);
        this.contextView.setTitleOptional(optional);
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
        // Returns the callback's answer, which tells the menu whether the selection was handled.
        return this.callback.onActionItemClicked(this, menuItem);
    }

    @Override
    public void onMenuModeChange(MenuBuilder menuBuilder) {
        // Lets the callback see the changed menu before the overflow menu is shown.
        invalidate();
        this.contextView.showOverflowMenu();
    }
}
