/*
 * Lists the notifications saved as JSON under "notificacoes" in the "QRV-6" preferences, with the
 * list reversed so its last entries show first. Each message picks one of three row layouts by its
 * text, and tapping any row opens PrincipalActivity. The action bar offers clearing the history
 * after a confirmation dialog, which empties both the stored value and the list on screen.
 */
package com.selberia.qrv;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.selberia.qrv.screens.map.PrincipalActivity;

import java.util.Collections;

public class HistoricoNotification extends AppCompatActivity {

    TextView txtNomeDevice;
    LinearLayout linearHistorico;
    ProgressDialog loading;
    /**
     * Kept so the dialog code in the anonymous listeners can use the activity as a context.
     */
    HistoricoNotification tempThis;

    Gson gson = new Gson();

    ListaReceived receiveds = new ListaReceived();

    SharedPreferences settings;
    public static final String PREFERENCIAS = "QRV-6";
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historico);
        tempThis = this;
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#116aa5")));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Histórico");

        settings = getSharedPreferences(PREFERENCIAS, MODE_PRIVATE);

        linearHistorico = (LinearLayout) findViewById(R.id.linearHistorico);

        LayoutInflater inflater = getLayoutInflater();
        View v;
        Gson gson = new Gson();
        String json = settings.getString("notificacoes","");
        // An empty string means no notifications, which is also what clearing the history stores.
        if(!json.equals("")) {
            ListaNotificacoes listaSalvar = gson.fromJson(json, ListaNotificacoes.class);
            Collections.reverse(listaSalvar.notificacoes);
            for (int i = 0; i < listaSalvar.notificacoes.size(); i++) {

                String msg = listaSalvar.notificacoes.get(i).mensagem;
                // The ignition text is tested first, so a message that also contains "Cerca" still
                // gets item_notificacao2.
                if(msg.contains("Ignição desativada")) {
                    v = inflater.inflate(R.layout.item_notificacao2, linearHistorico, false);
                }else if(msg.contains("Cerca")){
                    v = inflater.inflate(R.layout.item_notificacao3, linearHistorico, false);
                }else {
                    v = inflater.inflate(R.layout.item_notificacao, linearHistorico, false);
                }
                TextView txtMensagem = (TextView) v.findViewById(R.id.txtMensagem);
                txtMensagem.setText(listaSalvar.notificacoes.get(i).mensagem);
                linearHistorico.addView(v);
                // Every row opens the same screen; the row's own message is not passed along.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(HistoricoNotification.this, PrincipalActivity.class);
                        startActivity(i);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.historico, menu);
        return true;
    }

    private void limparHistorico(){
        AlertDialog.Builder alert = new AlertDialog.Builder(tempThis);
        alert.setTitle("Limpar Histórico");
        alert.setMessage("Você tem certeza que deseja limpar o Histórico?");
        alert.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                editor = settings.edit();
                // Storing an empty string rather than removing the key fits the emptiness check in
                // onCreate.
                editor.putString("notificacoes", "");
                // commit writes synchronously, so the preferences are already empty when the rows
                // are removed.
                editor.commit();
                linearHistorico.removeAllViews();
                Toast.makeText(tempThis, "Histórico excluído com sucesso!", Toast.LENGTH_LONG).show();
            }
        });
        // A null listener only closes the dialog, leaving the history unchanged.
        alert.setNegativeButton("Não", null);
        alert.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.ic_action_limpar) {
            limparHistorico();
            return true;
        }else if(id == android.R.id.home){
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
