/*
 * The README's example: an app logging through the library, with the stand-in logger app from
 * stubs/ installed. Run it with: mvn test -Dtest=LoggerExample
 */
import android.content.Context;

import com.qihoo.kidwatch.logger.QihooLoggerManager;
import com.qihoo.kidwatch.logger.QihooLoggerProvider;
import com.qihoo.kidwatch.logger.QihooLoggerService;
import com.qihoo.utils.common.LogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggerExample {

	@Test
	public void logFromAnApp() throws Exception {
		// The host's part: installing the logger app registers its provider.
		Robolectric.setupContentProvider(QihooLoggerProvider.class, QihooLoggerManager.LOG_AUTHORITY);

		// The app's part.
		Context context = RuntimeEnvironment.getApplication();
		QihooLoggerManager.getDefault().init(context);
		LogUtil.e(QihooLoggerManager.LOGTAG_MODULE_WIFI, "scan failed");
		LogUtil.d(QihooLoggerManager.LOGTAG_MODULE_GPS, "fix ok", true);
		QihooLoggerManager.getDefault().recordQihooBehavior(QihooLoggerManager.BEHAVIOR_CAMERA, 1);

		File log = new File(context.getFilesDir(), QihooLoggerService.LOG_FILE);
		System.out.print(new String(Files.readAllBytes(log.toPath())));
		QihooLoggerManager.getDefault().release(context);
	}
}
