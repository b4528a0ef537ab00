// Stand-in for Google's geocoding (reverse, JSON) and directions (XML) services, part of the
// server stand-in: the nearest place of stubs/server/data.json, and a route computed from the
// coordinates.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

class Google {

    /** Places farther than this from the asked point are not found. */
    private static final double ALCANCE_METROS = 2000;

    static class Lugar {
        double lat, lng;
        String numero, rua, bairro, cidade, estado, pais, cep;
    }

    /**
     * Unlike Google's geocoder, this gives at most one result, the nearest listed place within
     * 2000 m, with only address_components and no formatted_address, geometry or place_id.
     */
    static JsonObject geocodificar(String latlng, List<Lugar> lugares) {
        JsonObject r = new JsonObject();
        JsonArray resultados = new JsonArray();
        r.add("results", resultados);
        double[] ponto = ponto(latlng);
        if (ponto == null) {
            r.addProperty("status", "INVALID_REQUEST");
            return r;
        }
        Lugar perto = null;
        double menor = 0;
        for (Lugar l : lugares) {
            double metros = distancia(ponto[0], ponto[1], l.lat, l.lng);
            if (perto == null ? metros <= ALCANCE_METROS : metros < menor) {
                perto = l;
                menor = metros;
            }
        }
        r.addProperty("status", perto == null ? "ZERO_RESULTS" : "OK");
        if (perto != null) {
            JsonArray partes = new JsonArray();
            partes.add(parte(perto.numero, "street_number"));
            partes.add(parte(perto.rua, "route"));
            partes.add(parte(perto.bairro, "sublocality"));
            partes.add(parte(perto.cidade, "locality"));
            partes.add(parte(perto.cidade, "administrative_area_level_2"));
            partes.add(parte(perto.estado, "administrative_area_level_1"));
            partes.add(parte(perto.pais, "country"));
            partes.add(parte(perto.cep, "postal_code"));
            JsonObject resultado = new JsonObject();
            resultado.add("address_components", partes);
            resultados.add(resultado);
        }
        return r;
    }

    private static JsonObject parte(String nome, String tipo) {
        JsonObject parte = new JsonObject();
        parte.addProperty("long_name", nome);
        parte.addProperty("short_name", nome);
        JsonArray tipos = new JsonArray();
        tipos.add(tipo);
        parte.add("types", tipos);
        return parte;
    }

    /** A route along a north-south then an east-west street, timed at the mode's speed. */
    static String rota(String origem, String destino, String modo) {
        // Unlike Google's directions, steps carry no polyline or html_instructions, the route has
        // no overview_polyline, and the leg has no start_address or end_address.
        double[] a = ponto(origem);
        double[] c = ponto(destino);
        if (a == null || c == null) {
            return "<DirectionsResponse><status>INVALID_REQUEST</status></DirectionsResponse>";
        }
        double kmh = "walking".equals(modo) ? 5 : "bicycling".equals(modo) ? 15 : 40;
        double[] b = {c[0], a[1]};
        StringBuilder passos = new StringBuilder();
        passo(passos, a, b, kmh);
        passo(passos, b, c, kmh);
        long metros = Math.round(distancia(a[0], a[1], b[0], b[1]) + distancia(b[0], b[1], c[0], c[1]));
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse><status>OK</status><route><leg>" + passos
                + valor("duration", Math.round(metros / (kmh / 3.6))) + valor("distance", metros)
                + local("start_location", a) + local("end_location", c)
                + "</leg></route></DirectionsResponse>";
    }

    private static void passo(StringBuilder xml, double[] de, double[] para, double kmh) {
        long metros = Math.round(distancia(de[0], de[1], para[0], para[1]));
        xml.append("<step>").append(local("start_location", de)).append(local("end_location", para))
           .append(valor("duration", Math.round(metros / (kmh / 3.6))))
           .append(valor("distance", metros)).append("</step>");
    }

    private static String local(String nome, double[] p) {
        return String.format(Locale.US, "<%s><lat>%.7f</lat><lng>%.7f</lng></%s>", nome, p[0], p[1], nome);
    }

    private static String valor(String nome, long valor) {
        String texto = nome.equals("distance") ? String.format(Locale.US, "%.1f km", valor / 1000.0) : (valor + 59) / 60 + " min";
        return "<" + nome + "><value>" + valor + "</value><text>" + texto + "</text></" + nome + ">";
    }

    private static double[] ponto(String texto) {
        try {
            String[] partes = texto.split(",");
            return new double[]{Double.parseDouble(partes[0].trim()), Double.parseDouble(partes[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    static double distancia(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
