package legacy.bd.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.bd.net.Message;

/**
 * Basic socket-listening server that dispatches requests to ProcessRunner threads
 **/
public abstract class Server
{
    /** Port to listen on */
    private int port;
    
    /** This is set to true when shutting down the server. When true, no new connections are accepted. */
    private volatile boolean shutDown;
    
    /** Socket accepting connections, closed on shutdown so a blocked accept returns */
    private volatile ServerSocket listenSocket;
    
    /** Maximum number of requests processed at once, used for logging */
    private static int peakRequests;

    /** Current number of requests processed at once, used for logging */
    private static int requests;
    
    /**
     * Never shut down here; worker threads outlive startUp.
     */
    private ExecutorService exec;
    
    /**
     * Constructor
     *
     * @param portNum the port to listen on
     */
    public Server(int portNum)
    {
        port = portNum;
    }
    
    /**
     * Startup method for the server.
     *
     * @param requestThreads number of threads in the server thread pool
     */
    public void startUp(int requestThreads)
    {
        ServerSocket serverSocket = null;
        // Connections beyond requestThreads wait in the executor's queue.
        exec= Executors.newFixedThreadPool(requestThreads); 
        try
        {
            serverSocket = new ServerSocket(port);
            listenSocket = serverSocket;
        } 
        catch(IOException e)
        {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Connection error on port " + port, e);
            // Failing to bind the port ends the process.
            System.exit(-1);
        }
        
        while (!shutDown)
        {
            try
            {
                // Blocks in accept; shutDown closes the socket so accept throws and the loop sees
                // the flag. Each connection gets a new handler from createProcessor.
                exec.submit(new ProcessRunner(createProcessor(), serverSocket.accept()));
            }
            catch (IOException e)
            {
                String err = "Unable to accept socket on port " + port;
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, err, e);
            }
        }
        
        // Waits until every counted request, including queued ones, has finished.
        while (requests > 0)
        {
            Thread.yield();
        }
        
        Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Server shut down");        
    }
    
    /** Prevents any new connections from being accepted, and tells the server to shut down. */
    public void shutDown()
    {
        shutDown = true;
        ServerSocket socket = listenSocket;
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Unable to close socket on port " + port, e);
            }
        }
    }
    
    /**
     * Static, so the counts cover all Server instances together; each new peak is logged to "bd".
     */
    private static synchronized void addRequest()
    {
        requests++;
        
        if (requests > peakRequests)
        {
            peakRequests = requests;
            Logger.getLogger("bd").log(Level.INFO, "peak=" + peakRequests);
        }
    }
    
    private static synchronized void removeRequest()
    {
        requests--;
    }
    
    /**
     * Generates a processor. Derived classes must implement this method.
     *
     * @return new Processor object
     */
    protected abstract RequestHandler createProcessor();
    
    
    /**
     * Runnable that processes requests from a socket with a given processor.
     */
    private static class ProcessRunner implements Runnable
    {
        RequestHandler processor;
        Socket socket;
        
        /**
         * Constructor
         *
         * @param proc
         * @param newSocket
         */
        ProcessRunner(RequestHandler proc, Socket newSocket)
        {
            processor = proc;
            socket = newSocket;
            // Counted when created, before it runs, so queued work also holds up shutdown.
            addRequest();
        }
        
        /**
         * Get the next Request from the socket, process it, and send a
         * Response back to the client.
         */
        @Override
        public void run()
        {
            DataInputStream in = null;
            try
            {
                in = new DataInputStream(socket.getInputStream());
                // One request and one response per connection.
                Message request = new Message(in);
                Message response = processor.process(request);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                response.write(out);
                in.close();
                out.close();
            } 
            catch (IOException ex)
            {
                Logger.getLogger(Server.ProcessRunner.class.getName()).log(Level.SEVERE, null, ex);
            }
            finally 
            {
                // Runs even when process throws an unchecked exception, so the socket closes and
                // the count drops.
                try
                {
                    socket.close();
                } 
                catch (IOException ex)
                {
                    Logger.getLogger(Server.ProcessRunner.class.getName()).log(Level.SEVERE, null, ex);
                }
                Server.removeRequest();
            }
        }
    }
}
