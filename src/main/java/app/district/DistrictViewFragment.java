/*
 * Records a view of a district by sending a PUT with the current session's user id and an update
 * type of view, then reports success or failure with that district id to the host. recordView
 * starts a RecordViewTask that carries its own id; on the main thread the reply goes to
 * parseViewResponse, which calls one of the two Callbacks methods when a host is attached. The
 * fragment is retained across configuration changes, and its callbacks reference follows attach
 * and detach.
 */
package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.AppUtils;
import app.network.ApiClient;

import com.melleza.core.AppContext;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DistrictViewFragment extends Fragment
{
  private class RecordViewTask extends AsyncTask
  {
    private int districtId;

    private HashMap<String, String> params;

    RecordViewTask( int districtId, HashMap<String, String> params )
    {
      this.districtId = districtId;
      this.params = params;
    } // constructor

    @Override
    protected String doInBackground( Object ... args )
    {
      // The district id becomes the final path segment of the URL.
      String host = "https://api.service.example/api/v3/district/" + districtId;

      return new ApiClient( host ).sendPut( params, 3 );
    } // in background


    protected void handleResult( String response )
    {
      super.onPostExecute( response );
      AppUtils.logLongMessage( response );

      parseViewResponse( response, districtId );
    }

    @Override
    protected void onPostExecute( Object response )
    {
      handleResult( (String) response );
    }

  } // AsyncTask

  public interface Callbacks
  {
    void onViewRecorded( String message, int districtId );
    void onViewError( boolean signOut, String errorMsg, int districtId );
  }

  private Callbacks callbacks;
  /**
   * Holds the id from the latest recordView call. The callbacks report each task's own id instead,
   * so an earlier request that finishes late still reports its own district.
   */
  private int districtId;

  /**
   * A leading '0' makes the rest of the reply a local error message; otherwise the rest is parsed
   * as JSON.
   */
  private void parseViewResponse( String response, int districtId )
  {
    if( response.charAt( 0 ) == '0' )
    {
      String error = response.substring( 1 );
      if( callbacks != null )
      {
        callbacks.onViewError( false, error, districtId );
      }

      return;
    } // error in the processing of request

    String status = null;
    String msg = null;
    boolean signOut = false;

    try
    {
      // status and message are read in one try, so when status is missing msg stays null and the
      // error callback receives null; a null or missing message becomes the default text.
      JSONObject jsonResponse = new JSONObject( response.substring( 1 ) );

      status = jsonResponse.getString( "status" );
      msg = jsonResponse.isNull( "message" ) ? "Invalid response from server" : jsonResponse.getString( "message" );

    } catch( JSONException e )
    {
      e.printStackTrace();
    }

    if( status != null && status.toLowerCase().equals( "success" ) )
    {
      if( callbacks != null )
      {
        // The host receives the server's message, or the default text when the message is null.
        callbacks.onViewRecorded( msg, districtId );
      }

      return;

    } else
    {
      // signOut only for an exact not_authenticated status; any other non-success status passes on
      // the server's message.
      signOut = status != null && status.equals( "not_authenticated" );
    }

    if( callbacks != null )
    {
      callbacks.onViewError( signOut, msg, districtId );
    }
  }

  public void recordView( int districtId )
  {
    this.districtId = districtId;

    HashMap<String, String> params = new HashMap<>();

    params.put( "update-type", "view" );
    // The user id is taken from the session at the moment of the call.
    params.put( "user-id", AppContext.getSession().getUserId() );

    RecordViewTask task = new RecordViewTask( districtId, params );
    // Several views can be recorded at once; each reply carries its task's own id.
    task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
  }

  @Override
  public void onAttach( Context context )
  {
    super.onAttach( context );

    if( !(context instanceof Callbacks) )
    {
      throw new IllegalStateException( "Activity must implement the TaskCallbacks interface." );
    } else
    {
      callbacks = (Callbacks) context;
    }
  }

  @Override
  public void onCreate( Bundle state )
  {
    super.onCreate( state );

    setRetainInstance( true );
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    callbacks = null;
  }

}
