/*
 * Supplies the heartbeat settings that FlexLM applies to a license source's server connection, and
 * listens for reconnect events. The library hands over a Heartbeat through initHeartbeat, and
 * until then sendHeartbeat, getReconnects and toggleBlock would throw NullPointerException. In
 * automatic mode it registers itself as a listener. A failed reconnect then marks LicenseManager's
 * server as disconnected.
 */
package legacy.bd.framework.license;

import com.macrovision.flexlm.ConnectionDataAdapter;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.Heartbeat;
import com.macrovision.flexlm.HeartbeatEvent;
import com.macrovision.flexlm.HeartbeatListener;

/**
 * timer for 'ping' the license server
 */

public class HeartbeatWorker extends ConnectionDataAdapter
  implements HeartbeatListener
{
  /**
   * Set only by initHeartbeat.
   */
  private Heartbeat heartbeat;
  private int       interval;
  private int       retryInterval;
  private int       count;
  /**
   * When true, the worker does not register as a listener, and sendHeartbeat calls sendHeartbeat
   * instead of doHeartbeat.
   */
  private boolean   manual;

  public HeartbeatWorker( int interval,
                          int retryInterval,
                          int count,
                          boolean manual )
  {
    this.interval = interval;
    this.retryInterval = retryInterval;
    this.count = count;
    this.manual = manual;
  }

  public int sendHeartbeat()
  {
    int unAck;
    if(manual)
      unAck = heartbeat.sendHeartbeat();
    else
      unAck = heartbeat.doHeartbeat();

    return unAck;
  }

  public int getReconnects( int minutes )
  {
    return heartbeat.getReconnects( minutes );
  }
  
  /**
   * Flips the blocked state and returns the new state. Not blocked becomes blocked and returns
   * true.
   */
  public boolean toggleBlock()
  {
    boolean isBlocked = heartbeat.isHeartbeatBlocked();
    heartbeat.setHeartbeatBlocked( !isBlocked );
    return !isBlocked;
  }

  @Override
  public void initHeartbeat( Heartbeat heartbeat )
  {
    // Stored before the library calls, so the field is set even if a setter below throws. A
    // FlexlmException is rethrown unchecked, carrying only its message.
    this.heartbeat = heartbeat;
    try
    {
      super.initHeartbeat( heartbeat );
      if( !manual )
        heartbeat.addHeartbeatListener( this );

      this.heartbeat.setHeartbeatInterval( interval );
      this.heartbeat.setRetryInterval( retryInterval );
      this.heartbeat.setRetryLimit( count );
    }
    catch( FlexlmException e )
    {
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * See Heartbeat, HeartbeatEvent, Feature.
   */
  public void reconnectAttempted( HeartbeatEvent event )
  {
    System.out.println( "reconnectAttempted for License of feature " + event.getFeature().getName() );
  }

  public void reconnectSucceeded( HeartbeatEvent event )
  {
	  System.out.println( "reconnectSucceeded for License of feature " + event.getFeature().getName() );
  }

  public void reconnectFailed( HeartbeatEvent event )
  {
    System.out.println( "reconnectFailed for License of feature " + event.getFeature().getName() );
    // Sets LicenseManager's static flag. That also ends the idle-check loop at its next test, and
    // makes isServerDisconnected true unless the flag is being ignored.
    LicenseManager.setServerDisconnected( true );
  }
}
