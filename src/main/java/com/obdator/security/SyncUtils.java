package com.obdator.security;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers for sync: storage paths, date and size formatting, timestamp comparison and
 * hashing.
 */
public class SyncUtils
{
   private static final String TAG = "WebrootSecurity";

   public static final String MIME_TYPE_IMAGE_PREFIX = "image/";
   public static final String MIME_TYPE_VIDEO_PREFIX = "video/";

   /**
    * Computed once when the class loads. Both roots always end in the separator, so callers append
    * relative parts directly.
    */
   private static final String m_localExternalStorageRoot = addTrailingSlash(Environment.getExternalStorageDirectory().getPath());
   private static final String m_localEmmcRoot = addTrailingSlash("/mnt/emmc");

   private SyncUtils()
   {
      // static utility class, not instantiable
   }

   public static void LogException(Exception ex, String tag, String fn)
   {

      Log.e(TAG,
            tag + ":" + fn + ": Exception: " + ex.getClass().getName() + "\n\tMessage: " + ex.getMessage() + "\n\tLocalized Message: "
                  + ex.getLocalizedMessage() + "\n\tCause: " + ex.getCause() + "\n\tString: " + ex.toString());
   }

   /**
    * Null is returned unchanged. For example "/a" becomes "/a/", and "/a/" stays as it is.
    */
   public static String addTrailingSlash(String path)
   {
      if (path != null && !path.endsWith(File.separator))
      {
         // make the last character the slash
         path += File.separator;
      }

      return path;
   }
   
   /**
    * Removes only one separator: "/a//" becomes "/a/", and "/" becomes "".
    */
   public static String removeTrailingSlash(String path)
   {
	  if (path == null) return path;
	  
      if (path.endsWith(File.separator))
      {
         // remove the last character
    	  int index = path.length() - File.separator.length();
    	  path = path.substring(0, index);
      }

      return path;
   }

   /**
    * Removes only one leading separator.
    */
   public static String removeLeadingSlash(String path)
   {
	  if (path == null) return path;

	  if (path.startsWith(File.separator))
	  {
		  path = path.substring(File.separator.length());
	  }

	  return path;
   }

   public static String getExternalStorageRoot() { return m_localExternalStorageRoot; }

   public static String getEmmcRoot() { return m_localEmmcRoot; }

   /**
    * Creates the folder on every call if it is missing. mkdirs returns true only when it created
    * something, so the .nomedia marker is written only on first creation.
    */
   public static String getLocalPrivateRoot(Context context)
   {
      String localPrivateRoot = getExternalStorageRoot() + "Android/data/" + context.getPackageName() + "/files/";

      // create the path
      if (new File(localPrivateRoot).mkdirs())
      {
         // mildly notify other media scanners to not scan from this folder to prevent media players from adding
         // our sound and images to user managed collections
         createNomedia(localPrivateRoot, false);
      }

      return localPrivateRoot;
   }

   public static String getServerFileCacheFolder()
   {
      String localServerCacheRoot = getExternalStorageRoot() + "webroot/servercache/";
      if (new File(localServerCacheRoot).mkdirs())
      {
         // mildly notify other media scanners to not scan from this folder
         createNomedia(localServerCacheRoot, false);
      }

      return localServerCacheRoot;
   }
   
