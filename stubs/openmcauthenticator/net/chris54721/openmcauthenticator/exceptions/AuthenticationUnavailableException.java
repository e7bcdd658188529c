/* Стенд-ин (stubs/): сервер авторизации недоступен, см. OpenMCAuthenticator. */
package net.chris54721.openmcauthenticator.exceptions;

public class AuthenticationUnavailableException extends Exception {

    public AuthenticationUnavailableException(Throwable cause) {
        super(cause);
    }
}
