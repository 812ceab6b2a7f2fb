package example.hello;

import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.csf.AbstractService;
import com.hp.mw.csf.ServiceException;

/** A service deployed as an archive (hello.sar): its class and interface come from default.service. */
public class HelloService extends AbstractService implements Hello {

    public void startService() throws ServiceException {
        // The loader's class name in the log shows that this service came from its archive's
        // loader, not the kernel's.
        getServiceContext().getLogChannel().log(LogConstants.LOG_LEVEL_INFO,
            getServiceContext().getFullName() + " runs, loaded from its archive by " + getClass().getClassLoader().getClass().getName());
    }

    public String hello(String who) {
        // For who "Ann" this gives "Hello, Ann!". A null who is joined as "null".
        return "Hello, " + who + "!";
    }
}
