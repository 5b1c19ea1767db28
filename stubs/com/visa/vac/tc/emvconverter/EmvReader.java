// Stand-in for the contactless kernel's card-reader hook: the link the kernel exchanges APDUs through.
package com.visa.vac.tc.emvconverter;

import android.app.Activity;

public abstract class EmvReader {

    public abstract int getActiveInterface();

    public abstract int getInterfaceType();

    public abstract boolean isCardPresent();

    public abstract boolean start();

    /** Sends a command APDU and returns the card's response, status word last. */
    public abstract byte[] sendAndReceive(byte[] command) throws Exception;

    public abstract void sendCancel();

    public abstract void stop();

    public abstract void updateActivity(Activity activity);
}
