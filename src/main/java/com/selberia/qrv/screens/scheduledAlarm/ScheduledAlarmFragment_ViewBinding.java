/*
 * Connects ScheduledAlarmFragment's annotated fields to views in its layout, and later clears
 * them. The constructor looks up each id in source and casts the view to the field's type. unbind
 * nulls every field it set, so the fragment keeps no references to those views afterwards.
 */
package com.selberia.qrv.screens.scheduledAlarm;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selberia.qrv.R;

public class ScheduledAlarmFragment_ViewBinding implements Unbinder {
  /**
   * Non-null while bound. unbind sets it to null, and that is how a second unbind is detected.
   */
  private ScheduledAlarmFragment target;

  @UiThread
  public ScheduledAlarmFragment_ViewBinding(ScheduledAlarmFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws IllegalStateException, naming the field, if the id is absent
    // from source or the view has another type. Every id listed here must therefore exist in the
    // bound layout with the matching view class.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.btnDomingo = Utils.findRequiredViewAsType(source, R.id.btnDomingo, "field 'btnDomingo'", RelativeLayout.class);
    target.btnSegunda = Utils.findRequiredViewAsType(source, R.id.btnSegunda, "field 'btnSegunda'", RelativeLayout.class);
    target.btnTerca = Utils.findRequiredViewAsType(source, R.id.btnTerca, "field 'btnTerca'", RelativeLayout.class);
    target.btnQuarta = Utils.findRequiredViewAsType(source, R.id.btnQuarta, "field 'btnQuarta'", RelativeLayout.class);
    target.btnQuinta = Utils.findRequiredViewAsType(source, R.id.btnQuinta, "field 'btnQuinta'", RelativeLayout.class);
    target.btnSexta = Utils.findRequiredViewAsType(source, R.id.btnSexta, "field 'btnSexta'", RelativeLayout.class);
    target.btnSabado = Utils.findRequiredViewAsType(source, R.id.btnSabado, "field 'btnSabado'", RelativeLayout.class);
    target.txtDomingoHorario = Utils.findRequiredViewAsType(source, R.id.txtDomingoHorario, "field 'txtDomingoHorario'", TextView.class);
    target.txtSegundaHorario = Utils.findRequiredViewAsType(source, R.id.txtSegundaHorario, "field 'txtSegundaHorario'", TextView.class);
    target.txtTercaHorario = Utils.findRequiredViewAsType(source, R.id.txtTercaHorario, "field 'txtTercaHorario'", TextView.class);
    target.txtQuartaHorario = Utils.findRequiredViewAsType(source, R.id.txtQuartaHorario, "field 'txtQuartaHorario'", TextView.class);
    target.txtQuintaHorario = Utils.findRequiredViewAsType(source, R.id.txtQuintaHorario, "field 'txtQuintaHorario'", TextView.class);
    target.txtSextaHorario = Utils.findRequiredViewAsType(source, R.id.txtSextaHorario, "field 'txtSextaHorario'", TextView.class);
    target.txtSabadoHorario = Utils.findRequiredViewAsType(source, R.id.txtSabadoHorario, "field 'txtSabadoHorario'", TextView.class);
    target.txtDeviceName = Utils.findRequiredViewAsType(source, R.id.txtDeviceName, "field 'txtDeviceName'", TextView.class);
    target.switchToggle = Utils.findRequiredViewAsType(source, R.id.switchToggle, "field 'switchToggle'", SwitchCompat.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ScheduledAlarmFragment target = this.target;
    // A second unbind fails here instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each field bound in the constructor is reset, so any access afterwards sees null until a new
    // binding is made.
    target.toolbar = null;
    target.btnDomingo = null;
    target.btnSegunda = null;
    target.btnTerca = null;
    target.btnQuarta = null;
    target.btnQuinta = null;
    target.btnSexta = null;
    target.btnSabado = null;
    target.txtDomingoHorario = null;
    target.txtSegundaHorario = null;
    target.txtTercaHorario = null;
    target.txtQuartaHorario = null;
    target.txtQuintaHorario = null;
    target.txtSextaHorario = null;
    target.txtSabadoHorario = null;
    target.txtDeviceName = null;
    target.switchToggle = null;
  }
}
