/*
 * Posts name/value pairs as a URL-encoded UTF-8 form and parses the whole response body as one
 * JSON object. The body is built before the connection opens. Then the method writes the body,
 * reads the response to end of stream and disconnects. Any exception on that path ends as a
 * printed stack trace and a null result, so callers must check for null. That includes an HTTP
 * error status, where getInputStream throws, and an answer that is not a JSON object.
 */
package com.selberia.qrv;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Sends the parameters as a form (POST) to the address and reads the answer as a JSON object.
 */
public class JSONParser
{
	public JSONObject getJSONFromUrl(String url, List<NameValuePair> params)
	{
		try
		{
			StringBuilder form = new StringBuilder();
			for (NameValuePair param : params)
			{
				if (form.length() > 0) form.append('&');
				// A null value is sent as an empty field, name= with nothing after it.
				String value = param.getValue() == null ? "" : param.getValue();
				form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
			byte[] body = form.toString().getBytes("UTF-8");

			HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
			conexao.setConnectTimeout(15000);
			conexao.setReadTimeout(30000);
			conexao.setRequestMethod("POST");
			conexao.setDoOutput(true);
			conexao.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream saida = conexao.getOutputStream();
			saida.write(body);
			saida.close();

			InputStream entrada = conexao.getInputStream();
			ByteArrayOutputStream resposta = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The response is copied in 4096-byte chunks until read returns -1. Decoding happens
			// once at the end, so a multi-byte UTF-8 character split across two chunks stays
			// whole.
			for (int lidos; (lidos = entrada.read(buffer)) != -1; )
			{
				resposta.write(buffer, 0, lidos);
			}
			entrada.close();
			conexao.disconnect();

			return new JSONObject(resposta.toString("UTF-8"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
