/*
 * Uploads one local file to the cloud with the stored session and keeps the string returned by the
 * cloud as the remote file. The constructor restores the token and id, `setLocalFileToUpload` must
 * be called before `run`, and `getRemoteFile` reads the outcome afterwards. An empty string means
 * uploads are not permitted or the file does not exist.
 */
package com.quavoto.ghongcarpente0308.cloud;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.quavoto.ghongcarpente0308.models.Preferences;
import com.quavoto.ghongcarpente0308.utils.SLog;

import java.io.File;

public class Uploader extends BasicSleepBotCloud
{
  private File localFile;
  private String remoteFile;

  public Uploader(Context context)
  {
    super(context);
    SleepBotSessionStore.restore(this, this.context);
  }

  public void setLocalFileToUpload(String file)
  {
    this.localFile = new File(file);
  }

  public static String upload(Uploader uploader, File file)
  {
    if (!Preferences.isUploadPermitted(uploader.getContext())) {
      SLog.i("Sound upload is not permitted, return empty string.");
      return "";
    }

    String remoteFile = "";

    // The extension is the text after the last dot, and a path with no dot yields the whole path.
    // For example, "rec.no_mp4" gives "no_mp4", which is mapped to "mp4" for the MIME lookup.
    String[] fileNameArray = file.getPath().split("\\.");
    String extension = fileNameArray[(fileNameArray.length - 1)];
    if (extension.equals("no_mp4")) {
      extension = "mp4";
    }

    if (!file.exists()) {
      return remoteFile;
    }

    remoteFile = uploader.cloud.upload(String.valueOf(uploader.id), uploader.token, file, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));

    return remoteFile;
  }

  public void run() {
    // `localFile` must have been set through `setLocalFileToUpload` before this runs.
    this.remoteFile = upload(this, this.localFile);
  }

  public String getRemoteFile() {
    return this.remoteFile;
  }
}
