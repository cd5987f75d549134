/*
 * Asks the cloud for the latest version number. If that version is newer than the one the user
 * chose to skip, posts a dialog to the handler offering update, never, or remind later. Update
 * opens url, falling back to a market link for this package when url is empty. Never stores the
 * version, so that version and any lower one stay silent afterwards. Later only dismisses the
 * dialog. Every failure is logged, and a failure to open the link also shows a toast.
 */
package com.quavoto.ghongcarpente0308.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.quavoto.ghongcarpente0308.R;
import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.utils.SLog;

public class VersionChecker extends BasicSleepBotCloud
{
  /**
   * Target opened by the update button; `checkUpdate` receives this object, and a null or empty
   * value falls back to a market link built from the package name.
   */
  public String url;

  public VersionChecker(Activity activity, Handler handler)
  {
    super(activity, handler);
  }

  public void run()
  {
    try
    {
      SLog.d("Checking for update..");

      int version = this.cloud.checkUpdate(this);

      SLog.d("Latest verison: {}", version);

      // Equal versions are skipped too: with a skipped version of 42, a latest version of 42 shows
      // nothing and 43 shows the dialog.
      if (version <= Preferences.getNeverUpdateVersion(this.context)) {
        return;
      }

      // The dialog is built inside a `Runnable` posted to `mHandler`, so it runs on the handler's
      // thread rather than the caller's.
      this.mHandler.post(new Runnable()
      {
        public void run()
        {
          try {
            // The message appends the cloud's error text when it is not null.
            new AlertDialog.Builder(VersionChecker.this.context)
              .setTitle(R.string.pillowbot)
              .setMessage(VersionChecker.this.context.getString(R.string.update_found) + "\n\n" + (VersionChecker.this.cloud.error == null ? "" : VersionChecker.this.cloud.error))
              .setPositiveButton(R.string.update, new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int which) {
                  try {
                    if ((VersionChecker.this.url == null) || (VersionChecker.this.url.equals("")))
                    {
                      VersionChecker.this.url = ("market://details?id=" + VersionChecker.this.context.getPackageName());
                    }
                    VersionChecker.this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VersionChecker.this.url)));
                  }
                  catch (Exception e)
                  {
                    SLog.e("Something has went wrong.", e);
                    // A failure to open the link shows a toast, and the dialog is still dismissed
                    // below.
                    Toast.makeText(VersionChecker.this.context, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                  }

                  dialog.dismiss();
                }
              }).setNegativeButton(R.string.remind_never, new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int which) {
                  // Saves the version captured from `checkUpdate`.
                  Preferences.setNeverUpdateVersion(VersionChecker.this.context, version);
                  dialog.dismiss();
                }
              }).setNeutralButton(R.string.remind_me_later, new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              }).show();
          } catch (Exception e) {
            SLog.e("Something has went wrong.", e);
          }
        }
      });
    }
    catch (Exception e)
    {
      // Errors from the version check or from posting are logged only, and no dialog appears.
      SLog.e("Something has went wrong.", e);
    }
  }
}
