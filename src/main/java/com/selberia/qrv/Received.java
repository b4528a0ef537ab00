/*
 * Holds one position report for a device, copying each constructor argument into a public field,
 * except that the GPS-signal code is turned into a readable label.
 */
package com.selberia.qrv;

public class Received {
	
	public int id;
	public String date;
	public String imei;
	public String latitudeGraus;
	public String latitude;
	public String longitudeGraus;
	public String longitude;
	public String hemisferio;
	public String meridiano;
	public int velocidade;
	public String infoTexto;
	public boolean bloqueado;
	public String indicadorSinalGPS;
	public String dataInsercao;
	
	public Received(int Id, String Date, String Imei, String LatitudeGraus, String Latitude, String LongitudeGraus, String Longitude,
			String Hemisferio, String Meridiano, int Velocidade, String InfoTexto, String IndicadorSinalGPS, String DataInsercao, boolean Bloqueado){
		this.id = Id;
		this.date = Date;
		this.imei = Imei;
		this.latitudeGraus = LatitudeGraus;
		this.latitude = Latitude;
		this.longitudeGraus = LongitudeGraus;
		this.longitude = Longitude;
		this.hemisferio = Hemisferio;
		this.meridiano = Meridiano;
		this.velocidade = Velocidade;
		this.infoTexto = InfoTexto;
		this.bloqueado = Bloqueado;
		
		// Only the exact code "F" gives "Bom"; any other value, including lower-case "f", gives
		// "Fraco", and a null code throws NullPointerException from equals.
		if(IndicadorSinalGPS.equals("F"))
			this.indicadorSinalGPS = "Bom";
		else
			this.indicadorSinalGPS = "Fraco";
		
		this.dataInsercao = DataInsercao;
		
	}
	
}
