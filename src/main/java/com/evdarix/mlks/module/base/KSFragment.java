/*
 * Holds the host KSRootActivity and its configuration from onAttach, so subclasses can reach both
 * through rootActivity. It also gives them a title hook that returns null by default.
 */
package com.evdarix.mlks.module.base;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;

/**
 * Base of the screens hosted by KSRootActivity; the activity shows getTitle as its title.
 */
public class KSFragment extends Fragment {

    protected KSRootActivity mRootActivity;

    /**
     * Read once in onAttach from the host's getAppConfiguration; onDetach does not clear it.
     */
    protected KSConfiguration mConfiguration;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host of any other type leaves both fields unchanged, which means null on a first
        // attach.
        if (context instanceof KSRootActivity) {
            mRootActivity = (KSRootActivity) context;
            mConfiguration = mRootActivity.getAppConfiguration();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mRootActivity = null;
    }

    /**
     * Kotlin subclasses read this as rootActivity; it is null before attach and after detach.
     */
    public KSRootActivity getRootActivity() {
        return mRootActivity;
    }

    public String getTitle(@NonNull Context ctx) {
        return null;
    }
}
