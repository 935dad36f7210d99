/*
 * Registers ApimRestTemplate as a bean and turns on binding of ApimProperties, so the template's
 * optional apimProperties field can be autowired.
 */
package cn.com.pg.paas.commons.configuration;

import cn.com.pg.paas.commons.properties.ApimProperties;
import cn.com.pg.paas.commons.service.ApimRestTemplate;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({ApimProperties.class})
public class CommonsAutoConfiguration {


    @Bean
    public ApimRestTemplate apimRestTemplate() {
        return new ApimRestTemplate();
    }
}
