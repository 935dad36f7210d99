package cn.com.pg.paas.commons.utils;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UtilsTest {

    private static final String KEY = "0123456789abcdef01234567";

    @Test
    void codecRoundTripsAndDigests() {
        String text = "订单 #1 & more";
        String cipherText = CodecUtils.encode3Des(text, KEY);
        assertNotEquals(text, cipherText);
        assertEquals(text, CodecUtils.decode3Des(cipherText, KEY));
        assertThrows(RuntimeException.class, () -> CodecUtils.encode3Des(text, "short"));
        assertThrows(RuntimeException.class, () -> CodecUtils.decode3Des("bm90IGNpcGhlcg==", KEY));

        assertEquals("900150983cd24fb0d6963f7d28e17f72", CodecUtils.md5hex("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", CodecUtils.sha256Hex("abc"));
        assertEquals(text, CodecUtils.decodeBase64(CodecUtils.encodeBase64(text)));
        assertEquals(text, CodecUtils.decodeUrl(CodecUtils.encodeUrl(text)));
    }

    @Test
    void jsonToObjectAndBack() {
        Map<String, Object> map = Collections.singletonMap("items", Collections.singletonList("a"));
        String json = JsonUtils.obj2Json(map);
        assertEquals("{\"items\":[\"a\"]}", json);
        assertEquals(map, JsonUtils.json2Obj(json, Map.class));
        Map<String, List<String>> typed = JsonUtils.json2Obj(json, new TypeReference<Map<String, List<String>>>() { });
        assertEquals("a", typed.get("items").get(0));
        assertNull(JsonUtils.json2Obj(" ", Map.class));
        assertNull(JsonUtils.json2Obj("{not json", Map.class));
    }

    @Test
    void jwtClaims() {
        String token = JWT.create().withSubject("user-1").withClaim("role", "admin").sign(Algorithm.HMAC256("jwt-secret"));
        Map<String, Claim> claims = JwtUtils.decode(token);
        assertEquals("user-1", claims.get("sub").asString());
        assertEquals("admin", JwtUtils.getClaimValue(token, "role").asString());
        assertNull(JwtUtils.decode("not-a-jwt"));
        assertNull(JwtUtils.getClaimValue("not-a-jwt", "role"));
    }

    @Test
    void signRefusesBlankSecret() {
        assertThrows(RuntimeException.class, () -> ApimSignUtils.sign(Collections.emptyMap(), "", " "));
    }
}
