package au.com.eldezo.eldezo

import android.app.Application
import android.content.IntentFilter
import android.net.ConnectivityManager

import au.com.eldezo.eldezo.apis.RequestManager
import au.com.eldezo.eldezo.receivers.WifiStateChangeReceiver
import au.com.eldezo.eldezo.utils.PreferencesHelper

import io.realm.Realm

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        PreferencesHelper.init(this)
        RequestManager.init()
        Realm.init(this)
        // Connectivity changes reach a receiver only when it is registered at run time.
        registerReceiver(WifiStateChangeReceiver(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }
}
