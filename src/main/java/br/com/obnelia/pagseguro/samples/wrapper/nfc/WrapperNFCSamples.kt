/*
 * Shows how the IPlugPagWrapper API handles NFC card work and reader feedback, with one standalone
 * function per operation. The operations are starting and stopping the NFC interface, detecting a
 * card or its removal, authenticating, reading and writing, raw APDU commands, value-block
 * arithmetic, beep and LED. Every function creates its own PlugPag from the given Context and
 * builds its request object before the try block. Each catches only PlugPagException, so failures
 * in construction or other exception types reach the caller. Only the SLOT_EXAMPLE constant is
 * shared between functions, and no function calls another, so the caller decides the order of
 * operations.
 */
package br.com.obnelia.pagseguro.samples.wrapper.nfc

import android.content.Context
import br.com.obnelia.pagseguro.plugpagservice.wrapper.IPlugPagWrapper
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPag
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagNFCDetectRemoveCard
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagNFCResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagNearFieldCardData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagNearFieldRemoveCardType
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.EM1KeyType
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagBeepData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagLedData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagNFCAuth
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagNFCAuthDirectly
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagSimpleNFCData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.result.PlugPagNFCInfosResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.result.PlugPagNFCInfosResultDirectly
import br.com.obnelia.pagseguro.plugpagservice.wrapper.exception.PlugPagException

/**
 * Int slot used by both PlugPagSimpleNFCData requests, in writeToNFCCardDirectlySample and
 * readNFCCardDirectlySample.
 */
private const val SLOT_EXAMPLE = 0x1C

/**
 * Get NFCs infos
 */
fun getNFCInfosSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    try {
        // The argument 4 is the same leading value given to PlugPagNFCAuth, PlugPagSimpleNFCData
        // and detectNfcCardDirectly in this file.
        val plugPagNFCInfosResult: PlugPagNFCInfosResult = plugPag.getNFCInfos(4)

        plugPagNFCInfosResult.result
    } catch (e: PlugPagException) {

    }
}

/**
 * Start NFC interface directly
 */
fun startNFCCardDirectlySample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    try {
        // Counterpart of stopNFCCardDirectlySample, but each sample builds a separate PlugPag, so
        // the two calls act through different wrapper objects.
        plugPag.startNFCCardDirectly()
    } catch (e: PlugPagException) {

    }
}

/**
 * Stop NFC interface directly
 */
fun stopNFCCardDirectlySample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    try {
        plugPag.stopNFCCardDirectly()
    } catch (e: PlugPagException) {

    }
}

/**
 * Authenticate card with timeout interval
 */
fun authNFCCardDirectlyWithTimeoutSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // The slot is a Byte for PlugPagNFCAuth, whereas PlugPagSimpleNFCData receives the Int
    // SLOT_EXAMPLE.
    val slotNumberExample = 0x00.toByte()

    // One-byte key here, while justAuthNfcDirectlySample passes a six-byte key.
    val passwordExample = byteArrayOf(0x00)

    // Arguments in order are the leading 4, slot byte, key bytes and EM1KeyType.TYPE_A, built
    // identically in authNFCCardDirectlySample.
    val data = PlugPagNFCAuth(4, slotNumberExample, passwordExample, EM1KeyType.TYPE_A)

    try {
        // Same call as in authNFCCardDirectlySample plus a second Int argument, 500, the timeout
        // interval named in this function's heading.
        plugPag.authNFCCardDirectly(data, 500)
    } catch (e: PlugPagException) {

    }
}

/**
 * Authenticate card
 */
fun authNFCCardDirectlySample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    val slotNumberExample = 0x00.toByte()

    val passwordExample = byteArrayOf(0x00)

    val data = PlugPagNFCAuth(4, slotNumberExample, passwordExample, EM1KeyType.TYPE_A)

    try {
        // Overload without the timeout argument, so it receives only the PlugPagNFCAuth request.
        plugPag.authNFCCardDirectly(data)
    } catch (e: PlugPagException) {

    }
}

/**
 * Write to NFC card
 */
fun writeToNFCCardDirectlySample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    val valueExample = byteArrayOf(0x00)

    // The same request that readNFCCardDirectlySample builds; only the wrapper method called
    // differs.
    val data = PlugPagSimpleNFCData(4, SLOT_EXAMPLE, valueExample)

    try {
        plugPag.writeToNFCCardDirectly(data)
    } catch (e: PlugPagException) {

    }
}

/**
 * Read NFC card
 */
fun readNFCCardDirectlySample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    val valueExample = byteArrayOf(0x00)

    // The read request still carries a value array, because PlugPagSimpleNFCData takes one
    // whichever direction it is used for.
    val data = PlugPagSimpleNFCData(4, SLOT_EXAMPLE, valueExample)

    try {
        val plugPagNFCResult: PlugPagNFCResult = plugPag.readNFCCardDirectly(data)

        plugPagNFCResult.result
    } catch (e: PlugPagException) {

    }
}


