package com.allafen.pullitt.app;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import a_vcard.android.syncml.pim.vcard.VCardParser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.allafen.pullitt.BaseActivity;
import com.allafen.pullitt.R;
import com.allafen.pullitt.views.BaseContentView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;
import org.jdom.Element;

/**
 * A set of generic helper functions.
 * */
public class Toolbox {
  
  // Caches.
  protected static Hashtable<String, String> getBitmapFromUrlCache = new Hashtable<String, String>();
  protected static Hashtable<String, String> getCachedPathForUrlCache = new Hashtable<String, String>();
  protected static Hashtable<String, String> getCachedPathForStringCache = new Hashtable<String, String>();

  // Dialogs.
  protected static AlertDialog deviceOfflineDialog = null;
  protected static AlertDialog locationServicesUnavailableDialog = null;
  protected static AlertDialog textDialog = null;

  /**
   * Gets the application name.
   * @param context The context to use.
   * @return        The application name as string.
   */
  public static String getApplicationName(Activity context) {

    // Initialize Package manager.
    PackageManager pm = context.getPackageManager();

    // Initialize Application info.
    ApplicationInfo ai = null;
    try {
      // On lookup failure ai stays null and the name is "".
      ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
    }
    catch (final NameNotFoundException e) {
      // Purposely left unhandled.
    }

    // Retrieve application label.
    final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "");

