package drome.vitae.drome;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP requests to the server; call from AsyncTask.doInBackground. Both methods return the
 * reply with '\r' after each line (callers compare with texts like "ACK\r"), or null on any failure
 * (exception or a status outside 2xx).
 */
public class Conexao {

    private static final int TIMEOUT_CONEXAO = 15000;
    private static final int TIMEOUT_LEITURA = 30000;

    /**
     * POST com o corpo de formulário enviado como recebido (sem nova codificação); pode ser "".
     */
    public static String postDados(String url, String parametros) {
        try {
            return requisita(url.trim(), "POST", parametros.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * GET; parametros, quando não nulo, é acrescentado à url como query.
     */
    public static String getDados(String url, String parametros) {
        String endereco = url.trim();
        if (parametros != null) {
            endereco += (endereco.contains("?") ? "&" : "?") + parametros;
        }
        try {
            return requisita(endereco, "GET", null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // A URL built from an earlier reply ends in '\r', so callers pass it trimmed. corpo null: no body.
    private static String requisita(String endereco, String metodo, byte[] corpo) throws IOException {
        HttpURLConnection conexao = (HttpURLConnection) new URL(endereco).openConnection();
        try {
            conexao.setRequestMethod(metodo);
            conexao.setConnectTimeout(TIMEOUT_CONEXAO);
            conexao.setReadTimeout(TIMEOUT_LEITURA);
            if (corpo != null) {
                conexao.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conexao.setDoOutput(true);
                conexao.setFixedLengthStreamingMode(corpo.length);
                OutputStream saida = conexao.getOutputStream();
                saida.write(corpo);
                saida.close();
            }
            return leResposta(conexao);
        } finally {
            conexao.disconnect();
        }
    }

    //Lê a resposta linha a linha, terminando cada linha com '\r'; null quando o status não é 2xx
    private static String leResposta(HttpURLConnection conexao) throws IOException {
        int status = conexao.getResponseCode();
        if (status < 200 || status > 299) {
            return null;
        }

        BufferedReader leitor = new BufferedReader(new InputStreamReader(conexao.getInputStream(), "UTF-8"));
        StringBuilder resposta = new StringBuilder();
        String linha;
        while ((linha = leitor.readLine()) != null) {
            resposta.append(linha).append('\r');
        }
        leitor.close();

        return resposta.toString();
    }
}
