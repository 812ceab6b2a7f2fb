package example.security;

import com.sun.security.auth.UserPrincipal;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Asks for a user name and a password and accepts them when the {@link UserFileAccessProvider} of
 * its option "provider" knows them; the subject then holds a {@link UserPrincipal} of that name.
 */
public class UserFileLoginModule implements LoginModule {

    private Subject m_subject;
    private CallbackHandler m_handler;
    private UserFileAccessProvider m_provider;
    private UserPrincipal m_user;

    public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options) {
        m_subject = subject;
        m_handler = handler;
        // The provider object itself arrives in the options map, put there by
        // getAppConfigurationEntry.
        m_provider = (UserFileAccessProvider) options.get("provider");
    }

    public boolean login() throws LoginException {
        Callback[] callbacks = {new NameCallback("User name"), new PasswordCallback("Password", false)};
        try {
            m_handler.handle(callbacks);
        } catch (IOException | UnsupportedCallbackException e) {
            // Handler failures become a LoginException carrying the cause's text.
            throw new LoginException(e.toString());
        }
        // the handler may put its own filled-in callbacks in the array: read them from there
        String name = ((NameCallback) callbacks[0]).getName();
        // A null name or a wrong name or password throws, so login never returns false. The
        // message does not say which of the two was wrong.
        if (name == null || !m_provider.checkPassword(name, ((PasswordCallback) callbacks[1]).getPassword()))
            throw new FailedLoginException("Login refused for user " + name + ": wrong user name or password");
        // The principal waits here until commit adds it to the subject. abort drops it.
        m_user = new UserPrincipal(name);
        return true;
    }

    public boolean commit() {
        // After a failed or aborted login m_user is null, so nothing is added and commit reports
        // false.
        if (m_user != null)
            m_subject.getPrincipals().add(m_user);
        return m_user != null;
    }

    public boolean abort() {
        m_user = null;
        return true;
    }

    public boolean logout() {
        // Only the principal this module added is removed.
        m_subject.getPrincipals().remove(m_user);
        m_user = null;
        return true;
    }
}
