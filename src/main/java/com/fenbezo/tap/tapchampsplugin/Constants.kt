/*
 * Groups request codes, millisecond time limits and configuration strings under nested objects.
 */
package com.fenbezo.tap.tapchampsplugin

class Constants {
    object CODES {
        const val REQUEST_CODE_USAGESTATS = 125
        const val REQUEST_CODE_DRAWOVER = 126
    }

    object TRACKING {
        /**
         * 1000 ms × 60 × 60 × 24 = 86,400,000 ms.
         */
        const val OLDER_USAGE_STATS_REPORT: Long = 1000L*60L*60L*24L //24 hrs
        const val MAX_DELAY_BETWEEN_ACTIONS: Long = 1000 * 60L; //1 min
    }

    object CRYPTO {
        const val SECRET = "YOUR_CRYPTO_SECRET"
    }

    object IPQUALITY {
        const val APIKEY = "YOUR_IPQUALITYSCORE_API_KEY"
    }
}
