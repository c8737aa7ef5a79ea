package com.elvarex.cloudstream3.services

import android.app.Service
import android.content.Intent
import android.os.IBinder

class PackageInstallerService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
