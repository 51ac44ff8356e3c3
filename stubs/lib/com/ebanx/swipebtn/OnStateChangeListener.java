// Stand-in for swipe-button (com.ebanx.swipebtn), which no registry serves: told each time the
// button turns active or inactive.
package com.ebanx.swipebtn;

public interface OnStateChangeListener {

    void onStateChange(boolean active);
}
