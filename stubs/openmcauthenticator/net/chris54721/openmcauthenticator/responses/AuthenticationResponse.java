/* Стенд-ин (stubs/): ответ /authenticate, см. OpenMCAuthenticator. */
package net.chris54721.openmcauthenticator.responses;

import net.chris54721.openmcauthenticator.Profile;

/**
 * Drops the answer's client token and available profiles.
 */
public class AuthenticationResponse {

    private final String accessToken;
    private final Profile selectedProfile;

    public AuthenticationResponse(String accessToken, Profile selectedProfile) {
        this.accessToken = accessToken;
        this.selectedProfile = selectedProfile;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Profile getSelectedProfile() {
        return selectedProfile;
    }
}
