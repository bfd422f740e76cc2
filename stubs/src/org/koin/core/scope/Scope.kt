// Stand-in for Koin 1.0's API as this app calls it (Koin 1.0 is not served here); a small working container.
package org.koin.core.scope

/** Type only: scopes are not supported; a request's scope is ignored. */
class Scope
