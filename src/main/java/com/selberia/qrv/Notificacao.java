/*
 * Holds one history entry whose mensagem joins message, title and time, as "X para T | 10:00".
 */
package com.selberia.qrv;

public class Notificacao
{
    public String titulo;
    public String time;
    public String mensagem;

    public Notificacao(String Titulo, String message, String Time)
    {
        this.titulo = Titulo;
        this.time = Time;
        this.mensagem = message + " para " + titulo + " | " + time;
    }
}
