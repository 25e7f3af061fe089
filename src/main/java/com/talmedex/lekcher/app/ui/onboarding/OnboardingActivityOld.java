/*
 * Older onboarding variant built on an external OnboardingFragment. It creates four pages with
 * hard-coded English text, a white background colour and two drawables each, then shows the
 * fragment through BaseActivity.showFragment. When the fragment reports completion through its
 * listener, the onboarding-shown preference is set and the activity closes.
 */
package com.talmedex.lekcher.app.ui.onboarding;

import android.graphics.Color;
import android.os.Bundle;

import onboarding.slides.pages.OnboardingFragment;
import com.talmedex.lekcher.app.ui.onboarding.OnboardingPage;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.app.preferences.AppPreferences;
import com.talmedex.lekcher.app.ui.BaseActivity;

import java.util.ArrayList;

public class OnboardingActivityOld extends BaseActivity {

    /**
     * Used as the fragment's completion listener through a method reference.
     */
    private void finishOnboarding() {
        AppPreferences.setOnboardingShown(true);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        // Color.parseColor("#FFFFFF") gives opaque white, 0xFFFFFFFF, and every page here uses it.
        OnboardingPage page1 = new OnboardingPage("Present Nearby", "Make presentations to nearby devices with zero infrastructure and no Internet needed",
                Color.parseColor("#FFFFFF"), R.drawable.empty_state_no_p2p_present, R.drawable.logo_wired);

        OnboardingPage page2 = new OnboardingPage("From Docs & PDFs", "Easily create presentations from Google Docs and PDF files",
                Color.parseColor("#FFFFFF"), R.drawable.empty_state_no_presentations, R.drawable.logo_wired);

        OnboardingPage page3 = new OnboardingPage("Surveys", "Create surveys to test your audience's knowledge about what you are presenting",
                Color.parseColor("#FFFFFF"), R.drawable.empty_state_no_quiz, R.drawable.logo_wired);

        OnboardingPage page4 = new OnboardingPage("3D Scenes", "Add 3D interactive scenes to your presentations",
                Color.parseColor("#FFFFFF"), R.drawable.empty_state_poly_browse, R.drawable.logo_wired);

        // Pages are added in the order page1 to page4 before the whole list is passed to
        // newInstance.
        ArrayList<OnboardingPage> pages = new ArrayList<>();
        pages.add(page1);
        pages.add(page2);
        pages.add(page3);
        pages.add(page4);

        OnboardingFragment fragment = OnboardingFragment.newInstance(pages);
        showFragment(fragment, false, "onboarding_fragment", false);
        fragment.setOnCompleteListener(this::finishOnboarding);
    }
}
