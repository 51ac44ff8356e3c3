/*
 * Stand-in for the DROME server (Dominio HOST and SUPORT) and for the remote's Wi-Fi setup page
 * (GET /cwjap.htm, served by the device at 192.168.4.1 in the field), for tests and local runs.
 * Plain Java on com.sun.net.httpserver; JSON with org.json, PDFs with PDFBox. It loads
 * stubs/servidor/dados.json (relative to the working directory), keeps every change in memory and
 * answers each endpoint the app calls in the shape the app parses.
 * Times are epoch seconds of the Brasília wall clock encoded as if UTC (real UTC - 10800).
 * Started on its own: java drome.servidor.ServidorDrome [porta]  (default 8080).
 */
package drome.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Answers every HTTP path the app uses, from one instance registered on the "/" context. Handlers
 * read and change the JSONObjects inside dados in place, along with the occurrence and contact
 * lists and the Wi-Fi fields. Every request runs inside synchronized(this) in handle, and the
 * public accessors lock the same monitor. So requests run one at a time, and a test reading state
 * between requests sees each change whole.
 */
public class ServidorDrome implements HttpHandler {

    /** Exact reply the app's action protocol accepts (Conexao adds the '\r'). */
    public static final String ACK_ACAO  = "callback({\"response\": \"execAct_ack\"})";
    /**
     * Returned by executaOperacao when the action id is unknown or the user check fails. It has
     * the same callback wrapper that parser/sendCommand builds around its own reply code.
     */
    public static final String NACK_ACAO = "callback({\"response\": \"execAct_nack\"})";

    /**
     * Seconds per day. Stored times are already shifted to the local wall clock, so t / DIA * DIA
     * gives local midnight and t / DIA gives a LocalDate epoch day.
     */
    private static final long DIA   = 86400;
    /**
     * Readings exist only on multiples of 900 epoch seconds. Times are floored or rounded onto
     * that grid, so 1000 floors to 900 and rounds up to 1800.
     */
    private static final long PASSO = 900;      // one reading every 15 minutes
    /**
     * Colour of a unit-level sensor in equipamentosDoUsuario when its latest occurrence is
     * "found". VERDE is used otherwise, including when the sensor has no occurrence at all.
     */
    private static final String VERMELHO = "#F44336";
    private static final String VERDE    = "#4CAF50";

    /**
     * Bound to the loopback address in the constructor and stopped by parar. Its bound port is
     * read back by url().
     */
    private final HttpServer http;
    /**
     * Parsed dados.json. lista() returns the JSONObjects held inside its arrays, not copies. So
     * puts on them (status, flags, ultimo_status, config counts) change dados itself and last for
     * the life of the server.
     */
    private final JSONObject dados;
    /**
     * Fixed when the server is built. The reading window, the occurrences and every calibration
     * date are derived from it, so a restart shifts them all.
     */
    private final long inicio;
    /**
     * Filled once by geraOcorrencias and never appended to afterwards. Only verificaAlarme changes
     * entries later, by setting the verified fields.
     */
    private final List<JSONObject> ocorrencias = new ArrayList<>();
    /**
     * Appended by contato for each non-blank message, in arrival order.
     */
    private final List<JSONObject> contatos = new ArrayList<>();
    /**
     * All three stay null until a /cwjap.htm request with a non-empty ssid and password. Each
     * accepted request overwrites all three; porta may be null if it was not sent.
     */
    private String wifiSsid, wifiSenha, wifiPorta;

    /**
     * The order of steps matters. The JSON is loaded and inicio is fixed first, because the
     * remotes' ultimo_status and the occurrences are computed from it. The server is created and
     * started last, so no request can arrive before that state exists. The JSON path is resolved
     * against the working directory.
     */
    private ServidorDrome(int porta) throws IOException, JSONException {
        dados = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/servidor/dados.json")), StandardCharsets.UTF_8));
        inicio = agora();
        for (JSONObject r : lista("remotas")) {
            // Turns a relative age into an absolute time: ultimo_status_min 30 gives inicio -
            // 1800. The result is kept on the remote and shown by remotaPorId.
            r.put("ultimo_status", inicio - r.getLong("ultimo_status_min") * 60);
        }
        geraOcorrencias();
        // A backlog of 0 asks HttpServer for the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        // A single context on "/" sends every path to handle. The real routing happens in
        // responde.
        http.createContext("/", this);
        http.start();
    }

    /** Starts the stand-in on 127.0.0.1; porta 0 picks a free port. */
    public static ServidorDrome iniciar(int porta) throws IOException {
        // A malformed dados.json reaches the caller as an IOException carrying the parse error as
        // its cause. Callers of iniciar then handle one checked type.
        try {
            return new ServidorDrome(porta);
        } catch (JSONException e) {
            throw new IOException("dados.json inválido", e);
        }
    }

    public static void main(String[] args) throws IOException {
        // The first argument is the port, parsed as a decimal int; a non-numeric value throws
        // NumberFormatException before anything starts.
        ServidorDrome servidor = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Servidor DROME em " + servidor.url());
    }

