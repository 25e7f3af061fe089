/*
 * Shows a three-card onboarding flow on top of the AhoyOnboarder library's activity. onCreate
 * builds each card through createSlide, hands the list to setOnboardPages, and then applies
 * colours, the finish-button text and background, and a font on API 26 and above. In this class
 * only the finish button writes the onboarding-shown preference, and it does so just before the
 * activity closes.
 */
package com.talmedex.lekcher.app.ui.onboarding;

import android.os.Build;
import android.os.Bundle;

import com.codemybrainsout.onboarder.AhoyOnboarderActivity;
import com.codemybrainsout.onboarder.AhoyOnboarderCard;
import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.app.preferences.AppPreferences;
import com.talmedex.libs.ui.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class OnboardingActivity extends AhoyOnboarderActivity {

    /**
     * Gives every card the same title and description colours and a square icon whose side is the
     * 200dp value in pixels, with the 40dp value as the first margin argument and zero for the
     * other three.
     */
    private AhoyOnboarderCard createSlide(String title, String description, int imageResId) {
        AhoyOnboarderCard slide = new AhoyOnboarderCard(title, description, imageResId);
        slide.setTitleColor(R.color.colorControlNormal);
        slide.setDescriptionColor(R.color.colorControlLight);
        int imgSize = UiUtils.dpToPx(this, 200);
        slide.setIconLayoutParams(imgSize, imgSize,
                UiUtils.dpToPx(this, 40), 0, 0, 0);
        return slide;
    }

    @Override
    public void onFinishButtonPressed() {
        // The flag is written before finish() so the completed onboarding is recorded even though
        // the activity is torn down right after.
        AppPreferences.setOnboardingShown(true);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<AhoyOnboarderCard> pages = new ArrayList<>();

        pages.add(createSlide(
                getString(R.string.onboarding_present_title),
                getString(R.string.onboarding_present_desc),
                R.drawable.empty_state_no_p2p_present_1000x1000));

        pages.add(createSlide(
                getString(R.string.onboarding_create_title),
                getString(R.string.onboarding_create_desc),
                R.drawable.empty_state_no_presentations));

        pages.add(createSlide(
                getString(R.string.onboarding_quiz_title),
                getString(R.string.onboarding_quiz_desc),
                R.drawable.empty_state_no_quiz));

        // The cards are registered before the styling calls below, which then act on the pages
        // already set.
        setOnboardPages(pages);

        // --- Apply Custom Styling ---

        // Change the "Get Started" button text
        setFinishButtonTitle("Get Started");

        setColorBackground(R.color.white);
        setActiveIndicatorColor(R.color.colorPrimary);
        setInactiveIndicatorColor(R.color.colorControlLight);

        // Rounded finish button background
        setFinishButtonDrawableStyle(getResources().getDrawable(R.drawable.onboarding_finish_button_rounded_bg));

        // Loading fonts from resources requires API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Resources.getFont only exists from API 26, hence the guard; on older devices this
            // class sets no font.
            setFont(getResources().getFont(R.font.ge_inspira_regular));
        }
    }
}
