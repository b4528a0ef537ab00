/*
 * Declares the map screen's view and presenter pair; the presenter adds one animation setup call.
 */
package com.selberia.qrv.screens.map;

import com.airbnb.lottie.LottieAnimationView;
import com.selberia.qrv.screens.BasePresenter;
import com.selberia.qrv.screens.BaseView;

public class PrincipalContract {

    interface View extends BaseView<Presenter> {
    }

    interface Presenter extends BasePresenter {
        void setupAnimation(LottieAnimationView animation, String urlAnimation, int timeAnimated);
    }
}