   /**
    * Deletes plain files in the cache folder that are empty or were last modified before now minus
    * the retention period. Subfolders are left alone. A retention of 0 deletes every file older
    * than the current millisecond.
    */
   public static void clearRemoteFileCacheFolder(long numMsToRetainCachedFiles)
   {
      String localCacheFolder = SyncUtils.getServerFileCacheFolder();

      try
      {
         long currentTimeInMs = (new Date()).getTime();
         File localCacheDir = new File(localCacheFolder);
         
         File[] children = localCacheDir.listFiles();
         // listFiles gives null when the folder cannot be listed; nothing is deleted then.
         if (null != children)
         {
            for (int i = 0; i < children.length; i++)
            {
               if (children[i].isFile())
               {
                  // Zero-length files are deleted whatever their age. This includes the empty
                  // .nomedia marker, which is why the marker is recreated after the loop.
                  if (children[i].length() == 0 || children[i].lastModified() < (currentTimeInMs - numMsToRetainCachedFiles))
                  {
                     Log.v(TAG, "Deleting file from sync cache: " + children[i].getName());
                     children[i].delete();
                  }
               }
            }
         }
      }
      catch (Exception e)
      {
         Log.e(TAG, "Failed to clear sync cache", e);
      }

      // mildly notify other media scanners to not scan from this folder
      createNomedia(localCacheFolder, false);
   }
   
   /**
    * Determines if this file should be excluded from upload.  We will exclude
    * files that are from the Webroot directories, hidden files and folders, and files that are of the wrong type.
    * 
    * @param  localFilePath      path to the local file
    * @param  mimeTypePrefix     the file's mime type must start with this string
    * 
    * @return true if the file should be excluded from upload (eg, is in the wrong folder or file type)
    */
   public static boolean excludeFromUpload(Context context, String localFilePath, String mimeTypePrefix)
   {
      if (localFilePath.startsWith(SyncUtils.getLocalPrivateRoot(context)))
      {
         // do not take files from our private folder
         return true;
      }
      else if(localFilePath.startsWith(SyncUtils.getServerFileCacheFolder()))
      {
         // do not take files from our cache folder
         return true;
      }
      else if (localFilePath.startsWith("/mnt/sdcard/webroot/"))
      {
         // do not take files from the folder on the sdcard where we put our content
         return true;
      }
      else if (localFilePath.startsWith("/mnt/sdcard/MP3/"))
      {
         return true;
      }
      else if (localFilePath.startsWith("/mnt/emmc/MP3/"))
      {
         return true;
      }
      else if (localFilePath.contains("/.")) //Skip filenames starting with . and folders starting with .
      {
         return true;
      }
      else if (!getMimeTypeFromExtension(localFilePath).startsWith(mimeTypePrefix))
      {
         //File type not supported 
         return true;
      }

      //All the above conditions failed, don't exclude it from upload.
      return false; 
   }

   /**
    * Any failure is ignored. createNewFile leaves an existing marker untouched.
    */
   public static void createNomedia(String localFolderPath, boolean createDirectoryIfNotCreated)
   {
      try
      {
         // ensure the folder path ends with the separator
         localFolderPath = addTrailingSlash(localFolderPath);
   
         if (createDirectoryIfNotCreated)
         {
            // if the directory does not exist then create it
            File testFolder = new File(localFolderPath);
            testFolder.mkdirs();
         }
   
         // mildly notify other media scanners to not scan from this folder to prevent media players from adding
         // our sound and images to user managed collections
         new File(localFolderPath + ".nomedia").createNewFile();
      }
      catch (Exception e)
      {
         // eat the exception because this is a feature for media scanners and is not critical
      }
   }

