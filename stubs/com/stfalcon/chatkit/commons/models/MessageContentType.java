// A small replacement for the ChatKit library, written for this project: message kinds with extra content.
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType {
    interface Image extends IMessage {
        String getImageUrl();
    }
}
