/*
 * Groups the login screen's view and presenter interfaces; the presenter adds one hook to
 * configure a Lottie animation.
 */
package com.selberia.qrv.screens.login;

import com.airbnb.lottie.LottieAnimationView;
import com.selberia.qrv.screens.BasePresenter;
import com.selberia.qrv.screens.BaseView;

public class MainContract {

    interface View extends BaseView<Presenter> {

    }

    interface Presenter extends BasePresenter {

        void setupAnimation(LottieAnimationView animation, String assetUrl, int count);
    }
}
