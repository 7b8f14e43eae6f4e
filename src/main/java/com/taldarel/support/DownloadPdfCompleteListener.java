/*
 * Listener with one no-argument onComplete callback for PDF downloads.
 */
package com.taldarel.support;

import java.util.EventListener;

public interface DownloadPdfCompleteListener extends EventListener {
  void onComplete();
}
