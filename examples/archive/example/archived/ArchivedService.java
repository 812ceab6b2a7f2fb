package example.archived;

import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.AbstractService;
import com.hp.mw.csf.ServiceException;

/** A service that is not on the kernel's class path: it is loaded from its archive. */
public class ArchivedService extends AbstractService {

    /**
     * Logging the class of this class's loader shows that the archive's own loader loaded it, not
     * the kernel's.
     */
    public void startService() throws ServiceException {
        getServiceContext().getLogChannel().log(LogConstants.LOG_LEVEL_INFO, getServiceContext().getFullName()
            + " runs, loaded by " + getClass().getClassLoader().getClass().getName() + " from its archive");
    }
}
