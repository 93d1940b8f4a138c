// Stand-in for the PinLockView library's listener (com.andrognito.pinlockview, not served).
package com.andrognito.pinlockview;

public interface PinLockListener {
    void onComplete(String pin);

    void onEmpty();

    void onPinChange(int pinLength, String intermediatePin);
}
