package cn.syvatec.gtc.starter.gscas.host;

import cn.syvatec.gtc.starter.gscas.annotation.ModuleAuthority;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A host application as the tests load it: the starter joins through its spring.factories.
 */
@SpringBootApplication
@RestController
public class HostApplication {

    @GetMapping({"/hello", "/admin/x", "/api/x", "/write/x"})
    public String hello() {
        return "ok";
    }

    @ModuleAuthority("m1:read")
    @GetMapping("/module")
    public String module() {
        return "module";
    }
}
