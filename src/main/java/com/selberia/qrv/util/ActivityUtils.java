/*
 * Static helpers for screens. One builds a loading dialog with a title and a spinner but leaves
 * showing it to the caller. One adds a fragment into a container id. One shows a two-field edit
 * dialog that reports back through a callback.
 */
package com.selberia.qrv.util;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selberia.qrv.util.interfaces.InputDialogCallback;

public class ActivityUtils {

    /**
     * A dialog that shows a spinning progress bar; the caller shows and dismisses it.
     */
    public static AlertDialog createLoading(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle("Carregando...")
                .setView(new ProgressBar(activity))
                .create();
    }

    public static void addFragmentToActivity(FragmentManager fragmentManager, Fragment fragment, int frameId) {
        // commit() schedules the transaction rather than running it, so the fragment is not yet
        // attached when this returns. It throws if the activity has already saved its state.
        fragmentManager.beginTransaction()
                       .add(frameId, fragment)
                       .commit();
    }

    /**
     * Asks for a name and a description, both filled in with the current values.
     */
    public static void showInputDialog(Context context, String name, String description, String title, InputDialogCallback callback) {
        final EditText txtNome = new EditText(context);
        txtNome.setHint("Nome");
        txtNome.setText(name);
        final EditText txtDescricao = new EditText(context);
        txtDescricao.setHint("Descrição");
        txtDescricao.setText(description);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(txtNome);
        layout.addView(txtDescricao);

        // Both texts are read only when Salvar is tapped, so the callback gets what the user
        // typed, untrimmed. Cancelar calls onCancel. Closing the dialog with back or a tap outside
        // calls neither method.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton("Salvar", (dialog, which) -> callback.onConfirm(txtNome.getText().toString(), txtDescricao.getText().toString()))
                .setNegativeButton("Cancelar", (dialog, which) -> callback.onCancel())
                .show();
    }
}
