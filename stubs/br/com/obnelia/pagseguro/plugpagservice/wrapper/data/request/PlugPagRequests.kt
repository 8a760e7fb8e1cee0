/* Stand-in for the PagBank PlugPag SDK's request types (a payment device), as the NFC samples build them. */
package br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request

enum class EM1KeyType { TYPE_A }

class PlugPagBeepData(val frequency: Int, val duration: Int)

class PlugPagLedData(val led: Byte)

class PlugPagNFCAuth(val cardType: Int, val slot: Byte, val password: ByteArray, val keyType: EM1KeyType)

class PlugPagNFCAuthDirectly(val slot: Byte, val password: ByteArray, val keyType: EM1KeyType, val serialNumber: ByteArray)

class PlugPagSimpleNFCData(val cardType: Int, val slot: Int, val value: ByteArray)
