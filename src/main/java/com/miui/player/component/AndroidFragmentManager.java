/*
 * Keeps the app's page stack on the support FragmentManager back stack, with one entry per page
 * added to R.id.background_container. addFragment names each entry with BaseFragmentManager.name,
 * and getFragment reverses that with fragmentTag to find the fragment by tag, so every lookup by
 * index depends on that naming. Each add hides the previous top and detaches the page under it, so
 * only the two newest pages stay attached. Back-key handling and top lookups read the last entry.
 */
package com.miui.player.component;

import android.animation.Animator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.miui.player.R;
import com.miui.player.app.ApplicationHelper;
import com.xiaomi.music.util.MusicLog;

class AndroidFragmentManager extends BaseFragmentManager {
    private static final String TAG = "AndroidFragmentManager";
    private static final int MAX_STACK_DEPTH = 12;   // max depth of piling fragments

    public AndroidFragmentManager(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Pops the entry at index together with every entry above it, because POP_BACK_STACK_INCLUSIVE
     * removes the named entry too; each entry name carries a unique fragment tag, so the name
     * picks out one entry. Before the pop, the exit animator of the page just below the top is
     * cancelled if it has one.
     */
    public void popBackStack(int index) {
        String entryName = getEntryName(index);
        int topIndex = mManager.getBackStackEntryCount() - 2;
        if (topIndex >= 0) {
            Fragment fragment = getFragment(topIndex);
            if (fragment instanceof IExitAnimatorOwner) {
                Animator animator = ((IExitAnimatorOwner) fragment).getExitAnimator();
                if (animator != null) {
                    animator.cancel();
                }
            }
        }
        MusicLog.i(TAG, "popBackStack  begin:" + index + " name:" + entryName);
        mManager.popBackStack(entryName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        MusicLog.i(TAG, "popBackStack  after pop, count:" + mManager.getBackStackEntryCount());
    }

    /**
     * Collapses the stack to its bottom entry once it has reached MAX_STACK_DEPTH entries or the
     * low-memory flag is set. At depth 12 the loop queues 11 asynchronous pops, leaving one entry.
     */
    private boolean trimStack() {
        int stackDepth = mManager.getBackStackEntryCount();
        boolean lowMem = ApplicationHelper.instance().getAndResetLowMemoryFlag();
        if (stackDepth <= MAX_STACK_DEPTH - 1 && !lowMem) {
            return false;
        }
        MusicLog.i(TAG, "trimStack  inLowMemory:" + lowMem + " count:" + stackDepth);
        boolean trimmed = false;
        for (int i = stackDepth - 1; i > 0; i--) {
            mManager.popBackStack();
            trimmed = true;
        }
        return trimmed;
    }

    public void addFragment(FragmentInfo fragmentInfo) {
        String key = (fragmentInfo.mUri != null ? key(fragmentInfo.mUri) : "");
        // Runs queued transactions first so that the entry count read below includes earlier
        // commits.
        mManager.executePendingTransactions();
        FragmentTransaction trans = mManager.beginTransaction();
        AnimationDef animDef = AnimationDef.guess(fragmentInfo.mArgs, fragmentInfo.mUri);
        if (animDef != null) {
            animDef.setAnimators(trans);
        }
        int stackDepth = mManager.getBackStackEntryCount();
        MusicLog.i(TAG, "start  stack count:" + stackDepth);
        if (stackDepth > 0) {
            // With entries A, B and C on the stack, C is hidden and B detached before the new page
            // is added.
            trans.hide(getFragment(stackDepth - 1));
        }
        if (stackDepth > 1) {
            trans.detach(getFragment(stackDepth - 2));
        }
        String tag = createFragmentTag();
        Fragment fragment = Fragment.instantiate(mActivity, fragmentInfo.mClz.getName(), fragmentInfo.mArgs);
        trans.add(R.id.background_container, fragment, tag);
        // The entry name carries the key, the oneshot flag, the uri and the new tag; getFragment
        // later finds the fragment again from this name.
        trans.addToBackStack(name(key, fragmentInfo.mOneshot, fragmentInfo.mUri, tag));
        // Allows the commit even after state is saved, at the cost of losing this transaction if
        // the activity is then restored.
        trans.commitAllowingStateLoss();
    }

    public int getStackDepth() {
        return mManager.getBackStackEntryCount();
    }

    public String getEntryName(int index) {
        return mManager.getBackStackEntryAt(index).getName();
    }

    public Fragment getFragment(int index) {
        String name = getEntryName(index);
        String tag = fragmentTag(name);
        return mManager.findFragmentByTag(tag);
    }

    public boolean handleBackKey() {
        int stackDepth = mManager.getBackStackEntryCount();
        if (0 == stackDepth) {
            return false;
        } else {
            Fragment fragment = getFragment(stackDepth - 1);
            if (fragment instanceof IBackKeyConsumer) {
                return ((IBackKeyConsumer) fragment).handleBackKey();
            } else {
                return false;
            }
        }
    }

    public void clearBackStackImmediate() {
        mManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public Fragment getTopFragment() {
        int count = getStackDepth();
        if (count > 0) {
            return getFragment(count - 1);
        }
        return null;
    }
}
