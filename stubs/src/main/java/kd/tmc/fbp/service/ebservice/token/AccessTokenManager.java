package kd.tmc.fbp.service.ebservice.token;

import java.util.UUID;

/**
 * Treasury base library stand-in: the access token sent with each gateway request, made on first
 * use and kept until removed (as when the gateway settings change).
 */
public class AccessTokenManager {
    private static String token;

    public static synchronized String getAccessToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    public static synchronized void removeAccessToken() {
        token = null;
    }
}
