/*
 * Initializes shared singletons once per process before any activity runs: preferences, the
 * network client and the database are set up in that order on the main thread, then the traffic
 * logo view model starts on an IO coroutine.
 */
package com.syritec.adapp

import android.app.Application

import com.syritec.adapp.data.db.DatabaseManager
import com.syritec.adapp.data.network.RetrofitClient
import com.syritec.adapp.util.Prefs
import com.syritec.adapp.viewmodel.TrafficLogoViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class JkApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        RetrofitClient.init(this)
        DatabaseManager.initializeAndImport(this)
        CoroutineScope(Dispatchers.IO).launch {
            TrafficLogoViewModel.init(this@JkApplication)
        }
    }
}
