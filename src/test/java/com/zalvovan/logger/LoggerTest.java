/*
 * Follows an error log through the monitoring logger. Once a session has given it the upload URL
 * and key, CoreLog.e writes the line encrypted into the _monitoringLog folder and enqueues
 * WorkManager work tagged NML. The test then runs SendLogWorker itself twice: first with a wrong
 * authentication value to see the file kept, then with the stored input to see the line reach the
 * server and the file deleted.
 */
package com.zalvovan.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.zalvovan.log.CoreLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.LogApi;
import platform.PlatformServer;
import q3.LogKeys;
import q3.SdkManager;
import zalvovan.session.ChannelResult;
import zalvovan.session.CoreTestSupport;
import zalvovan.session.Session;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void uploadLevelLogIsSavedEncryptedThenUploadedAndRemoved() throws Exception {
        PlatformServer server = PlatformServer.shared();
        Context context = RuntimeEnvironment.getApplication();
        // the session's constants give the logger its upload URL and key
        CoreTestSupport.setSessionCreated(false);
        AtomicReference<ChannelResult> result = new AtomicReference<>();
        Session.createSession2(CoreTestSupport.activity(), result::set);
        assertEquals(0, CoreTestSupport.await(result).getCode());

        String mark = UUID.randomUUID().toString();
        new CoreLog().e(mark, "E_TEST");

        File dir = new File(context.getFilesDir(), "_monitoringLog");
        long end = System.currentTimeMillis() + 20000;
        List<WorkInfo> work = Collections.emptyList();
        // Polls for up to 20 s until the work is listed and the folder holds a file; dir.list() is
        // null while the folder does not yet exist.
        while ((work.isEmpty() || dir.list() == null || dir.list().length == 0) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            work = WorkManager.getInstance(context).getWorkInfosByTag("NML").get();
        }
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        String saved = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        // The mark must not appear in the raw file, yet SdkManager.decrypt must recover it.
        assertFalse(saved.contains(mark));
        assertTrue(SdkManager.decrypt(saved).contains(mark));
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        // WorkManager runs the enqueued request's worker once a network is there; here the test runs it
        UUID id = work.get(0).getId();
        // Reads the input Data stored for this work in WorkManager's database, the same data a
        // scheduled run would get.
        Data input = Executors.newSingleThreadExecutor().submit( // Room refuses the main thread
                () -> WorkManagerImpl.getInstance(context).getWorkDatabase().workSpecDao().getWorkSpec(id.toString()).input).get();
        // an upload the server refuses keeps the log for the next run
        WorkerParameters refused = new WorkerParameters(id, new Data.Builder().putAll(input).putString(LogKeys.authenticateKey(), "wrong").build(),
                work.get(0).getTags(), new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        // A refused upload makes doWork throw IOException instead of returning a result, and the
        // saved file stays for the next run.
        assertThrows(IOException.class, () -> new SendLogWorker(context, refused).doWork());
        assertEquals(1, dir.listFiles().length);

        WorkerParameters parameters = new WorkerParameters(id, input, work.get(0).getTags(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        // doWork runs directly on this thread, so its outcome is ready when the call returns.
        ListenableWorker.Result outcome = new SendLogWorker(context, parameters).doWork();

        assertEquals(ListenableWorker.Result.success(), outcome);
        assertTrue(LogApi.monitoring(server).stream().anyMatch(line -> line.contains(mark)));
        // A successful upload deletes the saved file.
        assertEquals(0, dir.listFiles().length);
    }
}
