/*
 * Shows the pages given to newInstance one at a time in a view tree built in code, with current as
 * the shared position: onCreateView builds the views and shows the current page, Next moves
 * forward, and on the last page the button reads Done and runs the listener from
 * setOnCompleteListener, when one is set.
 */
package onboarding.slides.pages;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talmedex.lekcher.app.ui.onboarding.OnboardingPage;

import java.util.ArrayList;

/**
 * Replacement for the onboarding-slides library's fragment, which no registry serves: it shows the
 * pages one at a time (background colour, logo, image, title, text) with a Next button, which on
 * the last page reads Done and calls the completion listener.
 */
public class OnboardingFragment extends Fragment {

    private ArrayList<OnboardingPage> pages;
    private int current;
    private Runnable onCompleteListener;

    private LinearLayout root;
    private ImageView logoView, imageView;
    private TextView titleView, textView;
    private Button nextButton;

    public static OnboardingFragment newInstance(ArrayList<OnboardingPage> pages) {
        OnboardingFragment fragment = new OnboardingFragment();
        Bundle args = new Bundle();
        args.putSerializable("pages", pages);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnCompleteListener(Runnable listener) {
        this.onCompleteListener = listener;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        pages = (ArrayList<OnboardingPage>) requireArguments().getSerializable("pages");
        root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        logoView = new ImageView(getContext());
        root.addView(logoView, new LinearLayout.LayoutParams(pad * 2, pad * 2));
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        root.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        titleView = new TextView(getContext());
        titleView.setTextSize(24);
        titleView.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        root.addView(titleView);
        textView = new TextView(getContext());
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextColor(Color.rgb(0x61, 0x61, 0x61));
        root.addView(textView);
        nextButton = new Button(getContext());
        nextButton.setOnClickListener(v -> next());
        root.addView(nextButton);
        showPage(current);
        return root;
    }

    private void next() {
        if (current < pages.size() - 1) {
            showPage(++current);
        } else if (onCompleteListener != null) {
            onCompleteListener.run();
        }
    }

    private void showPage(int index) {
        OnboardingPage page = pages.get(index);
        root.setBackgroundColor(page.backgroundColor);
        if (page.logoResId != 0) {
            logoView.setImageResource(page.logoResId);
        }
        imageView.setImageResource(page.imageResId);
        titleView.setText(page.title);
        textView.setText(page.description);
        nextButton.setText(index == pages.size() - 1 ? "Done" : "Next");
    }
}
