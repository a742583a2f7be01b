// Stand-in for Cling's Device (a UPnP renderer on the network; not served): identity and details only.
package org.fourthline.cling.model.meta;

public class Device<DI extends DeviceIdentity, D, S> {
    private final DI identity;
    private final DeviceDetails details;

    public Device(DI identity, DeviceDetails details) {
        this.identity = identity;
        this.details = details;
    }

    public DI getIdentity() {
        return identity;
    }

    public DeviceDetails getDetails() {
        return details;
    }
}
