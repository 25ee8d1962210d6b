/*
 * Update details: version number, download URL and expected MD5 hash.
 */
package com.wellavia.lsbz.net

data class AppVersionDataObj(val v: Int, val url: String, val md5: String)
