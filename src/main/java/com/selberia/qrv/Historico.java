/*
 * Shows a device's position history, passed in the intent extras as a ListaReceived JSON string
 * together with the device name. onCreate starts one ObtemEndereco task per entry, passing its
 * coordinates and list index. Each task queries the geocoding service and then builds one row from
 * the entry at that index, appending it to linearHistorico. The shared loading dialog closes when
 * the first task finishes.
 */
package com.selberia.qrv;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Historico extends AppCompatActivity {

    TextView txtNomeDevice;
    LinearLayout linearHistorico;
    ProgressDialog loading;

    Gson gson = new Gson();

    /**
     * Replaced in onCreate by the list parsed from the extras; the tasks read entries from it by
     * index.
     */
    ListaReceived receiveds = new ListaReceived();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historico);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#116aa5")));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Histórico do dispositivo!");

        Bundle b = getIntent().getExtras();
        String listaActualJson = b.getString("listaReceived");
        // The extras must hold both "listaReceived" and "nomeDispositivo"; Gson fills only the
        // fields present in the JSON.
        receiveds = gson.fromJson(listaActualJson, ListaReceived.class);

        txtNomeDevice = (TextView) findViewById(R.id.txtNomeDevice);
        txtNomeDevice.setText(b.getString("nomeDispositivo"));

        linearHistorico = (LinearLayout) findViewById(R.id.linearHistorico);

        loading = new ProgressDialog(this);
        loading.setMessage("Aguarde...");
        loading.setCancelable(false);
        // Not cancelable, so the user cannot dismiss it while the lookups run; with no position no
        // lookup runs to close it.
        if(!receiveds.listaReceived.isEmpty()) loading.show();

        // The index travels as the third string so each task can find its own entry again in
        // onPostExecute.
        for(int i = 0; i < receiveds.listaReceived.size(); i++){
            new ObtemEndereco().execute(new String[]{
                    receiveds.listaReceived.get(i).latitude,
                    receiveds.listaReceived.get(i).longitude,
                    ""+i});
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.historico, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Home goes back and the settings item is consumed with no action; unknown ids fall
        // through to the superclass.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_settings:
                break;
            case android.R.drawable.ic_notification_clear_all:
                limparHistorico();
                break;
            default:
                 return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void limparHistorico(){

    }

    /**
     * Takes latitude, longitude and the entry index as strings, and returns true only when the
     * first geocoding result had enough address components to read.
     */
    private class ObtemEndereco extends AsyncTask<String, Integer, Boolean>{

        String numero;
        String endereco;
        String bairro;
        String cidade;
        String estado;
        String pais;
        String isHistorico;
        double latitude;
        double longitude;
        int idReceived;

        JSONObject json = null;

        @Override
        protected Boolean doInBackground(String... posicao) {
            boolean resp = false;
            latitude = Double.parseDouble(posicao[0]);
            longitude = Double.parseDouble(posicao[1]);
            // The index is parsed from the decimal string built in onCreate, so "3" selects
            // listaReceived entry 3.
            idReceived = Integer.parseInt(posicao[2]);
            ArrayList nameValuePairArrayList = new ArrayList<>(2);
            JSONParser jParser = new JSONParser();
            // A null reply skips parsing, leaving the result false.
            json = jParser.getJSONFromUrl("http://maps.googleapis.com/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&sensor=false", nameValuePairArrayList);

            if(json != null) {
                try {
                    // Components are read by position 0 to 3, then 5 and 6; fewer than seven
                    // components, or no results, throw JSONException, which is caught and leaves
                    // the result false.
                    json = json.getJSONArray("results").getJSONObject(0);
                    numero = json.getJSONArray("address_components").getJSONObject(0).getString("short_name");
                    endereco = json.getJSONArray("address_components").getJSONObject(1).getString("short_name");
                    bairro = json.getJSONArray("address_components").getJSONObject(2).getString("short_name");
                    cidade = json.getJSONArray("address_components").getJSONObject(3).getString("short_name");
                    estado = json.getJSONArray("address_components").getJSONObject(5).getString("short_name");
                    pais = json.getJSONArray("address_components").getJSONObject(6).getString("short_name");

                    resp = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return resp;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The row shows no address, so a false result (no address found) still adds it.

            String[] parteData = receiveds.listaReceived.get(idReceived).date.split(" ");
            String[] parte1 = parteData[0].split("-");
            // The dot is swapped for "#" before splitting because split takes a regular
            // expression, where a bare "." would match every character.
            String[] parte2 = parteData[1].replace(".","#").split("#");

            // The date is expected as year-month-day, a space, then a time with an optional
            // fraction; it is rearranged to day/month/year, and the time keeps only the part
            // before the fraction.
            String data = parte1[2]+"/"+parte1[1]+"/"+parte1[0];
            String hora = parte2[0];

            DecimalFormat f = new DecimalFormat("#.######");
            String latitudeNova = "" + f.format(Double.parseDouble(receiveds.listaReceived.get(idReceived).latitude)).replace(",", ".");
            String longitudeNova = "" + f.format(Double.parseDouble(receiveds.listaReceived.get(idReceived).longitude)).replace(",", ".");

            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.item_historico, linearHistorico, false);

            TextView txtData = (TextView) layout.findViewById(R.id.txtData);
            TextView txtLatitude = (TextView) layout.findViewById(R.id.txtLatitude);
            TextView txtLongitude = (TextView) layout.findViewById(R.id.txtLongitude);
            TextView txtVelocidade = (TextView) layout.findViewById(R.id.txtVelocidade);
            TextView txtMensagemChat = (TextView) layout.findViewById(R.id.txtMensagemChat);
            TextView txtNivelSinal = (TextView) layout.findViewById(R.id.txtNivelSinal);

            txtData.setText(data + " - " + hora);
            txtLatitude.setText(receiveds.listaReceived.get(idReceived).latitude);
            txtLongitude.setText(receiveds.listaReceived.get(idReceived).longitude);
            txtVelocidade.setText(receiveds.listaReceived.get(idReceived).velocidade + " Km/h");
            txtMensagemChat.setText(receiveds.listaReceived.get(idReceived).infoTexto);

            // Only a flag of "F", in any case, is shown as a good signal; every other value,
            // including an empty one, reads as weak.
            if(receiveds.listaReceived.get(idReceived).indicadorSinalGPS.equalsIgnoreCase("F")){
                txtNivelSinal.setText("Bom");
            }else{
                txtNivelSinal.setText("Fraco");
            }

            linearHistorico.addView(layout);

            // The first task to finish closes the dialog; the isShowing check makes the later
            // tasks skip the dismissal.
            if(loading.isShowing()) loading.dismiss();
        }
    }

}
