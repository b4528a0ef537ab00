/*
 * Binds PanicFragment's five view fields (device list, toolbar, SMS text, SMS number and info
 * panel) from the given root view through ButterKnife, and sets them all to null on unbind.
 */
package com.selberia.qrv.screens.panic;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selberia.qrv.R;

public class PanicFragment_ViewBinding implements Unbinder {
  private PanicFragment target;

  /**
   * Each lookup is required, so a layout missing any of these ids or using another view type fails
   * at bind time instead of leaving a null field.
   */
  public PanicFragment_ViewBinding(PanicFragment target, View source) {
    this.target = target;

    target.listaDevices = Utils.findRequiredViewAsType(source, R.id.listaDevices, "field 'listaDevices'", RecyclerView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.txtSMSText = Utils.findRequiredViewAsType(source, R.id.txtSMSText, "field 'txtSMSText'", TextView.class);
    target.txtSMSNumber = Utils.findRequiredViewAsType(source, R.id.txtSMSNumber, "field 'txtSMSNumber'", TextView.class);
    target.linearInfo = Utils.findRequiredViewAsType(source, R.id.linearInfo, "field 'linearInfo'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    PanicFragment target = this.target;
    // unbind works once: it clears target first, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listaDevices = null;
    target.toolbar = null;
    target.txtSMSText = null;
    target.txtSMSNumber = null;
    target.linearInfo = null;
  }
}
