/*
 * Holds one message text, a date string and the in flag, all set by the constructor.
 */
package com.selberia.qrv;

public class Mensagem {

    String data = "";
    boolean in;
    String mensagem = "";

    public Mensagem (String mensagem, boolean In, String Data){
        this.mensagem = mensagem;
        this.in = In;
        this.data = Data;
    }
}
