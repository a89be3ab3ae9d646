/*
 * Lets a component supply the Animator it runs on exit.
 */
package com.miui.player.component;

import android.animation.Animator;

public interface IExitAnimatorOwner {
    Animator getExitAnimator();
}
