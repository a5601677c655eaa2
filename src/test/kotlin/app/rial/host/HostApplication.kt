package app.rial.host

import android.app.Application
import app.rial.standin.keystore.AndroidKeyStoreProvider
import java.security.Security

/**
 * The host's part of a Robolectric run: installs the "AndroidKeyStore" provider, as Android installs
 * its own before any app code runs.
 */
class HostApplication : Application() {
    override fun onCreate() {
        // Replaced each time: a provider left by an earlier sandbox holds that sandbox's classes.
        Security.removeProvider(AndroidKeyStoreProvider.NAME)
        Security.addProvider(AndroidKeyStoreProvider())
        super.onCreate()
    }
}
