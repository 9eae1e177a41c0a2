package au.com.eldezo.eldezo

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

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
}
