/*
 * Runs DownloadManager against a JDK HttpServer on the loopback interface that serves a fixed PDF
 * body at one path. Each test starts a download with onDownloadStart and polls the notification
 * shadow until the expected completion or failure text is the newest notification. It then checks
 * which viewer activity, if any, was started on the main looper. The server is created before
 * every test and stopped after it, so each test gets its own port.
 */
package com.obdator.security.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A download link is fetched, announced in a notification and opened in a viewer. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest
{
   private static final byte[] BODY = "%PDF-1.4 report".getBytes();
   private HttpServer m_server;
   private String m_base;

   @Before
   public void startServer() throws Exception
   {
      // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default; the
      // real port is read back once the server is bound.
      m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      m_server.createContext("/files/report.pdf", exchange -> {
         // Passing the exact length makes the response fixed-length, so exactly BODY.length bytes
         // follow.
         exchange.sendResponseHeaders(200, BODY.length);
         OutputStream out = exchange.getResponseBody();
         out.write(BODY);
         out.close();
      });
      m_server.start();
      m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();
   }

   @After
   public void stopServer()
   {
      m_server.stop(0);
   }

   /**
    * Polls up to 500 times with 20 ms sleeps, about ten seconds, idling the main looper each round
    * so notifications posted to it are delivered; it returns null on timeout, so the caller's
    * assertNotNull fails.
    */
   private static Notification lastNotification(Application app, String text) throws Exception
   {
      NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      for (int i = 0; i < 500; i++)
      {
         shadowOf(Looper.getMainLooper()).idle();
         List<Notification> all = shadowOf(nm).getAllNotifications();
         // Only the newest notification is compared, so the match holds once the expected text is
         // the latest one posted.
         if (!all.isEmpty() && text.equals(shadowOf(all.get(all.size() - 1)).getContentText().toString()))
            return all.get(all.size() - 1);
         Thread.sleep(20);
      }
      return null;
   }

   @Test
   public void fileIsFetchedAndOpenedInViewer() throws Exception
   {
      Application app = RuntimeEnvironment.getApplication();
      // the download's thread hands the viewer to the UI thread through this handler
      final CountDownLatch viewerPosted = new CountDownLatch(1);
      // Every send and post on a Handler goes through sendMessageAtTime, so the latch opens on the
      // first message queued from the download thread; it counts down after super, so that message
      // is already queued.
      Handler ui = new Handler(Looper.getMainLooper())
      {
         @Override
         public boolean sendMessageAtTime(Message msg, long uptimeMillis)
         {
            boolean queued = super.sendMessageAtTime(msg, uptimeMillis);
            viewerPosted.countDown();
            return queued;
         }
      };
      new DownloadManager(app, ui)
            .onDownloadStart(m_base + "/files/report.pdf", "test", null, "application/pdf", BODY.length);

      // await returns false after 60 seconds without a message, failing the test instead of
      // hanging.
      assertTrue(viewerPosted.await(60, TimeUnit.SECONDS));
      assertNotNull(lastNotification(app, app.getString(com.obdator.security.R.string.browser_download_body_complete)));
      // The queued message runs only when the main looper idles, and that is when the viewer
      // activity is started.
      shadowOf(Looper.getMainLooper()).idle();
      Intent view = shadowOf(app).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals("application/pdf", view.getType());
      File file = new File(view.getData().getPath());
      assertEquals("report.pdf", file.getName());
      assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
   }

   @Test
   public void failedFetchIsReportedAndOpensNothing() throws Exception
   {
      Application app = RuntimeEnvironment.getApplication();
      // No context covers this path, so the JDK server answers 404 and the download fails.
      new DownloadManager(app, new Handler(Looper.getMainLooper()))
            .onDownloadStart(m_base + "/files/missing.pdf", "test", null, "application/pdf", 0);

      assertNotNull(lastNotification(app, app.getString(com.obdator.security.R.string.browser_download_body_failed)));
      // A failed fetch posts no viewer, so no activity is started.
      assertNull(shadowOf(app).getNextStartedActivity());
   }
}
