/*
 * Binds PrincipalActivity's botaoHorarios field to its layout view through ButterKnife, and clears
 * the field again on unbind.
 */
package com.selberia.qrv.screens.map;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selberia.qrv.R;

public class PrincipalActivity_ViewBinding implements Unbinder {
  private PrincipalActivity target;

  public PrincipalActivity_ViewBinding(PrincipalActivity target) {
    // With no source view given, the window's decor view is searched, so the layout must already
    // be set.
    this(target, target.getWindow().getDecorView());
  }

  public PrincipalActivity_ViewBinding(PrincipalActivity target, View source) {
    this.target = target;

    target.botaoHorarios = Utils.findRequiredViewAsType(source, R.id.botaoHorarios, "field 'botaoHorarios'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    PrincipalActivity target = this.target;
    // A second unbind throws, because target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.botaoHorarios = null;
  }
}
