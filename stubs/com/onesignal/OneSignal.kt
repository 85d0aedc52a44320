// Stand-in for the OneSignal push SDK, whose real client reports to OneSignal's servers, which
// can't be reached here. It keeps what it was given (app id, external id, e-mail, SMS number) so
// that it can be read back; nothing is sent anywhere.
package com.onesignal

import android.content.Context

object OneSignal {
    var appId: String? = null
        private set
    var externalId: String? = null
        private set

    fun initWithContext(context: Context, appId: String) {
        this.appId = appId
    }

    /** Logs the user in under externalId; the SDK needs initWithContext first. */
    fun login(externalId: String) {
        checkNotNull(appId) { "initWithContext must be called before login" }
        this.externalId = externalId
    }

    object User {
        val emails = mutableListOf<String>()
        val smsNumbers = mutableListOf<String>()

        fun addEmail(email: String) {
            emails += email
        }

        fun addSms(smsNumber: String) {
            smsNumbers += smsNumber
        }
    }
}
