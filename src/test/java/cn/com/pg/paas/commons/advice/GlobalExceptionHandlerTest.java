package cn.com.pg.paas.commons.advice;

import cn.com.pg.paas.commons.advice.app.HandlerTestApplication;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest(classes = HandlerTestApplication.class)
@AutoConfigureMockMvc
class GlobalExceptionHandlerTest {

    @Autowired
    private MockMvc mockMvc;

    @Test
    void invalidBodyOrParametersAnswer400() throws Exception {
        for (MockHttpServletRequestBuilder request : Arrays.asList(get("/orders"),
                post("/orders").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\" \"}"))) {
            mockMvc.perform(request)
                    .andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.code").value(400))
                    .andExpect(jsonPath("$.message").value("name:must not be blank\n "));
        }
    }

    @Test
    void businessExceptionAnswersItsStatusAndCode() throws Exception {
        mockMvc.perform(get("/business").param("code", "4091"))
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.code").value(4091))
                .andExpect(jsonPath("$.message").value("order exists"));
        mockMvc.perform(get("/business"))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.message").value("no status given"));
    }

    @Test
    void downstreamErrorAnswersItsStatusAndBody() throws Exception {
        mockMvc.perform(get("/downstream").param("body", "{\"error\":\"no such order\"}"))
                .andExpect(status().isNotFound())
                .andExpect(content().json("{\"error\":\"no such order\"}", true));
        mockMvc.perform(get("/downstream"))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.code").value(404))
                .andExpect(jsonPath("$.message").value("404 Not Found"));
    }
}
