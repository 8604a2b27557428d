/*
 * Gives every caller greenrobot EventBus's process-wide default instance.
 */
package app.ralrarix.ultra.utils;

import org.greenrobot.eventbus.EventBus;

public class AppEventBus {

    public static EventBus getInstance() {
        return EventBus.getDefault();
    }
}
