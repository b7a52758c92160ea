// Stand-in for the launcher's interface for animated widgets: the launcher calls onActive when the
// widget's page shows and onInactive when it leaves.
package com.vivo.common.widget;

public interface BBKAnimWidgetBase {
    void onActive(int layoutLocationX, int layoutLocationY);

    void onInactive(int motion);
}
