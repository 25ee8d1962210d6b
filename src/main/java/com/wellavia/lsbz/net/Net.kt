/*
 * API base address; only updateDomain writes it, visibly to every thread.
 */
package com.wellavia.lsbz.net

object Net {
    /** The API domain; the config's "sbu" replaces it. */
    @Volatile
    var domain = "https://api.bz.example/"
        private set

    fun updateDomain(sbu: String) {
        domain = sbu
    }
}
