package com.brivolor.distributed;

import java.io.Serializable;

/**
 * DispatchPacket is the object a client protocol engine sends to a remote host (see
 * ClientProtocolEngineInterface.callRemote); it travels serialized.
 */
public class DispatchPacket implements Serializable
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs an empty packet.
     */
    public DispatchPacket()
    {
    }
}
