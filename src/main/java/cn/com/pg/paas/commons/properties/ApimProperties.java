/*
 * Holds the apim.* settings: the apiKey, secret and base url that ApimRestTemplate requires for
 * every request, plus a subscription key. Lombok generates the accessors that configuration
 * binding uses.
 */
package cn.com.pg.paas.commons.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@ConfigurationProperties(prefix = "apim")
@Configuration
@Data
public class ApimProperties {


    /**
     * APIM apiKey
     */
    private String apiKey;


    /**
     * APIM secret
     */

    private String secret;


    /**
     * APIM BASE URL
     */
    private String url;


    /**
     * Request APIM subscription_key
     */
    private String subscriptionKey;
}
