/*
 * Lets Gson read a JSON object whose listaReceived array holds position entries.
 */
package com.selberia.qrv;

import java.util.ArrayList;

public class ListaReceived {

    public ArrayList<Received> listaReceived = new ArrayList<Received>();

}
