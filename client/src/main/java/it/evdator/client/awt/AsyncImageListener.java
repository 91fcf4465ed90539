/*
 * Callback receiving the key and the decoded image when an asynchronous load completes.
 */
package it.evdator.client.awt;

import java.awt.Image;

public interface AsyncImageListener {
    public void loadingFinished(String str, Image img);
}