   /**
    * Parses an ISO 8601 date and time that ends with "Z" or a "+hh:mm" / "-hh:mm" zone offset,
    * with or without milliseconds. Strings shorter than 20 characters are not parsed.
    * 
    * @param dateStr
    * @return the parsed date, or null if it cannot be parsed
    */
   public static Date parseISO8601Date(String dateStr)
   {
      // null or any unparseable date gives null
      Date result = null;

      // Strings shorter than 20 characters give null without being parsed.
      if (dateStr!=null && dateStr.length() >= 20)
      {
          // replace the "Z" (UTC) or prefix the zone offset with "GMT"
          // to convert to parseable format
          if(dateStr.endsWith("Z"))
          {
              // "Z" becomes "GMT-00:00", so both forms end in a "GMT" zone that the "z" pattern
              // accepts.
              dateStr = dateStr.substring(0, (dateStr.length()-1)) + "GMT-00:00";
          }
          else
          {
              //the zone offset is 6 characters: +05:00
              int inset = 6;
              // For example "2012-08-05T20:44:00.000+05:00" (29 characters) becomes
              // "2012-08-05T20:44:00.000GMT+05:00".
              int tzinfo = dateStr.length() - inset;
              String datetime = dateStr.substring(0, tzinfo);
              String tz = "GMT" + dateStr.substring(tzinfo);
              dateStr = datetime + tz;
          }
          
          try
          {
             //Based on the date string match the formatter
             if (dateStr.length() == 32)
             {
                // 32 characters means a 23-character date with milliseconds plus the 9-character
                // "GMT+hh:mm". Any other length is parsed without milliseconds. SimpleDateFormat
                // keeps mutable state, so each call builds its own.
                result = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz")).parse(dateStr);
             }
             else
             {
                result = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz")).parse(dateStr);
             }
          }
          catch (Exception e) {}
      }
      
      return result;
   }
   
   public static String convertDateToYYYYMMDDhhmmss(Date date)
   {
      // Formats in the default time zone, for example "20120805204400". Null gives null.
      return date == null ? null : String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", date);
   }
   
   public static String millisecondsToYYYYMMDDhhmmss(long millis)
   {
      return String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", new Date(millis));
   }
   
   /**
    * Converts date in YYYYMMDDhhmmss format to java Date
    * 
    * @param dateStr
    * @return the parsed date, or null if dateStr is null or cannot be parsed
    */
   public static Date convertYYYYMMDDhhmmssToDate(String dateStr)
   {
      try
      {
         // The string is read in the default time zone. Null or text that does not parse gives
         // null.
         return dateStr == null ? null : (new SimpleDateFormat("yyyyMMddHHmmss")).parse(dateStr);
      }
      catch (Exception e) {}
      
      return null;
   }
   
   /**
    * Converts a "/Date(millisecondsSinceEpoch)/" string to java Date
    * 
    * @param jsonDateString
    * @return  Date object representation, or null if jsonDateString cannot be parsed
    */   
   public static Date jsonUtcDateToLocalDate(String jsonDateString)
   {
      // A null input throws inside the try, so it also gives null.
      Date result = null;

      try
      {
         // match for /Date(millisecondsSinceEpoch)/ using regex
         if (jsonDateString.matches("\\/Date\\((-?\\d+)\\)\\/"))
         {
            // just grab the milliseconds
            String millisecondsSinceEpoch = jsonDateString.replaceAll("^/Date\\(", "");
            // For example "/Date(1500)/" yields "1500", which is 1500 ms after the epoch. A value
            // too large for a long fails parseLong and gives null.
            millisecondsSinceEpoch = millisecondsSinceEpoch.substring(0, millisecondsSinceEpoch.indexOf(")"));
            
            long millisecond = Long.parseLong(millisecondsSinceEpoch);
            result = new Date(millisecond);  
        }
      }
      catch (Exception e) {}
      
      return result;
   }
   
   /**
    * Converts a "/Date(millisecondsSinceEpoch)/" string to a local timestamp
    * 
    * @param jsonDateString
    * @return Return "yyyyMMddHHmmss" (local time), or null if it cannot be parsed
    */
   public static String jsonUtcDateToLocalTimestamp(String jsonDateString)
   {
      return convertDateToYYYYMMDDhhmmss(jsonUtcDateToLocalDate(jsonDateString));
   }
   
   /**
    * Copies the contents of srcFile into dstFile
    * 
    * @param srcFile   The file to clone
    * @param dstFile   The destination File path to copy
    * @return indicates success.
    */
   public static boolean copyFile(File srcFile, File dstFile)
   {
      FileInputStream src = null;
      FileOutputStream dst = null;
      try
      {
         src = new FileInputStream(srcFile);
         dst = new FileOutputStream(dstFile);
         
         int len;
         byte[] buf = new byte[4096];
         // read returns -1 at end of stream, which ends the loop.
         while ((len = src.read(buf)) > 0)
         {
            dst.write(buf, 0, len);
         }
         
         src.close();
         dst.close();
         
         return true;
      }
      catch (Exception e)
      {
         return false;
      }
      finally
      {
         try { if (src != null) src.close(); } catch (Exception e) {}
         try { if (dst != null) dst.close(); } catch (Exception e) {}
      }
   }
   
