/* Stand-in for the PagBank PlugPag SDK's deep link kinds (a payment device); each keeps the link set for it in memory. */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.deeplink.enums

enum class DeepLink {
    SELL;

    @Volatile
    var uri: String? = null
}
