/*
 * Стенд-ин (stubs/): замена библиотеки авторизации OpenMCAuthenticator, которой нет ни в одном доступном реестре.
 * Только то, что вызывает Launcher.authMojang: публичный протокол входа по HTTPS
 * (POST JSON на /authenticate и /validate сервера авторизации).
 */
package net.chris54721.openmcauthenticator;

import net.chris54721.openmcauthenticator.exceptions.AuthenticationUnavailableException;
import net.chris54721.openmcauthenticator.exceptions.RequestException;
import net.chris54721.openmcauthenticator.responses.AuthenticationResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class OpenMCAuthenticator {

    private static final String AUTH_SERVER = "https://authserver.mojang.com/";

    public static AuthenticationResponse authenticate(String username, String password)
            throws RequestException, AuthenticationUnavailableException {
        JSONObject agent = new JSONObject();
        agent.put("name", "Minecraft");
        agent.put("version", 1);
        JSONObject request = new JSONObject();
        request.put("agent", agent);
        request.put("username", username);
        request.put("password", password);
        // Each call sends a new random client token; the server echoes it back, but it is not
        // passed on to the caller.
        request.put("clientToken", UUID.randomUUID().toString());

        JSONObject answer = parse(post("authenticate", request, 200));
        JSONObject profile = (JSONObject) answer.get("selectedProfile");
        return new AuthenticationResponse(String.valueOf(answer.get("accessToken")),
                new Profile(String.valueOf(profile.get("name")), String.valueOf(profile.get("id"))));
    }

    public static boolean validate(String accessToken) throws RequestException, AuthenticationUnavailableException {
        JSONObject request = new JSONObject();
        request.put("accessToken", accessToken);
        try {
            post("validate", request, 204);
            return true;
        } catch (RequestException e) {
            // Only 403 counts as an invalid token; any other failure, including status 0 for an
            // error body that is not a JSON object, is rethrown.
            if (e.getStatus() == 403) return false;
            throw e;
        }
    }

    private static String post(String endpoint, JSONObject request, int expected)
            throws RequestException, AuthenticationUnavailableException {
        int status;
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(AUTH_SERVER + endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AuthenticationUnavailableException(e);
        }
        if (status != expected) {
            Object message = body.isEmpty() ? null : parse(body).get("errorMessage");
            throw new RequestException(status, message == null ? "HTTP " + status : message.toString());
        }
        return body;
    }

    private static JSONObject parse(String body) throws RequestException {
        try {
            return (JSONObject) new JSONParser().parse(body);
        } catch (ParseException | ClassCastException e) {
            throw new RequestException(0, "Некорректный ответ сервера: " + body);
        }
    }
}
