/*
 * Caches the name label and the two action buttons of one device row, so the adapter can set text,
 * tags and click handlers on each bind without repeating view lookups.
 */
package com.selberia.qrv.screens.panic.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selberia.qrv.R;

class DeviceViewHolder extends RecyclerView.ViewHolder{

    final View itemView;
    final TextView txtName;
    final Button btnBloquear;
    final Button btnDesbloquear;

    public DeviceViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        txtName = itemView.findViewById(R.id.txtName);
        btnBloquear = itemView.findViewById(R.id.btnBloquear);
        btnDesbloquear = itemView.findViewById(R.id.btnDesbloquear);
    }
}
