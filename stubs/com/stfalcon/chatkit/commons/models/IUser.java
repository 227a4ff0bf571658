// A small replacement for the ChatKit library, written for this project: a chat user.
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();
    String getName();
}