   /**
    * Deletes a file or directory and all files in the directory hierarchy
    * @param path
    * @return  true if all files and directories under the path were deleted
    */
   public static boolean deleteFileOrDirectoryRecursively(File path)
   {
      // A directory can only be deleted once it is empty, so its contents go first. A failure does
      // not stop the walk; it only makes the result false. A path that does not exist also gives
      // false.
      boolean success = true;
      
      if (path.isDirectory())
      {
        File[] directoryFiles = path.listFiles();
        
        if (directoryFiles != null)
        {
           for (File directoryFile : directoryFiles)
           {
              if (directoryFile.isDirectory())
              {
                 if (!deleteFileOrDirectoryRecursively(directoryFile)) 
                 {
                    success = false;
                 }
              }
              else
              {
                 if (!directoryFile.delete()) success = false;
              }
           }
        }
      }
      
      if (!path.delete())
         success = false;
      
      return success;
   }
   
   /**
    * "/a/b/c.txt" gives "/a/b", and "/a/b/" gives "/a". A name with no separator gives null.
    */
   public static String extractParentPathFromPath(String pathWithFilename)
   {
	  if (pathWithFilename == null) return null;
	  
      // trim the trailing slash if we have one
      String fixedPathWithFilename = removeTrailingSlash(pathWithFilename);      

      // get the index of the last path separator
      int iSepIndex = fixedPathWithFilename.lastIndexOf(File.separator);
      if (iSepIndex < 0) return null;
      // A file directly under the root keeps "/" as its parent instead of "".
      if (iSepIndex == 0) iSepIndex = 1;
      
      String pathOnly = fixedPathWithFilename.substring(0, iSepIndex);
      return pathOnly;
   }

   public static String getMimeTypeFromExtension(String path)
   {
	  String type = null;
	   
      // lookup the MimeType for the localFilePath
      int dotIndex = (null == path ? -1 : path.lastIndexOf('.'));
      // The dot must come after index 0, so names with no dot, or with only a leading dot, get the
      // default type. The extension is lowercased before lookup.
      if (0 < dotIndex)
      {
         String extension = path.substring(dotIndex + 1).toLowerCase();
         
         if ("jpeg".equals(extension))
         {
            // treat .jpeg as an image
            type = "image/*";
         }
         else
         {
            // use the mime type map to automatically parse it
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
         }
      }

      if (null == type)
      {
         // make the default to be application/*
         type = "application/*";
      }

      return type;
   }
   
   // Get the file extension
   // Example extractFileExtension("garbage.mp3"); returns mp3
   public static String extractFileExtension(String path)
   {
      int dotIndex = (null == path ? -1 : path.lastIndexOf('.'));
      // Returns "" when there is no dot or the dot is at index 0. The case of the extension is
      // kept.
      return 0 < dotIndex ? path.substring(dotIndex + 1) : "";
   }
   
   public static String extractFileName(String path)
   {
      
      // Null gives "". A path ending in a separator also gives "".
      if (path == null)
        path = "";
      
      // check whether the path contains a separator
      int iSepIndex = path.indexOf(File.separator);
      if (0 <= iSepIndex)
      {
         // get the index of the last path separator
         iSepIndex = path.lastIndexOf(File.separator);
         
         // get the filename
         path = path.substring(iSepIndex + 1);
      }
      
      return path;
   }
   
   public static String extractFilePath(String path)
   {
      // get the file path
      path = extractParentPathFromPath(path);
      // Gives "" where extractParentPathFromPath would give null.
      if (null == path) { path = ""; }
      
      return path;
   }
   
