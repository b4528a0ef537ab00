/*
 * Login-screen presenter whose only work is starting Lottie animations from bundled assets; start
 * does nothing.
 */
package com.selberia.qrv.screens.login;

import com.airbnb.lottie.LottieAnimationView;

public class MainPresenter implements MainContract.Presenter {

    @Override
    public void setupAnimation(LottieAnimationView animation, String assetUrl, int count) {
        animation.setImageAssetsFolder("images/");
        animation.setAnimation(assetUrl);
        animation.playAnimation();
        // The repeat count is set after playback starts; MainActivity passes
        // LottieDrawable.INFINITE.
        animation.setRepeatCount(count);
    }

    @Override
    public void start() {

    }
}
