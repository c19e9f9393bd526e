package com.lantetra.decaplus.example;

import com.lantetra.decaplus.base.AuthChecker;

import org.springframework.stereotype.Component;

/**
 * The example's authorities: the user "admin" holds "admin", every logged-in user holds "member".
 */
@Component
public class ExampleAuthChecker implements AuthChecker<String> {

    @Override
    public boolean checkAuth(String userSession, String authId) {
        return userSession != null && ("member".equals(authId) || "admin".equals(userSession));
    }
}
