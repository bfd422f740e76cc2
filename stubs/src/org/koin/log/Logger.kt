// Stand-in for Koin 1.0's API as this app calls it (Koin 1.0 is not served here); a small working container.
package org.koin.log

interface Logger {
    fun log(msg: String)
}

/** Drops every message. */
class EmptyLogger : Logger {
    override fun log(msg: String) {}
}
