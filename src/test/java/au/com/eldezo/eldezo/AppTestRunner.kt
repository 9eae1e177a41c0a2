package au.com.eldezo.eldezo

import android.app.Service
import android.content.ComponentName
import android.content.Intent

import au.com.eldezo.eldezo.service.DownloadService
import au.com.eldezo.eldezo.service.PlaybackService

import org.junit.runners.model.FrameworkMethod
import org.robolectric.DefaultTestLifecycle
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycle
import org.robolectric.internal.bytecode.InstrumentationConfiguration

import java.lang.reflect.Method

import stubserver.StubServer

/**
 * Robolectric's runner with the stub portal server running: its classes stay outside the sandbox,
 * so tests and the server share one copy of its data (and of Gson, which its hooks answer in).
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {

    init {
        StubServer.start()
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
            InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("stubserver").doNotAcquirePackage("com.google.gson").build()

    override fun getTestLifecycleClass(): Class<out TestLifecycle> = AppTestLifecycle::class.java
}

/**
 * The services of the running test's app, as the host created them.
 */
val hostedServices = HashMap<Class<*>, Service>()

/**
 * The host's part before each test or start: nothing stored from an earlier run, and the app's
 * services created as a device would, so that binding to them connects.
 */
class AppTestLifecycle : DefaultTestLifecycle() {

    override fun beforeTest(method: Method) {
        super.beforeTest(method)
        resetApp()
        // a download left running by an earlier test must not hold this process-wide flag
        DownloadService::class.java.getDeclaredField("isDownloading").apply { isAccessible = true }.setBoolean(null, false)
        hostServices()
    }
}

/**
 * Creates the app's services and hands each to every bind of it, as a device does.
 */
fun hostServices() {
    val app = RuntimeEnvironment.getApplication()
    listOf(PlaybackService::class.java, DownloadService::class.java).forEach {
        val intent = Intent(app, it)
        val service = Robolectric.buildService(it, intent).create().get()
        hostedServices[it] = service
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, it), service.onBind(intent))
    }
}
