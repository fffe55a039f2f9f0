/*
 * Fetches one district by id on a background thread and turns the JSON reply into a District with
 * its images, categories and location, which it passes to the hosting activity. fetchDistrict
 * starts a FetchTask; its doInBackground performs the GET, and onPostExecute on the main thread
 * routes the raw string through handleResult into parseDetailsResponse. That method calls at most
 * one of the two Callbacks methods. The fragment is kept across configuration changes, and
 * onAttach and onDetach swap the callbacks reference so a result goes to the current host or is
 * dropped.
 */
package app.district;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.base.AppUtils;
import app.model.Category;
import app.model.District;
import app.network.ApiClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistrictDetailsFragment extends Fragment
{
  /**
   * Raw AsyncTask, so the String from doInBackground reaches onPostExecute as an Object and is
   * cast back; the id and params are captured at construction so each task keeps its own request
   * even when several run at once.
   */
  private class FetchTask extends AsyncTask
  {
    private int districtId;

    private HashMap<String, String> params;

    FetchTask( HashMap<String, String> params, int districtId )
    {
      this.params = params;
      this.districtId = districtId;
    } // constructor

    @Override
    protected String doInBackground( Object ... args )
    {
      // The district id becomes the final path segment of the request URL.
      String host = "https://api.service.example/api/v3/district/" + districtId;

      return new ApiClient( host ).sendGet( params, 1 );
    } // in background


    protected void handleResult( String response )
    {
      super.onPostExecute( response );
      AppUtils.logLongMessage( response );

      // Runs on the main thread, so the callbacks reached from parsing can update UI directly.
      parseDetailsResponse( response );
    }

    @Override
    protected void onPostExecute( Object response )
    {

      handleResult( (String) response );
    }

  } // AsyncTask

  /**
   * Implemented by the host activity; onAttach rejects any context that does not implement it.
   * signOut is true only when the server status is exactly not_authenticated.
   */
  public interface Callbacks
  {
    void onDistrictLoaded( District district );

    void onDistrictError( boolean signOut, String errorMsg );

  }

  /**
   * Null while detached; every callback site checks it, so a reply that lands between onDetach and
   * the next onAttach is discarded.
   */
  private Callbacks callbacks;

  /**
   * The reply carries a one-character prefix: a leading '0' marks a failure whose remaining text
   * is the error message, and any other first character means the rest is JSON with a status
   * field. For example '0Timeout' reports Timeout with signOut false.
   */
  private void parseDetailsResponse( String response )
  {
    if( response.charAt( 0 ) == '0' )
    {
      String error = response.substring( 1 );
      if( callbacks != null )
      {
        callbacks.onDistrictError( false, error );
      }

      return;
    } // error in the processing of request

    String status = null;
    String msg = null;
    boolean signOut = false;
    JSONObject jsonResponse = null;

    // A body that is not JSON or lacks status leaves status null, which routes to the error path
    // with the default message.
    try
    {
      jsonResponse = new JSONObject( response.substring( 1 ) );
      status = jsonResponse.getString( "status" );
    } catch( JSONException e )
    {
      e.printStackTrace();
    }

    // success is matched in any letter case, while not_authenticated below must match exactly.
    if( status != null && status.toLowerCase().equals( "success" ) )
    {
      JSONObject jsonDistrict = null;

      try
      {
        jsonDistrict = jsonResponse.getJSONObject( "details" );
      } catch( JSONException e )
      {
        e.printStackTrace();
      }

      // If details is missing the success branch does not return, so control drops to the error
      // callback with signOut false and the default message.
      if( jsonDistrict != null )
      {
        District district = new District();

        // These setters share one try, so the first field that fails to convert, such as a
        // non-numeric experience_count, skips every later field and the images, yet the partly
        // filled district is still delivered.
        try
        {
          // isNull is true for a missing key as well as JSON null, so absent fields become 0 or an
          // empty string instead of throwing.
          district.setDistrictId( jsonDistrict.isNull( "district_id" ) ? 0 : jsonDistrict.getInt( "district_id" ) );
          district.setName( jsonDistrict.isNull( "district_name" ) ? "" : jsonDistrict.getString( "district_name" ) );
          district.setDescription( jsonDistrict.isNull( "district_description" ) ? "" : jsonDistrict.getString( "district_description" ) );
          district.setLogo( jsonDistrict.isNull( "district_logo" ) ? "" : jsonDistrict.getString( "district_logo" ) );
          district.setWelcomeMessage( jsonDistrict.isNull( "welcome_message" ) ? "" : jsonDistrict.getString( "welcome_message" ) );
          district.setState( jsonDistrict.isNull( "state" ) ? "" : jsonDistrict.getString( "state" ) );
          district.setDetailsUrl( jsonDistrict.isNull( "details_url" ) ? "" : jsonDistrict.getString( "details_url" ) );
          district.setExperienceCount( jsonDistrict.isNull( "experience_count" ) ? 0 : jsonDistrict.getInt( "experience_count" ) );
          district.setEventCount( jsonDistrict.isNull( "event_count" ) ? 0 : jsonDistrict.getInt( "event_count" ) );
          district.setOffersCount( jsonDistrict.isNull( "offers_count" ) ? 0 : jsonDistrict.getInt( "offers_count" ) );
          district.setAttractionCount( jsonDistrict.isNull( "attraction_count" ) ? 0 : jsonDistrict.getInt( "attraction_count" ) );
          district.setBusinessCount( jsonDistrict.isNull( "business_count" ) ? 0 : jsonDistrict.getInt( "business_count" ) );
          district.setParkingCount( jsonDistrict.isNull( "parking_count" ) ? 0 : jsonDistrict.getInt( "parking_count" ) );
          district.setTourCount( jsonDistrict.isNull( "tour_count" ) ? 0 : jsonDistrict.getInt( "tour_count" ) );
          district.setRecentEventCount( jsonDistrict.isNull( "recent_event_count" ) ? 0 : jsonDistrict.getInt( "recent_event_count" ) );
          district.setContestDistrictCount( jsonDistrict.isNull( "contest_district_count" ) ? 0 : jsonDistrict.getInt( "contest_district_count" ) );
          // True only when the key is present, non-null and true.
          district.setShowLearnMore( !jsonDistrict.isNull( "show_learn_more" ) && jsonDistrict.getBoolean( "show_learn_more" ) );
          district.setExternalEventUrl( jsonDistrict.isNull( "external_event_url" ) ? "" : jsonDistrict.getString( "external_event_url" ) );

          // Images are appended to the list the District already holds; an empty or absent array
          // adds nothing.
          if( jsonDistrict.has( "district_images" ) )
          {
            JSONArray jsonImages = jsonDistrict.getJSONArray( "district_images" );
            if( jsonImages != null && jsonImages.length() > 0 )
            {
              for( int i = 0; i < jsonImages.length(); i++ )
              {
                String imageUrl = jsonImages.getString( i );

                district.getDistrictImages().add( imageUrl );
              }
            }
          }
        } catch( JSONException e )
        {
          e.printStackTrace();
        }

        // Categories and location each have their own try, so a failure in one section does not
        // stop the others.
        JSONArray jsonCategories = null;
        try
        {
          jsonCategories = jsonDistrict.getJSONArray( "consolidated_categories" );
        } catch( JSONException e )
        {
          e.printStackTrace();
        }

        if( jsonCategories != null )
        {
          for( int i = 0; i < jsonCategories.length(); i++ )
          {
            // Per-item try: a malformed category is skipped and the loop carries on with the next
            // one.
            try
            {
              Category category = new Category();

              JSONObject json = jsonCategories.getJSONObject( i );

              category.setName( json.isNull( "name" ) ? "" : json.getString( "name" ) );
              // A null or missing type is passed to fromCode as 0.
              category.setType( Category.CategoryType.fromCode( json.isNull( "type" ) ? 0 : json.getInt( "type" ) ) );

              district.getCategories().add( category );
            } catch( JSONException e )
            {
              e.printStackTrace();
            }
          } // load categories
        }

        JSONObject jsonLocation = null;
        try
        {
          // Without location_details the latitude, longitude and radius setters are not called.
          jsonLocation = jsonDistrict.getJSONObject( "location_details" );
        } catch( JSONException e )
        {
          e.printStackTrace();
        }

        if( jsonLocation != null )
        {
          try
          {
            // Coordinates are kept as the strings getString returns, numbers included.
            district.setLatitude( jsonLocation.isNull( "latitude" ) ? "" : jsonLocation.getString( "latitude" ) );
            district.setLongitude( jsonLocation.isNull( "longitude" ) ? "" : jsonLocation.getString( "longitude" ) );
            district.setRadius( jsonLocation.isNull( "radius" ) ? "" : jsonLocation.getString( "radius" ) );
          } catch( JSONException e )
          {
            e.printStackTrace();
          }
        }

        if( callbacks != null )
        {
          callbacks.onDistrictLoaded( district );
        }

        return;
      }
    } else
    {
      signOut = status != null && status.equals( "not_authenticated" );

      // jsonResponse is null when the body failed to parse, so the default message is used.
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

    // Also covers a message that is present but empty, e.g. message "" becomes the default text.
    if( msg == null || msg.isEmpty() ) msg = "Invalid response from server";

    if( callbacks != null )
    {
      callbacks.onDistrictError( signOut, msg );
    }
  }

  public void fetchDistrict( HashMap<String, String> params, int districtId )
  {

    AppUtils.logLongMessage( new JSONObject( params ).toString() );

    FetchTask task = new FetchTask( params, districtId );

    // The thread-pool executor lets several fetches run in parallel, so replies can arrive in any
    // order and each triggers its own callback.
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

    // Retaining the instance keeps running tasks bound to this fragment across activity
    // recreation; onAttach then points callbacks at the new activity.
    setRetainInstance( true );
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    // Results that arrive from now on are discarded by the null checks instead of reaching a
    // detached activity.
    callbacks = null;
  }

}
