/* Стенд-ин (stubs/): ответ сервера авторизации с ошибкой, см. OpenMCAuthenticator. */
package net.chris54721.openmcauthenticator.exceptions;

public class RequestException extends Exception {

    private final int status;

    public RequestException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
