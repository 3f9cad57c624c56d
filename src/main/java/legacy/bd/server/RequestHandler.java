package legacy.bd.server;

import legacy.bd.net.Message;

/**
 * This interface is implemented by any class that will respond to requests to the server.
 *
 */
public interface RequestHandler
{
    /**
     * Process an request and return the message from the request handler.
     *
     * @param request request to process
     * @return response to client
     */
    public Message process(Message request);
}
