/*
 * Stand-in for Firebase's FirebaseApp, which cannot be had here: initializeApp only records the
 * application context; no Firebase service runs behind it.
 */
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var app: FirebaseApp? = null

        /**
         * Never null here; Firebase returns null when default options are missing.
         */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            if (app == null) app = FirebaseApp(context.applicationContext)
            return app
        }
    }
}
