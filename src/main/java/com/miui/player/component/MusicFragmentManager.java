/*
 * Keeps its own LinkedList of FragmentInfo that mirrors the fragments added to
 * R.id.background_container, with the last entry on top. Adding hides the old top and detaches the
 * one below it, so no more than the top two stay attached. Popping removes the top, shows the new
 * top and reattaches the one below it. Each change first runs executePendingTransactions, then
 * commits one transaction allowing state loss. The list is saved as a parcelable array, and after
 * recreation its fragment references are relinked by tag.
 */
package com.miui.player.component;

import android.animation.Animator;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.miui.player.R;
import com.xiaomi.music.util.MusicLog;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Fragment manager that keeps its own stack of fragments in the background container
 */
class MusicFragmentManager extends BaseFragmentManager {
    private static final String TAG = "MusicFragmentManager";

    private static final String SAVED_INSTANCE_NAME = "fragment_state";
    private static final String PARAM_FRAGMENT_LIST = "param_fragment_list";

    /**
     * Index 0 is the bottom, and getLast() is the visible top.
     */
    private LinkedList<FragmentInfo> mFragmentStack = new LinkedList<>();

    public MusicFragmentManager(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    void popBackStack(int pos) {
        MusicLog.i(TAG, "popBackStack, begin:" + pos);
        // Runs queued transactions first so the stack and the support manager agree before
        // fragments are attached or shown.
        mManager.executePendingTransactions();

        if (mFragmentStack.isEmpty()) {
            return ;
        }

        // Example: with stack [A, B, C], C is popped, B becomes prevFragment and A
        // prevPrevFragment. A is reattached, B shown and C removed.
        FragmentInfo curFragment = mFragmentStack.pollLast();
        FragmentInfo prevFragment = (mFragmentStack.size() > 0) ? mFragmentStack.getLast() : null;
        FragmentInfo prevPrevFragment = (mFragmentStack.size() > 1) ? mFragmentStack.get(mFragmentStack.size() - 2) : null;

        // B's exit animator may still be running from when C was added. Cancelling it ends it,
        // which clears it in MusicBaseFragment's listener.
        if (prevFragment != null && prevFragment.mFragment instanceof IExitAnimatorOwner) {
            IExitAnimatorOwner exitOwner = (IExitAnimatorOwner) prevFragment.mFragment;
            Animator exitAnimator = exitOwner.getExitAnimator();
            if (exitAnimator != null) {
                exitAnimator.cancel();
            }
        }

        FragmentTransaction ft = mManager.beginTransaction();
        // The exit animations come from the popped fragment's own args and Uri.
        AnimationDef animationDef = AnimationDef.guess(curFragment.mArgs, curFragment.mUri);
        if (animationDef != null) {
            animationDef.setExitAnimators(ft);
        }

        if (prevPrevFragment != null) {
            ft.attach(prevPrevFragment.mFragment);
            MusicLog.i(TAG, "popBackStack attach prevPrevFragment, name=" + prevPrevFragment.mName);
        }

        if (prevFragment != null) {
            // Show the fragment that was hidden when the current one was added
            ft.show(prevFragment.mFragment);
            MusicLog.i(TAG, "popBackStack show prevFragment, name=" + prevFragment.mName);
        }

        ft.remove(curFragment.mFragment);
        ft.commitAllowingStateLoss();
        MusicLog.i(TAG, "popBackStack remove curFragment, name=" + curFragment.mName + ", size=" + mFragmentStack.size());
    }

    @Override
    void addFragment(FragmentInfo info) {
        FragmentInfo singleFragment = null;

        // For a single entry, the first stacked entry with the same single name is found. It is
        // removed below, from both the stack and the transaction.
        if (info.isSingle()) {
            for (FragmentInfo existsFragment : mFragmentStack) {
                if (TextUtils.equals(existsFragment.getSingleName(), info.getSingleName())) {
                    singleFragment = existsFragment;
                    break;
                }
            }
        }

        mManager.executePendingTransactions();
        AnimationDef animationDef = AnimationDef.guess(info.mArgs, info.mUri);
        FragmentTransaction ft = mManager.beginTransaction();
        if (animationDef != null) {
            animationDef.setAnimators(ft);
        }

        // Each fragment gets a tag from createFragmentTag. Its name is built from the Uri
        // authority (empty without a Uri), the oneshot flag, the Uri and that tag.
        String meta = info.mUri != null ? authority(info.mUri) : "";
        String tag = createFragmentTag();
        String name = name(meta, info.mOneshot, info.mUri, tag);
        info.mName = name;
        info.mFragment = Fragment.instantiate(mActivity, info.mClz.getName(), info.mArgs);
        info.mFragmentTag = tag;
        ft.add(R.id.background_container, info.mFragment, info.mFragmentTag);
        MusicLog.i(TAG, "addFragment, add curFragment, name=" + info.mName + ", count=" + mFragmentStack.size());

        // The old single entry leaves the stack before prev/prevPrev are chosen. With [A, S],
        // adding S' removes S, hides A and detaches nothing.
        if (singleFragment != null) {
            mFragmentStack.remove(singleFragment);
            ft.remove(singleFragment.mFragment);
            MusicLog.i(TAG, "addFragment remove prev single fragment, name=" + singleFragment.mName);
        }

        FragmentInfo prevFragment = (mFragmentStack.size() > 0) ? mFragmentStack.getLast() : null;
        if (prevFragment != null) {
            ft.hide(prevFragment.mFragment);
            MusicLog.i(TAG, "addFragment, hide prevFragment, name=" + prevFragment.mName);
        }

        // only the top two fragments stay attached
        FragmentInfo prevPrevFragment = (mFragmentStack.size() > 1) ? mFragmentStack.get(mFragmentStack.size() - 2) : null;
        // Example: with [A, B], adding C hides B and detaches A.
        if (prevPrevFragment != null) {
            ft.detach(prevPrevFragment.mFragment);
            MusicLog.i(TAG, "addFragment, detach prevPrevFragment, name=" + prevPrevFragment.mName);
        }

        ft.commitAllowingStateLoss();

        // The new entry is pushed only after prev and prevPrev were taken from the old stack.
        mFragmentStack.add(info);
    }

    @Override
    int getStackDepth() {
        return mFragmentStack.size();
    }

    @Override
    String getEntryName(int i) {
        return mFragmentStack.get(i).mName;
    }

    @Override
    void onCreate(Bundle savedInstanceState) {
        // Entries are restored bottom to top. Each fragment is found again by its saved tag in the
        // support manager and is null if no fragment has that tag.
        Bundle savedState = savedInstanceState.getBundle(SAVED_INSTANCE_NAME);
        if (savedState != null) {
            Parcelable[] savedList = savedState.getParcelableArray(PARAM_FRAGMENT_LIST);
            if (savedList != null) {
                for (int i = 0, size = savedList.length; i < size; ++i) {
                    FragmentInfo fi = (FragmentInfo) savedList[i];
                    mFragmentStack.add(fi);
                    fi.mFragment = ((AppCompatActivity) mActivity).getSupportFragmentManager().findFragmentByTag(fi.mFragmentTag);
                }
                MusicLog.i(TAG, "onCreate recover fragments from background");
            }
        }
    }

    @Override
    void onSaveInstanceState(Bundle outState) {
        Bundle saveState = new Bundle();
        // Copied bottom to top so onCreate rebuilds the same order.
        FragmentInfo[] saveList = new FragmentInfo[mFragmentStack.size()];
        for (int i = 0; i < saveList.length; ++i) {
            saveList[i] = mFragmentStack.get(i);
        }
        saveState.putParcelableArray(PARAM_FRAGMENT_LIST, saveList);
        outState.putBundle(SAVED_INSTANCE_NAME, saveState);
        MusicLog.i(TAG, "onSaveInstanceState save fragments info, fragment count=" + mFragmentStack.size());
    }

    @Override
    boolean handleBackKey() {
        // The back key goes only to the top fragment, and only if it implements IBackKeyConsumer.
        // An empty stack returns false.
        int entryCount = mFragmentStack.size();
        if (entryCount == 0) {
            return false;
        }

        Fragment top = getFragment(entryCount - 1);
        if (top instanceof IBackKeyConsumer) {
            return ((IBackKeyConsumer) top).handleBackKey();
        }

        return false;
    }

    @Override
    void clearBackStackImmediate() {
        MusicLog.i(TAG, "clearBackStackImmediate");
        // Removes every stacked fragment in one transaction, then empties the list.
        FragmentTransaction ft = mManager.beginTransaction();

        for (FragmentInfo info : mFragmentStack) {
            ft.remove(info.mFragment);
        }

        ft.commitAllowingStateLoss();
        mFragmentStack.clear();
    }

    @Override
    Fragment getFragment(int depth) {
        // Depth 0 is the bottom. An out-of-range depth makes LinkedList.get throw
        // IndexOutOfBoundsException.
        return mFragmentStack.get(depth).mFragment;
    }

    @Override
    Fragment getTopFragment() {
        if (mFragmentStack.isEmpty()) {
            return null;
        }

        return mFragmentStack.getLast().mFragment;
    }
}
