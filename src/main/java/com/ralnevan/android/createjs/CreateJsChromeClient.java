/*
 * Intercepts WebView console messages that begin with "createjs," and hands them to a
 * MessageDispatcher built from the given resolver. Every other message, and a null one, goes to
 * the base WebChromeClient.
 */
package com.ralnevan.android.createjs;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

//==============================================================================
public final class CreateJsChromeClient extends WebChromeClient {
    
    private final MessageDispatcher dispatcher;

    public CreateJsChromeClient(final MessageDispatcher.MessageResolver resolver) {
        this.dispatcher = new MessageDispatcher(resolver);
    }

    // Public Functions /////////////////////////////////////////////////////
    
    @Override
    public final boolean onConsoleMessage(ConsoleMessage cm) {
        if (cm != null) {
            final String message = cm.message();
            if (message != null && message.startsWith("createjs,")) {
                this.dispatcher.resolve(message);
                // Returning true marks the message as handled. The resolver's int result is
                // discarded.
                return true;
            }
        }
        
        return super.onConsoleMessage(cm);
    }

}
//==============================================================================