   /**
    * Indicates if the link points to a local file or a server url
    * 
    * @param linkORpath
    * @return true if the link points to a local file.
    */
   public static boolean isLocalFile(String linkORpath)
   {
      // Only absolute paths count as local; any other string, or null, is treated as a server
      // link.
      return linkORpath == null ? false : linkORpath.startsWith(File.separator);
   }
   
   private static final String UNITS_GB = "GB";
   private static final String UNITS_MB = "MB";
   private static final String UNITS_KB = "KB";
   private static final String UNITS_BS = "Bytes";
   
   private static final String UNITS_1B = "1 Byte";
   
   /**
    * Given a number of bytes determine the best units
    * (GB, MB, KB, or bytes) for non zero numbers. 
    * 
    * @param noOfBytes   number of bytes
    * @return  String representing unit
    */
   public static String getBestUnitForBytes(long noOfBytes)
   {
      // Zero and negative sizes stay in bytes.
      String unit = UNITS_BS;

      if (noOfBytes >= 1024 * 1024 * 1024)
      {
         // no of bytes exceeds GB's threshold, use GB
         unit = UNITS_GB;
      }
      else if(noOfBytes >= 20 * 1024 * 1024 )
      {
         // bytes are too big use MB
         unit = UNITS_MB;
      }
      else if(noOfBytes >= 1024)
      {
         // bytes are too big use KB
         unit = UNITS_KB;
      }
      
      return unit;         
   }
   
   /**
    * Returns the number of bytes associated with a particular unit
    * @param unit  should be UNITS_GB, UNITS_MB, UNITS_KB or UNITS_BS
    * @return number of bytes associated with a unit kb = 1024, mb = 1024*1024, bs = 1, and 1 for all other units
    */
   public static Integer getSizeOfUnit(String unit)
   {
      if (unit.compareTo(UNITS_GB) == 0)
      {
          return 1024*1024*1024;
      }
      else if (unit.compareTo(UNITS_MB) == 0)
      {
          return 1024*1024;          
      }
      else if(unit.compareTo(UNITS_KB) == 0)
      {
          return 1024;
      }
      else if (unit.compareTo(UNITS_BS) == 0)
      {
          return 1;
      }
      
      // should never get here, default to byte
      return 1;                    
   }
   
   /** Formats and returns last modified date
    * 
    * @param lastModified File's last modified time stamp in the YYYYMMDDhhmmss format
    * @return String representing date time. 
    */
   public static String formatLastModified(String lastModified)
   {      
       // A null or unparseable timestamp gives "".
       String result="";
       
       try
       {
           Date lm = new SimpleDateFormat("yyyyMMddHHmmss").parse(lastModified);
           //08/05/12 08:44:00 PM
           result = String.format("%1$tD %1$tr", lm);               
       }
       catch (Exception e){}
       
       return result;               
   }
   
   /**
    * Formats file's size in bytes to display size in the appropriate units.  File sizes
    * less than 1KB are shown in bytes.
    * 
    * @param fileSize   Size in bytes
    * @return A string representing a rounded amount of the size along with the unit used.
    */
   public static String formatSize(String fileSize)
   {
      // For example "1536" gives "1.50 KB", "1" gives "1 Byte", "0" gives "0 Bytes", and a
      // non-number gives "". %.2f follows the default locale's decimal separator.
      String result = "";
      
      try
      {
         // Now get the file length
         long fileLength = Long.parseLong(fileSize);
         
         if (fileLength >= 1024 * 1024 * 1024)
         {
            result = String.format("%.2f %s", fileLength/(1024f*1024f*1024f), UNITS_GB);
         }
         else if (fileLength >= 1024 * 1024)
         {
            result = String.format("%.2f %s", fileLength/(1024f*1024f), UNITS_MB);
         }
         else if (fileLength >= 1024)
         {
            result = String.format("%.2f %s", fileLength/(1024f), UNITS_KB);
         }
         else if (fileLength == 1)
         {
            result =  UNITS_1B;
         }
         else
         {
            result = String.format("%d %s", fileLength, UNITS_BS);
         }
      }
      catch (Exception e){}
      
      return result;            
   }
   
