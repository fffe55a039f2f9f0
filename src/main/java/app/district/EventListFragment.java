/*
 * Loads a list of events on a background thread and builds Promo objects from them, including each
 * event's exhibition catalogue of Booths, then passes the list and the server's total count to the
 * host. fetchEvents starts a FetchTask whose GET result reaches parseEventsResponse on the main
 * thread, and that method calls at most one Callbacks method. totalCount is a field that persists
 * between replies, and the fragment is retained across configuration changes while attach and
 * detach rebind the callbacks.
 */
package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.AppUtils;
import app.model.Booth;
import app.model.Promo;
import app.network.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListFragment extends Fragment
{
  /**
   * Raw AsyncTask with its own params; its String result is cast back from Object in
   * onPostExecute.
   */
  private class FetchTask extends AsyncTask
  {
    private HashMap<String, String> params;

    FetchTask( HashMap<String, String> params )
    {
      this.params = params;
    } // constructor

    @Override
    protected String doInBackground( Object ... args )
    {
      String host = "https://api.service.example/api/v3/events";

      return new ApiClient( host ).sendGet( params, 1 );
    } // in background


    protected void handleResult( String response )
    {
      super.onPostExecute( response );
      AppUtils.logLongMessage( response );

      parseEventsResponse( response );
    }

    @Override
    protected void onPostExecute( Object response )
    {

      handleResult( (String) response );
    }

  } // AsyncTask

  public interface Callbacks
  {
    void onEventsLoaded( ArrayList<Promo> eventList, int totalCount );
    void onEventsError( boolean signOut, String errorMsg );
  }

  private Callbacks callbacks;
  private int totalCount;

  /**
   * A leading '0' means the rest of the reply is an error message; any other first character means
   * the rest is JSON with a status field.
   */
  private void parseEventsResponse( String response )
  {
    if( response.charAt( 0 ) == '0' )
    {
      String error = response.substring( 1 );
      if( callbacks != null )
      {
        callbacks.onEventsError( false, error );
      }

      return;
    } // error in the processing of request

    String status = null;
    String msg = null;
    boolean signOut = false;
    JSONObject jsonObjResponse = null;

    try
    {
      jsonObjResponse = new JSONObject( response.substring( 1 ) );
      status = jsonObjResponse.getString( "status" );
    } catch( JSONException e )
    {
      e.printStackTrace();
    }

    // success is matched in any case; not_authenticated below must match exactly.
    if( status != null && status.toLowerCase().equals( "success" ) )
    {
      JSONObject jsonEvents = null;

      try
      {
        jsonEvents = jsonObjResponse.getJSONObject( "events" );
      } catch( JSONException e )
      {
        e.printStackTrace();
      }

      if( jsonEvents != null )
      {
        JSONArray jsonArray = null;

        // data and total_count share a try and getInt throws on a missing key, so if either is
        // missing totalCount keeps the previous reply's value, e.g. an earlier 40 is reported
        // again.
        try
        {
          jsonArray = jsonEvents.getJSONArray( "data" );
          totalCount = jsonEvents.getInt( "total_count" );
        } catch( JSONException e )
        {
          e.printStackTrace();
        }


        // Created before the array check, so a missing or empty data array gives the host an empty
        // list rather than an error.
        ArrayList<Promo> eventList = new ArrayList<Promo>();

        if( jsonArray != null && jsonArray.length() > 0 )
        {
          for( int i = 0; i < jsonArray.length(); i++ )
          {
            JSONObject json = null;

            try
            {
              json = jsonArray.getJSONObject( i );
            } catch( JSONException e )
            {
              e.printStackTrace();
            }

            if( json != null )
            {
              Promo event = new Promo();

              // One try for all scalar fields: a failure midway skips the remaining ones, but the
              // booths are still read and the event is still added.
              try
              {
                event.setId( json.isNull( "promo_id" ) ? 0 : json.getInt( "promo_id" ) );
                event.setTitle( json.isNull( "promo_title" ) ? "" : json.getString( "promo_title" ) );
                event.setTotalLikes( json.isNull( "total_likes" ) ? 0 : json.getInt( "total_likes" ) );
                event.setTotalViews( json.isNull( "total_views" ) ? 0 : json.getInt( "total_views" ) );
                event.setMessage( json.isNull( "message" ) ? "" : json.getString( "message" ) );
                event.setImage( json.isNull( "promo_image" ) ? "" : json.getString( "promo_image" ) );
                event.setImageThumb( json.isNull( "promo_image_thumb" ) ? "" : json.getString( "promo_image_thumb" ) );
                event.setLikeStatus( json.isNull( "like_status" ) ? 0 : json.getInt( "like_status" ) );
                event.setAudio( json.isNull( "promo_audio" ) ? "" : json.getString( "promo_audio" ) );
                event.setAdUrl( json.isNull( "ad_url" ) ? "" : json.getString( "ad_url" ) );
                event.setColorCode( json.isNull( "color_code" ) ? "" : json.getString( "color_code" ) );
                // True only for the string yes in any case, e.g. YES gives true; a null or missing
                // value counts as no.
                event.setRecurring( (json.isNull( "is_recurring" ) ? "no" : json.getString( "is_recurring" )).toLowerCase().equals( "yes" ) );

                event.setStartTime( json.isNull( "start_time" ) ? "" : json.getString( "start_time" ) );

                event.setEndTime( json.isNull( "end_time" ) ? "" : json.getString( "end_time" ) );
                // Redeemed only when redeem_status is present and equals 1; any other number gives
                // false.
                event.setRedeemed( !json.isNull( "redeem_status" ) && (json.getInt( "redeem_status" ) == 1) );

                // A null or missing event_type defaults to regular, unlike the other strings,
                // which default to empty.
                event.setEventType( json.isNull( "event_type" ) ? "regular" : json.getString( "event_type" ) );
              } catch( JSONException e )
              {
                e.printStackTrace();
              }

              // The booth list is emptied first, so it holds only the booths from this reply.
              event.getBooths().clear();
              // optJSONArray and optJSONObject return null instead of throwing, so a missing
              // catalogue or a non-object entry is simply skipped.
              JSONArray boothsJson = json.optJSONArray( "exhibition_catalogue" );
              if( boothsJson != null && boothsJson.length() > 0 )
              {
                for( int j = 0; j < boothsJson.length(); j++ )
                {
                  JSONObject boothJson = boothsJson.optJSONObject( j );

                  if( boothJson != null )
                  {
                    Booth booth = new Booth();
                    try
                    {
                      // A null or missing category is passed to fromLabel as an empty string.
                      booth.setCategory( AppUtils.PlaceCategory.fromLabel( boothJson.isNull( "category" ) ? "" : boothJson.getString( "category" ) ) );
                      booth.setLatitude( boothJson.isNull( "latitude" ) ? "" : boothJson.getString( "latitude" ) );
                      booth.setLongitude( boothJson.isNull( "longitude" ) ? "" : boothJson.getString( "longitude" ) );
                      booth.setLabel( boothJson.isNull( "label" ) ? "" : boothJson.getString( "label" ) );
                      booth.setVendorName( boothJson.isNull( "vendor_name" ) ? "" : boothJson.getString( "vendor_name" ) );
                      booth.setBoothNumber( boothJson.isNull( "booth_number" ) ? "" : boothJson.getString( "booth_number" ) );
                      booth.setBoothNumberText( boothJson.isNull( "booth_number_text" ) ? "" : boothJson.getString( "booth_number_text" ) );
                      booth.setBusinessName( boothJson.isNull( "business_name" ) ? "" : boothJson.getString( "business_name" ) );
                    } catch( JSONException e )
                    {
                      e.printStackTrace();
                    }
                    // Added even when a field failed, so a booth may have only its earlier fields
                    // set.
                    event.getBooths().add( booth );
                  } // JSONObject for booth
                }
              } // build exhibition catalogue

              eventList.add( event );

            } // JsonObject has some value
          } // iterate over events
        } // Json Array has some value

        if( callbacks != null )
        {
          callbacks.onEventsLoaded( eventList, totalCount );
        }

        return;
      }
    } else
    {
      // signOut is set only for an exact not_authenticated status.
      signOut = status != null && status.equals( "not_authenticated" );

      // A message that is present but empty is passed on as it is, since no empty-string fallback
      // follows.
      if( jsonObjResponse != null )
      {
        try
        {
          msg = jsonObjResponse.isNull( "message" ) ? "Invalid response from server" : jsonObjResponse.getString( "message" );
        } catch( Exception e )
        {
          e.printStackTrace();
          msg = "Invalid response from server";
        }
      } else
      {
        msg = "Invalid response from server";
      }
    }


    // Reached for any non-success status, and also for success without an events object; then msg
    // was never set and the host receives null with signOut false.
    if( callbacks != null )
    {
      callbacks.onEventsError( signOut, msg );
    }
  }

  public void fetchEvents( HashMap<String, String> params )
  {
    FetchTask task = new FetchTask( params );
    // Fetches run in parallel on the thread pool, so replies can arrive in any order and each
    // overwrites totalCount.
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

    // Retaining keeps running tasks tied to this instance across recreation; onAttach then rebinds
    // callbacks to the new activity.
    setRetainInstance( true );
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    // Replies arriving while detached are dropped by the null checks.
    callbacks = null;
  }

}
