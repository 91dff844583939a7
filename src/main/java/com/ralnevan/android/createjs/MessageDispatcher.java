/*
 * Wraps a MessageResolver and forwards each message string to it, returning the resolver's int.
 * CreateJsChromeClient builds one per client, and a null resolver makes resolve throw
 * NullPointerException.
 */
package com.ralnevan.android.createjs;

//==============================================================================
public final class MessageDispatcher {
    
    private final MessageResolver resolver;

    public MessageDispatcher(final MessageResolver resolver) {
        this.resolver = resolver;
    }
    
    public int resolve(final String message) {
        return this.resolver.resolve(message);
    }

    // Abstract Interface ///////////////////////////////////////////////////
    
    public static interface MessageResolver {
        
        public int resolve(final String message);
        
    }
}
//==============================================================================