   /**
    * To compare the time stamp of the remote file modification time in YYYYMMDDhhmmss format vs the local file, in whole seconds
    *    
    * @param remoteFileModificationTime Server file's modification time stamp in the YYYYMMDDhhmmss format
    * @param localFile The local file
    * @return less than 0 if the remote file is older, ==0 if modified time is equal, and > 0 if remote file as newer
    */
   public static int compareTimestamps(String remoteFileModificationTime, File localFile)
   {
      Date dRTS = SyncUtils.convertYYYYMMDDhhmmssToDate(remoteFileModificationTime);
      //If the parse fails, use the current time
      if (dRTS == null) dRTS = new Date();
      
      return compareTimestamps(dRTS.getTime(), localFile);
   }
   
   /**
    * To compare the time stamp of the remote file modification time in milliseconds vs the local file, in whole seconds
    *    
    * @param remoteFileModificationTimeInMilliseconds
    * @param localFile
    * 
    * @return less than 0 if the remote file is older, ==0 if modified time is equal, and > 0 if remote file as newer
    */
   public static int compareTimestamps(long remoteFileModificationTimeInMilliseconds, File localFile)
   {
      // Both sides are truncated to whole seconds. For example a server time of 1001 s against a
      // local 1002 s compares equal, while 1000 s against 1001 s gives -1.
      long serverSeconds = remoteFileModificationTimeInMilliseconds/1000;
      long localSeconds = localFile.lastModified()/1000;
      
      if (serverSeconds%2 > 0)
      {
         //The server file uses an odd number of seconds, so the timestamp may not have been preserved exactly.
         //In this case assume the files are in sync if they are at most one second apart.
         long diff = serverSeconds-localSeconds;
         if (-1 <= diff && diff <= 1) return 0;
      }
      
      //Otherwise compare them directly
      return (serverSeconds < localSeconds ? -1 : serverSeconds > localSeconds ? 1 : 0); 
   }
   
   /**
    * To compute MD5 hash of a file
    * @param file : The target file object
    *               
    * @return Return MD5 hash of a file , or an empty string if cannot compute MD5 hash
    */
   public static String computeMD5Hash(File file)
   {
      // Any failure, including a missing file, gives an empty string.
      String md5Hash="";
      InputStream fis = null;
      try 
      {
         MessageDigest md = MessageDigest.getInstance("MD5");
         fis = new FileInputStream(file);
         byte[] dataBytes = new byte[1024];
               
         int nread = 0; 
         while ((nread = fis.read(dataBytes)) > 0) 
         {
            md.update(dataBytes, 0, nread);
         };
   
         fis.close();
         byte[] mdBytes = md.digest();
   
         BigInteger bigInt = new BigInteger(1,mdBytes);
         // BigInteger drops leading zero digits, so the hex string can be shorter than 32
         // characters.
         md5Hash = bigInt.toString(16).toUpperCase();
      }
      catch (Exception ex)
      {
      }
      finally
      {
         try { if (fis != null) fis.close(); } catch (Exception e) {}
      }
      
      return md5Hash;      
   }
   
   //--// FUNCTIONS FOR PROGRESS //--//

   public interface FileProgressCallBack
   {
      /**
       * Called to update the caller of file transfer process
       * @param sum generally the total that has been transferred
       * @param max generally the maximum for the sum to reach (eg, 100%)
       * 
       * @return true the transfer should be stopped
       */
      boolean reportProgress(long sum, long max);
      
      /**
       * Called to allow the caller to indicate that the operation should be canceled
       * 
       * @return true if the operation should be canceled, false otherwise
       */
      boolean getCanceled();
   }
}
