/*
 * Binds the hosting activity to PresentationService while the fragment is started, and hands the
 * bound service to subclasses through onServiceBound. onStart binds with BIND_AUTO_CREATE unless
 * already bound. The connection callback stores the service, sets the flag and then calls the
 * subclass hook. onStop unbinds and clears the flag.
 */
package com.talmedex.lekcher.app.ui.render;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.fragment.app.FragmentActivity;

import com.talmedex.lekcher.app.service.PresentationService;
import com.talmedex.lekcher.app.ui.BaseFragment;

public abstract class ServiceBoundFragment extends BaseFragment {

    /**
     * Package-visible so subclasses in this package read it directly; it is not cleared on
     * disconnect or unbind, so check isBound before relying on it.
     */
    PresentationService presentationService;
    private boolean bound;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PresentationService.LocalBinder binder = (PresentationService.LocalBinder) service;
            presentationService = binder.getService();
            bound = true;
            // The flag is set before the hook runs, so isBound already returns true inside
            // onServiceBound.
            onServiceBound(presentationService);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            bound = false;
        }
    };


    @Override
    public void onBackPressed() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The cast is unconditional, so any host other than a ViewerActivity makes it throw.
            ViewerActivity viewerActivity = (ViewerActivity) activity;
            viewerActivity.setBackHandled(false);
        }
    }

    protected PresentationService getPresentationService() {
        return presentationService;
    }

    boolean isBound() {
        return bound;
    }

    protected abstract void onServiceBound(PresentationService presentationService);

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getContext(), PresentationService.class);
        if (!bound) {
            Activity activity = getActivity();
            if (activity != null)
                activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (bound) {
            Activity activity = getActivity();
            if (activity != null)
                activity.unbindService(serviceConnection);
            // Cleared even when there is no activity and the unbind is skipped, so the next
            // onStart binds again.
            bound = false;
        }
    }

}
