/* Stand-in for the PagBank PlugPag SDK's NFC result types (a payment device). */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.data.result

class PlugPagNFCInfosResult(val result: Int)

class PlugPagNFCInfosResultDirectly(val result: Int)
