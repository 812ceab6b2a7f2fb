package example.security;

import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.AbstractService;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.security.AccessProvider;
import com.sun.security.auth.UserPrincipal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An access provider whose users, passwords and roles are in its configuration file
 * (<code>&lt;users&gt;&lt;user name="..." password="..." roles="a b"/&gt;...&lt;/users&gt;</code>).
 * Every JAAS application it is asked for logs in with {@link UserFileLoginModule}; a subject holds
 * a role when one of its {@link UserPrincipal}s is a user with that role. It registers itself with
 * the access manager for its own logins, and reads its file again on refresh or when it changes.
 */
public class UserFileAccessProvider extends AbstractService implements AccessProvider {

    /** User name to {password, Set of roles}. */
    private volatile Map<String, Object[]> m_users = new HashMap<>();

    public void initializeService() throws ServiceException {
        readConfiguration();
        // Registering after the first read means the users are loaded before the access manager
        // can use this provider. destroyService undoes the registration.
        getServiceContext().getAccessManager().register(this);
    }

    public void reconfigureService() throws ServiceException {
        readConfiguration();
    }

    public void destroyService() {
        getServiceContext().getAccessManager().unregister();
    }

    private void readConfiguration() throws ServiceException {
        // A fresh map is filled and then swapped in whole, so readers of the volatile field never
        // see a half-read file.
        Map<String, Object[]> users = new HashMap<>();
        Element root = getServiceContext().cloneConfiguration().getDocumentElement();
        NodeList list = root == null ? null : root.getElementsByTagName("user");
        for (int i = 0; list != null && i < list.getLength(); i++) {
            Element user = (Element) list.item(i);
            // A repeated name keeps only its last user element, and a missing attribute reads as
            // the empty string. roles="a, b" gives {a, b}, and an empty roles attribute gives the
            // set {""}.
            users.put(user.getAttribute("name"), new Object[] {user.getAttribute("password"),
                new HashSet<>(Arrays.asList(user.getAttribute("roles").trim().split("[ ,;|]+")))});
        }
        m_users = users;
        getServiceContext().getLogChannel().log(LogConstants.LOG_LEVEL_INFO,
            getServiceContext().getFullName() + " read its configuration: users " + users.keySet());
    }

    /** Tells whether the user exists with this password. */
    boolean checkPassword(String name, char[] password) {
        Object[] user = m_users.get(name);
        // An unknown user or a null password fails. Otherwise the stored password must equal the
        // typed one as a string.
        return user != null && password != null && user[0].equals(new String(password));
    }

    public AppConfigurationEntry[] getAppConfigurationEntry(String applicationName) {
        // Every application name gets the same single REQUIRED entry. The module finds this
        // provider through its "provider" option.
        return new AppConfigurationEntry[] {new AppConfigurationEntry(UserFileLoginModule.class.getName(),
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("provider", this))};
    }

    public void refresh() {
        try {
            readConfiguration();
        } catch (ServiceException e) {
            // refresh declares no exception, so a failed read is only logged. Because m_users is
            // replaced only at the end of a read, the previous users stay in force.
            getServiceContext().getLogChannel().log(LogConstants.LOG_LEVEL_ERROR, e);
        }
    }

    public boolean isAccessAllowed(String[] roles, Object target, Object action, Subject subject, boolean flag) {
        // The field is read once, so the whole check uses one map even if a reconfiguration swaps
        // it meanwhile.
        Map<String, Object[]> users = m_users;
        // Any one principal holding any one of the roles grants access. An empty roles array, or
        // no UserPrincipal, gives false.
        for (UserPrincipal principal : subject.getPrincipals(UserPrincipal.class)) {
            Object[] user = users.get(principal.getName());
            for (int i = 0; user != null && i < roles.length; i++)
                if (((Set<?>) user[1]).contains(roles[i]))
                    return true;
        }
        return false;
    }
}
