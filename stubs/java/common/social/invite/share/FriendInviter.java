package common.social.invite.share;

import android.app.Activity;
import android.content.Intent;

/**
 * Replacement for the social library's friend invitation, which no registry serves: it offers
 * the system's share sheet with an invitation text naming the app.
 */
public class FriendInviter {

    public static void invite(Activity activity) {
        CharSequence appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, "Join me on " + appName);
        send.putExtra(Intent.EXTRA_TEXT, "I present with " + appName + ": install it to follow my "
                + "presentations live on your phone.");
        activity.startActivity(Intent.createChooser(send, "Invite a friend"));
    }
}
