package in.talnonix.android.talnonix.utilities;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reads the payload of a JWT access token. The signature is not checked; the token is only read
 * for its claims, such as "exp".
 */
public class JwtUtilities
{
    /**
     * Decodes the middle part of a JWT.
     * @param jwt       A token of the form header.payload.signature
     * @return          The payload's JSON text, for example {"exp":1700000000,...}
     * @throws IllegalArgumentException when the token has no payload part or it is not base64url
     */
    public static String decoded(String jwt)
    {
        // split takes a regex, so the dot is escaped; an unescaped "." would match every
        // character.
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("Not a JWT: no payload part");
        }
        // JWT parts are base64url without padding; android.util.Base64 accepts the missing
        // padding.
        byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // No JSON, claim or expiry check is made here.
        return new String(payload, StandardCharsets.UTF_8);
    }
}
