/*
 * Holds the app-wide platform, repository and lock; reading any of them before it is assigned
 * throws UninitializedPropertyAccessException.
 */
package com.xyz.app.platform

import com.xyz.app.data.Repository
import com.xyz.app.security.AppLock

/** App-wide singletons. */
object Xyz {
    lateinit var platform: Platform
    lateinit var repo: Repository
    lateinit var lock: AppLock

    /**
     * Every os value except "android" counts as desktop.
     */
    val isDesktop: Boolean get() = platform.os != "android"
    val device: String get() = if (isDesktop) "ordenador" else "móvil"
}
