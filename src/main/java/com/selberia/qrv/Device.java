/*
 * Plain holder for one tracked device's settings and state. One constructor takes each value in a
 * fixed positional order and copies it into a public field.
 */
package com.selberia.qrv;

public class Device {
    public int id;
    public String imei;
    public String numeroChip;
    public String tipo;
    public String nome;
    public String descricao;
    public boolean bloqueado;
    public int alarmeIgnicao;
    public int alarmeCerca;
    public boolean statusIgnicao;
    public boolean portatil;
    public boolean cerca;
    public int raio;
    public double latitude;
    public double longitude;
    public boolean celular;
    /**
     * The only field the constructor leaves unset, so it is null after construction.
     */
    public String speed;
    public boolean hasSpeedLimit;
    public int speedLimit;
    public int blocks;
    public String dateBlock;

    /**
     * Cerca and Celular arrive as Boolean wrappers and are unboxed into boolean fields, so passing
     * null for either throws a NullPointerException.
     */
    public Device(int Id, String Imei, String NumeroChip, String Tipo, String Nome, String Descricao, boolean Bloqueado, int AlarmeIgnicao,
                  int AlarmeCerca, boolean StatusIgnicao, boolean Portatil, Boolean Cerca, int Raio, double Latitude, double Longitude,
                  Boolean Celular, boolean HasSpeedLimit, int SpeedLimit, int blocks, String dateBlock) {
        id = Id;
        imei = Imei;
        numeroChip = NumeroChip;
        tipo = Tipo;
        nome = Nome;
        descricao = Descricao;
        bloqueado = Bloqueado;
        alarmeIgnicao = AlarmeIgnicao;
        alarmeCerca = AlarmeCerca;
        statusIgnicao = StatusIgnicao;
        portatil = Portatil;
        cerca = Cerca;
        raio = Raio;
        latitude = Latitude;
        longitude = Longitude;
        celular = Celular;
        hasSpeedLimit = HasSpeedLimit;
        speedLimit = SpeedLimit;
        this.blocks = blocks;
        this.dateBlock = dateBlock;
    }
}
