/*
 * Publishes string messages to a RabbitMQ queue using an OrchestrateConfiguration. The constructor
 * builds one ConnectionFactory from the server URI and credentials. Each sendMessage call then
 * opens its own connection and channel and declares the durable queue. It publishes one message
 * through the event.hub exchange with the queue name as routing key, then closes the channel and
 * connection. Only the factory, queue name and message properties are shared between calls.
 */
package com.galroto.ctf.orchestrate.rabbitmq;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.MessagingException;
import com.galroto.ctf.orchestrate.OrchestrateConfiguration;
import com.galroto.ctf.saturn.common.messaging.MessagingClient;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MessageProperties;
import com.jalvinex.sf.server.services.messaging.CouldNotSendMessageException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/**
 * String is final, so T can only be String, which lets getBytes turn the message into bytes.
 */
public class OrchestrateRabbitMQClient<T extends String> implements MessagingClient<T> {
    private static final String DEFAULT_EXCHANGE_NAME = "event.hub";
    private static Logger smLogger = Logger.getLogger(OrchestrateRabbitMQClient.class);
    private final ConnectionFactory factory;
    private final String queueName;
    private final AMQP.BasicProperties properties;

    public OrchestrateRabbitMQClient(OrchestrateConfiguration configuration) throws NoSuchAlgorithmException,
            KeyManagementException, URISyntaxException {
        String serverUri = configuration.getServerUri();
        if (serverUri.endsWith("/")) {
            serverUri = serverUri.substring(0, serverUri.lastIndexOf("/"));
        }
        factory = new ConnectionFactory();
        factory.setUri(serverUri);
        factory.setUsername(configuration.getUsername());
        factory.setPassword(configuration.getPassword());
        properties = MessageProperties.PERSISTENT_TEXT_PLAIN;
        queueName = configuration.getQueueName();
    }

    @Override
    public void sendMessage(T message) throws MessagingException {
        Connection conn = null;
        Channel channel = null;
        try {
            conn = factory.newConnection();
            channel = conn.createChannel();
            // Declares the queue durable, non-exclusive and not auto-deleted, with no arguments.
            // Repeating this on every send has no effect while the settings match.
            channel.queueDeclare(queueName, true, false, false, null);
            byte[] messageBodyBytes = message.getBytes("UTF-8");
            channel.basicPublish(DEFAULT_EXCHANGE_NAME, queueName, properties, messageBodyBytes);
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Message sent successfully to queue : " + queueName + ";Message :" + message);
            }

        } catch (IOException e) {
            smLogger.error("Unable to send the message to queue : " + queueName, e);
            throw new CouldNotSendMessageException("Unable to send the message", e);
        } finally {
            if (conn != null) {
                try {
                    // The channel closes before the connection. The nested finally still closes
                    // the connection when closing the channel throws.
                    if (channel != null && channel.isOpen()) {
                        channel.close();
                    }
                } catch (IOException e) {
                    smLogger.error("Unable to close the rabbitmq channel : " + e.getLocalizedMessage());
                } finally {
                    if (conn != null && conn.isOpen()) {
                        try {
                            conn.close();
                        } catch (IOException e) {
                            smLogger.error("Unable to close the rabbitmq connection : " + e.getLocalizedMessage());
                        }
                    }
                }
            }
        }
    }
}
