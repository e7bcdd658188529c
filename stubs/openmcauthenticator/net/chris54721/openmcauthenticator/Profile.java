/* Стенд-ин (stubs/): профиль игрока из ответа сервера авторизации, см. OpenMCAuthenticator. */
package net.chris54721.openmcauthenticator;

import java.util.UUID;

public class Profile {

    private final String name;
    private final String id;

    public Profile(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public UUID getUUID() {
        return UUID.fromString(id.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
    }
}
