package com.obdator.engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/**
 * Engine tests start behind the licence gate (the engine initialized, as the program does), with
 * definitions downloaded from the definitions stand-in.
 */
public abstract class EngineTestSupport {
	/** The content of the file the stand-in's checksum definition names. */
	static final String PAYLOAD = "obdator test threat\n";

	static DefinitionsServer s_definitionsServer;
	Context m_context;

	@BeforeClass
	public static void startDefinitionsServer() throws Exception {
		// The JVM has no AES/CBC/PKCS7Padding, which Android's providers have.
		Security.addProvider(new BouncyCastleProvider());
		s_definitionsServer = new DefinitionsServer();
	}

	@AfterClass
	public static void stopDefinitionsServer() {
		if (s_definitionsServer != null) {
			s_definitionsServer.stop();
		}
	}

	@Before
	public void updateDefinitions() throws Exception {
		m_context = RuntimeEnvironment.getApplication();
		WRLicenseManager.initialize(null);
		Definitions.setDefinitionsURL(s_definitionsServer.getDefinitionsURL());
		Definitions.updateDefinitions(m_context);
		// The engine's lists live on between tests of one run; nothing starts ignored.
		MalwareIgnoreList.clear(m_context);
	}

	@After
	public void clearFoundLists() {
		// The found lists are static: what a test found would count as threats in the next class.
		MalwareFoundAppList.clearList(m_context);
		MalwareFoundFileList.clearList(m_context);
	}

	static File plant(String relativePath, String content) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), relativePath);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("UTF-8"));
		out.close();
		return file;
	}

	/** Installs a package whose APK is a planted file. */
	void install(String packageName) throws IOException {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.sourceDir = plant("apps/" + packageName + ".apk", "apk of " + packageName).getPath();
		shadowOf(m_context.getPackageManager()).installPackage(info);
		shadowOf(m_context.getPackageManager()).setApplicationIcon(packageName,
				new BitmapDrawable(m_context.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
	}
}
