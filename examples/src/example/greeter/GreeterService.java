/*
 * Serves greetings whose prefix comes from the service's configuration document. The prefix is
 * read at initialization and read again on reconfiguration, and greet joins it with the caller's
 * name.
 */
package example.greeter;

import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.AbstractService;
import com.hp.mw.csf.ServiceException;
import org.w3c.dom.Element;

/**
 * Registers {@link Greeter} and reads its greeting from its configuration file
 * (<code>&lt;greeter greeting="..."/&gt;</code>); a changed file is read again.
 */
public class GreeterService extends AbstractService implements Greeter {

    /**
     * Volatile so that greet, on any thread, sees a prefix replaced by reconfigureService. "Hello"
     * stays when the document never sets one.
     */
    private volatile String m_greeting = "Hello";

    public void initializeService() throws ServiceException {
        readConfiguration();
    }

    public void reconfigureService() throws ServiceException {
        readConfiguration();
    }

    private void readConfiguration() throws ServiceException {
        Element root = getServiceContext().cloneConfiguration().getDocumentElement();
        // A missing root or attribute keeps the previous prefix, so dropping the attribute does
        // not reset it.
        if (root != null && root.hasAttribute("greeting"))
            m_greeting = root.getAttribute("greeting");
        getServiceContext().getLogChannel().log(LogConstants.LOG_LEVEL_INFO,
            getServiceContext().getFullName() + " read its configuration: greeting \"" + m_greeting + "\"");
    }

    public String greet(String who) {
        // With greeting "Hi" and who "Ann", the result is "Hi, Ann!".
        return m_greeting + ", " + who + "!";
    }
}
