/*
 * Reads claims from a JWT by parsing its header and payload with JWT.decode, which checks neither
 * signature nor expiry. A malformed token is logged and gives null. getClaimValue also returns
 * null when the claim is absent.
 */
package cn.com.pg.paas.commons.utils;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JwtUtils {
    public static Map<String,Claim> decode(String token) {
        try {
            DecodedJWT decodedJWT = JWT.decode(token);
            return decodedJWT.getClaims();
        } catch (Exception e) {
            log.error(e.getMessage(),e);
        }
        return null;
    }

    public static Claim getClaimValue(String token,String claimName){
        Map<String, Claim> claims = decode(token);
        return claims == null ? null : claims.get(claimName);
    }

}
