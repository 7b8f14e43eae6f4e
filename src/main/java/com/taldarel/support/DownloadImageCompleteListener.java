/*
 * Listener with one no-argument onComplete callback for image downloads.
 */
package com.taldarel.support;

import java.util.EventListener;

public interface DownloadImageCompleteListener extends EventListener {
    void onComplete();
}
