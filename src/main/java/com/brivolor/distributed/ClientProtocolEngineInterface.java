package com.brivolor.distributed;

import com.brivolor.exception.DataResourceException;

/**
 * ClientProtocolEngineInterface is the client side of a protocol engine: it hands a packet to the
 * remote host its settings name.
 */
public interface ClientProtocolEngineInterface
{
    /**
     * Sends a packet to the remote host.
     *
     * @param dp the packet
     * @return the packet that stands for the call's result
     * @throws DataResourceException if the packet cannot be sent
     */
    public DispatchPacket callRemote(DispatchPacket dp) throws DataResourceException;
}//end interface
