package com.selberia.qrv;

import com.google.android.gms.maps.model.LatLng;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Asks Google's directions service (XML) for a route and reads its points, distance and time.
 */
public class GMapV2Direction
{
	public Document getDocument(LatLng start, LatLng end, String mode) throws Exception
	{
		String url = "http://maps.googleapis.com/maps/api/directions/xml?origin=" + start.latitude + "," + start.longitude
				+ "&destination=" + end.latitude + "," + end.longitude + "&sensor=false&units=metric&mode=" + mode;
		HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conexao.getInputStream());
		}
		finally
		{
			conexao.disconnect();
		}
	}

	/** Metres of the whole route: the leg's distance is the last distance element. */
	public int getDistance(Document doc)
	{
		return lastValue(doc, "distance");
	}

	/** Seconds of the whole route: the leg's duration is the last duration element. */
	public int getTime(Document doc)
	{
		return lastValue(doc, "duration");
	}

	/** The start and end of every step, in order. */
	public ArrayList<LatLng> getDirection(Document doc)
	{
		ArrayList<LatLng> pontos = new ArrayList<LatLng>();
		NodeList passos = doc.getElementsByTagName("step");
		for (int i = 0; i < passos.getLength(); i++)
		{
			Element passo = (Element) passos.item(i);
			if (i == 0)
			{
				pontos.add(location(passo, "start_location"));
			}
			pontos.add(location(passo, "end_location"));
		}
		return pontos;
	}

	private LatLng location(Element passo, String nome)
	{
		Element local = (Element) passo.getElementsByTagName(nome).item(0);
		return new LatLng(Double.parseDouble(text(local, "lat")), Double.parseDouble(text(local, "lng")));
	}

	private int lastValue(Document doc, String nome)
	{
		NodeList nos = doc.getElementsByTagName(nome);
		return Integer.parseInt(text((Element) nos.item(nos.getLength() - 1), "value"));
	}

	private String text(Element elemento, String nome)
	{
		return elemento.getElementsByTagName(nome).item(0).getTextContent().trim();
	}
}
