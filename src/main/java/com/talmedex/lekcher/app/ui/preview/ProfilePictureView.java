/*
 * A rounded image view that starts out showing the person avatar drawable. Both XML constructors
 * apply it after the superclass constructor, so any image set later replaces it.
 */
package com.talmedex.lekcher.app.ui.preview;

import android.content.Context;
import android.util.AttributeSet;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.libs.ui.RoundedImageView;

public class ProfilePictureView extends RoundedImageView {

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultAvatar();
    }

    public ProfilePictureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDefaultAvatar();
    }

    private void setDefaultAvatar() {
        setImageResource(R.drawable.person_avatar);
    }
}
