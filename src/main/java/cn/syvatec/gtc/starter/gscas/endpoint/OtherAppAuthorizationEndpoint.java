/*
 * Sends an already signed-in user from /authorize back to the redirect_uri they pass.
 */
package cn.syvatec.gtc.starter.gscas.endpoint;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.view.RedirectView;

/**
 * 已登录用户经 /authorize 转回 redirect_uri
 */
@Controller
public class OtherAppAuthorizationEndpoint {

    @GetMapping("/authorize")
    public RedirectView authorize(@RequestParam("redirect_uri") String redirectUri) {
        // Redirects to the value exactly as given; a request without redirect_uri gets 400 from
        // Spring MVC before this runs.
        return new RedirectView(redirectUri);
    }
}
