/*
 * Fetches a driving route off the main thread for PrincipalActivity. The first parameter map
 * supplies the origin, destination and mode as strings under the key constants. doInBackground
 * builds a GMapV2Direction document and extracts its points, and onPostExecute hands the points,
 * distance and time to the activity. Any exception is stored and shown as an error toast instead
 * of a result.
 */
package com.selberia.qrv;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.selberia.qrv.screens.map.PrincipalActivity;

import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Document;

public class GetDirectionsAsyncTask extends AsyncTask<Map<String, String>, Object, ArrayList<LatLng>>
{
    public static final String USER_CURRENT_LAT = "user_current_lat";
    public static final String USER_CURRENT_LONG = "user_current_long";
    public static final String DESTINATION_LAT = "destination_lat";
    public static final String DESTINATION_LONG = "destination_long";
    public static final String DIRECTIONS_MODE = "directions_mode";

    private PrincipalActivity activity;
    private Exception exception;
    private ProgressDialog progressDialog;
    /**
     * Written in doInBackground and read in onPostExecute, so they are only usable when no
     * exception was stored.
     */
    public GMapV2Direction md;
    Document doc;

    public GetDirectionsAsyncTask(PrincipalActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onPreExecute()
    {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Gerando rota.");
        progressDialog.show();
    }

    @Override
    public void onPostExecute(ArrayList result)
    {
        progressDialog.dismiss();
        if(exception == null)
        {
            // Distance is divided by 1000 and time by 60, so for example 12500 and 900 give 12.5
            // km and 15 minutes.
            activity.handleGetDirectionsResult(result);
            //tempo em minutos, distancia em km
            activity.mostrarInfoRota(((double)md.getDistance(doc)) / 1000, ((double)md.getTime(doc)) / 60);
        }
        else
        {
            processException();
        }
    }

    @Override
    protected ArrayList<LatLng> doInBackground(Map<String, String>... params)
    {
        Map<String, String> paramMap = params[0];
        try
        {
            // A missing key yields null, which Double.valueOf rejects with an exception; the catch
            // below records it, and the progress dialog is still dismissed.
            LatLng fromPosition = new LatLng(Double.valueOf(paramMap.get(USER_CURRENT_LAT)) , Double.valueOf(paramMap.get(USER_CURRENT_LONG)));
            LatLng toPosition = new LatLng(Double.valueOf(paramMap.get(DESTINATION_LAT)) , Double.valueOf(paramMap.get(DESTINATION_LONG)));
            md = new GMapV2Direction();
            doc = md.getDocument(fromPosition, toPosition, paramMap.get(DIRECTIONS_MODE));
            return md.getDirection(doc);
        }
        catch (Exception e)
        {
            exception = e;

            return null;
        }
    }

    private void processException()
    {
        Toast.makeText(activity,"Ocorreu um erro!",3000).show();
    }
}
