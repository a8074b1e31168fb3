package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;

/**
 * A unit that joins two networks: it is attached to the network on its far side and forwards
 * replies along its tunnelling path.
 */
public interface BridgeUnit {

    boolean attach(CBusBaseNetwork network, boolean async);

    void detach();

    boolean isFarSide();

    CBusBaseNetwork getRemoteNetwork();

    int getUnitAddress();

    String getPathString();

    int[] getPath();

    int getPathLength();

    int[] getPathCopy();

    boolean isTunnelEnabled();

    boolean hasPath();

    void forward(int destinationAddress, ReplyPacket reply, int replyMode);

    boolean isBridgeType(AccessSession session);

    void setParentNetwork(CBusBaseNetwork network);
}
