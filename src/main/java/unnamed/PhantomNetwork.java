package unnamed;

import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.CBusNetworkException;
import com.brinono.cgate.project.Project;

/**
 * A network the project knows of but reaches through no interface of its own (a phantom network,
 * e.g. one behind a bridge that has not been defined yet). It is never written into the tag
 * database, and it can not be opened.
 */
public class PhantomNetwork extends CBusNetwork
{
    public PhantomNetwork(Project project, String type, String address, String name, String primary)
    {
        super(project, type, address, name, primary);
    }

    /**
     * This always throws, so every attempt to open a phantom network fails. The message carries
     * the network name.
     */
    @Override
    protected void openPort() throws CBusNetworkException
    {
        throw new CBusNetworkException("Phantom network " + name + " has no interface");
    }
}
