/*
 * Loads the Spring MVC context of web-test-context.xml and drives it through MockMvc with two
 * small controllers. login() builds each session by hand, setting loginUser and passing the
 * binding event to one static DuplicateLoginCheckSessionListener. The tests check the login view
 * and returnURL, that a second login by the same user expires the first session, authority checks
 * on methods and on a controller class, the masking of secrets in the error log, and the settings
 * and message resolver placed in the ServletContext.
 */
package com.lantetra.decaplus.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.lantetra.decaplus.annotation.AuthCheck;
import com.lantetra.decaplus.annotation.LoginCheck;
import com.lantetra.decaplus.base.AuthChecker;
import com.lantetra.decaplus.message.Message;
import com.lantetra.decaplus.worker.DuplicateLoginCheckSessionListener;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSessionBindingEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.stereotype.Controller;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.WebApplicationContext;

/**
 * Login, duplicate login and authority checks, exception resolution, settings and messages
 * in a Spring MVC context wired as web-test-context.xml.
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:web-test-context.xml")
public class WebJobsTest {

    @Controller
    public static class TestController {
        /**
         * Login check only: with no user in the session the request ends at the login view.
         */
        @LoginCheck
        @RequestMapping("/member")
        public String member() {
            return "member";
        }

        /**
         * Both checks: login first, then the "admin" authority through the AuthChecker.
         */
        @LoginCheck
        @AuthCheck(authId = "admin")
        @RequestMapping("/admin")
        public String admin() {
            return "admin";
        }

        @RequestMapping("/boom")
        public String boom() {
            // Not handled by any controller, so the resolver maps it to the "error" view and logs
            // the request.
            throw new IllegalStateException("boom");
        }
    }

    /**
     * Annotations on the class apply to its handler, as checksOnTheControllerClass shows.
     */
    @Controller
    @LoginCheck
    @AuthCheck(authId = "admin")
    public static class AnnotatedClassController {
        @RequestMapping("/settings")
        public String settings() {
            return "settings";
        }
    }

    /**
     * As authCheck shows, only the session value "root" passes an "admin" check; any other user or
     * authority is refused.
     */
    public static class RootAuthChecker implements AuthChecker<String> {
        @Override
        public boolean checkAuth(String userSession, String authId) {
            return "root".equals(userSession) && "admin".equals(authId);
        }
    }

    /**
     * One listener instance for every test; its attributeAdded is what reports each login to the
     * duplicate check.
     */
    private static final DuplicateLoginCheckSessionListener LISTENER = new DuplicateLoginCheckSessionListener();

    @Autowired
    private WebApplicationContext context;

    private MockMvc mvc;

    @Before
    public void setUp() {
        // Built from the whole context, so its interceptors and exception resolver apply to every
        // request.
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    // what the container does when the application puts the user into the session
    private MockHttpSession login(String user) {
        MockHttpSession session = new MockHttpSession(context.getServletContext());
        session.setAttribute("loginUser", user);
        // The mock session does not notify attribute listeners, so the event is passed by hand.
        LISTENER.attributeAdded(new HttpSessionBindingEvent(session, "loginUser", user));
        return session;
    }

    @Test
    public void loginCheck() throws Exception {
        mvc.perform(get("/member").header("Referer", "http://localhost:8080/board/list?page=2"))
                .andExpect(view().name("login"))
                .andExpect(request().attribute("message", "Please log in first."))
                .andExpect(request().attribute("returnURL", "%2Fboard%2Flist%3Fpage%3D2"));
        mvc.perform(get("/member").session(login("alice"))).andExpect(view().name("member"));
    }

    @Test
    public void duplicateLoginExpiresTheFirstSession() throws Exception {
        MockHttpSession first = login("bob");
        mvc.perform(get("/member").session(first)).andExpect(view().name("member"));
        // A second login by bob, made after his first session has already been used.
        MockHttpSession second = login("bob");

        // The first session now gets the login view with the duplicate-login message and is
        // invalidated.
        mvc.perform(get("/member").session(first))
                .andExpect(view().name("login"))
                .andExpect(request().attribute("message",
                        "You have been logged out because the same user logged in from another place."));
        assertTrue(first.isInvalid());
        mvc.perform(get("/member").session(second)).andExpect(view().name("member"));
    }

    @Test
    public void authCheck() throws Exception {
        // carol is logged in but has no authority, so the alert view is shown with the authority
        // message.
        mvc.perform(get("/admin").session(login("carol")))
                .andExpect(view().name("alert"))
                .andExpect(request().attribute("message", "You do not have the authority for this page."));
        mvc.perform(get("/admin").session(login("root"))).andExpect(view().name("admin"));
    }

    @Test
    public void checksOnTheControllerClass() throws Exception {
        mvc.perform(get("/settings").session(login("carol"))).andExpect(view().name("alert"));
        MockHttpSession first = login("root");
        mvc.perform(get("/settings").session(first)).andExpect(view().name("settings"));
        // Logging root in again without using that session makes the first root session stale, so
        // the class-level check also sends it to login.
        login("root");
        mvc.perform(get("/settings").session(first)).andExpect(view().name("login"));
    }

    @Test
    public void otherExceptionIsLoggedMaskedAndMappedToDefaultView() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // The error log is captured from System.err in UTF-8 and restored in finally, even if
        // perform fails.
        System.setErr(new PrintStream(log, true, "utf-8"));
        try {
            // Each kind of secret sits in a different place: a password parameter, an
            // Authorization header, a cookie and the session user.
            mvc.perform(get("/boom").param("page", "7").param("userPassword", "pw-789").header("Authorization", "Bearer token-123")
                    .cookie(new Cookie("SID", "cookie-456")).session(login("dave")))
                    .andExpect(view().name("error"));
        } finally {
            System.setErr(stderr);
        }
        String logged = log.toString("utf-8");
        // The URL and the ordinary parameter are logged unchanged.
        assertTrue(logged, logged.contains("URL : http://localhost/boom"));
        assertTrue(logged, logged.contains("page=7"));
        // The session user is printed as **** and the password, token and cookie values do not
        // appear at all.
        assertTrue(logged, logged.contains("loginUser=****"));
        assertFalse(logged, logged.contains("dave"));
        assertFalse(logged, logged.contains("pw-789"));
        assertFalse(logged, logged.contains("token-123"));
        assertFalse(logged, logged.contains("cookie-456"));
    }

    @Test
    public void settingsAndMessagesInServletContext() {
        ServletContext servletContext = context.getServletContext();
        assertEquals("loginUser", servletContext.getAttribute("SYSTEM_SESSION_USERSESSIONATTRNAME"));
        // Settings are held as strings, so "true" here and not a Boolean.
        assertEquals("true", servletContext.getAttribute("SYSTEM_SESSION_DUPLICATELOGINCHECK"));
        assertTrue(servletContext.getAttribute("messageResolver") instanceof Message);
        assertEquals("Access denied.", Message.getMessage("common.access.other"));
        // An unknown code comes back as the code itself.
        assertEquals("no.such.code", Message.getMessage("no.such.code"));
    }
}
