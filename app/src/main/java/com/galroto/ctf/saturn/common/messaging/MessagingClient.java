package com.galroto.ctf.saturn.common.messaging;

import com.galroto.ctf.common.exceptions.MessagingException;

/**
 * Sends messages to a message broker queue.
 *
 * @param <T> the type of the messages
 */
public interface MessagingClient<T> {

    /**
     * Sends one message.
     *
     * @param message the message
     * @throws MessagingException if the message cannot be sent
     */
    void sendMessage(T message) throws MessagingException;
}
