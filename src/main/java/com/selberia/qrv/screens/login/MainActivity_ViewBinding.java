/*
 * Binds the login screen's button and two animation views to the activity's fields by id, and
 * clears those fields again on unbind.
 */
package com.selberia.qrv.screens.login;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.airbnb.lottie.LottieAnimationView;
import com.selberia.qrv.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target) {
    // With no root given, the lookup runs over the window's decor view, so the activity's content
    // must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type, and puts
    // the quoted field name in that message.
    target.btnEntrar = Utils.findRequiredViewAsType(source, R.id.btnEntrar, "field 'btnEntrar'", Button.class);
    target.locationLottie = Utils.findRequiredViewAsType(source, R.id.locationLottie, "field 'locationLottie'", LottieAnimationView.class);
    target.loadingLottie = Utils.findRequiredViewAsType(source, R.id.loadingLottie, "field 'loadingLottie'", LottieAnimationView.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnEntrar = null;
    target.locationLottie = null;
    target.loadingLottie = null;
  }
}
