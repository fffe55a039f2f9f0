/*
 * Loads a list of districts on a background thread and converts each entry's id, name, description
 * and location into a District list, delivered to the host with the server's total count.
 * fetchDistricts starts a FetchTask whose GET result passes on the main thread to
 * parseDistrictsResponse, which calls at most one Callbacks method. The totalCount field carries
 * over between replies, and the fragment is retained across configuration changes while onAttach
 * and onDetach swap the callback target.
 */
package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.AppUtils;
import app.model.District;
import app.network.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistrictListFragment extends Fragment
{
  /**
   * Raw AsyncTask holding its own params, so concurrent fetches do not share request state; the
   * String result is cast back in onPostExecute.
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
      String host = "https://api.service.example/api/v3/district";

      return new ApiClient( host ).sendGet( params, 1 );
    } // in background


    protected void handleResult( String response )
    {
      super.onPostExecute( response );
      AppUtils.logLongMessage( response );

      // Called from onPostExecute, so parsing and callbacks run on the main thread.
      parseDistrictsResponse( response );
    }

    @Override
    protected void onPostExecute( Object response )
    {
      handleResult( (String) response );
    }

  } // AsyncTask

  public interface Callbacks
  {
    void onDistrictListLoaded( ArrayList<District> districtList, int totalCount );
    void onDistrictListError( boolean signOut, String errorMsg );
  }

  private Callbacks callbacks;
  /**
   * A field rather than a local: a total_count that is present but not numeric keeps the previous
   * reply's value, e.g. an earlier 120 is reported again; a null or missing total_count gives 0.
   */
  private int totalCount;

  /**
   * A leading '0' means the rest of the reply is an error message; any other first character means
   * the rest is JSON with a status field.
   */
  private void parseDistrictsResponse( String response )
  {
    if( response.charAt( 0 ) == '0' )
    {
      String error = response.substring( 1 );
      if( callbacks != null )
      {
        callbacks.onDistrictListError( false, error );
      }

      return;
    } // error in the processing of request

    String status = null;
    String msg = null;
    boolean signOut = false;
    JSONObject jsonResponse = null;

    try
    {
      // A body that is not JSON or lacks status leaves status null and leads to the default error
      // message.
      jsonResponse = new JSONObject( response.substring( 1 ) );
      status = jsonResponse.getString( "status" );
    } catch( JSONException e )
    {
      e.printStackTrace();
    }

    // success is matched in any case; not_authenticated below must match exactly.
    if( status != null && status.toLowerCase().equals( "success" ) )
    {
      JSONObject jsonDistrictsWrapper = null;

      try
      {
        jsonDistrictsWrapper = jsonResponse.getJSONObject( "districts" );
      } catch( JSONException e )
      {
        e.printStackTrace();
      }

      // If districts or its data array is missing, nothing returns here and the method falls
      // through to the error callback with signOut false and the default message.
      if( jsonDistrictsWrapper != null )
      {
        try
        {
          totalCount = jsonDistrictsWrapper.isNull( "total_count" ) ? 0 :jsonDistrictsWrapper.getInt( "total_count" );
        } catch( JSONException e )
        {
          e.printStackTrace();
        }

        JSONArray jsonDistricts = null;
        try
        {
          jsonDistricts = jsonDistrictsWrapper.getJSONArray( "data" );
        } catch( JSONException e )
        {
          e.printStackTrace();
        }

        if( jsonDistricts != null )
        {
          ArrayList<District> districtList = new ArrayList<District>();

          // Entries that are not objects are skipped, so the delivered list can be shorter than
          // the array.
          for( int i = 0; i < jsonDistricts.length(); i++ )
          {
            JSONObject jsonDistrict = null;

            try
            {
              jsonDistrict = jsonDistricts.getJSONObject( i );
            } catch( JSONException e )
            {
              e.printStackTrace();
            }

            if( jsonDistrict != null )
            {
              District district = new District();

              // id, name and description share a try, so a failure on id leaves the other two
              // unset, but location is still attempted and the district still added.
              try
              {
                district.setDistrictId( jsonDistrict.isNull( "district_id" ) ? 0 : jsonDistrict.getInt( "district_id" ) );
                district.setName( jsonDistrict.isNull( "district_name" ) ? "" : jsonDistrict.getString( "district_name" ) );
                district.setDescription( jsonDistrict.isNull( "district_description" ) ? "" : jsonDistrict.getString( "district_description" ) );
              } catch( JSONException e )
              {
                e.printStackTrace();
              }

              JSONObject jsonLocation = null;
              try
              {
                // location_details is optional; without it no coordinates are set.
                jsonLocation = jsonDistrict.getJSONObject( "location_details" );
              } catch( JSONException e )
              {
                e.printStackTrace();
              }

              if( jsonLocation != null )
              {
                try
                {
                  district.setLatitude( jsonLocation.isNull( "latitude" ) ? "" : jsonLocation.getString( "latitude" ) );
                  district.setLongitude( jsonLocation.isNull( "longitude" ) ? "" : jsonLocation.getString( "longitude" ) );
                  district.setRadius( jsonLocation.isNull( "radius" ) ? "" : jsonLocation.getString( "radius" ) );
                } catch( JSONException e )
                {
                  e.printStackTrace();
                }
              }

              districtList.add( district );
            } // iterate over every district item
          } // iterate over district list

          if( callbacks != null )
          {
            // totalCount comes from the wrapper, independent of how many entries were parsed into
            // the list.
            callbacks.onDistrictListLoaded( districtList, totalCount );
          }

          return;
        }
      }
    } else
    {
      signOut = status != null && status.equals( "not_authenticated" );

      if( jsonResponse != null )
      {
        try
        {
          msg = jsonResponse.isNull( "message" ) ? "Invalid response from server" : jsonResponse.getString( "message" );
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

    // Also replaces a message that is present but empty with the default text.
    if( msg == null || msg.isEmpty() ) msg = "Invalid response from server";

    if( callbacks != null )
    {
      callbacks.onDistrictListError( signOut, msg );
    }
  }

  public void fetchDistricts( HashMap<String, String> params )
  {
    AppUtils.logLongMessage( new JSONObject( params ).toString() );

    FetchTask task = new FetchTask( params );

    // Tasks run in parallel on the thread pool, so replies can arrive in any order and each one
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

    // Retaining keeps in-flight tasks tied to this instance across recreation; onAttach rebinds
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
