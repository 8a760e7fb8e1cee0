/* Stand-in for the PagBank PlugPag SDK's launcher deep links (a payment device): each link is kept by DeepLink. */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.deeplink

import android.content.Context
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagAppIdentification
import br.com.obnelia.pagseguro.plugpagservice.wrapper.deeplink.enums.DeepLink

interface IWrapperDeeplink {
    fun setDeeplink(deeplink: DeepLink, uri: String)
    fun removeDeeplink(deeplink: DeepLink)
}

class LauncherDeeplink(context: Context, appIdentification: PlugPagAppIdentification) : IWrapperDeeplink {
    override fun setDeeplink(deeplink: DeepLink, uri: String) {
        deeplink.uri = uri
    }

    override fun removeDeeplink(deeplink: DeepLink) {
        deeplink.uri = null
    }
}
