package com.tordelix.Jason.Derulo;

import android.content.Context;
import android.content.Intent;

final class ShareUtils {

    private ShareUtils() {
    }

    /**
     * Returns a chooser over a plain text message that names the app and links to its store page.
     */
    static Intent createShareIntent(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text,
                context.getString(R.string.app_name), "market://details?id=" + context.getPackageName()));
        return Intent.createChooser(send, context.getString(R.string.options_menu_share));
    }
}
