/*
 * Base for activities with a right-hand drawer hosting a MyHubFragment. An AuthTokenFetcher is
 * created before super.onCreate, and the tokens delivered to onTokenReceived are passed to the
 * drawer fragment. Opening the drawer reloads that fragment and closing it collapses its sections.
 * On every resume, a drawer left open is closed, and authentication restarts when an account
 * exists. Subclasses must call initDrawer after setting a layout that contains drawer, drawerView
 * and myHub, because the listener and the token callback use drawerFragment.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.fragment.MyHubFragment;
import net.melsafen.jhub.util.AccountUtil;

public abstract class DrawerBaseActivity extends BasePagerActivity
        implements AuthTokenListener
{
    protected AuthTokenFetcher hubController;

    public MyHubFragment drawerFragment;

    private View getDrawerView() {
        return findViewById(R.id.drawerView);
    }

    /**
     * drawerFragment must already be set by initDrawer, since opening and closing dereference it.
     */
    private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener()
    {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset)
        {
        }

        @Override
        public void onDrawerOpened(View drawerView)
        {
            drawerFragment.reload();
        }

        @Override
        public void onDrawerClosed(View drawerView)
        {
            drawerFragment.collapseAll();
        }

        @Override
        public void onDrawerStateChanged(int state)
        {
        }
    };

    protected DrawerLayout getDrawerLayout()
    {
        return (DrawerLayout) findViewById(R.id.drawer);
    }

    @Override
    public void onTokenReceived(String token) {
        drawerFragment.setTicket(token);
    }

    public void refreshHub()
    {
        hubController.startAuthentication();
    }

    /**
     * Returns the fetcher's current auth token, or null before onCreate has created the fetcher.
     */
    public String getHubTitle()
    {
        if (hubController != null)
        {
            return hubController.getAuthToken();
        }
        return null;
    }

    protected void initDrawer()
    {
        getDrawerLayout().setDrawerListener(drawerListener);
        drawerFragment = (MyHubFragment) getSupportFragmentManager()
                .findFragmentById(R.id.myHub);
    }

    /**
     * The open state is read from drawerView, while opening and closing address the right-gravity
     * drawer, so both must refer to the same panel.
     */
    @SuppressWarnings("deprecation")
    public void toggleDrawer()
    {
        DrawerLayout drawerLayout = getDrawerLayout();

        if (!drawerLayout.isDrawerOpen(getDrawerView()))
            drawerLayout.openDrawer(Gravity.RIGHT);
        else
            drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request and result codes reach the fetcher; the result intent is not forwarded.
        hubController.onActivityResult(requestCode, resultCode);
    }

    @Override
    public void onBackPressed()
    {
        // An open drawer consumes back; only with it closed does the press reach the parent
        // activity.
        if (getDrawerLayout().isDrawerOpen(Gravity.RIGHT))
            toggleDrawer();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the fetcher already exists when subclass onCreate code runs
        // after its own super call.
        hubController = new AuthTokenFetcher(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        drawerFragment = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        DrawerLayout mDrawerLayout = getDrawerLayout();
        // Null-checked because a layout without a drawer view is tolerated here, unlike in
        // toggleDrawer.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.RIGHT))
            toggleDrawer();

        if (AccountUtil.getAccount() != null)
        {
            refreshHub();
        }
    }

}
