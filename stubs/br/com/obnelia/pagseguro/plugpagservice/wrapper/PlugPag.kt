/*
 * Stand-in for the PagBank PlugPag terminal SDK (a payment device), with only the members this
 * project calls. doPayment declines unless a test approves it through PlugPag.approvePayments;
 * the NFC calls work on one in-memory card shared by every instance.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper

import android.content.Context
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagBeepData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagLedData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagNFCAuth
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagNFCAuthDirectly
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagSimpleNFCData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.result.PlugPagNFCInfosResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.result.PlugPagNFCInfosResultDirectly
import java.util.concurrent.ConcurrentHashMap

interface IPlugPagWrapper {
    fun doPayment(paymentData: PlugPagPaymentData): PlugPagTransactionResult
    fun abort()
    fun getNFCInfos(cardType: Int): PlugPagNFCInfosResult
    fun startNFCCardDirectly(): Int
    fun stopNFCCardDirectly(): Int
    fun authNFCCardDirectly(data: PlugPagNFCAuth, timeout: Int = 0): Int
    fun writeToNFCCardDirectly(data: PlugPagSimpleNFCData): Int
    fun readNFCCardDirectly(data: PlugPagSimpleNFCData): PlugPagNFCResult
    fun abortNFC(): PlugPagNFCResult
    fun detectNfcCardDirectly(cardType: Int, timeout: Int): PlugPagNFCInfosResultDirectly
    fun detectNfcRemoveDirectly(data: PlugPagNFCDetectRemoveCard): Int
    fun apduCommand(command: ByteArray, responseLength: Int): ByteArray
    fun readFromNFCCard(data: PlugPagNearFieldCardData): PlugPagNFCResult
    fun writeToNFCCard(data: PlugPagNearFieldCardData): PlugPagNFCResult
    fun justAuthNfcDirectly(data: PlugPagNFCAuthDirectly): Int
    fun beep(data: PlugPagBeepData): Int
    fun setLed(data: PlugPagLedData): Int
    fun incrementNfcValue(block: Byte, value: ByteArray): Int
    fun decrementNfcValue(block: Byte, value: ByteArray): Int
    fun restoreAndTransferNfcValue(sourceBlock: Byte, destinationBlock: Byte): Int
}

class PlugPag(context: Context) : IPlugPagWrapper {
    companion object {
        /** Set only by a test's own call: the terminal then approves. */
        @Volatile
        var approvePayments = false
        private val card = ConcurrentHashMap<Int, ByteArray>()
        private const val OK = 0
    }

    /**
     * Ignores every field of paymentData; the real SDK runs the sale on the terminal and reports
     * its outcome.
     */
    override fun doPayment(paymentData: PlugPagPaymentData) =
        if (approvePayments) PlugPagTransactionResult(OK, "Transação aprovada")
        else PlugPagTransactionResult(-1, "Transação não autorizada")

    override fun abort() {}
    override fun getNFCInfos(cardType: Int) = PlugPagNFCInfosResult(OK)
    override fun startNFCCardDirectly() = OK
    override fun stopNFCCardDirectly() = OK
    override fun authNFCCardDirectly(data: PlugPagNFCAuth, timeout: Int) = OK
    override fun writeToNFCCardDirectly(data: PlugPagSimpleNFCData): Int {
        // Keys the bytes by slot alone, ignoring cardType, and stores a copy; the real SDK writes
        // them to the physical card.
        card[data.slot] = data.value.copyOf()
        return OK
    }
    /**
     * An unwritten slot gives null data; the real SDK reads the card present at the terminal.
     */
    override fun readNFCCardDirectly(data: PlugPagSimpleNFCData) = PlugPagNFCResult(OK, card[data.slot])
    override fun abortNFC() = PlugPagNFCResult(OK)
    override fun detectNfcCardDirectly(cardType: Int, timeout: Int) = PlugPagNFCInfosResultDirectly(OK)
    override fun detectNfcRemoveDirectly(data: PlugPagNFCDetectRemoveCard) = OK
    /**
     * Always empty, whatever responseLength is; the real SDK returns the card's reply to the
     * command.
     */
    override fun apduCommand(command: ByteArray, responseLength: Int) = ByteArray(0)
    override fun readFromNFCCard(data: PlugPagNearFieldCardData) = PlugPagNFCResult(OK)
    override fun writeToNFCCard(data: PlugPagNearFieldCardData) = PlugPagNFCResult(OK)
    override fun justAuthNfcDirectly(data: PlugPagNFCAuthDirectly) = OK
    override fun beep(data: PlugPagBeepData) = OK
    override fun setLed(data: PlugPagLedData) = OK
    override fun incrementNfcValue(block: Byte, value: ByteArray) = OK
    override fun decrementNfcValue(block: Byte, value: ByteArray) = OK
    override fun restoreAndTransferNfcValue(sourceBlock: Byte, destinationBlock: Byte) = OK
}

class PlugPagPaymentData(
    val type: Int,
    val amount: Int,
    val installmentType: Int,
    val installments: Int,
    val userReference: String
)

class PlugPagTransactionResult(val result: Int?, val message: String?)

class PlugPagAppIdentification(context: Context)

class PlugPagNFCResult(val result: Int, val data: ByteArray? = null)

class PlugPagNearFieldCardData

enum class PlugPagNearFieldRemoveCardType { REMOVE }

class PlugPagNFCDetectRemoveCard(val type: PlugPagNearFieldRemoveCardType, val cardId: Byte)
