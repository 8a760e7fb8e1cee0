/*
 * Registers, then clears, a launcher deep link for the DeepLink.SELL entry through
 * IWrapperDeeplink. Each function builds its own PlugPagAppIdentification and LauncherDeeplink
 * from the given Context. Because the two share no state, they can be called in any order. Only
 * PlugPagException is caught, so anything else reaches the caller.
 */
package br.com.obnelia.pagseguro.samples.wrapper.deeplink

import android.content.Context
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagAppIdentification
import br.com.obnelia.pagseguro.plugpagservice.wrapper.deeplink.IWrapperDeeplink
import br.com.obnelia.pagseguro.plugpagservice.wrapper.deeplink.LauncherDeeplink
import br.com.obnelia.pagseguro.plugpagservice.wrapper.deeplink.enums.DeepLink
import br.com.obnelia.pagseguro.plugpagservice.wrapper.exception.PlugPagException

/**
 * Set deep link
 */
fun setDeepLinkSample(context: Context) {
    val appId = PlugPagAppIdentification(context)
    // Typed as the IWrapperDeeplink interface, so only setDeeplink and removeDeeplink are reached
    // through it.
    val deeplinkWrapper: IWrapperDeeplink = LauncherDeeplink(context, appId)

    try {
        val deeplink = DeepLink.SELL

        val uri = "app://home"

        deeplinkWrapper.setDeeplink(deeplink, uri)
    } catch (e: PlugPagException) {

    }
}

/**
 * Remove deep link
 */
fun removeDeeplinkSample(context: Context) {
    val appId = PlugPagAppIdentification(context)
    val deeplinkWrapper: IWrapperDeeplink = LauncherDeeplink(context, appId)

    try {
        val deeplink = DeepLink.SELL

        deeplinkWrapper.removeDeeplink(deeplink)
    } catch (e: PlugPagException) {

    }
}
