/*
 * Shows a button that opens a search URI for this app's package through its own URI scheme, with a
 * flag to download at once.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;

public class EnterAppHolder extends BaseHolder implements View.OnClickListener {
    public EnterAppHolder(View rootView) {
        super(rootView);
        rootView.findViewById(R.id.btnEnter).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setPackage limits the intent to JHubApp.me's package, so only that app can handle the
        // URI.
        intent.setPackage(JHubApp.me.getPackageName());
        intent.setData(Uri.parse(context.getString(R.string.schemeName) + "://search?q=" +
                context.getPackageName() + "&downloadImmediately=true"));
        context.startActivity(intent);
    }
}
