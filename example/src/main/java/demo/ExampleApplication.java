/*
 * Runs a demo Spring Boot host whose handlers exercise the starter's rules. One handler answers
 * many paths with the caller's name, one is guarded by a module authority, one calls back into
 * this same server through a Feign client, and one expires a user's sessions through the injected
 * SessionRegistry.
 */
package demo;

import cn.syvatec.gtc.starter.gscas.annotation.ModuleAuthority;

import java.security.Principal;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * A host application: the starter joins it from its classpath, configured by application.yml.
 */
@SpringBootApplication
@RestController
@EnableFeignClients(clients = ExampleApplication.SelfClient.class)
public class ExampleApplication {
    private final SessionRegistry sessionRegistry;
    private final SelfClient selfClient;

    public ExampleApplication(SessionRegistry sessionRegistry, SelfClient selfClient) {
        this.sessionRegistry = sessionRegistry;
        this.selfClient = selfClient;
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Every listed path reaches this one handler, so the paths differ only in the access rules
     * applied before it runs.
     */
    @GetMapping({"/hello", "/me", "/admin/report", "/org/info", "/scoped/info", "/local/info", "/closed/info",
            "/api/data", "/public/info"})
    public String hello(Principal principal) {
        // With no principal the reply is hello anonymous plus a newline; for a principal named
        // alice it is hello alice plus a newline.
        return "hello " + (principal == null ? "anonymous" : principal.getName()) + "\n";
    }

    /**
     * The aspect checks m1:read before the body runs, so on denial the body never executes.
     */
    @ModuleAuthority("m1:read")
    @GetMapping("/module")
    public String module() {
        return "module m1 read\n";
    }

    /**
     * Calls this application's bearer-token path through Feign with the caller's token.
     */
    @GetMapping("/relay")
    public String relay() {
        return "relayed: " + selfClient.data();
    }

    /**
     * Marks every session of a user expired, as an administrator's kick-out would.
     */
    @GetMapping("/sessions/expire")
    public String expire(@RequestParam String user) {
        // Passing false leaves out sessions that are already expired, so only live ones are
        // marked; when none are found the same message still comes back.
        sessionRegistry.getAllSessions(user, false).forEach(SessionInformation::expireNow);
        return "expired sessions of " + user + "\n";
    }

    /**
     * The url resolves server.port from configuration, so the client targets this same instance
     * over loopback rather than by service name.
     */
    @FeignClient(name = "self", url = "http://127.0.0.1:${server.port}")
    interface SelfClient {
        @GetMapping("/api/data")
        String data();
    }
}