/**
 * Abort NFC operation
 */
fun abortNFCSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    try {
        // Takes no argument and returns a PlugPagNFCResult, the same result type as the read and
        // write calls.
        val plugPagNFCResult: PlugPagNFCResult = plugPag.abortNFC()

        plugPagNFCResult.result
    } catch (e: PlugPagException) {

    }
}

/**
 * Detect NFC card
 */
fun detectNfcCardDirectlySample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    try {
        // Two Int arguments, 4 and 500, and the call returns a PlugPagNFCInfosResultDirectly
        // rather than the PlugPagNFCInfosResult of getNFCInfos.
        val plugPagNFCInfosResultDirectly: PlugPagNFCInfosResultDirectly = plugPag.detectNfcCardDirectly(4, 500)

        plugPagNFCInfosResultDirectly.result
    } catch (e: PlugPagException) {

    }
}

/**
 * Detect NFC card removal
 */
fun detectNfcRemoveDirectlySample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    val cardIdExample = 0x00.toByte()

    // Pairs the REMOVE value of PlugPagNearFieldRemoveCardType with a single-Byte card id.
    val data = PlugPagNFCDetectRemoveCard(PlugPagNearFieldRemoveCardType.REMOVE, cardIdExample)

    try {
        plugPag.detectNfcRemoveDirectly(data)
    } catch (e: PlugPagException) {

    }
}

/**
 * Send specific commands
 */
fun apduCommandSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    val commandExample = byteArrayOf(0x00)

    try {
        // Takes the raw command bytes plus an Int, 256, as a separate argument.
        plugPag.apduCommand(commandExample, 256)
    } catch (e: PlugPagException) {

    }
}

/**
 * Read from NFC card
 */
fun readFromNFCCardSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // Built with the no-argument constructor, so the request holds only PlugPagNearFieldCardData's
    // defaults.
    val data = PlugPagNearFieldCardData()

    try {
        val plugPagNFCResult: PlugPagNFCResult = plugPag.readFromNFCCard(data)

        plugPagNFCResult.result
    } catch (e: PlugPagException) {

    }
}

/**
 * Write to NFC card
 */
fun writeToNFCCardSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // Same default-constructed request type as readFromNFCCardSample, passed to writeToNFCCard
    // instead.
    val data = PlugPagNearFieldCardData()

    try {
        val writeNfcCardResult: PlugPagNFCResult = plugPag.writeToNFCCard(data)

        writeNfcCardResult.result
    } catch (e: PlugPagException) {

    }
}

/**
 * Authenticate NFC card
 */
fun justAuthNfcDirectlySample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    val slotNumberExample = 0x00.toByte()

    // Six bytes, each written as 0xFF.toByte() because Kotlin does not accept the literal 0xFF as
    // a Byte directly.
    val passwordExample = byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte())

    // Unlike PlugPagNFCAuth, there is no leading 4 here; it takes slot, key, key type and a
    // trailing byte array.
    val data = PlugPagNFCAuthDirectly(slotNumberExample, passwordExample, EM1KeyType.TYPE_A, byteArrayOf(0x00))

    try {
        plugPag.justAuthNfcDirectly(data)
    } catch (e: PlugPagException) {

    }
}

/**
 * Beep
 */
fun beepSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    val data = PlugPagBeepData(0x01, 500)

    try {
        plugPag.beep(data)
    } catch (e: PlugPagException) {

    }
}

/**
 * Set led
 */
fun setLedSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    // The LED value is passed as a Byte, while PlugPagBeepData above takes Int arguments.
    val data = PlugPagLedData(0x08.toByte())

    try {
        plugPag.setLed(data)
    } catch (e: PlugPagException) {

    }
}

/**
 * Increment Nfc value from a block
 */
fun incrementNfcValueSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    val blockExample = 0x08.toByte()

    try {
        // The operand is an empty byte array; decrementNfcValueSample uses the same block and
        // argument shape.
        plugPag.incrementNfcValue(blockExample, byteArrayOf())
    } catch (e: PlugPagException) {

    }
}

/**
 * Decrement Nfc value from a block
 */
fun decrementNfcValueSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    val blockExample = 0x08.toByte()

    try {
        plugPag.decrementNfcValue(blockExample, byteArrayOf())
    } catch (e: PlugPagException) {

    }
}

/**
 * Restore and transfer Nfc value
 */
fun restoreAndTransferNfcValueSample(context: Context) {
    val plugPag: IPlugPagWrapper = PlugPag(context)

    val srcBlock = 0x08.toByte()

    val destBlock = 0x09.toByte()

    try {
        // The source block 0x08 matches the block in the increment and decrement samples, and the
        // destination is the next block, 0x09.
        plugPag.restoreAndTransferNfcValue(srcBlock, destBlock)
    } catch (e: PlugPagException) {

    }
}
