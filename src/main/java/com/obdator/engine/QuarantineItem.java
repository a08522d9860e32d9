/*
 * Moves a detected file, or an installed app's package file, into a quarantine directory. Each
 * quarantined item becomes one file: a two-byte big-endian header length, a JSON header of
 * metadata, then the original bytes, with the app icon saved beside it as a PNG. The two detection
 * constructors write this file through quarantineFile, and the path-only constructor reads the
 * header back through loadMetadataFromFile. With preQuarantine, the name carries a .temp suffix
 * until postQuarantine renames it away; restoreFile copies the bytes after the header back out.
 */
package com.obdator.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class QuarantineItem 
{
	/**
	 * Quarantine constructor.  Constructed from a detected item.
	 */
	protected QuarantineItem(Context context, String quarantinePath, MalwareFoundItem item) throws JSONException, IOException {
		m_context = context;
		m_malwareFoundType = item.getMalwareFoundType();
		m_quarantinePath = quarantinePath;
		m_definitionID = item.getDefinitionID();
		m_definitionMetadata = item.getDefMetadata(context);
		
	    // An installed app is copied without deleting its package file. Any other type is cast to
	    // MalwareFoundItemFile, and its file is deleted once the copy is written.
	    if (item.getMalwareFoundType() == MalwareFoundType.InstalledApp) {
	    	MalwareFoundItemApp app = (MalwareFoundItemApp)item;
	    	m_packageName = app.getPackageName();
	    	m_packageDisplayName = app.getDisplayName();
			try {
				// sourceDir is the path of the installed package file, and it is the file that
				// gets copied.
				String filePath = m_context.getPackageManager().getPackageInfo(m_packageName, 0).applicationInfo.sourceDir;
				m_originalFilePath = filePath;
		    	// The icon must be set before quarantineFile runs, because that method writes a
		    	// PNG and picks icon names only when m_icon is non-null.
		    	m_icon = toBitmapDrawable(m_context.getPackageManager().getApplicationIcon(m_packageName));
				quarantineFile(filePath, false, false);
			} catch (PackageManager.NameNotFoundException e) {
				// If the package is not found, nothing is written, and m_originalFilePath and
				// m_quarantineFilePath stay empty strings.
				e.printStackTrace();
			}
	    }
	    else {
	    	m_originalFilePath = ((MalwareFoundItemFile)item).getFilePath();
	    	quarantineFile(m_originalFilePath, true, false);
	    	
	    }
	}
	
	/**
	 * Quarantine constructor.  Constructed from a detected item.
	 */
	protected QuarantineItem(Context context, String quarantinePath, MalwareFoundItem item, boolean preQuarantine) throws JSONException, IOException {
		m_context = context;
		m_malwareFoundType = item.getMalwareFoundType();
		m_quarantinePath = quarantinePath;		
		m_definitionID = item.getDefinitionID();
		m_definitionMetadata = item.getDefMetadata(context);

	    if (item.getMalwareFoundType() == MalwareFoundType.InstalledApp) {
	    	MalwareFoundItemApp app = (MalwareFoundItemApp)item;
	    	m_packageName = app.getPackageName();
	    	m_packageDisplayName = app.getDisplayName();
			try {
				String filePath = m_context.getPackageManager().getPackageInfo(m_packageName, 0).applicationInfo.sourceDir;
				m_originalFilePath = filePath;
		    	m_icon = toBitmapDrawable(m_context.getPackageManager().getApplicationIcon(m_packageName));
				// Same as the first constructor, except quarantineFile always gets preQuarantine
				// true. The preQuarantine parameter itself is not read, so the file ends in
				// .wqf.temp until postQuarantine runs.
				quarantineFile(filePath, false, true);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	    }
	    else {
	    	m_originalFilePath = ((MalwareFoundItemFile)item).getFilePath();
	    	quarantineFile(m_originalFilePath, true, true);
	    	
	    }
	}
	
	/**
	 * Quarantine constructor.  Constructed from a previously quarantined item.
	 */
	protected QuarantineItem(Context context, String quarantinePath, String quarantineFilePath) {
		m_context = context;
		
		m_quarantineFilePath = quarantineFilePath;
		// The icon path is the quarantine name up to its last dot plus ".png", e.g.
		// "/q/app.apk.wqf" gives "/q/app.apk.png".
		m_iconPath = quarantineFilePath.substring(0, quarantineFilePath.lastIndexOf(".")) + ".png";
		m_quarantinePath = quarantinePath;
		// This is false when the file is gone, empty, unparsable or of an unknown version; callers
		// read it through getMetadataLoaded.
		m_metadataLoaded = loadMetadataFromFile();
	}
	
	/*
	 * Quarantines a given file, and updates path metadata appropriately.
	 */
	private boolean quarantineFile(String filePath, boolean deleteFile, boolean preQuarantine) throws JSONException, IOException {
		String suffix = ".wqf";
		if (preQuarantine) {
			suffix = suffix + TEMP_SUFFIX;
		}
		File file = null;
		File quarantineFile = null;
		File iconFile = null;
		try {
			file = new File(filePath);
			// The name is the directory string plus the original file name, with no separator
			// added. For example, "/q/" with "/sdcard/x.apk" gives "/q/x.apk.wqf", so
			// m_quarantinePath must end in a separator.
			quarantineFile = new File(m_quarantinePath + file.getName() + suffix);
			iconFile = new File(m_quarantinePath + file.getName() + ".png");
		
			int i = 0;
		
			// On a clash the names become x.apk_1.wqf, then x.apk_2.wqf and so on. The icon name
			// takes the same index only when there is an icon.
			while (quarantineFile.exists()) {
				i++;
				quarantineFile = new File(m_quarantinePath + file.getName() + "_" + String.valueOf(i) + suffix);		
				
				if (m_icon != null) {
					iconFile = new File(m_quarantinePath + file.getName() + "_" + String.valueOf(i) + ".png");
				}
			}
	
			Logging.d(String.format("Quarantining %s to %s", filePath, quarantineFile.getAbsolutePath()));
			m_quarantineFilePath = quarantineFile.getAbsolutePath();
			if (m_icon != null) {
				m_iconPath = iconFile.getAbsolutePath();
			}
		
			new File(m_quarantinePath).mkdirs();
			if (m_icon != null) {
				iconFile.createNewFile();
				FileOutputStream ios = new FileOutputStream(iconFile,false);
				try {
					// PNG is lossless, so Android ignores the quality argument of 0.
					m_icon.getBitmap().compress(Bitmap.CompressFormat.PNG, 0, ios);
				} 
				finally {
					ios.close();
		    	} 

			}

			quarantineFile.createNewFile();
			FileInputStream fis = new FileInputStream(file);
			try {
				FileOutputStream fos = new FileOutputStream(quarantineFile,false);

				try {
					JSONObject headerObj = new JSONObject();
					// loadMetadataFromFile reads definitionMetadata only when the version is 2.
					headerObj.put("version", 2);
					headerObj.put("type", m_malwareFoundType.toString());
					headerObj.put("originalFile", filePath);
					headerObj.put("definitionID", m_definitionID);
					
					if (m_malwareFoundType == MalwareFoundType.InstalledApp) {
						headerObj.put("packageName", m_packageName);
						headerObj.put("packageDisplayName", m_packageDisplayName);
					}
					
					if (m_definitionMetadata != null) {
						headerObj.put("definitionMetadata", m_definitionMetadata.toJSON());
					}
					
					String header = headerObj.toString();
					// The header is encoded with the platform default charset, and
					// loadMetadataFromFile decodes it with the same default.
					byte[] headerBytes = header.getBytes();
					
				        
					// Two length bytes hold at most 65535. A longer header returns false before
					// any byte is written, and the constructors ignore the result.
					if (headerBytes.length > 65535) {
						Logging.e("Quarantine file with header greater than 65535 in length found");
						return false;
					} else {
						// Writes the high byte, then the low byte. For example, 300 (0x012C) is
						// written as 0x01 then 0x2C.
						fos.write((headerBytes.length & 0xFF00) >> 8);
						fos.write(headerBytes.length & 0xFF);
						fos.write(headerBytes);
					}
					
					byte[] buf = new byte[1024];
	    			int len;
	    			
	    			while ((len = fis.read(buf)) > 0) {
	    				fos.write(buf, 0, len);
	    			}

				} finally {
					fos.close();
				}
			} finally {
				fis.close();
			}
			
			// Installed apps stop here: the package file and any found-list entry are left in
			// place.
			if (!deleteFile) {
				return true;
			}
			
			// A failed delete returns false even though the quarantine copy already exists.
			if (file.exists() && !file.delete()) {
				Logging.d(String.format("Quarantining %s to %s failed", filePath, quarantineFile.getAbsolutePath()));
				return false;
			}
			
			// The found-list entry is removed only after the original file is gone.
			MalwareFoundFileList.removeFile(m_context, filePath);
			
		} catch (FileNotFoundException e) {
			// Each exception is logged and then rethrown, so the constructor fails with it.
			Logging.e("FileNotFoundException writing quarantine file", e);
			throw e;
		} catch (IOException e) {
			Logging.e("IOException writing quarantine file", e);
			throw e;
		} catch (JSONException e) {			
			Logging.e("JSONException writing quarantine file", e);
			throw e;
		}
		
		return true;
	}
    
	/**
	 * Loads metadata lazily from Definitions by ID and caches it in m_definitionMetadata. A null
	 * or empty ID gives null. If the lookup returns null, nothing is cached, so the next call
	 * looks again.
	 */
	public DefinitionMetadata getDefMetadata(Context context) {
		DefinitionMetadata defMetadata = null;
		
		if (m_definitionID == null || m_definitionID.equals("")) {
			//No def metadata for this item, return null
		} else if (m_definitionMetadata == null) {
			//We have a def id, but we don't have def metadata imported yet.  Attempt to load from the defs file
			defMetadata = Definitions.getDefinitionMetadata(context, m_definitionID);
			m_definitionMetadata = defMetadata;
		} else {
			//We already have def metadata, return it
			defMetadata =  m_definitionMetadata;
		}	
		
		return defMetadata;
	}
	
	private final String TEMP_SUFFIX = ".temp";
	
	private String removeTempSuffix(String s)
	{
		// For example, "x.apk.wqf.temp" becomes "x.apk.wqf"; strings without the suffix come back
		// unchanged.
		if((s != null) && s.endsWith(TEMP_SUFFIX)) {
			int newlen = s.length() - TEMP_SUFFIX.length();
			s = s.substring(0, newlen);
		}
		return s;
	}
	
	// Called after quarantine has completed.
	protected void postQuarantine()
	{
		// remove temp suffix from quarantine file
		String newPath = removeTempSuffix(m_quarantineFilePath);
		File qFile = new File(m_quarantineFilePath);
		File qNewFile = new File(newPath);
		// If the rename fails, the file and m_quarantineFilePath keep the .temp name.
		if(qFile.renameTo(qNewFile)) {
			m_quarantineFilePath = newPath;
		}
	}
	
	private boolean loadMetadataFromFile() {		
		boolean loaded = false;
		Logging.d("Reading metadata for quarantine file " + m_quarantineFilePath);
		
		File quarantineFile = new File(m_quarantineFilePath);
		// Drops the last three characters and appends "png", e.g. "x.apk.wqf" gives "x.apk.png".
		File iconFile = new File(m_quarantineFilePath.substring(0, m_quarantineFilePath.length() - 3) + "png");
		
		if (iconFile.exists()) {
			m_icon = new BitmapDrawable(iconFile.getAbsolutePath());
		}
		
		if (quarantineFile.exists()) {
			FileInputStream fis = null;
			try {	
				fis = new FileInputStream(quarantineFile);
			
				// Rebuilds the big-endian length that quarantineFile wrote as two bytes.
				int headerlength = fis.read();
				headerlength <<= 8;
				headerlength += fis.read();	
				
				// An empty file reads -1 twice: -1 shifted left by 8 is -256, plus -1 gives -257.
				// That file and its icon are deleted, and loaded stays false.
				if(headerlength < 0) {
					quarantineFile.delete();
					iconFile.delete();
					
					//There's been a problem, bail out
					fis.close();					
				} else {
					byte[] headerbytes = new byte[headerlength];
					fis.read(headerbytes,0,headerlength);
					String header = new String(headerbytes);
				
					JSONObject headerObj = new JSONObject(header);
					
					// Only versions 1 and 2 are parsed; a file of any other version is not
					// loaded.
					if (headerObj.getInt("version") != 1 &&
						headerObj.getInt("version") != 2) {
						/* Encountered a quarantine file with an unrecognized header version.  Skip it.  Note that we explicitly 
						 * check for version 1 and version 2 here.
						 */
						Logging.d("Unrecognized header version in quarantine file " + m_quarantineFilePath);
						return loaded;
					} else {
						// A type name that MalwareFoundType does not contain throws
						// IllegalArgumentException, which none of the catches below handles.
						m_malwareFoundType = MalwareFoundType.valueOf(headerObj.getString("type"));
						m_originalFilePath = headerObj.getString("originalFile");
							
						if (m_malwareFoundType == MalwareFoundType.InstalledApp) {					
							m_packageName = headerObj.getString("packageName");
							m_packageDisplayName = headerObj.getString("packageDisplayName");
						}
						
						//Note: definitionID may be missing from the quarantine file headers.
						//Default to empty string.
						try {
							m_definitionID = headerObj.getString("definitionID");
						}
						catch (JSONException e) {
							// Headers without definitionID leave the ID empty, so getDefMetadata
							// returns null for this item.
							m_definitionID = "";
						}
						
						//Note: definitionMetadata will only be in the quarantine file headers for 
						//quarantine version 2.  If it doesn't exist, default to null.
						if(headerObj.getInt("version") == 2) {							
							// Version 1 headers carry no metadata, so it stays null until
							// getDefMetadata looks it up.
							if (headerObj.has("definitionMetadata")) {
								m_definitionMetadata = new DefinitionMetadata(headerObj.getJSONObject("definitionMetadata"));
							}
						}
					}
					
					//All done with the metadata, stop reading the file
					fis.close();
					
					// Only this path marks the item loaded.
					loaded = true;				
				}
			} catch (FileNotFoundException e) {
				Logging.e("FileNotFoundException reading quarantine file", e);
			} catch (IOException e) {
				Logging.e("IOException reading quarantine file", e);
			} catch (JSONException e) {
				Logging.e("JSONException reading quarantine file", e);
			} finally {
				// Closing an already closed stream has no effect, so this call is harmless after
				// the explicit closes above.
				closeQuietly(fis);
			}
		} else {
			Logging.d(String.format("Loading metadata failure: quarantine file %s no longer exists", m_quarantineFilePath));
		}

				
		return loaded;
	}

	private void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			Logging.e("IOException closing quarantine stream", e);
		}
	}

	private BitmapDrawable toBitmapDrawable(Drawable d) {
		if (d instanceof BitmapDrawable) {
			return (BitmapDrawable)d;
		}
		// Drawables with no intrinsic size report -1, and createBitmap needs positive sizes, so
		// such a drawable is drawn into a 1x1 bitmap.
		Bitmap b = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		d.setBounds(0, 0, c.getWidth(), c.getHeight());
		d.draw(c);
		return new BitmapDrawable(m_context.getResources(), b);
	}

	protected boolean getMetadataLoaded() {
		return m_metadataLoaded;
	}
	
	public String getOriginalFilePath() {
		return m_originalFilePath;
	}
	
	public String getPackageName() {
		return m_packageName;
	}
	
	public String getPackageDisplayName() {
		return m_packageDisplayName;
	}	
	
	public Drawable getIcon() {
		return m_icon;
	}	
	
	public MalwareFoundType getMalwareFoundType() {
		return m_malwareFoundType;
	}
	
	public String getDefinitionID() {
		return m_definitionID;
	}
	
	public String getQuarantineFilePath() {
		return m_quarantineFilePath;
	}
	
	protected void restoreFile() throws IOException, FileNotFoundException {
		// Restores to the path recorded at quarantine time and keeps the quarantine file.
		restoreFile(m_originalFilePath, false);
	}
	protected void restoreFile(String toFile) throws IOException, FileNotFoundException {
		restoreFile(toFile, false);
	}
	
	/**
	 * The icon file is removed only when the quarantine file was deleted and the item has an icon.
	 * The result reports only the quarantine file's deletion.
	 */
	protected boolean delete() {
		boolean success = false;
		File f = new File(m_quarantineFilePath); 
		if(f.delete()) {
			success = true;
			if (m_icon != null) {
				File iconFile = new File(m_iconPath);
				iconFile.delete();
			}
		} else {
			success = false;
		}
		return success;
	}
	
	protected void restoreFile(String toFile, boolean deleteQuarantineFile) throws IOException, FileNotFoundException {
		Logging.d("Restoring file " + toFile);
		
		File quarantineFile = new File(m_quarantineFilePath);
		File originalFile = new File(toFile);
		
		// When the target already exists, the method returns without writing anything and without
		// an error.
		if (!originalFile.exists()) {
			originalFile.getParentFile().mkdirs();
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				originalFile.createNewFile();
				fis = new FileInputStream(quarantineFile);
				fos = new FileOutputStream(originalFile);
			
				int headerlength = fis.read();
				headerlength <<= 8;
				headerlength += fis.read();
				
				// The two length bytes are already consumed, so skipping headerlength more bytes
				// lands on the original content.
				fis.skip(headerlength);
				
	            byte[] buf = new byte[1024];
	            int len;
	            while ((len = fis.read(buf)) > 0) {
	                fos.write(buf, 0, len);
	            }
	            fis.close();
	            fos.close();
	            
	            if (deleteQuarantineFile) {
	            	new File(m_quarantineFilePath).delete();
	            	// The icon path is deleted even when the item has no icon; a missing file just
	            	// makes delete return false.
	            	new File(m_iconPath).delete();
	            }
	            
	            Logging.d("Restoring file " + toFile + " successful");
	            
			} catch (FileNotFoundException e) {
				Logging.e("FileNotFoundException restoring quarantine file", e);
				throw e;
			} catch (IOException e) {
				Logging.e("IOException restoring quarantine file", e);
				throw e;
			} finally {
				closeQuietly(fis);
				closeQuietly(fos);
			}
		}
	}
	
	private MalwareFoundType m_malwareFoundType;
	/**
	 * Set only by the path-only constructor; it stays false for items built from a detection.
	 */
	private boolean m_metadataLoaded;
	/**
	 * Absolute path of the .wqf or .wqf.temp file; it stays empty until quarantine or load sets
	 * it.
	 */
	private String m_quarantineFilePath = "";
	private String m_packageName = "";
	private String m_packageDisplayName = "";
	private String m_originalFilePath = "";
	private String m_quarantinePath = "";
	private String m_iconPath = "";
	/**
	 * Null when there is no icon; this decides whether an icon file is written, named and deleted.
	 */
	private BitmapDrawable m_icon = null;
	private String m_definitionID = "";
	private DefinitionMetadata m_definitionMetadata = null;
	private Context m_context;
}
