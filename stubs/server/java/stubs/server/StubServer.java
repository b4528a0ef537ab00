// Stand-in for the tracking service's servers (web service, chat, connectivity check) and for
// Google's geocoding and directions: HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443, playing the
// users, devices, positions, places and chat of stubs/server/data.json, changes kept in memory.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    public static final String KEYSTORE = "target/stub-tls.p12";
    public static final String KEYSTORE_PASSWORD = "stubtls";
    private static final String DATA = "stubs/server/data.json";
    private static final String RUNNING = "stubs.server.running";

    static final Gson GSON = new Gson();
    private static HttpServer http;
    private static HttpsServer https;
    private static Dados dados;
    private static final Map<String, Map<String, String>> ultimos = new HashMap<>();
    /** Guards the data; not the class lock, which stop() holds while it waits for the request thread. */
    private static final Object TRAVA = new Object();

    static class Dados { List<Usuario> usuarios; List<Google.Lugar> lugares; }

    static class Usuario {
        int id, bloqueado;
        String login, senha, nome;
        List<Dispositivo> devices;
        List<Mensagem> mensagens;
    }

    static class Dispositivo {
        int id, raio, speedLimit, blocks;
        boolean celular, ignicao, portatil, bloqueado, cerca, hasSpeedLimit, bloqueiaCerca, bloqueiaVelocidade;
        String imei, telefone, tipo, nome, descricao, dateBlock;
        double latitude, longitude;
        List<Registro> registros;
    }

    static class Registro { int id; String data; double latitude, longitude, velocidade; }

    static class Mensagem {
        String mensagem, data;
        int tipo;

        Mensagem(String mensagem, int tipo, String data) {
            this.mensagem = mensagem;
            this.tipo = tipo;
            this.data = data;
        }
    }

    public static synchronized void start() {
        // A copy of this class in another class loader (another Robolectric sandbox) may hold the ports.
        Object[] rodando = (Object[]) System.getProperties().get(RUNNING);
        if (rodando != null && rodando[0] == http) {
            return;
        } else if (rodando != null) {
            ((HttpServer) rodando[0]).stop(0);
            ((HttpServer) rodando[1]).stop(0);
        }
        reset();
        try {
            InetAddress local = InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1"));
            http = HttpServer.create(new InetSocketAddress(local, 80), 0);
            https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(contextoTls()));
            http.createContext("/", StubServer::atender);
            https.createContext("/", StubServer::atender);
            http.start();
            https.start();
            System.getProperties().put(RUNNING, new Object[]{http, https});
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("stub server could not start", e);
        }
    }

    public static synchronized void stop() {
        Object[] rodando = (Object[]) System.getProperties().get(RUNNING);
        if (rodando != null && rodando[0] == http) {
            System.getProperties().remove(RUNNING);
        }
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        http = null;
        https = null;
    }

    /** Reloads the shipped data, dropping every change and the recorded requests. */
    public static void reset() {
        synchronized (TRAVA) {
            try (InputStreamReader leitor = new InputStreamReader(new FileInputStream(DATA), "UTF-8")) {
                dados = GSON.fromJson(leitor, Dados.class);
            } catch (Exception e) {
                throw new IllegalStateException("cannot read " + DATA, e);
            }
            for (Usuario usuario : dados.usuarios) {
                for (Dispositivo d : usuario.devices) {
                    if (!d.celular && d.dateBlock == null) {
                        d.dateBlock = agora(); // blocks given with no date are this month's
                    }
                }
            }
            ultimos.clear();
        }
    }

    /** The form and query parameters of the last request to a path such as "index/bloquear". */
    public static Map<String, String> lastParams(String path) {
        synchronized (TRAVA) {
            return ultimos.get(path.startsWith("/") ? path.substring(1) : path);
        }
    }

    /** A chat message written by the service's staff to a user (tipo 1). */
    public static void addChatMessage(int idUsuario, String mensagem) {
        synchronized (TRAVA) {
            usuarioPorId("" + idUsuario).mensagens.add(new Mensagem(mensagem, 1, agora()));
        }
    }

    private static SSLContext contextoTls() throws Exception {
        File arquivo = new File(KEYSTORE);
        if (!arquivo.exists()) {
            arquivo.getAbsoluteFile().getParentFile().mkdirs();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            // The certificate is self-signed, unlike those of Google's hosts, which chain to a
            // public authority, so clients accept it only if told to accept this key.
            Process processo = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=maps.googleapis.com",
                    "-ext", "SAN=dns:maps.googleapis.com,dns:www.rastreio.example,dns:admin.rastreio.example,dns:www.tracking-service.example",
                    "-keystore", KEYSTORE, "-storetype", "PKCS12", "-storepass", KEYSTORE_PASSWORD,
                    "-keypass", KEYSTORE_PASSWORD).inheritIO().start();
            if (processo.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        KeyStore chaves = KeyStore.getInstance("PKCS12");
        try (InputStream entrada = new FileInputStream(arquivo)) {
            chaves.load(entrada, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory fabrica = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        fabrica.init(chaves, KEYSTORE_PASSWORD.toCharArray());
        SSLContext contexto = SSLContext.getInstance("TLS");
        contexto.init(fabrica.getKeyManagers(), null, null);
        return contexto;
    }

    private static void atender(HttpExchange troca) {
        try {
            String host = troca.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String caminho = troca.getRequestURI().getPath().replaceFirst("^/", "");
            Map<String, String> p = new HashMap<>();
            ler(troca.getRequestURI().getRawQuery(), p);
            ByteArrayOutputStream corpo = new ByteArrayOutputStream();
            InputStream entrada = troca.getRequestBody();
            byte[] buffer = new byte[4096];
            for (int lidos; (lidos = entrada.read(buffer)) != -1; ) {
                corpo.write(buffer, 0, lidos);
            }
            ler(corpo.toString("UTF-8"), p);

            int codigo = 200;
            String tipo = "application/json; charset=UTF-8";
            String resposta;
            synchronized (TRAVA) {
                ultimos.put(caminho, p);
                if (host.equals("www.tracking-service.example")) {
                    tipo = "text/plain; charset=UTF-8";
                    resposta = "OK";
                } else if (host.equals("maps.googleapis.com") && caminho.equals("maps/api/geocode/json")) {
                    // Only latlng is read, so a lookup by address, which Google's geocoder
                    // answers, gives INVALID_REQUEST here; language and key are ignored.
                    resposta = Google.geocodificar(p.get("latlng"), dados.lugares).toString();
                } else if (host.equals("maps.googleapis.com") && caminho.equals("maps/api/directions/xml")) {
                    tipo = "application/xml; charset=UTF-8";
                    // Any mode but walking or bicycling is timed as driving, so transit, which
                    // Google routes by public transport, gets a 40 km/h route here; waypoints and
                    // alternatives are ignored.
                    resposta = Google.rota(p.get("origin"), p.get("destination"), p.get("mode"));
                } else {
                    JsonObject json = host.equals("admin.rastreio.example") ? chat(caminho, p)
                            : host.equals("www.rastreio.example") ? webservice(caminho, p) : null;
                    if (json == null) {
                        codigo = 404;
                        tipo = "text/plain; charset=UTF-8";
                        // Other Maps paths, such as the JSON directions endpoint that Google
                        // serves, get 404 here.
                        resposta = "not found: " + host + "/" + caminho;
                    } else {
                        resposta = json.toString();
                    }
                }
            }
            byte[] bytes = resposta.getBytes("UTF-8");
            troca.getResponseHeaders().set("Content-Type", tipo);
            troca.sendResponseHeaders(codigo, bytes.length);
            OutputStream saida = troca.getResponseBody();
            saida.write(bytes);
            saida.close();
        } catch (Exception e) {
            e.printStackTrace();
            troca.close();
        }
    }

    private static void ler(String form, Map<String, String> p) throws Exception {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String par : form.split("&")) {
            int igual = par.indexOf('=');
            String nome = URLDecoder.decode(igual < 0 ? par : par.substring(0, igual), "UTF-8");
            p.put(nome, igual < 0 ? "" : URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
        }
    }

    private static JsonObject webservice(String caminho, Map<String, String> p) {
        JsonObject r = new JsonObject();
        Dispositivo d = dispositivo(p);
        switch (caminho) {
            case "index/efetuar-login": {
                Usuario u = usuarioPorLogin(p.get("login"), p.get("senha"));
                if (u != null) {
                    JsonObject usuario = new JsonObject();
                    usuario.addProperty("id", u.id);
                    usuario.addProperty("nome", u.nome);
                    usuario.addProperty("senha", u.senha);
                    usuario.addProperty("bloqueado", u.bloqueado);
                    usuario.addProperty("login", u.login);
                    r.add("usuario", usuario);
                }
                return status(r, u != null);
            }
            case "index/carregar-device": {
                Usuario u = usuarioPorId(p.get("idUsuario"));
                if (u != null) {
                    JsonArray lista = new JsonArray();
                    for (Dispositivo x : u.devices) {
                        JsonObject item = GSON.toJsonTree(x).getAsJsonObject();
                        item.remove("registros");
                        if (!x.celular && !mesmoMes(x.dateBlock, agora())) {
                            item.addProperty("blocks", 0);
                        }
                        lista.add(item);
                    }
                    r.add("devices", lista);
                }
                return status(r, u != null);
            }
            case "index/carregar-registros":
            case "index/rota-app": {
                List<Registro> lista = new ArrayList<>();
                boolean ok = d != null;
                if (ok && caminho.equals("index/rota-app")) {
                    SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    try {
                        long inicio = formato.parse(p.get("dataInicio")).getTime();
                        long termino = formato.parse(p.get("dataTermino")).getTime() + 59999;
                        for (Registro x : d.registros) {
                            long quando = data(x.data);
                            if (quando >= inicio && quando <= termino) {
                                lista.add(x);
                            }
                        }
                        // Newest first, as carregar-registros; a range with no position answers false.
                        lista.sort((a, b) -> Long.compare(data(b.data), data(a.data)));
                        ok = !lista.isEmpty();
                    } catch (Exception e) {
                        ok = false;
                    }
                } else if (ok) {
                    lista.addAll(d.registros);
                    lista.sort((a, b) -> Long.compare(data(b.data), data(a.data)));
                    int quantidade = p.containsKey("quantidadeRegistros") ? Integer.parseInt(p.get("quantidadeRegistros")) : lista.size();
                    lista = lista.subList(0, Math.min(quantidade, lista.size()));
                }
                if (ok) {
                    JsonArray registros = new JsonArray();
                    for (Registro x : lista) {
                        JsonObject item = GSON.toJsonTree(x).getAsJsonObject();
                        item.addProperty("imei", d.celular ? "" : d.imei);
                        registros.add(item);
                    }
                    r.add("registros", registros);
                }
                return status(r, ok);
            }
            case "index/bloquear": {
                boolean bloquear = "block".equals(p.get("operation"));
                boolean ok = d != null && (bloquear || "unblock".equals(p.get("operation")));
                if (ok && bloquear) {
                    int doMes = mesmoMes(d.dateBlock, agora()) ? d.blocks : 0;
                    ok = doMes < 4;
                    if (ok) {
                        d.blocks = doMes + 1;
                        d.dateBlock = agora();
                    }
                }
                if (ok) {
                    d.bloqueado = bloquear;
                }
                return status(r, ok);
            }
            case "index/verifica-status":
                if (d != null) {
                    r.addProperty("bloqueado", d.bloqueado);
                }
                return status(r, d != null);
            case "index/cerca-eletronica":
                if (d != null && "create".equals(p.get("action"))) {
                    d.cerca = true;
                    d.raio = Integer.parseInt(p.get("raio"));
                    d.latitude = Double.parseDouble(p.get("latitude"));
                    d.longitude = Double.parseDouble(p.get("longitude"));
                    d.bloqueiaCerca = Boolean.parseBoolean(p.get("block"));
                } else if (d != null && "remove".equals(p.get("action"))) {
                    d.cerca = false;
                    d.raio = 0;
                } else {
                    d = null;
                }
                return status(r, d != null);
            case "index/speed-limit":
                if (d != null && "create".equals(p.get("action"))) {
                    d.hasSpeedLimit = true;
                    d.speedLimit = Integer.parseInt(p.get("speed"));
                    d.bloqueiaVelocidade = Boolean.parseBoolean(p.get("block"));
                } else if (d != null && "remove".equals(p.get("action"))) {
                    d.hasSpeedLimit = false;
                    d.speedLimit = 0;
                } else {
                    d = null;
                }
                return status(r, d != null);
            case "index/save-description": {
                Usuario u = usuarioPorLogin(p.get("login"), p.get("password"));
                boolean ok = u != null && d != null && u.devices.contains(d);
                if (ok) {
                    d.nome = p.get("nome");
                    d.descricao = p.get("descricao");
                }
                return status(r, ok);
            }
            case "index/sair":
                return status(r, usuarioPorLogin(p.get("login"), null) != null);
            default:
                return null;
        }
    }

    private static JsonObject chat(String caminho, Map<String, String> p) throws Exception {
        JsonObject r = new JsonObject();
        Usuario u = usuarioPorId(p.get("idUsuario"));
        if (!caminho.matches("chat/(carregar|refresh|enviar)")) {
            return null;
        } else if (u == null) {
            return status(r, false);
        }
        JsonArray mensagens = new JsonArray();
        switch (caminho) {
            case "chat/carregar":
                for (Mensagem m : u.mensagens) {
                    mensagens.add(GSON.toJsonTree(m));
                }
                r.add("mensagens", mensagens);
                return status(r, true);
            case "chat/refresh": {
                // The app already shows what it sent: only the service's newer messages come back.
                String desde = p.get("lastSync") == null ? "" : p.get("lastSync");
                for (Mensagem m : u.mensagens) {
                    if (m.tipo == 1 && m.data.compareTo(desde) > 0) {
                        mensagens.add(GSON.toJsonTree(m));
                    }
                }
                r.add("mensagens", mensagens);
                return status(r, true);
            }
            case "chat/enviar": {
                // The app signs with the MD5 of "qrvchat" + id in hex, each byte without a leading zero.
                StringBuilder hash = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(("qrvchat" + u.id).getBytes("UTF-8"))) {
                    hash.append(Integer.toHexString(0xFF & b));
                }
                String mensagem = p.get("mensagem");
                boolean ok = hash.toString().equals(p.get("mobile")) && mensagem != null && !mensagem.isEmpty();
                if (ok) {
                    u.mensagens.add(new Mensagem(mensagem, 0, agora()));
                }
                return status(r, ok);
            }
            default:
                return null;
        }
    }

    private static JsonObject status(JsonObject r, boolean ok) {
        r.addProperty("status", ok);
        return r;
    }

    private static Usuario usuarioPorLogin(String login, String senha) {
        for (Usuario u : dados.usuarios) {
            if (u.login.equals(login) && (senha == null || u.senha.equals(senha))) {
                return u;
            }
        }
        return null;
    }

    private static Usuario usuarioPorId(String id) {
        for (Usuario u : dados.usuarios) {
            if (String.valueOf(u.id).equals(id)) {
                return u;
            }
        }
        return null;
    }

    /** The device named by imei, or by idCelular when the request says celular=true. */
    private static Dispositivo dispositivo(Map<String, String> p) {
        boolean celular = "true".equals(p.get("celular"));
        for (Usuario u : dados.usuarios) {
            for (Dispositivo d : u.devices) {
                if (celular ? d.celular && String.valueOf(d.id).equals(p.get("idCelular"))
                        : !d.celular && d.imei.equals(p.get("imei"))) {
                    return d;
                }
            }
        }
        return null;
    }

    static String agora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static boolean mesmoMes(String data, String outra) {
        return data != null && data.length() >= 7 && data.substring(0, 7).equals(outra.substring(0, 7));
    }

    private static long data(String texto) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(texto).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(texto, e);
        }
    }
}
