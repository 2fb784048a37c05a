/*
 * Stand-in for the system download service of a device, where Robolectric's DownloadManager only
 * records requests: enqueue still records the request, then fetches its URI to its destination
 * off the main thread and sends ACTION_DOWNLOAD_COMPLETE with the download's id on the main looper.
 * In force for every run through src/test/resources/robolectric.properties (shadows=).
 */
package stubhost;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        final long id = super.enqueue(request);
        final ShadowRequest r = Shadow.extract(request);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File to = new File(r.getDestination().getPath());
            to.getParentFile().mkdirs();
            // The request's added headers and allowed network types are never applied to this
            // fetch, unlike the system DownloadManager, which honours them.
            try (InputStream in = new URL(r.getUri().toString()).openStream()) {
                Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                e.printStackTrace();
            }
            main.post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
        }).start();
        return id;
    }
}
