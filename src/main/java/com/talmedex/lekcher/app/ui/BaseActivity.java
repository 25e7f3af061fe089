package com.talmedex.lekcher.app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talmedex.android.lekcher.app.R;
import com.talmedex.lekcher.app.service.PresentationService;

/**
 * The app's activities: they bind PresentationService while started (onServiceBound gets it),
 * show their fragments in R.id.fragment_container (the content view when the layout has none),
 * and pass a back press to the BaseFragment on top first.
 */
public class BaseActivity extends AppCompatActivity {

    private PresentationService boundService;
    private boolean bound;
    private boolean backHandled;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of another type is ignored, so boundService stays null and onServiceBound
            // is not called.
            if (service instanceof PresentationService.LocalBinder) {
                boundService = ((PresentationService.LocalBinder) service).getService();
                onServiceBound(boundService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bound stays true here, so onStop still unbinds.
            boundService = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        if (!bound) {
            // bindService returns false when binding fails. bound then stays false, onStop skips
            // unbinding, and the next onStart tries again.
            bound = bindService(new Intent(this, PresentationService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
            // getBoundService returns null from here until the next connection.
            boundService = null;
        }
    }

    /** Called each time the service is bound, after every start. */
    protected void onServiceBound(PresentationService service) {
    }

    @Nullable
    public PresentationService getBoundService() {
        return boundService;
    }

    /**
     * True when the bound service holds a session of its own, which is then ended through the
     * service rather than through PresentationManager.
     */
    public boolean isDifferentSession() {
        return boundService != null && boundService.getMode() != PresentationService.Mode.NONE;
    }

    /** code -1 shows the message alone. */
    public void showProblemDialog(String message, int code) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.problemTitle)
                .setMessage(code == -1 ? message : message + " (" + code + ")")
                .setPositiveButton(R.string.default_label_close, null)
                .show();
    }

    /** A BaseFragment's onBackPressed calls this with false to let the activity go back too. */
    public void setBackHandled(boolean handled) {
        backHandled = handled;
    }

    @Override
    public void onBackPressed() {
        // backHandled is preset to true, so a fragment keeps the press unless its onBackPressed
        // calls setBackHandled(false). A hidden fragment is skipped.
        Fragment top = getSupportFragmentManager().findFragmentById(getFragmentContainerId());
        if (top instanceof BaseFragment && top.isVisible()) {
            backHandled = true;
            ((BaseFragment) top).onBackPressed();
            if (backHandled) {
                return;
            }
        }
        super.onBackPressed();
    }

    private int getFragmentContainerId() {
        // The container is looked up on every call, so the layout may or may not have one.
        return findViewById(R.id.fragment_container) != null ? R.id.fragment_container
                : android.R.id.content;
    }

    public void showFragment(Fragment fragment, boolean replace, String tag, boolean addToBackStack) {
        replaceFragment(getSupportFragmentManager(), getFragmentContainerId(), fragment, replace, tag,
                addToBackStack);
    }

    public void replaceFragment(Fragment fragment, boolean replace, String tag, boolean addToBackStack) {
        // In spite of its name, this adds or replaces according to the replace flag, like
        // showFragment.
        showFragment(fragment, replace, tag, addToBackStack);
    }

    /**
     * Puts the fragment into the container: replacing what it holds, or on top of it. A
     * transaction on the back stack is undone by the next back press.
     */
    public void replaceFragment(FragmentManager fm, int containerId, Fragment fragment, boolean replace,
            String tag, boolean addToBackStack) {
        FragmentTransaction ft = fm.beginTransaction();
        if (replace) {
            ft.replace(containerId, fragment, tag);
        } else {
            ft.add(containerId, fragment, tag);
        }
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        // This commits even after the activity saved its state. The change can then be lost if the
        // activity is recreated.
        ft.commitAllowingStateLoss();
    }

    /** Removes the fragment; onRemoved, when given, runs once the removal is done. */
    public void removeFragment(FragmentManager fm, Fragment fragment, @Nullable Runnable onRemoved) {
        FragmentTransaction ft = fm.beginTransaction().remove(fragment);
        if (onRemoved != null) {
            // runOnCommit runs after the removal has been carried out, not when commit is called.
            ft.runOnCommit(onRemoved);
        }
        ft.commitAllowingStateLoss();
    }
}
