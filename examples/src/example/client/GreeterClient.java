/*
 * Gets a Greeter of version 1.0 or later when the service starts and logs its greeting for this
 * service's own name. The field keeps that reference until stopService hands it back to
 * releaseService.
 */
package example.client;

import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.AbstractService;
import com.hp.mw.csf.ServiceException;
import example.greeter.Greeter;

/** Acquires a {@link Greeter} of version 1.0 or later when it starts, and calls it. */
public class GreeterClient extends AbstractService {

    private Greeter m_greeter;

    public void startService() throws ServiceException {
        // The reference is kept in the field so stopService can release the same object it
        // acquired here.
        m_greeter = (Greeter)getServiceContext().acquireService(Greeter.class, "1.0", null);
        getServiceContext().getLogChannel().log(LogConstants.LOG_LEVEL_INFO,
            getServiceContext().getFullName() + " was answered: " + m_greeter.greet(getServiceContext().getName()));
    }

    public void stopService() throws ServiceException {
        getServiceContext().releaseService(m_greeter);
        m_greeter = null;
    }
}