    public String url() {
        // Reads the port actually bound, so after iniciar(0) the URL shows the port the system
        // picked. urlOperacao embeds this URL in equipment action links.
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void parar() {
        // A delay of 0 stops without waiting for exchanges still in progress.
        http.stop(0);
    }

    /** Start time (Brasília wall clock as UTC epoch seconds); readings lie around it. */
    public long inicio() {
        return inicio;
    }

    /** The data of dados.json as changed by the requests so far. */
    public synchronized JSONObject dados() {
        // Returns the live object. Changes made through it by a test are seen by later requests,
        // and changes made by requests are visible here.
        return dados;
    }

    /** Alarm occurrences, oldest first (id = position + 1). */
    public synchronized List<JSONObject> ocorrencias() {
        // Returns the live list, ordered by time and then alarm id, so entry i has id i + 1.
        return ocorrencias;
    }

    /** Messages received by /contato/envia_contato: nome, email, mensagem. */
    public synchronized List<JSONObject> contatos() {
        return contatos;
    }

    /** What the Wi-Fi device last accepted on /cwjap.htm (null before). */
    public synchronized String wifiSsid() {
        return wifiSsid;
    }

    public synchronized String wifiSenha() {
        return wifiSenha;
    }

    public synchronized String wifiPorta() {
        return wifiPorta;
    }

    // ------------------------------------------------------------------ HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        // Any exception from a handler, including a JSONException, a NumberFormatException or an
        // index error from a short path, becomes a 500 response whose body names the exception.
        // The finally block closes the exchange in every case.
        try {
            synchronized (this) {
                responde(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            envia(ex, 500, "text/plain; charset=utf-8", ("Erro: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void responde(HttpExchange ex) throws Exception {
        // A URL handed back by retornaUrlOperacao may come back with the '\r' Conexao appended.
        String caminho = ex.getRequestURI().getPath().trim();
        // Strips trailing slashes but keeps a lone "/". For "/" the route becomes "" and falls to
        // the 404 default.
        while (caminho.endsWith("/") && caminho.length() > 1) {
            caminho = caminho.substring(0, caminho.length() - 1);
        }
        // Query parameters are read first and form-encoded body parameters second, into one map. A
        // key sent in both places therefore takes its body value.
        Map<String, String> p = new HashMap<>();
        leParametros(ex.getRequestURI().getRawQuery(), p);
        leParametros(new String(leTudo(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        // Segments after the leading slash. For example, "/equipamentos/getById/7" gives s =
        // [equipamentos, getById, 7], rota "equipamentos/getById" and the id in s[2].
        String[] s = caminho.substring(1).split("/");
        String rota = s[0] + (s.length > 1 ? "/" + s[1] : "");

        // Routes that read s[2], s[3] or s[4] need that many segments. A shorter path throws out
        // of range, and handle turns that into a 500.
        switch (rota) {
            case "login/login": json(ex, login(p)); return;
            case "mobile/getDadosIndexMobile": json(ex, indexMobile(p)); return;
            case "alarmes/countAlarmePorDia": json(ex, alarmesPorDia(p)); return;
            case "alarmes/getNovosAlarmesByUsuario":
            case "alarmes/getNovosAlarmesByEquipamento":
            // The action name s[1] is passed on, and novosAlarmes picks its filter from its
            // suffix.
            case "alarmes/getNovosAlarmesByUnidade": json(ex, novosAlarmes(s[1], p)); return;
            case "alarmes/getDadoAlarmeById": json(ex, dadoAlarme(p)); return;
            case "alarmes/verificaDadoAlarme": json(ex, verificaAlarme(p)); return;
            case "verificacoes/getCalibracoes": json(ex, calibracoes(p)); return;
            case "verificacoes/pushCalibracoesPendentes": pdf(ex, calibracoesPendentes(s[2])); return;
            case "contato/envia_contato": json(ex, contato(p)); return;
            // Takes the id from the third path segment when there is one, otherwise from the
            // id_sensor parameter. The boolean is true only in the parameter case, and it decides
            // whether the end timestamp is widened to the end of its day.
            case "sensores/getById": json(ex, sensorPorId(s.length > 2 ? s[2] : p.get("id_sensor"), s.length <= 2, p)); return;
            case "equipamentos/getByUsuario": json(ex, equipamentosDoUsuario(p)); return;
            case "equipamentos/getById": json(ex, equipamentoPorId(s[2], p)); return;
            case "equipamentos/getUserChangeFlagAlarme": json(ex, infoFlagAlarme(p)); return;
            case "equipamentos/changeFlagAlarmesEquipamento": json(ex, mudaFlagAlarme(p)); return;
            case "equipamentos/retornaUrlOperacao": texto(ex, urlOperacao(s[2])); return;
            case "equipamentos/executaOperacao":
            case "remotas/executaOperacao": texto(ex, executaOperacao(s[2], p)); return;
            // The path form is /equipamentos/relatorio/{id}/{start}/{end}, with start and end in
            // epoch seconds. The unit form below has the same layout.
            case "equipamentos/relatorio": pdf(ex, relatorio(equipamento(s[2]), null, s[3], s[4])); return;
            case "unidades/relatorio": pdf(ex, relatorio(null, busca("unidades", s[2]), s[3], s[4])); return;
            case "unidades/getById": json(ex, unidadePorId(p)); return;
            case "remotas/getRemotas": json(ex, remotasDoUsuario(p)); return;
            case "remotas/getById": json(ex, remotaPorId(s[2], p)); return;
            case "remotas/changeFlagEnvioAtivo": json(ex, mudaFlagRemota("flag_envio_ativo", p)); return;
            case "remotas/changeFlagLogAtivo": json(ex, mudaFlagRemota("flag_log_ativo", p)); return;
            case "remotas/changeFlagReparametrizacao": json(ex, mudaFlagRemota("flag_reparametrizacao", p)); return;
            // Wraps the bare reply code from comandoArmazenamento in the same callback shape as
            // ACK_ACAO.
            case "parser/sendCommand": texto(ex, "callback({\"response\": \"" + comandoArmazenamento(s[2], p) + "\"})"); return;
            // The tag is the file name with ".pdf" removed. replace removes every occurrence, not
            // just a trailing one.
            case "assets/certificados_calibracoes": pdf(ex, certificado(s[2].replace(".pdf", ""))); return;
            // Echoes the "s" parameter as the room. When "s" is absent, the text "null" is
            // printed.
            case "chat.php": envia(ex, 200, "text/html; charset=utf-8", bytes("<html><head><meta charset='utf-8'><title>Suporte DROME</title></head>"
                    + "<body><h1>Suporte DROME</h1><p>Chat de suporte, sala " + p.get("s") + ".</p></body></html>")); return;
            case "cwjap.htm": texto(ex, wifi(p)); return;
            default: envia(ex, 404, "text/plain; charset=utf-8", bytes("Não encontrado: " + caminho));
        }
    }

    /**
     * Splits on '&' and then on the first '='. A pair with no '=' gets the value "", and a later
     * duplicate key overwrites an earlier one. Only values are URL-decoded, so '+' becomes a space
     * in values but keys stay as sent. For example, "id_usuario=3&start" gives {id_usuario: "3",
     * start: ""}.
     */
    private static void leParametros(String texto, Map<String, String> p) {
        if (texto == null || texto.isEmpty()) {
            return;
        }
        for (String par : texto.split("&")) {
            int i = par.indexOf('=');
            String chave = i < 0 ? par : par.substring(0, i);
            String valor = i < 0 ? "" : par.substring(i + 1);
            try {
                valor = URLDecoder.decode(valor, "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                // a raw '%' in free text: keep the value as sent
            }
            p.put(chave, valor);
        }
    }

    /**
     * Reads the whole request body into memory, 8 KiB at a time, until end of stream.
     */
    private static byte[] leTudo(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void envia(HttpExchange ex, int codigo, String tipo, byte[] corpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        // A length of -1 tells HttpServer there is no body, which is used for an empty reply. Any
        // other length is sent as a fixed Content-Length that must match the bytes written below.
        ex.sendResponseHeaders(codigo, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(corpo);
        }
    }

    private static void json(HttpExchange ex, Object corpo) throws IOException {
        // Serialises with toString, so it works for both the JSONObject and the JSONArray replies.
        envia(ex, 200, "application/json; charset=utf-8", bytes(corpo.toString()));
    }

    private static void texto(HttpExchange ex, String corpo) throws IOException {
        envia(ex, 200, "text/plain; charset=utf-8", bytes(corpo));
    }

    private static void pdf(HttpExchange ex, byte[] corpo) throws IOException {
        // Every PDF builder returns null when its client, tag or owner is unknown. That null
        // becomes a 404 here.
        if (corpo == null) {
            envia(ex, 404, "text/plain; charset=utf-8", bytes("Documento não encontrado"));
        } else {
            envia(ex, 200, "application/pdf", corpo);
        }
    }

    // ------------------------------------------------------------------ data helpers

    private static long agora() {
        // Epoch seconds minus three hours. formata prints them in UTC, which gives the Brasília
        // wall time.
        return System.currentTimeMillis() / 1000 - 10800;
    }

    /**
     * Formats in UTC so that the already shifted seconds print unchanged. For example, 0 gives
     * "01/01/1970 00:00:00" with the dataHora pattern.
     */
    private static String formata(long segundos, String padrao) {
        SimpleDateFormat f = new SimpleDateFormat(padrao);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(segundos * 1000));
    }

    private static String dataHora(long segundos) {
        return formata(segundos, "dd/MM/yyyy HH:mm:ss");
    }

    private static Object nulo(Object valor) {
        // org.json's put with a null value removes the key. Mapping null to JSONObject.NULL keeps
        // the key in the reply with a JSON null.
        return valor == null ? JSONObject.NULL : valor;
    }

    private static JSONObject erro(String mensagem) throws JSONException {
        // The error shape the app parses: erro "1" plus a message. login's success reply uses erro
        // "0".
        return new JSONObject().put("erro", "1").put("mensagem", mensagem);
    }

    private List<JSONObject> lista(String nome) throws JSONException {
        // A missing top-level array gives an empty list, because optJSONArray returns null and the
        // static lista skips it.
        return lista(dados.optJSONArray(nome));
    }

    private static List<JSONObject> lista(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        // The null check lets callers pass optJSONArray results directly, as acao does for owners
        // without "acoes".
        for (int i = 0; a != null && i < a.length(); i++) {
            l.add(a.getJSONObject(i));
        }
        return l;
    }

    private JSONObject busca(String nome, Object id) throws JSONException {
        for (JSONObject o : lista(nome)) {
            // Ids are compared as text through String.valueOf, so an Integer 3 and the string "3"
            // both find id "3". A null id becomes "null" and finds nothing, so a missing parameter
            // gives null. The first match in array order wins.
            if (o.getString("id").equals(String.valueOf(id))) {
                return o;
            }
        }
        return null;
    }

    private JSONObject usuario(Map<String, String> p) throws JSONException {
        return busca("usuarios", p.get("id_usuario"));
    }

    private JSONObject equipamento(Object id) throws JSONException {
        return busca("equipamentos", id);
    }

    private JSONObject sensor(Object id) throws JSONException {
        return busca("sensores", id);
    }

    private JSONObject sistemaDaUnidade(JSONObject unidade) throws JSONException {
        // A unit belongs to a client only through its system. A unit whose id_sistema names no
        // system makes sistemaDaUnidade null, and the next getInt throws.
        return busca("sistemas", unidade.get("id_sistema"));
    }

    private int clienteDaUnidade(JSONObject unidade) throws JSONException {
        return sistemaDaUnidade(unidade).getInt("id_cliente");
    }

    private JSONObject equipamentoDoSensor(JSONObject s) throws JSONException {
        // A sensor hangs either from an equipment (id_equipamento) or directly from a unit
        // (id_unidade). Only the first kind has an equipment.
        return s.has("id_equipamento") ? equipamento(s.get("id_equipamento")) : null;
    }

    private JSONObject unidadeDoSensor(JSONObject s) throws JSONException {
        JSONObject e = equipamentoDoSensor(s);
        // An equipment's unit takes precedence; the sensor's own id_unidade is used only when it
        // has no equipment.
        return busca("unidades", e != null ? e.get("id_unidade") : s.get("id_unidade"));
    }

    /** Client of an equipment, unit, sensor, remote or alarm occurrence. */
    private int cliente(JSONObject o) throws JSONException {
        // The checks run in this order, and the order matters. An object's own id_cliente always
        // wins (remotes carry one). Next, an occurrence (id_alarme) goes through its sensor, and a
        // unit (id_sistema) goes through its system. A sensor (icone) goes through its unit, and
        // anything else, such as an equipment, goes through id_unidade. For example, occurrence
        // {id_alarme 4, id_sensor 9} leads to sensor 9, then its unit, then the system's
        // id_cliente.
        if (o.has("id_cliente")) {
            return o.getInt("id_cliente");
        }
        if (o.has("id_alarme")) {
            return cliente(sensor(o.get("id_sensor")));
        }
        if (o.has("id_sistema")) {
            return clienteDaUnidade(o);
        }
        return clienteDaUnidade(o.has("icone") ? unidadeDoSensor(o) : busca("unidades", o.get("id_unidade")));
    }

    private boolean doUsuario(JSONObject u, JSONObject o) throws JSONException {
        // The access check used by the handlers. It is false for a null user or object, so an
        // unknown id and a missing id_usuario are refused alike. Otherwise the object's client
        // must equal the user's.
        return u != null && o != null && cliente(o) == u.getInt("id_cliente");
    }

    private List<JSONObject> sensoresDoEquipamento(JSONObject e, boolean setpoints) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject s : lista("sensores")) {
            // optString gives "" for a missing id_equipamento, so unit-level sensors never match.
            // optBoolean gives false for a missing "setpoint", so such sensors count as ordinary.
            if (s.optString("id_equipamento").equals(e.getString("id")) && s.optBoolean("setpoint") == setpoints) {
                l.add(s);
            }
        }
        return l;
    }

    /** Sensors placed on the unit itself (no equipment). */
    private List<JSONObject> sensoresDaUnidade(JSONObject u) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject s : lista("sensores")) {
            // Sensors without id_unidade give "" and never match. This relies on equipment sensors
            // not carrying their own id_unidade.
            if (s.optString("id_unidade").equals(u.getString("id"))) {
                l.add(s);
            }
        }
        return l;
    }

    private List<JSONObject> equipamentosDaUnidade(JSONObject u) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject e : lista("equipamentos")) {
            // Uses getString, so an equipment without id_unidade throws instead of being skipped.
            if (e.getString("id_unidade").equals(u.getString("id"))) {
                l.add(e);
            }
        }
        return l;
    }

    private List<JSONObject> unidadesDoCliente(int cliente) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject u : lista("unidades")) {
            // Walks every unit and resolves its client through the system each time. The list
            // keeps the order of dados.json.
            if (clienteDaUnidade(u) == cliente) {
                l.add(u);
            }
        }
        return l;
    }

    // ------------------------------------------------------------------ readings and alarms

    private long primeiraLeitura() {
        // Three days before the start, floored to the grid. For example, inicio 1000000 gives
        // 740800, and 740800 / 900 * 900 = 740700.
        return (inicio - 3 * DIA) / PASSO * PASSO;
    }

    /** Readings run until 6 h after the start, but only those already past are served. */
    private long ultimaLeitura() {
        // At startup this is inicio floored to the grid. It then advances with the real clock, one
        // step per 15 minutes, and stops at six hours after the start. It is never earlier than
        // primeiraLeitura.
        return Math.min(inicio + 6 * 3600, agora()) / PASSO * PASSO;
    }

    /**
     * A deterministic function of sensor and time, so charts, occurrences, reports and the latest
     * values all agree for the same t. It is the base plus a daily sine and a 5400-second sine,
     * phase-shifted by id and 2 * id radians. 2 * Math.PI * t is a double, so the divisions do not
     * truncate. The result is rounded to two decimals: 21.456 gives 2145.6, rounded to 2146, then
     * 21.46.
     */
    private static double valor(JSONObject s, long t) throws JSONException {
        int id = s.getInt("id");
        double v = s.getDouble("base")
                + s.getDouble("amplitude") * Math.sin(2 * Math.PI * t / DIA + id)
                + s.getDouble("ruido") * Math.sin(2 * Math.PI * t / 5400 + 2 * id);
        return Math.round(v * 100) / 100.0;
    }

    /** Times of the readings in [de, ate]. */
    private List<Long> instantes(long de, long ate) {
        List<Long> l = new ArrayList<>();
        long fim = Math.min(ate, ultimaLeitura());
        // de is rounded up onto the grid and clamped to the first reading, and the end is clamped
        // to ultimaLeitura. For example, de = 1000 starts at 1800 and de = 900 starts at 900. If
        // de lies after the end, the list is empty.
        for (long t = (Math.max(de, primeiraLeitura()) + PASSO - 1) / PASSO * PASSO; t <= fim; t += PASSO) {
            l.add(t);
        }
        return l;
    }

    private static boolean dispara(JSONObject alarme, double v) throws JSONException {
        double limite = alarme.getDouble("valor");
        // Only the exact text "maior que" means strictly above the limit. Any other operator text
        // is treated as strictly below, so a reading equal to the limit never fires.
        return alarme.getString("operador").equals("maior que") ? v > limite : v < limite;
    }

    /**
     * One "found" occurrence each time a reading crosses an alarm threshold and one "release" when
     * it comes back, over the readings up to the start. Found occurrences older than two days are
     * already verified by the first user of the client.
     */
    private void geraOcorrencias() throws JSONException {
        for (JSONObject s : lista("sensores")) {
            // Each sensor must have an "alarmes" array (getJSONArray throws otherwise). Each alarm
            // keeps its own active state.
            for (JSONObject alarme : lista(s.getJSONArray("alarmes"))) {
                boolean ativo = false;
                for (long t : instantes(primeiraLeitura(), inicio)) {
                    double v = valor(s, t);
                    // Only changes of state are recorded, and the state starts inactive. For a
                    // "maior que" limit of 30, readings 29, 31, 32, 28 give "found" at the 31
                    // reading and "release" at the 28 reading. A first reading already past the
                    // limit gives a "found" at the first reading's time.
                    if (dispara(alarme, v) != ativo) {
                        ativo = !ativo;
                        JSONObject o = new JSONObject()
                                .put("id_alarme", alarme.getInt("id")).put("id_sensor", s.getInt("id"))
                                .put("data_hora", t).put("evento", ativo ? "found" : "release").put("valor_lido", v)
                                .put("visualizado", "0").put("acao_informada", JSONObject.NULL)
                                .put("id_usuario_visualizou", JSONObject.NULL);
                        ocorrencias.add(o);
                    }
                }
            }
        }
        // Sorts by time, then alarm id. Collections.sort is stable, so ties on both keep
        // generation order.
        Collections.sort(ocorrencias, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int c = Long.compare(a.optLong("data_hora"), b.optLong("data_hora"));
                return c != 0 ? c : Integer.compare(a.optInt("id_alarme"), b.optInt("id_alarme"));
            }
        });
        for (int i = 0; i < ocorrencias.size(); i++) {
            JSONObject o = ocorrencias.get(i);
            // Ids are assigned only after sorting, so ids rise with time and ocorrencia can find
            // an id at position id - 1.
            o.put("id", i + 1);
            // Only "found" entries older than two days before the start are marked. Releases stay
            // unverified, and nova ignores them anyway. The verifier is the first user in dados
            // order whose client owns the occurrence; if there is none, the entry stays new.
            if (o.getString("evento").equals("found") && o.getLong("data_hora") < inicio - 2 * DIA) {
                for (JSONObject u : lista("usuarios")) {
                    if (u.getInt("id_cliente") == cliente(o)) {
                        o.put("visualizado", "1").put("acao_informada", "Verificado na ronda diária.").put("id_usuario_visualizou", u.getInt("id"));
                        break;
                    }
                }
            }
        }
    }

    private JSONObject ocorrencia(Object id) throws JSONException {
        for (JSONObject o : ocorrencias) {
            // Compares the ids as text against the request parameter, by linear scan.
            if (o.getString("id").equals(String.valueOf(id))) {
                return o;
            }
        }
        return null;
    }

    private JSONObject alarmeDa(JSONObject o) throws JSONException {
        // Looks the occurrence's alarm up in its sensor's current list by id. It gives null if no
        // alarm there has that id.
        for (JSONObject a : lista(sensor(o.get("id_sensor")).getJSONArray("alarmes"))) {
            if (a.getInt("id") == o.getInt("id_alarme")) {
                return a;
            }
        }
        return null;
    }

    private static boolean nova(JSONObject o) throws JSONException {
        // "New" means a "found" entry not yet verified. Releases never count, even when
        // visualizado is "0".
        return o.getString("evento").equals("found") && o.getString("visualizado").equals("0");
    }

    /** New (found, not verified) occurrences of the given sensors. */
    private int alarmesNovos(List<JSONObject> sensores) throws JSONException {
        int n = 0;
        for (JSONObject o : ocorrencias) {
            for (JSONObject s : sensores) {
                // Counts once per matching sensor entry, so a sensor listed twice would count its
                // occurrences twice. Callers pass lists without repeats.
                if (nova(o) && o.getInt("id_sensor") == s.getInt("id")) {
                    n++;
                }
            }
        }
        return n;
    }

    private int alarmesNovosDoCliente(int cliente) throws JSONException {
        int n = 0;
        for (JSONObject o : ocorrencias) {
            // Resolves the client of each new occurrence through sensor, unit and system.
            if (nova(o) && cliente(o) == cliente) {
                n++;
            }
        }
        return n;
    }

    private List<JSONObject> sensoresDoEquipamentoTodos(JSONObject e) throws JSONException {
        // Ordinary sensors first, then setpoints. Equipment alarm counts use this combined list.
        List<JSONObject> l = sensoresDoEquipamento(e, false);
        l.addAll(sensoresDoEquipamento(e, true));
        return l;
    }

    /** Sensors of the unit and of its equipment. */
    private List<JSONObject> sensoresNaUnidade(JSONObject u) throws JSONException {
        // The unit's own sensors come first, then each equipment's ordinary and setpoint sensors.
        List<JSONObject> l = sensoresDaUnidade(u);
        for (JSONObject e : equipamentosDaUnidade(u)) {
            l.addAll(sensoresDoEquipamentoTodos(e));
        }
        return l;
    }

    private String ultimoEvento(JSONObject s) throws JSONException {
        // The list is oldest first, so the last match is the sensor's latest event. It is null
        // when the sensor never crossed a limit. Occurrences stop at the start time, so this does
        // not change while the server runs.
        String evento = null;
        for (JSONObject o : ocorrencias) {
            if (o.getInt("id_sensor") == s.getInt("id")) {
                evento = o.getString("evento");
            }
        }
        return evento;
    }

    private Object ultimoDado(JSONObject s) throws JSONException {
        // The value at the latest grid time. It moves forward with the clock for up to six hours
        // after the start.
        long t = ultimaLeitura();
        return t >= primeiraLeitura() ? valor(s, t) : JSONObject.NULL;
    }

    private Object ultimoRegistro(JSONObject s) {
        long t = ultimaLeitura();
        return t >= primeiraLeitura() ? dataHora(t) : JSONObject.NULL;
    }

    // ------------------------------------------------------------------ login, home, contact

    private JSONObject login(Map<String, String> p) throws JSONException {
        for (JSONObject u : lista("usuarios")) {
            // Matches the e-mail and the "password" parameter against the user's senha, and the
            // first match wins. The welcome reply nests usuario_logado inside the same counters
            // object that indexMobile returns. A user whose client is missing from "clientes"
            // throws here, which becomes a 500.
            if (u.getString("email").equals(p.get("email")) && u.getString("senha").equals(p.get("password"))) {
                JSONObject usuarioLogado = new JSONObject()
                        .put("id", u.getInt("id")).put("id_cliente", u.getInt("id_cliente"))
                        .put("nome", u.getString("nome")).put("email", u.getString("email"))
                        .put("nome_grupo_usuario", u.getString("grupo"))
                        .put("nome_cliente_usuario", busca("clientes", u.get("id_cliente")).getString("nome"));
                JSONObject parametros = contadores(u).put("usuario_logado", usuarioLogado);
                return new JSONObject().put("erro", "0").put("mensagem", "Bem-vindo(a), " + u.getString("nome") + "!")
                        .put("parametros", parametros);
            }
        }
        return erro("E-mail ou senha inválidos.");
    }

    private JSONObject contadores(JSONObject u) throws JSONException {
        int totais = 0, ligados = 0;
        for (JSONObject e : lista("equipamentos")) {
            // Counts the client's equipment, and those with status "1" as switched on. All three
            // counters are sent as strings.
            if (cliente(e) == u.getInt("id_cliente")) {
                totais++;
                if (e.getString("status").equals("1")) {
                    ligados++;
                }
            }
        }
        return new JSONObject().put("equipamentos_totais_usuario", String.valueOf(totais))
                .put("equipamentos_ligados_usuario", String.valueOf(ligados))
                .put("alarmes_usuario", String.valueOf(alarmesNovosDoCliente(u.getInt("id_cliente"))));
    }

    private JSONObject indexMobile(Map<String, String> p) throws JSONException {
        JSONObject u = usuario(p);
        // Same counters as login, without user details. An unknown or missing id_usuario gives the
        // error shape.
        return u == null ? erro("Usuário não encontrado.") : contadores(u);
    }

    /** Found occurrences per day of the client, from the first day of readings to today. */
    private JSONArray alarmesPorDia(Map<String, String> p) throws JSONException {
        JSONArray a = new JSONArray();
        int cliente = Integer.parseInt(p.get("id_cliente"));
        // One entry per local day, from the day of the first reading through today. This is
        // normally four entries on the start day and one more for each day the server keeps
        // running. An absent id_cliente makes parseInt throw.
        for (long dia = primeiraLeitura() / DIA * DIA; dia <= agora(); dia += DIA) {
            int n = 0;
            for (JSONObject o : ocorrencias) {
                long t = o.getLong("data_hora");
                // Only "found" entries count, verified or not, and each is counted in the day
                // containing its time.
                if (o.getString("evento").equals("found") && t >= dia && t < dia + DIA && cliente(o) == cliente) {
                    n++;
                }
            }
            a.put(new JSONObject().put("count", n).put("data_hora", dia).put("dia", formata(dia, "dd/MM/yyyy")));
        }
        return a;
    }

    private JSONObject contato(Map<String, String> p) throws JSONException {
        String mensagem = p.get("mensagem_contato");
        // A blank message is refused with a plain message and no "erro" key, and nothing is
        // stored.
        if (mensagem == null || mensagem.trim().isEmpty()) {
            return new JSONObject().put("mensagem", "Escreva uma mensagem antes de enviar.");
        }
        contatos.add(new JSONObject().put("nome", p.get("nome_contato")).put("email", p.get("email_contato"))
                .put("mensagem", mensagem).put("data_hora", agora()));
        return new JSONObject().put("mensagem", "Mensagem enviada com sucesso! Obrigado, " + p.get("nome_contato") + ".");
    }

    // ------------------------------------------------------------------ alarms

    private JSONObject novosAlarmes(String por, Map<String, String> p) throws JSONException {
        JSONObject u = usuario(p);
        List<JSONObject> escolhidas = new ArrayList<>();
        for (JSONObject o : ocorrencias) {
            JSONObject s = sensor(o.get("id_sensor"));
            JSONObject e = equipamentoDoSensor(s);
            // The filter is chosen by the route's suffix. ByUsuario applies the access check.
            // ByEquipamento compares the sensor's equipment id with id_equipamento, and unit
            // sensors never match it. ByUnidade compares the sensor's unit. Both "found" and
            // "release" entries are listed, verified or not.
            if (por.endsWith("ByUsuario") ? doUsuario(u, o)
                    : por.endsWith("ByEquipamento") ? e != null && e.getString("id").equals(p.get("id_equipamento"))
                    : unidadeDoSensor(s).getString("id").equals(p.get("id_unidade"))) {
                // Inserting at the front reverses the oldest-first list, so index 0 is the newest
                // match.
                escolhidas.add(0, o);   // newest first
            }
        }
        // The page holds up to 100 entries from offset "start". For example, 250 matches with
        // start = 100 give entries 100 to 199. start is parsed as an int when present.
        int start = p.containsKey("start") ? Integer.parseInt(p.get("start")) : 0;
        JSONArray a = new JSONArray();
        for (int i = start; i < escolhidas.size() && i < start + 100; i++) {
            JSONObject o = escolhidas.get(i);
            JSONObject s = sensor(o.get("id_sensor"));
            JSONObject alarme = alarmeDa(o);
            JSONObject un = unidadeDoSensor(s);
            JSONObject e = equipamentoDoSensor(s);
            a.put(new JSONObject().put("id", o.getInt("id")).put("nome", alarme.getString("nome"))
                    .put("evento", o.getString("evento")).put("data_hora", dataHora(o.getLong("data_hora")))
                    .put("valor_referencia", alarme.get("valor")).put("valor_lido", o.get("valor_lido"))
                    .put("sistema", sistemaDaUnidade(un).getString("nome")).put("unidade", un.getString("nome"))
                    .put("equipamento", e == null ? JSONObject.NULL : e.getString("nome")).put("escalavel", "0")
                    .put("visualizado", o.getString("visualizado")).put("unidade_grandeza_sensor", s.getString("unidade")));
        }
        return new JSONObject().put("alarmes_novos", a);
    }

    private JSONObject dadoAlarme(Map<String, String> p) throws JSONException {
        JSONObject o = ocorrencia(p.get("id_dado_alarme"));
        // doUsuario also refuses a null occurrence, so an unknown id and another client's id give
        // the same error.
        if (!doUsuario(usuario(p), o)) {
            return erro("Alarme não encontrado.");
        }
        JSONObject s = sensor(o.get("id_sensor"));
        JSONObject alarme = alarmeDa(o);
        JSONObject un = unidadeDoSensor(s);
        JSONObject e = equipamentoDoSensor(s);
        // An unverified occurrence holds JSONObject.NULL, whose text "null" matches no user. That
        // gives nome_usuario_visualizou null.
        JSONObject quemViu = busca("usuarios", o.get("id_usuario_visualizou"));
        return new JSONObject()
                .put("id_equipamento", e == null ? JSONObject.NULL : e.getInt("id"))
                .put("nome_equipamento", e == null ? JSONObject.NULL : e.getString("nome"))
                .put("id_unidade", un.getInt("id")).put("nome_alarme", alarme.getString("nome"))
                .put("nome_unidade", un.getString("nome")).put("nome_sistema", sistemaDaUnidade(un).getString("nome"))
                .put("nome_sensor", s.getString("nome")).put("unidade_grandeza_sensor", s.getString("unidade"))
                .put("nome_operador", alarme.getString("operador")).put("nome_acao", alarme.getString("acao"))
                .put("acao_informada", o.get("acao_informada"))
                .put("nome_usuario_visualizou", quemViu == null ? JSONObject.NULL : quemViu.getString("nome"))
                .put("data_hora", o.getLong("data_hora")).put("evento", o.getString("evento"))
                .put("leitura", o.get("valor_lido")).put("valor_alarme", alarme.get("valor"))
                .put("visualizado", o.getString("visualizado")).put("id_sensor", s.getInt("id"));
    }

    private JSONObject verificaAlarme(Map<String, String> p) throws JSONException {
        JSONObject u = usuario(p);
        JSONObject o = ocorrencia(p.get("id_dado_alarme"));
        if (!doUsuario(u, o)) {
            return erro("Alarme não encontrado.");
        }
        // Verifying again overwrites the user and the text. The reply is the client's remaining
        // new count, as a string.
        o.put("visualizado", "1").put("acao_informada", p.get("acao_informada")).put("id_usuario_visualizou", u.getInt("id"));
        return new JSONObject().put("quantidade_alarmes_novos", String.valueOf(alarmesNovosDoCliente(u.getInt("id_cliente"))));
    }

    // ------------------------------------------------------------------ sensors

    /**
     * Without timestamps: the last 24 h. The date-range form (id_sensor in the body) sends the
     * start of the last chosen day, so that whole day is included; the alarm form (id in the
     * path) is used as sent.
     */
    private JSONObject sensorPorId(String id, boolean idNoCorpo, Map<String, String> p) throws JSONException {
        JSONObject s = sensor(id);
        if (!doUsuario(usuario(p), s)) {
            return erro("Sensor não encontrado.");
        }
        // The default window is the 24 hours ending now.
        long ate = agora(), de = ate - DIA;
        if (p.containsKey("timestamp_inicial")) {
            de = Long.parseLong(p.get("timestamp_inicial"));
            // timestamp_final must also be present when timestamp_inicial is. In the parameter
            // form, a timestamp_final D at midnight gives ate = D + 86399, which takes in every
            // reading of that day up to 23:45.
            ate = Long.parseLong(p.get("timestamp_final")) + (idNoCorpo ? DIA - 1 : 0);
        }
        JSONObject un = unidadeDoSensor(s);
        JSONObject e = equipamentoDoSensor(s);
        JSONObject cal = calibracaoDoSensor(s);
        JSONArray limites = new JSONArray();
        for (JSONObject alarme : lista(s.getJSONArray("alarmes"))) {
            limites.put(new JSONObject().put("valor", alarme.get("valor")).put("nome", alarme.getString("nome")));
        }
        JSONArray registros = new JSONArray();
        for (long t : instantes(de, ate)) {
            // The id is unique per sensor and grid step. For sensor 7, the third reading after the
            // first gives 7 * 1000000 + 2 = 7000002. The insert time is shown one minute after the
            // reading.
            registros.put(new JSONObject().put("id", s.getInt("id") * 1000000 + (t - primeiraLeitura()) / PASSO)
                    .put("id_sensor", s.getInt("id")).put("nome_sensor", s.getString("nome"))
                    .put("grandeza", s.getString("grandeza")).put("unidade_grandeza", s.getString("unidade"))
                    .put("escalavel", "0").put("data_hora", t).put("data_hora_formatado", dataHora(t))
                    .put("timestamp_insert_formatado", dataHora(t + 60)).put("valor", valor(s, t)));
        }
        JSONArray eventos = new JSONArray();
        for (JSONObject o : ocorrencias) {
            long t = o.getLong("data_hora");
            // Occurrences use the same window as the readings, so the chart's event markers match
            // the plotted range.
            if (o.getInt("id_sensor") == s.getInt("id") && t >= de && t <= ate) {
                eventos.put(new JSONObject().put("data_hora", t).put("valor_lido", o.get("valor_lido")).put("evento", o.getString("evento")));
            }
        }
        return new JSONObject().put("id", s.getInt("id")).put("nome", s.getString("nome"))
                .put("nome_sistema", sistemaDaUnidade(un).getString("nome"))
                .put("id_unidade", un.getInt("id")).put("nome_unidade", un.getString("nome"))
                .put("id_equipamento", e == null ? JSONObject.NULL : e.getInt("id"))
                .put("nome_equipamento", e == null ? JSONObject.NULL : e.getString("nome"))
                .put("tag_equipamento", e == null || e.getString("tag").isEmpty() ? JSONObject.NULL : e.getString("tag"))
                .put("grandeza", s.getString("grandeza")).put("unidade", s.getString("unidade")).put("escalavel", "0")
                .put("ultimo_registro_medicao", ultimoRegistro(s))
                .put("data_calibracao", cal == null ? JSONObject.NULL : ultimaCalibracao(cal).toEpochDay() * DIA + 9 * 3600)
                .put("tag_calibracao", cal == null ? JSONObject.NULL : cal.getString("tag"))
                .put("icone", s.getString("icone")).put("ultimo_dado", ultimoDado(s))
                .put("alarmes_sensor", limites).put("registros_sensor", registros).put("dados_alarme", eventos);
    }

    // ------------------------------------------------------------------ equipment and units

    private JSONObject equipamentosDoUsuario(Map<String, String> p) throws JSONException {
        // Builds one row per equipment of each of the client's units, or a placeholder row for a
        // unit with none. It also builds a dados_unidades entry per unit listing that unit's own
        // sensors.
        JSONObject u = usuario(p);
        if (u == null) {
            return erro("Usuário não encontrado.");
        }
        JSONArray equipamentos = new JSONArray(), dadosUnidades = new JSONArray();
        for (JSONObject un : unidadesDoCliente(u.getInt("id_cliente"))) {
            String sistema = sistemaDaUnidade(un).getString("nome");
            List<JSONObject> eqs = equipamentosDaUnidade(un);
            // The placeholder keeps the unit and system names visible while every equipment field
            // is null.
            if (eqs.isEmpty()) {    // "Sem equipamento cadastrado" row
                equipamentos.put(new JSONObject().put("id", JSONObject.NULL).put("nome", JSONObject.NULL)
                        .put("status", JSONObject.NULL).put("tag_identificacao", JSONObject.NULL)
                        .put("nome_sistema", sistema).put("id_unidades", un.getInt("id")).put("nome_unidade", un.getString("nome"))
                        .put("sensores", new JSONArray()).put("flag_alarmes", JSONObject.NULL).put("cor", "#9E9E9E")
                        .put("quantidade_alarmes", JSONObject.NULL));
            }
            for (JSONObject e : eqs) {
                JSONArray sensores = new JSONArray();
                // Only ordinary sensors are listed, but quantidade_alarmes below counts setpoints
                // too.
                for (JSONObject s : sensoresDoEquipamento(e, false)) {
                    sensores.put(new JSONObject().put("ultimo_registro_medicao", ultimoRegistro(s))
                            .put("evento_alarme", nulo(ultimoEvento(s))).put("ultimo_dado", ultimoDado(s))
                            .put("icone", s.getString("icone")).put("unidade", s.getString("unidade")));
                }
                equipamentos.put(new JSONObject().put("id", e.getInt("id")).put("nome", e.getString("nome"))
                        .put("status", e.getString("status")).put("tag_identificacao", e.getString("tag"))
                        .put("nome_sistema", sistema).put("id_unidades", un.getInt("id")).put("nome_unidade", un.getString("nome"))
                        .put("sensores", sensores).put("flag_alarmes", e.getString("flag_alarmes")).put("cor", e.getString("cor"))
                        .put("quantidade_alarmes", alarmesNovos(sensoresDoEquipamentoTodos(e))));
            }
            JSONArray sensores = new JSONArray();
            for (JSONObject s : sensoresDaUnidade(un)) {
                String evento = ultimoEvento(s);
                // The colour is derived from the latest event, not from the latest value, so it
                // stays fixed while the readings move.
                sensores.put(new JSONObject().put("cor", "found".equals(evento) ? VERMELHO : VERDE)
                        .put("ultimo_valor", ultimoDado(s)).put("icone", s.getString("icone"))
                        .put("unidade", s.getString("unidade")).put("evento_alarme", nulo(evento)));
            }
            dadosUnidades.put(new JSONObject().put("id", un.getInt("id")).put("nome", un.getString("nome")).put("sensores", sensores));
        }
        return new JSONObject().put("equipamentos", equipamentos).put("dados_unidades", dadosUnidades);
    }

    private JSONArray sensoresDetalhe(List<JSONObject> sensores) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject s : sensores) {
            a.put(new JSONObject().put("id", s.getInt("id")).put("nome", s.getString("nome"))
                    .put("unidade", s.getString("unidade")).put("grandeza", s.getString("grandeza")).put("escalavel", "0")
                    .put("ultimo_registro_medicao", ultimoRegistro(s)).put("icone", s.getString("icone"))
                    .put("ultimo_dado", ultimoDado(s)));
        }
        return a;
    }

    /**
     * Actions are exposed by name and id only. The status each action sets stays on the server,
     * which uses it in executaOperacao.
     */
    private JSONObject equipamentoPorId(String id, Map<String, String> p) throws JSONException {
        JSONObject e = equipamento(id);
        if (!doUsuario(usuario(p), e)) {
            return erro("Equipamento não encontrado.");
        }
        JSONObject un = busca("unidades", e.get("id_unidade"));
        JSONArray acoes = new JSONArray();
        for (JSONObject acao : lista(e.getJSONArray("acoes"))) {
            acoes.put(new JSONObject().put("nome", acao.getString("nome")).put("id", acao.getInt("id")));
        }
        return new JSONObject().put("nome", e.getString("nome"))
                .put("cliente", busca("clientes", cliente(e)).getString("nome")).put("svg", e.getString("svg"))
                .put("descricao", e.getString("descricao")).put("nome_sistema", sistemaDaUnidade(un).getString("nome"))
                .put("nome_unidade", un.getString("nome")).put("status", e.getString("status")).put("acoes", acoes)
                .put("sensores", sensoresDetalhe(sensoresDoEquipamento(e, false)))
                .put("setpoints", sensoresDetalhe(sensoresDoEquipamento(e, true)))
                .put("flag_alarmes", e.getString("flag_alarmes")).put("tag_identificacao", e.getString("tag"))
                .put("quantidade_alarmes", alarmesNovos(sensoresDoEquipamentoTodos(e)));
    }

    private JSONObject infoFlagAlarme(Map<String, String> p) throws JSONException {
        // There is no user check here: any existing equipment id gets an answer.
        JSONObject e = equipamento(p.get("id_equipamento"));
        if (e == null) {
            return erro("Equipamento não encontrado.");
        }
        // Before any change through mudaFlagAlarme, the user and time are those in dados.json.
        // Either is null when missing there.
        JSONObject u = busca("usuarios", e.opt("flag_id_usuario"));
        return new JSONObject().put("nome_usuario", u == null ? JSONObject.NULL : u.getString("nome"))
                .put("data_hora", e.has("flag_data_hora") ? e.get("flag_data_hora") : JSONObject.NULL);
    }

    private JSONObject mudaFlagAlarme(Map<String, String> p) throws JSONException {
        JSONObject u = usuario(p);
        JSONObject e = equipamento(p.get("id_equipamento"));
        // Errors on this route use the key "message" rather than the erro shape.
        if (!doUsuario(u, e)) {
            return new JSONObject().put("message", "Equipamento não encontrado.");
        }
        String flag = p.get("flag_alarmes");
        // Stores the flag text as sent and records who changed it and when, as "yyyy-MM-dd
        // HH:mm:ss" wall time. infoFlagAlarme reads these fields back.
        e.put("flag_alarmes", flag).put("flag_id_usuario", u.getInt("id"))
                .put("flag_data_hora", formata(agora(), "yyyy-MM-dd HH:mm:ss"));
        // Only "1" reads as "ativados"; any other value is reported as "desativados".
        return new JSONObject().put("message", "Alarmes " + (flag.equals("1") ? "ativados" : "desativados") + " para " + e.getString("nome") + ".");
    }

    private JSONObject unidadePorId(Map<String, String> p) throws JSONException {
        JSONObject un = busca("unidades", p.get("id_unidade"));
        if (!doUsuario(usuario(p), un)) {
            return erro("Unidade não encontrada.");
        }
        String sistema = sistemaDaUnidade(un).getString("nome");
        JSONArray equipamentos = new JSONArray();
        for (JSONObject e : equipamentosDaUnidade(un)) {
            JSONArray sensores = new JSONArray();
            for (JSONObject s : sensoresDoEquipamento(e, false)) {
                // A per-sensor count of zero is sent as null. The equipment and unit totals stay
                // numeric.
                int novos = alarmesNovos(Collections.singletonList(s));
                sensores.put(new JSONObject().put("quantidade_alarmes", novos == 0 ? JSONObject.NULL : novos)
                        .put("ultimo_dado", ultimoDado(s)).put("icone", s.getString("icone"))
                        .put("unidade", s.getString("unidade")).put("grandeza", s.getString("grandeza")));
            }
            equipamentos.put(new JSONObject().put("id", e.getInt("id")).put("nome", e.getString("nome"))
                    .put("status", e.getString("status")).put("tag_identificacao", e.getString("tag"))
                    .put("nome_sistema", sistema).put("id_unidade", un.getInt("id")).put("nome_unidade", un.getString("nome"))
                    .put("sensores", sensores).put("cor", e.getString("cor"))
                    .put("quantidade_alarmes", alarmesNovos(sensoresDoEquipamentoTodos(e))));
        }
        JSONArray sensores = new JSONArray();
        for (JSONObject s : sensoresDaUnidade(un)) {
            sensores.put(new JSONObject().put("ultimo_valor", ultimoDado(s)).put("icone", s.getString("icone"))
                    .put("unidade", s.getString("unidade")).put("grandeza", s.getString("grandeza"))
                    .put("id", s.getInt("id")).put("ultimo_registro_envio", ultimoRegistro(s)));
        }
        return new JSONObject().put("id", un.getInt("id")).put("nome", un.getString("nome"))
                .put("nome_cliente", busca("clientes", cliente(un)).getString("nome")).put("nome_sistema", sistema)
                .put("equipamentos", equipamentos).put("quantidade_alarmes", alarmesNovos(sensoresNaUnidade(un)))
                .put("sensores", sensores);
    }

    // ------------------------------------------------------------------ actions

    /** {owner (equipment or remote), action} of an action id, or null. */
    private JSONObject[] acao(String id) throws JSONException {
        // Equipment is searched before remotes, in dados order, and the first action with that id
        // wins. Owners without "acoes" are skipped.
        for (String nome : new String[]{"equipamentos", "remotas"}) {
            for (JSONObject dono : lista(nome)) {
                for (JSONObject acao : lista(dono.optJSONArray("acoes"))) {
                    if (acao.getString("id").equals(id)) {
                        return new JSONObject[]{dono, acao};
                    }
                }
            }
        }
        return null;
    }

    /**
     * Equipment actions get an absolute URL of this server (Equipamentos_library); remote actions
     * get a "/drome/..." path that Remotas_library turns into HOST + path.
     */
    private String urlOperacao(String id) throws JSONException {
        JSONObject[] a = acao(id);
        // An owner with "identificador" is treated as a remote and gets the relative path. Every
        // other case gets an absolute URL on this server, including an unknown id, which
        // executaOperacao then refuses with a NACK.
        if (a != null && a[0].has("identificador")) {
            return "/drome/remotas/executaOperacao/" + id;
        }
        return url() + "/equipamentos/executaOperacao/" + id;
    }

    /** Sets the owner's status as the action says. The remote form arrives with an empty body. */
    private String executaOperacao(String id, Map<String, String> p) throws JSONException {
        JSONObject[] a = acao(id);
        // The user check applies only when id_usuario is sent. A request without it skips the
        // check.
        if (a == null || (p.containsKey("id_usuario") && !doUsuario(usuario(p), a[0]))) {
            return NACK_ACAO;
        }
        // The owner takes the action's "status". A remote owner also has its last contact time
        // refreshed.
        a[0].put("status", a[1].getString("status"));
        if (a[0].has("identificador")) {
            a[0].put("ultimo_status", agora());
        }
        return ACK_ACAO;
    }

    // ------------------------------------------------------------------ remotes

    private JSONArray remotasDoUsuario(Map<String, String> p) throws JSONException {
        JSONObject u = usuario(p);
        JSONArray a = new JSONArray();
        for (JSONObject r : lista("remotas")) {
            // With no user, or a user of another client, the result is an empty array rather than
            // an error.
            if (doUsuario(u, r)) {
                JSONObject un = busca("unidades", r.get("id_unidade"));
                a.put(new JSONObject().put("id", r.getInt("id")).put("nome", r.getString("nome"))
                        .put("id_cliente", r.getInt("id_cliente")).put("nome_cliente", busca("clientes", r.get("id_cliente")).getString("nome"))
                        .put("status", r.getString("status")).put("ultimo_ip", r.getString("ip")).put("porta", r.getString("porta"))
                        .put("identificador", r.getString("identificador")).put("nome_sistema", sistemaDaUnidade(un).getString("nome"))
                        .put("nome_unidade", un.getString("nome")).put("modelo", r.getString("modelo"))
                        .put("conectividade", r.getString("conectividade")).put("programacao_pendente", r.getInt("programacao_pendente")));
            }
        }
        return a;
    }

    private JSONObject remotaPorId(String id, Map<String, String> p) throws JSONException {
        JSONObject r = busca("remotas", id);
        if (!doUsuario(usuario(p), r)) {
            return erro("Remota não encontrada.");
        }
        JSONObject un = busca("unidades", r.get("id_unidade"));
        return new JSONObject().put("nome", r.getString("nome"))
                .put("nome_cliente", busca("clientes", r.get("id_cliente")).getString("nome"))
                .put("nome_sistema", sistemaDaUnidade(un).getString("nome")).put("nome_unidade", un.getString("nome"))
                .put("status", r.getString("status")).put("identificador", r.getString("identificador"))
                .put("data_hora_ultimo_status", dataHora(r.getLong("ultimo_status")))
                .put("flag_envio_ativo", r.getString("flag_envio_ativo")).put("flag_log_ativo", r.getString("flag_log_ativo"))
                .put("flag_reparametrizacao", r.getString("flag_reparametrizacao"))
                .put("programacao_pendente", r.getInt("programacao_pendente"))
                .put("config_count", r.getJSONObject("config_count")).put("nova_config_count", r.getJSONObject("nova_config_count"))
                .put("ip_local", r.getString("ip_local")).put("ip", r.getString("ip")).put("porta", r.getString("porta"))
                .put("modelo", r.getString("modelo"));
    }

    private JSONObject mudaFlagRemota(String flag, Map<String, String> p) throws JSONException {
        JSONObject r = busca("remotas", p.get("id"));
        // Both the remote id and the flag's own parameter are required. The value is stored as
        // sent.
        if (!doUsuario(usuario(p), r) || !p.containsKey(flag)) {
            return new JSONObject().put("message", "Remota não encontrada.");
        }
        r.put(flag, p.get(flag));
        return new JSONObject().put("message", "Alteração salva para " + r.getString("nome") + ".");
    }

    /**
     * Reply code of sendArmazenamento from the remote's state: unknown remote or sending disabled
     * -> ERROR; offline -> comunication_error; corrupted file -> checksun_error; pending
     * programming -> remota_parametrizada (and the new configuration is applied); else
     * armazenamento_enviado.
     */
    private String comandoArmazenamento(String ip, Map<String, String> p) throws JSONException {
        JSONObject r = null;
        for (JSONObject x : lista("remotas")) {
            // Matches the IP path segment to the remote's "ip". The loop does not stop, so the
            // last matching remote wins. An empty segment matches none.
            if (!ip.isEmpty() && x.getString("ip").equals(ip)) {
                r = x;
            }
        }
        // The checks run in this order. An unknown remote, or one of another client, gives ERROR
        // before its online status is looked at.
        if (!doUsuario(usuario(p), r)) {
            return "ERROR";
        }
        if (!r.getString("status").equals("1")) {
            return "comunication_error";
        }
        if (!r.getString("flag_envio_ativo").equals("1")) {
            return "ERROR";
        }
        if (r.getString("arquivo_corrompido").equals("1")) {
            return "checksun_error";
        }
        // The last contact is refreshed only once the earlier checks pass.
        r.put("ultimo_status", agora());
        if (r.getInt("programacao_pendente") == 1 || r.getString("flag_reparametrizacao").equals("1")) {
            // The new configuration replaces the current one only when it is non-empty. The
            // pending state is cleared either way, so an immediate second call returns
            // armazenamento_enviado.
            if (r.getJSONObject("nova_config_count").length() > 0) {
                r.put("config_count", r.getJSONObject("nova_config_count"));
            }
            r.put("nova_config_count", new JSONObject()).put("programacao_pendente", 0).put("flag_reparametrizacao", "0");
            return "remota_parametrizada";
        }
        return "armazenamento_enviado";
    }

    /** The Wi-Fi device's setup page. */
    private String wifi(Map<String, String> p) {
        String ssid = p.get("ssid"), senha = p.get("password");
        // ssid and password must both be non-empty; porta is optional. A refused request leaves
        // the earlier values in place.
        if (ssid == null || ssid.isEmpty() || senha == null || senha.isEmpty()) {
            return "ERRO: informe ssid e password";
        }
        wifiSsid = ssid;
        wifiSenha = senha;
        wifiPorta = p.get("porta");
        return "ACK";
    }

    // ------------------------------------------------------------------ calibrations and PDFs

    private JSONObject calibracaoDoSensor(JSONObject s) throws JSONException {
        // The first calibration in dados order for the sensor, or null.
        for (JSONObject c : lista("calibracoes")) {
            if (c.getInt("id_sensor") == s.getInt("id")) {
                return c;
            }
        }
        return null;
    }

    private LocalDate vencimento(JSONObject c) throws JSONException {
        // The due date is the start's day plus vencimento_dias, so due dates move with each
        // restart. A negative count gives an overdue date.
        return LocalDate.ofEpochDay(inicio / DIA).plusDays(c.getLong("vencimento_dias"));
    }

    private LocalDate ultimaCalibracao(JSONObject c) throws JSONException {
        // minusMonths clamps to the end of a shorter month. A due day on the 31st minus one month
        // lands on that month's last day.
        return vencimento(c).minusMonths(c.getLong("periodicidade"));
    }

    private static String data(LocalDate d) {
        return d.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    private List<JSONObject> calibracoesDoCliente(int cliente) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject c : lista("calibracoes")) {
            if (cliente(sensor(c.get("id_sensor"))) == cliente) {
                l.add(c);
            }
        }
        return l;
    }

    private JSONArray calibracoes(Map<String, String> p) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject c : calibracoesDoCliente(Integer.parseInt(p.get("id_cliente")))) {
            JSONObject s = sensor(c.get("id_sensor"));
            JSONObject e = equipamentoDoSensor(s);
            JSONObject un = unidadeDoSensor(s);
            a.put(new JSONObject().put("nome_sistema", sistemaDaUnidade(un).getString("nome")).put("nome_unidade", un.getString("nome"))
                    .put("nome_equipamento", e == null ? JSONObject.NULL : e.getString("nome"))
                    .put("tag_equipamento", e == null ? JSONObject.NULL : e.getString("tag"))
                    .put("nome_sensor", s.getString("nome")).put("data_calibracao", data(vencimento(c)))
                    .put("data_hora", data(ultimaCalibracao(c))).put("periodicidade", c.getString("periodicidade")));
        }
        return a;
    }

    private byte[] calibracoesPendentes(String idCliente) throws Exception {
        JSONObject cliente = busca("clientes", idCliente);
        if (cliente == null) {
            return null;
        }
        List<String> linhas = new ArrayList<>();
        linhas.add("Calibrações pendentes - " + cliente.getString("nome"));
        // Today is the wall-clock day of the current time, not of the start.
        LocalDate hoje = LocalDate.ofEpochDay(agora() / DIA);
        for (JSONObject c : calibracoesDoCliente(cliente.getInt("id"))) {
            JSONObject s = sensor(c.get("id_sensor"));
            LocalDate vence = vencimento(c);
            linhas.add(data(vence) + "  " + s.getString("nome") + " (" + unidadeDoSensor(s).getString("nome") + ")  "
                    + c.getString("tag") + "  " + (vence.isBefore(hoje) ? "vencida" : "à vencer"));
        }
        return pdf(linhas);
    }

    private byte[] certificado(String tag) throws Exception {
        for (JSONObject c : lista("calibracoes")) {
            // The first calibration with the tag wins. An unknown tag gives null and a 404.
            if (c.getString("tag").equals(tag)) {
                JSONObject s = sensor(c.get("id_sensor"));
                JSONObject e = equipamentoDoSensor(s);
                List<String> linhas = new ArrayList<>();
                linhas.add("Certificado de calibração " + tag);
                linhas.add("Cliente: " + busca("clientes", cliente(s)).getString("nome"));
                linhas.add("Sensor: " + s.getString("nome") + " - " + s.getString("grandeza"));
                linhas.add("Equipamento: " + (e == null ? "-" : e.getString("nome")));
                linhas.add("Data da calibração: " + data(ultimaCalibracao(c)));
                linhas.add("Próxima calibração: " + data(vencimento(c)));
                linhas.add("Periodicidade: " + c.getString("periodicidade") + " meses");
                return pdf(linhas);
            }
        }
        return null;
    }

    /** Readings of an equipment's (or unit's) sensors from ini to the end of the day of fim. */
    private byte[] relatorio(JSONObject e, JSONObject un, String ini, String fim) throws Exception {
        if (e == null && un == null) {
            return null;
        }
        // The end date is widened to the end of its day, as in sensorPorId's parameter form.
        long de = Long.parseLong(ini), ate = Long.parseLong(fim) + DIA - 1;
        List<JSONObject> sensores = e != null ? sensoresDoEquipamentoTodos(e) : sensoresNaUnidade(un);
        List<String> linhas = new ArrayList<>();
        linhas.add("Relatório " + (e != null ? "do equipamento " + e.getString("nome") : "da unidade " + un.getString("nome")));
        linhas.add("Período: " + formata(de, "dd/MM/yyyy") + " a " + formata(ate, "dd/MM/yyyy"));
        // The lines are ordered by time first, then sensor. Two sensors with four readings give
        // eight lines after the two header lines.
        for (long t : instantes(de, ate)) {
            for (JSONObject s : sensores) {
                linhas.add(formata(t, "dd/MM/yyyy HH:mm") + "  " + s.getString("nome") + ": " + valor(s, t) + " " + s.getString("unidade"));
            }
        }
        // Exactly two lines means only the headers were added, so no reading fell in the period.
        if (linhas.size() == 2) {
            linhas.add("Nenhum registro no período.");
        }
        return pdf(linhas);
    }

    private static byte[] pdf(List<String> linhas) throws IOException {
        // A new A4 page every 60 lines, starting at (40, 800) with a 12-point leading, so the 60th
        // line sits 708 points lower. Every caller passes at least one line, so the first pass
        // always opens the stream used below. showText throws for a character the font's encoding
        // lacks.
        try (PDDocument doc = new PDDocument()) {
            PDType1Font fonte = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDPageContentStream cs = null;
            for (int i = 0; i < linhas.size(); i++) {
                if (i % 60 == 0) {
                    // The previous page's text block and stream are closed before a new page
                    // opens. PDFBox writes a page's content only on close.
                    if (cs != null) {
                        cs.endText();
                        cs.close();
                    }
                    PDPage pagina = new PDPage(PDRectangle.A4);
                    doc.addPage(pagina);
                    cs = new PDPageContentStream(doc, pagina);
                    cs.beginText();
                    cs.setFont(fonte, 10);
                    cs.setLeading(12);
                    cs.newLineAtOffset(40, 800);
                }
                cs.showText(linhas.get(i));
                cs.newLine();
            }
            // Closes the last page's stream before saving. Without this, the last page would be
            // incomplete.
            cs.endText();
            cs.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }
}
