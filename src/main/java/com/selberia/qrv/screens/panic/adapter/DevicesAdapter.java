/*
 * Shows each tracker device as a row with block and unblock buttons. A click becomes a command
 * string plus the device's normalised phone number, and both are handed to the owning
 * PanicFragment through setInfo. Which command is sent depends on the device type: three types are
 * recognised, each with its own block and unblock string. Each button carries the device id as its
 * tag. The click handler finds the item again by that id in the shared list instead of using the
 * position it was bound at.
 */
package com.selberia.qrv.screens.panic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.selberia.qrv.R;
import com.selberia.qrv.screens.panic.PanicFragment;

import java.util.ArrayList;

public class DevicesAdapter  extends RecyclerView.Adapter {

    Context context;

    private LayoutInflater inflater = null;

    ArrayList<DevicesItem> devicesItemsList;

    private String telefone;

    /**
     * Receives the command text and phone number on each recognised click, and supplies the
     * activity used for toasts.
     */
    public PanicFragment panicFragment;

    public DevicesAdapter(Context context, ArrayList<DevicesItem> devicesItemsList, PanicFragment panicFragment) {
        this.context = context;
        this.devicesItemsList = devicesItemsList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.panicFragment = panicFragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.device_item, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;

        deviceViewHolder.txtName.setText(devicesItemsList.get(position).name);

        // The click handlers read this tag back as text and parse it to int, so it must stay an
        // integer value.
        deviceViewHolder.btnBloquear.setTag(devicesItemsList.get(position).id);
        deviceViewHolder.btnDesbloquear.setTag(devicesItemsList.get(position).id);

        deviceViewHolder.btnBloquear.setOnClickListener((viewBloquear) -> {
            // The loop does not stop at the first match: every item whose id equals the tag is
            // handled in turn.
            for (int i = 0; i < devicesItemsList.size(); i++) {
                if (devicesItemsList.get(i).id == Integer.parseInt(viewBloquear.getTag().toString())) {
                    DevicesItem devicesItem = devicesItemsList.get(i);

                    // A null type shows the unknown-tracker toast. A non-null type other than the
                    // three below sends nothing and shows nothing.
                    if (devicesItem.getTipo() != null) {
                        if (devicesItem.getTipo().equals("cobam")) {
                            panicFragment.setInfo("stop489710", devicesItem.getTelefone());
                        } else if (devicesItem.getTipo().equals("calamp")) {
                            panicFragment.setInfo("!R3,8,0", devicesItem.getTelefone());
                        } else if (devicesItem.getTipo().equals("e3")) {
                            panicFragment.setInfo("REG000000# outro SMS com DD", devicesItem.getTelefone());
                        }
                    } else {
                        Toast.makeText(panicFragment.activity(), "Tipo de rastreador desconhecido!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Same lookup as the block handler, but with each type's unblock string. For example, a
        // calamp device whose phone is +551123456789 leads to setInfo("!R3,9,0", "+551123456789").
        deviceViewHolder.btnDesbloquear.setOnClickListener((viewDesbloquear) -> {
            for (int i = 0; i < devicesItemsList.size(); i++) {
                if (devicesItemsList.get(i).id == Integer.parseInt(viewDesbloquear.getTag().toString())) {
                    DevicesItem devicesItem = devicesItemsList.get(i);

                    if (devicesItem.getTipo() != null) {
                        if (devicesItem.getTipo().equals("cobam")) {
                            panicFragment.setInfo("resume489710",devicesItem.getTelefone());
                        } else if (devicesItem.getTipo().equals("calamp")) {
                            panicFragment.setInfo("!R3,9,0", devicesItem.getTelefone());
                        } else if (devicesItem.getTipo().equals("e3")) {
                            panicFragment.setInfo("REG000000# outro SMS com TD", devicesItem.getTelefone());
                        }
                    } else {
                        Toast.makeText(panicFragment.activity(), "Tipo de rastreador desconhecido!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return devicesItemsList.size();
    }

    /**
     * Returns the position itself, so an item's id changes when the list is reordered or an item
     * above it is removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
