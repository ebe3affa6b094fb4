package app.actionmode;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import app.actionmode.b_2;
import app.actionmode.g_2;

import java.lang.ref.WeakReference;

/**
 * Action mode shown in an ActionBarContextView. Menu events go from its MenuBuilder to the
 * supplied callback.
 */
public class ContextActionMode extends b_2 implements MenuBuilder.Callback {
    private Context context;
    private ActionBarContextView contextView;
    private b_2.a_2 callback;
    private WeakReference<View> customView;
    private MenuBuilder menu;
    private boolean finished;
    private boolean titleOptional;

    public ContextActionMode(Context context, ActionBarContextView actionBarContextView, b_2.a_2 callback, boolean titleOptional) {
        this.context = context;
        this.contextView = actionBarContextView;
        this.callback = callback;
        // 1 is SHOW_AS_ACTION_IF_ROOM for items that set no show-as-action value.
        this.menu = new MenuBuilder(actionBarContextView.getContext()).setDefaultShowAsAction(1);
        this.menu.setCallback(this);
        this.titleOptional = titleOptional;
    }

    @Override
    public void a() {
        // Repeated calls are ignored, so callback.b runs only once per mode.
        if (this.finished) {
            return;
        }
        this.finished = true;
        this.callback.b(this);
    }

    @Override
    public View b() {
        WeakReference<View> weakReference = this.customView;
        return weakReference != null ? weakReference.get() : null;
    }

    @Override
    public Menu c() {
        return this.menu;
    }

    @Override
    public MenuInflater d() {
        return new g_2(this.contextView.getContext());
    }

    @Override
    public CharSequence e() {
        return this.contextView.getSubtitle();
    }

    @Override
    public CharSequence g() {
        return this.contextView.getTitle();
    }

    @Override
    public void i() {
        this.callback.d(this, this.menu);
    }

    @Override
    public boolean j() {
        return this.contextView.j();
    }

    @Override
    public void k(View view) {
        this.contextView.setCustomView(view);
        // Held weakly so the mode does not keep a removed view alive. b() returns null once it is
        // collected.
        this.customView = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public void l(int i) {
        m(this.context.getString(i));
    }

    @Override
    public void m(CharSequence charSequence) {
        this.contextView.setSubtitle(charSequence);
    }

    @Override
    public void o(int i) {
        p(this.context.getString(i));
    }

    @Override
    public void p(CharSequence charSequence) {
        this.contextView.setTitle(charSequence);
    }

    @Override
    public void q(boolean optional) {
        // The base class records the flag before the view applies it.
        super.q(optional);
        this.contextView.setTitleOptional(optional);
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
        return this.callback.c(this, menuItem);
    }

    @Override
    public void onMenuModeChange(MenuBuilder menuBuilder) {
        // Lets the callback see the changed menu before contextView.l() runs.
        i();
        this.contextView.l();
    }
}
