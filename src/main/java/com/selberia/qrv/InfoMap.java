/*
 * Holds the address fields, speed, date text and coordinates of one map point, all assigned by the
 * single constructor.
 */
package com.selberia.qrv;

public class InfoMap {

    public String endereco = "";
    public String bairro = "";
    public String cidade = "";
    public String estado = "";
    public String pais = "";

    public String data = "";
    public int velocidade;
    public double latitude;
    public double longitude;


    /**
     * The arguments put speed before the date, unlike the field order.
     */
    public InfoMap(String Endereco, String Bairro, String Cidade, String Estado, String Pais, double Latitude, double Longitude, int Velocidade, String Data){
        this.endereco = Endereco;
        this.bairro = Bairro;
        this.cidade = Cidade;
        this.estado = Estado;
        this.pais = Pais;
        this.velocidade = Velocidade;
        this.data = Data;
        this.latitude = Latitude;
        this.longitude = Longitude;
    }
}
