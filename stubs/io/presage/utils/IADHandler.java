// Stand-in for the Presage ad SDK's ad callbacks.
package io.presage.utils;

public interface IADHandler {
    void onAdNotFound();

    void onAdFound();

    void onAdError(int code);

    void onAdClosed();

    void onAdDisplayed();
}
