/*
 * Presenter for the map screen; start does nothing, and setupAnimation configures and plays a
 * Lottie animation.
 */
package com.selberia.qrv.screens.map;

import com.airbnb.lottie.LottieAnimationView;

public class PrincipalPresenter implements PrincipalContract.Presenter {


    @Override
    public void start() {
    }

    @Override
    public void setupAnimation(LottieAnimationView animation, String urlAnimation, int timeAnimated) {
        animation.setImageAssetsFolder("images/");
        animation.setAnimation(urlAnimation);
        animation.playAnimation();
        // The repeat count is set after playback has already started, and the animation's images
        // are loaded from the "images/" asset folder.
        animation.setRepeatCount(timeAnimated);
    }
}
