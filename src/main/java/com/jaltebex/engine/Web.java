package com.jaltebex.engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

/**
 * HTTP-запросы лаунчера к сайту
 */
public class Web {

    /**
     * Готовит соединение для POST-запроса (соединение ещё не открыто)
     * @param url адрес
     * @return соединение
     */
    public static HttpURLConnection setUrlConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        addHttpConnectionHeader(connection);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        return connection;
    }

    /**
     * Отправляет параметры POST-запросом
     * @param connection соединение из setUrlConnection
     * @param params параметры вида key=value&key2=value2
     * @return тело ответа
     */
    public static String sendPost(HttpURLConnection connection, String params) throws IOException {
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(params.getBytes(StandardCharsets.UTF_8));
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            return in.lines().collect(Collectors.joining("\n"));
        }
    }

    /**
     * Представляемся браузером, как и весь лаунчер (http.agent)
     */
    public static void addHttpConnectionHeader(HttpURLConnection connection) {
        connection.setRequestProperty("User-Agent", System.getProperty("http.agent", "Mozilla/5.0"));
    }
}