    // Return application label.
    return applicationName;
  }

  /**
   * Gets the application version.
   * @param context The context to use.
   * @return        The application version as string.
   */
  public static String getApplicationVersion(Activity context) {

    // Initialize Package info.
    PackageInfo packageInfo = null;
    try {
      // On lookup failure packageInfo stays null and the version is "".
      packageInfo = context.getPackageManager().getPackageInfo(
          context.getPackageName(), 0);
    } catch (NameNotFoundException e) {
      // Purposely left unhandled.
      e.printStackTrace();
    }

    // Retrieve version.
    final String version = packageInfo != null ? packageInfo.versionName : "";

    // Return version
    return version;
  }

  /**
   * Retrieve a bitmap from an url.
   * 
   * @param context The parent context.
   * @param url The url retrieve the bitmap from.
   * @return The bitmap found on the url.
   */
  public static Bitmap getBitmapFromUrl(Context context, String url) {
    Bitmap returnBitmap = null;
    try {
      String cachedPath = getCachedPathForUrl(context, url);
      if (cachedPath != null) {
        returnBitmap = getBitmapFromPath(cachedPath, getBitmapOptions());
      }
      else {
        // No cached file means the URL failed to download, so a direct network decode is tried as
        // a second attempt.
        InputStream is = new URL(url).openStream();
        returnBitmap = BitmapFactory.decodeStream(
            is,
            null,
            getBitmapOptions());
        is.close();
      }
      if (cachedPath != null) {
        getBitmapFromUrlCache.put(url, cachedPath);
      }
    }
    catch(Exception ex) {
      ex.printStackTrace();
      // Any failure yields the bundled "broken" image instead of null.
      returnBitmap = BitmapFactory.decodeResource(
          context.getResources(),
          R.drawable.sliderview_broken);
    }
    return returnBitmap;
  }

  /**
   * Returns null when the file cannot be opened or decoded. The stream is closed after decoding.
   */
  protected static Bitmap getBitmapFromPath(String path, BitmapFactory.Options options) {
    Bitmap b = null;
    File f = new File(path);
    FileInputStream fs = null;
    try {
      fs = new FileInputStream(f);
    } catch (FileNotFoundException e) {
      // Purposely left unhandled.
      // @TODO better error handling.
      e.printStackTrace();
    }
    if (fs != null) {
      try {
        b = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, options);
      } catch (IOException e) {
        // Purposely left unhandled.
        // @TODO better error handling.
        e.printStackTrace();
      } finally {
        if (fs != null) {
          try {
            fs.close();
          } catch (IOException e) {
            // Purposely left unhandled.
            // @TODO better error handling.
            e.printStackTrace();
          }
        }
      }
    }
    return b;
  }

  /**
   * Get Bitmap options.
   * 
   * @return The returned Bitmap options.
   */
  public static BitmapFactory.Options getBitmapOptions() {
    BitmapFactory.Options returnOptions = new BitmapFactory.Options();
    // ARGB_8888 uses 4 bytes per pixel.
    returnOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    returnOptions.inDither = true;
    returnOptions.inInputShareable = true;
    returnOptions.inPurgeable = true;
    // A 32 KiB scratch buffer for decoding, allocated afresh for each options object.
    returnOptions.inTempStorage = new byte[32 * 1024];
    // Turns off density scaling, so the bitmap keeps the source's pixel size.
    returnOptions.inScaled = false;
    return returnOptions;
  }

  /**
   * Get the Gps provider criteria.
   * 
   * @return The criteria object used for picking the best Gps provider.
   */
  public static Criteria getGpsProviderCriteria() {
    Criteria criteria = new Criteria();
    criteria.setAltitudeRequired(false);
    criteria.setBearingRequired(false);
    // Providers that may incur a monetary cost are excluded.
    criteria.setCostAllowed(false);
    return criteria;
  }

  /**
   * Get the best Gps provider available
   * 
   * @param lm
   *          The location manager for finding the Gps provider.
   * @return The Gps provider for the current location manager and settings.
   */
  public static String getGpsProvider(LocationManager lm) {
    // Passing true limits the choice to enabled providers. The result is null when none is
    // enabled.
    return lm.getBestProvider(getGpsProviderCriteria(), true);
  }

  /**
   * Get the current longitude & latitude as a comma separated string.
   * 
   * @param context
   *          The context used for retrieving the Gps provider.
   * @return The current longitude & latitude as string.
   */
  public static String getLngLat(Context context) {
    double latitude = getLat(context);
    double longitude = getLng(context);
    if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
      // Longitude comes first, for example "4.9,52.37". Null is returned when either coordinate is
      // NaN.
      return longitude + "," + latitude;
    } else {
      return null;
    }
  }

  /**
   * Get the latitude.
   * 
   * @param context
   *          The context used for retrieving the Gps provider.
   * @return The current latitude.
   */
  public static double getLat(Context context) {
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    String provider = getGpsProvider(lm);
    Location location = (provider == null) ? null : lm.getLastKnownLocation(provider);
    // NaN means no provider, or no last-known location for the chosen provider.
    return (location == null ? Double.NaN : location.getLatitude());
  }

  /**
   * Get the longitude.
   * 
   * @param context
   *          The context used for retrieving the Gps provider.
   * @return The current longitude.
   */
  public static double getLng(Context context) {
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    String provider = getGpsProvider(lm);
    Location location = (provider == null) ? null : lm.getLastKnownLocation(provider);
    return (location == null ? Double.NaN : location.getLongitude());
  }

  /**
   * Start Gps sensor and get output as locality and country.
   * 
   * @param context
   *          The context used for retrieving the Gps provider.
   * @return Success or failure.
   */
  public static boolean initGps(final BaseActivity context) {
    final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    if (getGpsProvider(lm) != null) {
      // The callbacks do nothing. The listener exists so that updates can be requested and later
      // removed with the same object.
      final LocationListener listener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {}

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
      };

      // Start listener for location change.
      context.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // requestLocationUpdates without a Looper argument needs a thread with a Looper, so it
          // is posted to the UI thread.
          lm.requestLocationUpdates(
              getGpsProvider(lm),
              2000,  // The interval in milliseconds.
              10,  // The minimum distance in meter(s).
              listener);
        }
      });

      // Wait for a provider to become available.
      String provider = null;
      int tries = 0;
      // This loop sleeps, so the method is meant for a background thread. Null polls sleep 2 s
      // each, and the loop stops once tries exceeds 10, which means at most 11 polls and about 22
      // s.
      while (provider == null) {
        try {
          provider = getGpsProvider(lm);
          if (provider == null) {
            Thread.sleep(2 * 1000);
          }
          if (++tries > 10) {
            break;
          }
        } catch (Exception ex) {
          ex.printStackTrace();
          break;
        }
      }

      // Stop listener for location change.
      context.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Removal is posted to the same UI queue as the request, so it always runs after the
          // request.
          lm.removeUpdates(listener);
        }
      });

      if (provider == null) {
        context.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(context, "Retrieving location failed.", Toast.LENGTH_SHORT).show();
          }
        });
        return false;
      }

      final List<Address> addresses;
      try {
        // Look up city and country for location.
        Geocoder gcd = new Geocoder(context, Locale.getDefault());
        double latitude = getLat(context);
        double longitude = getLng(context);
        // Latitude and longitude are read again here. Either one may be NaN if no last-known fix
        // exists.
        addresses = gcd.getFromLocation(latitude, longitude, 1);
        if (addresses.size() > 0 && addresses.get(0).getLocality() != null) {
          context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(context,
                  "Your location: " + addresses.get(0).getLocality()
                      + ", " + addresses.get(0).getCountryName(),
                      Toast.LENGTH_SHORT).show();
            }
          });
          return true;
        }
      } catch (IOException e) {
        e.printStackTrace();
        // A geocoder failure still counts as success, because a provider was found. Only a missing
        // provider returns false.
        return true;
      }
    }
    else {
      return false;
    }
    // Also reached when no address or locality was found. In that case no toast is shown.
    return true;
  }

  /**
   * Convert unsafe filename character(s) to a safe one.
   *
   * Used for caching purposes.
   *
   * @param path
   *          The path for which to generate a safe filename.
   * @return The safe filename.
   */
  public static String getSafeFilename(String path) {
    return URLDecoder.decode(path).replace('/', '-').replace(":", "").replace("?", "").replace("&", "").replace("#", "");
  }

  /**
   * Gets the cached path for an url, will download and cache the specified url
   * when not found.
   * 
   * @param urlString
   *          The url for which to get the cache path.
   * @return The cached path for the specified url.
   */
  public static String getCachedPathForUrl(Context context, String urlString) {
    return getCachedPathForUrl(
        context,
        urlString,
        new File(context.getCacheDir().getAbsolutePath()));
  }

  /**
   * Gets the cached path for an url, will download and cache the specified url
   * when not found.
   * 
   * @param urlString
   *          The url for which to get the cache path.
   * @param destinationDir
   *          The cache directory to store the downloaded files if not exists.
   * @return The cached path for the specified url.
   */
  public static String getCachedPathForUrl(Context context, String urlString,
      File destinationDir) {
    if (getCachedPathForUrlCache.containsKey(urlString)) {
      return getCachedPathForUrlCache.get(urlString);
    }
    else {
      // Create cache directory.
      destinationDir.mkdirs();

      // Define filepath.
      String cachePath = destinationDir.toString();
      File f = new File(cachePath + "/cachedUrl--"
          + getSafeFilename(urlString));
      // An existing file is deleted, so each URL is downloaded again the first time it is asked
      // for in a process. Within the process, later calls are answered from
      // getCachedPathForUrlCache.
      if(f.exists()) {
        f.delete();
      }
      if (!f.exists()) {
        if (downloadFile(urlString, f) == null) {
          return null;
        }
      }
      // The path is only remembered after a successful download. A failed download returns null
      // without caching, so the next call tries again.
      getCachedPathForUrlCache.put(urlString, f.getPath());
      return f.getPath();
    }
  }
  
  /**
   * Downloads an url into a file.
   * 
   * @param urlString
   *          The url to download.
   * @param destinationFile
   *          The file to write the downloaded data to.
   * @return The written file, or null when the download failed.
   */
  public static File downloadFile(String urlString, File destinationFile) {
    try {
      // Download url to file.
      URL url = new URL(urlString);
      URLConnection ucon = url.openConnection();
      InputStream is = ucon.getInputStream();
      BufferedInputStream bis = new BufferedInputStream(is);
      // 500000 is only the starting capacity. The buffer grows for larger bodies, and the
      // whole body is held in memory before it is written.
      ByteArrayBuffer baf = new ByteArrayBuffer(500000);
      int current = 0;
      while ((current = bis.read()) != -1) {
        baf.append((byte) current);
      }

      // Write downloaded file to local file.
      FileOutputStream fos = new FileOutputStream(destinationFile);
      fos.write(baf.toByteArray());
      fos.close();
      baf.clear();

      bis.close();
      is.close();
    } catch (Exception ex) {
      // Purposely left unhandled.
      // @TODO improve error logging.
      ex.printStackTrace();
      return null;
    }
    return destinationFile;
  }

  /**
   * Gets the cached path for a string, will save the string
   * locally when not found.
   * 
   * @param key
   *          The name under which to cache the string.
   * @param data
   *          The data to cache.
   * @return The cached path for the specified key.
   */
  public static String getCachedPathForString(Context context,
      String key,
      String data) {
    return getCachedPathForString(
        context,
        key,
        data,
        new File(context.getCacheDir().getAbsolutePath()));
  }

  /**
   * Gets the cached path for a string, will save the string
   * locally when not found.
   * 
   * @param key
   *          The name under which to cache the string.
   * @param data
   *          The data to cache.
   * @param destinationDirectory
   *          The cache directory to store the file in if not exists.
   * @return The cached path for the specified key.
   */
  public static String getCachedPathForString(Context context,
      String key, 
      String data, 
      File destinationDirectory) {
    try {
      if (getCachedPathForStringCache.containsKey(key)) {
        return getCachedPathForStringCache.get(key);
      } else {
        // Create cache directory.
        destinationDirectory.mkdirs();

        // Define filepath.
        String cachePath = destinationDirectory.toString();
        File f = new File(cachePath + "/cachedString--"
            + getSafeFilename(key));

        // The file is only written when absent. For a key whose file already exists, data is
        // ignored and the existing path is returned.
        if (!f.exists()) {
          // Save string to file.
          BufferedWriter bw = new BufferedWriter(new FileWriter(f));
          try {
            bw.write(data);
          } finally {
            bw.close();
          }
        }
        getCachedPathForStringCache.put(key, f.getPath());
        return f.getPath();
      }

    } catch (Exception ex) {
      // Purposely left unhandled.
      // @TODO improve error logging.
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Gets the model identifier for the current device... only options given are
   * android_tablet or android_phone.
   * 
   * @param context
   *          The context used for retrieving the screen size.
   * @return The model identifier android_tablet or android_phone.
   */
  public static String getDeviceModelIdentifier(BaseActivity context) {

    DisplayMetrics displayMetrics = context.displayMetrics;
    // Pixels divided by density gives dp. The cast truncates, so 1080 / 2.625 = 411.4 becomes 411.
    int screenXSize = (int) (displayMetrics.widthPixels / displayMetrics.density);
    int screenYSize = (int) (displayMetrics.heightPixels / displayMetrics.density);

    // Decide between tablet and phone based on the screen size in dp.
    // The width is the longer screen side and the height the shorter one.
    int screenWidth = (screenYSize > screenXSize ? screenYSize : screenXSize);
    int screenHeight = (screenYSize > screenXSize ? screenXSize : screenYSize);

    // Example: a 1080x1920 px screen at density 3.0 is 360x640 dp, so the longer side is 640 and
    // the result is "android_phone". At 800x1280 dp the longer side is 1280, which gives
    // "android_tablet".
    if (screenWidth >= 0 && screenHeight >= 0 && screenWidth < 1024 && screenHeight < 768) {
      return "android_phone";
    }

    return "android_tablet";
  }

  /**
   * Get the device's unique identifier, a UUID stored on the device.
   * 
   * @return The unique identifier.
   */
  public static String getDeviceUniqueIdentifier(BaseActivity context) {
    final String UUID_FILENAME = context.getFilesDir() + "/UUID";
    File uuidFile = new File(UUID_FILENAME);
    String uuid = null;

    if (uuidFile.exists()) {
      uuid = getFileContents(UUID_FILENAME);
      // getFileContents never returns null. trim() is what removes its trailing newline.
      if (uuid != null) {
        uuid = uuid.trim();
      }

    } else {
      // Generate UUID.
      uuid = UUID.randomUUID().toString();
      uuid = uuid.trim();

      // If writing fails, the UUID is still returned but not kept, so a later call generates a
      // different one.
      try {
        // Save it to the filesystem for later use.
        BufferedWriter bw = new BufferedWriter(new FileWriter(uuidFile));
        bw.write(uuid);
        bw.close();

      } catch (Exception ex) {
        // @TODO better error handling.
        ex.printStackTrace();
      }
    }

    // Return UUID.
    return uuid;
  }

  /**
   * Get file contents as string.
   * 
   * @param filename
   *          The filename which to open to retrieve data.
   * @return The file contents.
   */
  public static String getFileContents(String filename) {
    // Open file.
    String str = "";
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));
      String line;
      while ((line = in.readLine()) != null) {
        // Every line, including the last, gets a trailing "\n". On any failure the result is "",
        // never null.
        str += line + "\n";
      }
      in.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return str;
  }

  /**
   * Determines whether the device is online.
   * 
   * @param context
   *          The context used for retrieving the service.
   * @return Whether the device is online.
   */
  public static Boolean getIsDeviceOnline(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();
    // A null active network means no network at all.
    if (ni == null || !ni.isConnected()) {
      return false;
    }
    return true;
  }

  /**
   * Gets a vcard contacts in list.
   * 
   * @param vcardString
   *          The vcard string to parse.
   * @return The vcard contact list.
   */
  public static List<VNode> getVCardContacts(String vcardString) {
    VCardParser parser = new VCardParser();
    VDataBuilder builder = new VDataBuilder();
    List<VNode> list = null;
    try {
      // A false result from parse leaves the list null, while an exception gives an empty list.
      // Callers must handle both.
      if (parser.parse(vcardString, "UTF-8", builder)) {
        list = builder.vNodeList;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      list = new ArrayList<VNode>();
    }
    return list;
  }

  /**
   * Maps a vcard contact according to the clients 'Details' view.
   * 
   * @param vcardContact
   *          The vcard contact to map.
   * @return The mapped vcard contact.
   */
  public static Hashtable<String, String> mapVCardContact(VNode vcardContact) {
    LinkedHashMap<String, String> mappingKeys = new LinkedHashMap<String, String>();
    mappingKeys.put("company", "ORG");
    mappingKeys.put("email", "EMAIL");
    mappingKeys.put("job_title", "TITLE");
    mappingKeys.put("name", "FN");
    mappingKeys.put("phone", "TEL");
    mappingKeys.put("secondary_email", "EMAIL");
    mappingKeys.put("secondary_phone", "TEL");
    mappingKeys.put("tertiary_email", "EMAIL");
    mappingKeys.put("tertiary_phone", "TEL");
    Hashtable<String, String> mappingValues = new Hashtable<String, String>();
    for (PropertyNode property : vcardContact.propList) {
      // Target names are tried in the order they were put, so the first EMAIL goes to "email",
      // the second to "secondary_email" and the third to "tertiary_email". Matches beyond three
      // of a kind are dropped.
      Enumeration<String> e = Collections.enumeration(mappingKeys.keySet());
      while (e.hasMoreElements()) {
        String targetName = e.nextElement();
        String sourceName = mappingKeys.get(targetName);
        // Make sure we don't allow duplicates.
        if (sourceName.equals(property.propName)
            && !mappingValues.containsKey(targetName)) {
          // ORG values are ';'-separated, for example "Example;Sales". Only the part before the
          // first ';' is kept, here "Example".
          if (sourceName.contentEquals("ORG")) {
            mappingValues.put(
                targetName,
                property.propValue.split(";")[0]);
            break;
          } else {
            mappingValues.put(
                targetName,
                property.propValue);
            break;
          }
        }
      }
    }
    return mappingValues;
  }

  public static Bitmap resizeImage(Bitmap originalBitmap, int newWidth, int newHeight) {
    // A zero target size or a null bitmap returns the input unchanged.
    if (newWidth != 0 && newHeight != 0 && originalBitmap != null) {
      int width = originalBitmap.getWidth();
      int height = originalBitmap.getHeight();
      float accurateRatio = (float) width / (float) height;
      float accurateNewRatio = (float) newWidth / (float) newHeight;
      double ratio = Math.round(10 * accurateRatio);
      double newRatio = Math.round(10 * accurateNewRatio);
      // Aspect ratios are compared after rounding ratio x 10. Differences below about 0.05 fall
      // through to a plain stretch instead of a crop. Example: 1600x900 to 400x400 gives 18
      // against 10, so this goes to the else-if branch.
      if (ratio < newRatio) {
        // tempHeight works out to newWidth * height/width. The image is scaled to newWidth x
        // tempHeight and then cropped vertically around its centre.
        int tempHeight = (int) ((float) newHeight * ((float) newWidth / ((float) newHeight * accurateRatio)));
        if (tempHeight != newHeight) {
          Bitmap resizedBitmap = resizeImage(originalBitmap, newWidth, tempHeight);
          int yOffset = (int) Math.floor((resizedBitmap.getHeight()-newHeight)/2);
          Bitmap cropImg = Bitmap.createBitmap(
              resizedBitmap, 0, yOffset, newWidth, newHeight);
          return cropImg;
        }
      } else if (ratio > newRatio) {
        // tempWidth works out to newHeight * width/height. For 1600x900 to 400x400 that is 711, so
        // the image is scaled to 711x400 and cropped at xOffset (711-400)/2 = 155. The recursive
        // call finds both ratios rounding to 18 and only scales.
        int tempWidth = (int) ((float) newWidth * ((float) newHeight / ((float) newWidth / accurateRatio)));
        if (tempWidth != newWidth) {
          Bitmap resizedBitmap = resizeImage(originalBitmap, tempWidth, newHeight);
          int xOffset = (int) Math.floor((resizedBitmap.getWidth()-newWidth)/2);
          Bitmap cropImg = Bitmap.createBitmap(
              resizedBitmap, xOffset, 0, newWidth, newHeight);
          return cropImg;
        }
      }
      // calculate the scale
      float scaleWidth = ((float) newWidth) / width;
      float scaleHeight = ((float) newHeight) / height;

      // create a matrix for the manipulation
      Matrix matrix = new Matrix();
      // resize the bit map
      matrix.postScale(scaleWidth, scaleHeight);

      // recreate the new Bitmap
      Bitmap resizedBitmap = Bitmap.createBitmap(
          originalBitmap, 0, 0, width, height, matrix, true);
      return resizedBitmap;
    }
    else {
      return originalBitmap;
    }
  }

  /** Determine whether the view is hardware accelerated (API level 11 or higher).
   * @param view The view which you are currently using.
   * @return Whether the view is hardware accelerated.
   */
  public static boolean isViewHardwareAccelerated(View view) {
    boolean isHardwareAccelerated = false;
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      try{    
        // Reflection lets this run on devices below API 11, where the method does not exist. Any
        // failure reports false.
        Method method = View.class.getMethod("isHardwareAccelerated");
        isHardwareAccelerated = (Boolean) method.invoke(view);
      }
      catch(Exception ex){
        ex.printStackTrace();
      }
    }
    return isHardwareAccelerated;
  }

  /** Switch the view to software rendering (API level 11 or higher).
   * @param view The view which you are currently using.
   */
  public static void switchViewToSoftwareRendering(View view) {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < 9999) {
      try{    
        // Reflection lets this run on devices below API 11, where setLayerType does not exist. Any
        // failure leaves rendering unchanged.
        Method method = View.class.getMethod(
            "setLayerType",
            int.class, Paint.class);
        method.invoke(view,
            View.LAYER_TYPE_SOFTWARE,
            new Paint());
      }
      catch(Exception ex){
        ex.printStackTrace();
      }
    }
  }

  /**
   * Get a device offline dialog.
   * 
   * @param context
   *          The context to use.
   * @param onClickListener
   *          An optional listener that will be called when the user presses a
   *          dialog button.
   * @return The device offline dialog.
   */
  public static AlertDialog getDeviceOfflineDialog(BaseActivity context,
      OnClickListener onClickListener) {

    // Dismiss previous (static) alert dialog.
    if(deviceOfflineDialog != null) {
      // Only one dialog of this kind is held statically. Building a new one dismisses the previous
      // one, so at most one is shown.
      deviceOfflineDialog.dismiss();
    }

    // Instantiate an AlertDialog.Builder with its constructor
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    // Set dialog message and buttons.
    builder
    .setMessage("No internet connection available.")
    .setPositiveButton("Retry", onClickListener)
    .setNeutralButton("Settings", onClickListener)
    .setNegativeButton("Quit", onClickListener);

    // Create the AlertDialog object and store it statically.
    deviceOfflineDialog = builder.create();

    // Return new alert dialog.
    return deviceOfflineDialog;
  }

  public static AlertDialog getDeviceOfflineDialog(BaseActivity context) {
    return getDeviceOfflineDialog(context, null);
  }

  public static void showDeviceOfflineDialog(final BaseActivity context, final Runnable positiveResultListener) {

    // Create the dialog.
    final AlertDialog alertDialog = getDeviceOfflineDialog(
        context,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_NEUTRAL) {
              dialog.dismiss();
              // If 'Settings' is pressed, launch device's own system settings.
              context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
            // The Settings button also falls into this branch. It opens system settings and then
            // runs positiveResultListener, which therefore must not be null.
            if (which == DialogInterface.BUTTON_POSITIVE || which == DialogInterface.BUTTON_NEUTRAL) {
              dialog.dismiss();
              positiveResultListener.run();
            }
            if (which == DialogInterface.BUTTON_NEGATIVE) {
              dialog.dismiss();
              // Quit ends the whole process, not just this activity.
              android.os.Process.killProcess(android.os.Process.myPid());
            }
          }
        });

    // Show the AlertDialog.
    alertDialog.show();

  }

  /**
   * Get a location services unavailable dialog.
   * 
   * @param context
   *          The context to use.
   * @param onClickListener
   *          An optional listener that will be called when the user presses a
   *          dialog button.
   * @return The location services unavailable dialog.
   */
  public static AlertDialog getLocationServicesUnavailableDialog(BaseActivity context,
      OnClickListener onClickListener) {

    // Dismiss previous (static) alert dialog.
    if(locationServicesUnavailableDialog != null) {
      // Only one dialog of this kind is held statically. Building a new one dismisses the previous
      // one, so at most one is shown.
      locationServicesUnavailableDialog.dismiss();
    }

    // Instantiate an AlertDialog.Builder with its constructor
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    // Set dialog message and buttons.
    builder
    .setMessage("No location services available.")
    .setPositiveButton("Retry", onClickListener)
    .setNeutralButton("Settings", onClickListener)
    .setNegativeButton("Quit", onClickListener);

    // Create the AlertDialog object and store it statically.
    locationServicesUnavailableDialog = builder.create();

    // Return new alert dialog.
    return locationServicesUnavailableDialog;

  }

  public static AlertDialog getLocationServicesUnavailableDialog(BaseActivity context) {
    return getLocationServicesUnavailableDialog(context, null);
  }

  public static void showLocationServicesUnavailableDialog(final BaseActivity context, final Runnable positiveResultListener) {

    final AlertDialog alertDialog = getLocationServicesUnavailableDialog(
        context,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_NEUTRAL) {
              dialog.dismiss();
              // If 'Settings' is pressed, launch device's own system settings.
              context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
            // As in the offline dialog, Settings also runs positiveResultListener after launching
            // location settings.
            if (which == DialogInterface.BUTTON_POSITIVE || which == DialogInterface.BUTTON_NEUTRAL) {
              dialog.dismiss();
              positiveResultListener.run();
            }
            if (which == DialogInterface.BUTTON_NEGATIVE) {
              dialog.dismiss();
              android.os.Process.killProcess(android.os.Process.myPid());
            }
          }
        });

    // Show the AlertDialog.
    alertDialog.show();

  }

  /**
   * Get a text dialog.
   * 
   * @param context
   *          The context to use.
   * @param title
   *          Title of the alert dialog.
   * @param scrollView
   *          Scroll view containing text.
   * @param onClickListener
   *          Optional listener on neutral button click.
   * @return An alert dialog with given text.
   */
  public static AlertDialog getTextDialog(BaseActivity context, 
      String title,
      ScrollView scrollView, 
      OnClickListener onClickListener) {

    // Dismiss previous (static) alert dialog.
    if(textDialog != null) {
      // Only one dialog of this kind is held statically. Building a new one dismisses the previous
      // one, so at most one is shown.
      textDialog.dismiss();
    }

    // Instantiate an AlertDialog.Builder with its constructor
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    builder
    .setTitle(title)
    .setView(scrollView)
    .setNeutralButton("OK", onClickListener);

    // Create the AlertDialog object and store it statically.
    textDialog = builder.create();

    // Return new alert dialog.
    return textDialog;

  }

  public static AlertDialog getTextDialog(BaseActivity context) {
    return getTextDialog(context, null, null, null);
  }


  public static void showTextDialog(final BaseActivity context,
      String title,
      String text,
      boolean asHtml) {

    // Initialize a text view and set its contents.
    TextView textView = new TextView(context);
    // With asHtml the text is parsed as HTML markup, otherwise it is shown verbatim.
    textView.setText(asHtml ? Html.fromHtml(text) : text);

    // Initialize a scroll view that will contain the text view.
    ScrollView sv = new ScrollView(context);
    sv.addView(textView);

    // Building the dialog dismisses any text dialog still open from an earlier call.
    final AlertDialog alertDialog = getTextDialog(
        context,
        title,
        sv,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_NEUTRAL) {
              dialog.dismiss();
            }
          }
        });

    // Show the AlertDialog.
    alertDialog.show();

  }

  /**
   * Compares two rss feeds.
   * 
   * @param leftHand
   *          The first rss feed to compare with.
   * @param rightHand
   *          The second rss feed to compare with.
   */
  public static boolean compareFeedUrls(String leftHand, String rightHand) {
    // URLs count as equal when their cleanUrl forms match exactly.
    return BaseContentView.cleanUrl(leftHand).contentEquals(BaseContentView.cleanUrl(rightHand));
  }

  /**
   * Converts RSS item properties read from database to RSS itemset.
   * 
   * @param rssItemProperties
   *          The RSS item properties to convert.
   * @return The RSS itemset, containing the properties.
   */
  public static ArrayList<Element> convertRssItemPropertiesToRssItemset(
      HashMap<String, String> rssItemProperties) {
    ArrayList<Element> items = new ArrayList<Element>();
    ArrayList<Element> itemPropertyElements = new ArrayList<Element>();
    // HashMap order is unspecified, so the child elements are in no particular order.
    for (Map.Entry<String, String> tuple : rssItemProperties.entrySet()) {
      String key = tuple.getKey();
      String val = tuple.getValue();
      Element itemPropertyEl = new Element(key);
      itemPropertyEl.addContent(val);
      itemPropertyElements.add(itemPropertyEl);
    }
    // The result always holds exactly one "item", even for an empty map.
    Element item = new Element("item");
    item.addContent(itemPropertyElements);
    items.add(item);
    return items;
  }

  /**
   * Converts a hex string to integer.
   * 
   * @param value
   *          The hex string to convert.
   * @return The converted integer.
   */
  public static int hexStringToInt(String value) {
    try {
      // A null value yields fully transparent black (0). An unparsable value throws inside
      // parseColor and yields opaque black, 0xFF000000.
      return Color.parseColor(value == null ? "#00000000" : value);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return Color.parseColor("#000000");
    }
  }
}
