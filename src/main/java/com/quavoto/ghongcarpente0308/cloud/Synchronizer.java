/*
 * Runs one sync round with the cloud and applies the streamed JSON reply to the local database and
 * preferences. `stream` restores the stored session, clears the needs-sync flag and requests the
 * reply. It then walks a top-level object whose fields may be status, extras, softwareSettings,
 * data and error, and hands each data entry to `RemoteBackup` along with the movement and voice
 * ids from extras. `run` wraps `stream`, sets the needs-sync flag again when the result is false,
 * and sends a state-change broadcast and updates behaviors when the awake state flipped during the
 * round. The result and error fields carry the outcome to callers.
 */
package com.quavoto.ghongcarpente0308.cloud;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quavoto.ghongcarpente0308.DatabaseOpener;
import com.quavoto.ghongcarpente0308.backup.RemoteBackup;
import com.quavoto.ghongcarpente0308.models.Behaviors;
import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.utils.Functions;
import com.quavoto.ghongcarpente0308.utils.SLog;
import com.quavoto.ghongcarpente0308.widget.SleepBotWidget;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.SimpleTimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Synchronizer extends BasicSleepBotCloud
{
  private final Application application;
  private boolean checkLimit;
  private boolean simpleMode;
  private String debugSource;
  private DatabaseOpener opener;
  /**
   * Stays false unless parsing finishes with no error field; callers read it through `getResult`
   * after `run`.
   */
  private boolean result;
  private String error;

  public Synchronizer(Context context, int mode, boolean checkLimit, boolean simpleMode, String debugSource, DatabaseOpener opener, Application application)
  {
    super(context, null);
    this.mode = mode;
    this.application = application;
    this.checkLimit = checkLimit;
    this.simpleMode = simpleMode;
    this.debugSource = debugSource;
    this.opener = opener;
  }

  private boolean stream()
    throws IOException, JSONException
  {
    // Loads the token and id from the session store into this object before they are used in the
    // request.
    SleepBotSessionStore.restore(this, this.context);
    // The sync flag is cleared before the request; run() sets it back when the sync fails.
    Preferences.setNeedsSync(this.context, false);

    SLog.d("Update result to server.");
    JsonParser parser = this.cloud.stream(String.valueOf(this.id), this.token, this.context, this.mode, this.checkLimit, this.simpleMode, this.opener);

    // With no reply stream, returns false and leaves result and error unchanged.
    if (parser == null) {
      return false;
    }
    JsonToken current = parser.nextToken();
    if (current != JsonToken.START_OBJECT) {
      parser.close();
      throw new IOException("First token should be a {.");
    }
    ObjectMapper mapper = new ObjectMapper();
    TypeReference typeRef = new TypeReference<HashMap<String, Object>>()
    {
    };

    HashMap extras = null;
    HashMap softwareSettings = null;
    String error = null;
    SimpleDateFormat dateFormatGmt;
    int status;
    try {
      dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      dateFormatGmt.setTimeZone(new SimpleTimeZone(0, "GMT"));

      // These defaults stay in place until extras and softwareSettings are parsed.
      int movementId = 0;
      int voiceId = 0;
      long categoryStart = 0L;
      int id = SleepBotSessionStore.getCurrentID(this.context);

      // Status starts at -1, so a reply without a status field fails the 200 check below. Each
      // pass reads a field name and then advances to its value; each branch must consume the whole
      // value so the next `nextToken` lands on a field name or the closing brace.
      for (status = -1; parser.nextToken() != JsonToken.END_OBJECT; )
      {
        String name = parser.getCurrentName();

        current = parser.nextToken();

        if ("status".equals(name)) {
          status = parser.getNumberValue().intValue();
          SLog.i("Status: {}", status);
        }
        else if ("extras".equals(name)) {
          extras = (HashMap)mapper.readValue(parser, typeRef);
          // Movement and voice must be JSON integers; a missing key or another type throws, the
          // outer catch takes it, and result stays false.
          movementId = ((Integer)extras.get("movement"));
          voiceId = ((Integer)extras.get("voice"));
        }
        else if ("softwareSettings".equals(name)) {
          softwareSettings = (HashMap)mapper.readValue(parser, typeRef);
          // categoryStart arrives as a string; a missing or non-numeric value throws and ends up
          // in the outer catch.
          categoryStart = Long.parseLong((String)softwareSettings.get("categoryStart"));
        }
        else if ("data".equals(name)) {
          if (current != JsonToken.START_ARRAY) {
            throw new IOException("Data should be an array.");
          }

          // Each element is read as a tree and converted into an org.json `JSONObject` for
          // `RemoteBackup`; the loop stops at the first token that is not an object, normally
          // `END_ARRAY`.
          while (parser.nextToken() == JsonToken.START_OBJECT) {
            // Data entries need the movement and voice ids, so the reply must send extras before
            // data.
            if (extras == null) {
              throw new IOException("Extra  has to come first. Server side error.");
            }
            JSONObject oneData = new JSONObject(parser.readValueAsTree().toString());
            RemoteBackup.restoreOneFromSync(this.context, oneData, movementId, voiceId, this.opener, dateFormatGmt, id);
          }
        }
        else if ("error".equals(name)) {
          error = parser.getValueAsString();
          // An error field stops parsing at once, and any later fields are never read.
          break;
        }
        else {
          SLog.d("Ignored field: {}", name);
          // Consumes nested objects or arrays of unknown fields; for a scalar value this does
          // nothing, because that value is already the current token.
          parser.skipChildren();
        }
      }

      if (error == null) {
        if (status != 200) {
          this.error = ("Status failed: " + status);
          // The outer catch replaces error with this message. For example, status 500 leaves error
          // as "Server returned error status: Status failed: 500" and result false.
          throw new RuntimeException("Server returned error status: " + this.error);
        }
        try {
          if (softwareSettings == null) {
            throw new IOException("Missing settings. Server side error.");
          }
          // Sleep time is stored in milliseconds; dividing by 1000 puts it in seconds like
          // categoryStart. The larger absolute value wins: local -1700000000000 ms becomes
          // -1700000000, a server value of 1700000100 is larger, so 1700000100000 is stored, and
          // the sign change refreshes the widgets.
          long timeFromLocal = Preferences.getSleepTime(this.context) / 1000L;

          if (Math.abs(categoryStart) > Math.abs(timeFromLocal)) {
            Preferences.setSleepTime(this.context, categoryStart * 1000L);
            if (((categoryStart > 0L) && (timeFromLocal < 0L)) || ((categoryStart < 0L) && (timeFromLocal > 0L)))
            {
              SleepBotWidget.updateWidgets(this.context);
            }
          }
          Preferences.setLastSynchTime(this.context);
        }
        catch (Exception e) {
          SLog.e("Remote backup error", e);
          this.error = e.getMessage();
        }

        setResult(true);
      }
      else {
        this.error = error;
        setResult(false);
      }
    }
    catch (Exception e) {
      // Parse and restore failures land here; result keeps its earlier value and error holds the
      // message.
      e.printStackTrace();
      this.error = e.getMessage();
    } finally {
      // Closes the parser on every path through the try.
      parser.close();
    }

    return getResult();
  }

  public void run()
  {
    long startTime = System.currentTimeMillis();

    SLog.d("has started by ({} @ {})", getContext().getClass().getName(), this.debugSource);

    boolean old_isAwake = Functions.isAwake(getContext());
    if (isSessionValid()) {
      try {
        stream();
      } catch (JsonParseException e) {
        SLog.e("Something has went wrong.", e);
      } catch (IOException e) {
        SLog.e("Something has went wrong.", e);
      }
      catch (JSONException e) {
        SLog.e("Something has went wrong.", e);
      }
      // Any failed or thrown round sets back the flag that `stream` cleared. Without a valid
      // session the flag is never touched.
      if (!getResult()) {
        Preferences.setNeedsSync(getContext(), true);
      }
    }

    // The XOR is true only when the awake state differs before and after the sync.
    if (Functions.isAwake(getContext()) ^ old_isAwake) {
      try {
        Intent intent = new Intent("com.mysleepbot.internal.state_change");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().sendBroadcast(intent);

        new Behaviors(getContext(), this.application).changeBehaviors(old_isAwake, false);
      } catch (Exception e) {
        SLog.e("Something has went wrong.", e);
      }
    }

    SLog.d("has ended by ({} @ {}), used {}ms", getContext().getClass().getName(), this.debugSource, System.currentTimeMillis() - startTime);
  }

  public String getError()
  {
    return this.error;
  }

  public void setError(String error) {
    this.error = error;
  }

  public boolean getResult() {
    return this.result;
  }

  public void setResult(boolean result) {
    this.result = result;
  }
}
