/*
 * Gson maps the saved notifications JSON onto this list, which starts empty.
 */
package com.selberia.qrv;

import java.util.ArrayList;

public class ListaNotificacoes {

    public ArrayList<Notificacao> notificacoes = new ArrayList<>();
}
