/* Stand-in for the PagBank PlugPag SDK's exception (a payment device). */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.exception

class PlugPagException(message: String? = null) : Exception(message)
