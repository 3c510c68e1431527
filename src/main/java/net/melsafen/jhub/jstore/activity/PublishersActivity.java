/*
 * Hosts a publisher search list in one fragment container, under a header title from a string
 * resource and a back button that finishes the activity. The fragment is added with the tag
 * "publishers" only when the fragment manager does not already hold one. Player-bar receivers are
 * registered in onResume and removed in onPause.
 */
package net.melsafen.jhub.jstore.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.fragment.SearchPublishersFragment;

public class PublishersActivity extends BaseFragmentActivity {

    protected PlayerBarDecorator presenter;

    private void addPublishersFragment() {
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.publishers);
        FragmentManager manager = getSupportFragmentManager();
        // After recreation the fragment manager restores the earlier fragment, so adding another
        // here would stack two copies.
        if (manager.findFragmentByTag("publishers") != null) {
            return;
        }
        FragmentTransaction trans = manager.beginTransaction();
        trans.add(R.id.fragment_container,
                SearchPublishersFragment.newInstance(0, true), "publishers");
        trans.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so the layout inflates with
        // it.
        setTheme(R.style.global);
        ThemedActivityHelper.setTranslucentStatus(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity);
        presenter = new PlayerBarDecorator(this);
        addPublishersFragment();

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.unregisterReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.registerReceivers();
    }

}
