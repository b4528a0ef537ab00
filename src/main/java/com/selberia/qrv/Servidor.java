package com.selberia.qrv;

public class Servidor
{
	private String url;
	private String urlAdmin;

	/**
	 * Both base addresses are fixed here and end with a slash.
	 */
	public Servidor()
	{
		this.url = "https://www.rastreio.example/";
		this.urlAdmin = "https://admin.rastreio.example/";
	}
	
	//Retorna o endereço do Webservice
	public String retornaWebservice()
	{
		return this.url;
	}

	//Retorna o endereço do Admin
	public String retornaAdminURL()
	{
		return this.urlAdmin;
	}
	
	
}
