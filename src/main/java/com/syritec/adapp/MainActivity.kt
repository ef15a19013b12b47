/*
 * Hosts the Compose UI, where app navigation always renders and a privacy notice overlay covers it
 * until the user agrees. The flag is read from and written to Prefs under one key, and exiting
 * finishes this task's activities.
 */
package com.syritec.adapp

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.syritec.adapp.ui.navigation.AppNav
import com.syritec.adapp.ui.screens.PrivacyNoticeOverlay
import com.syritec.adapp.ui.theme.JkTheme
import com.syritec.adapp.util.Prefs

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(R.style.Theme_APP)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            JkTheme {
                // rememberSaveable keeps the flag across configuration changes, while Prefs
                // supplies its starting value on first composition.
                var agreed by rememberSaveable {
                    mutableStateOf(Prefs.getBoolean("privacy_agreed", false))
                }
                Box(Modifier.fillMaxSize()) {
                    AppNav()
                    if (!agreed) {
                        PrivacyNoticeOverlay(
                            onAgree = { Prefs.putBoolean("privacy_agreed", true); agreed = true },
                            onExit = { finishAffinity() }
                        )
                    }
                }
            }
        }
    }
}
