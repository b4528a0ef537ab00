/*
 * Keeps PrincipalActivity's menu flags in step with the block menu animation. isAnimating is true
 * while it runs; at the end the menu is marked open and MENU_BLOQUEAR is recorded as the current
 * menu.
 */
package com.selberia.qrv.screens.map;

import android.animation.Animator;

class MenuBloquearAnimatorListener implements Animator.AnimatorListener {

    private final PrincipalActivity principalActivity;

    MenuBloquearAnimatorListener(PrincipalActivity principalActivity) {
        this.principalActivity = principalActivity;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        principalActivity.isAnimating = true;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        principalActivity.menuIsOpen = true;
        principalActivity.isAnimating = false;
        principalActivity.menuMomento = principalActivity.MENU_BLOQUEAR;
    }

    /**
     * Android still calls onAnimationEnd after a cancel, so the block menu is then marked open
     * too.
     */
    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
