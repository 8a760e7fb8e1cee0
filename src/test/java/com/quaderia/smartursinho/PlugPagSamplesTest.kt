/*
 * Runs the SDK sample functions under Robolectric and checks the state they leave behind. Both
 * checks depend on static state. The NFC card map lives in PlugPag's companion, so a fresh PlugPag
 * sees what any earlier instance wrote. Each DeepLink entry keeps its own uri between calls.
 */
package com.quaderia.smartursinho

import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPag
import br.com.obnelia.pagseguro.plugpagservice.wrapper.data.request.PlugPagSimpleNFCData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.deeplink.enums.DeepLink
import br.com.obnelia.pagseguro.samples.wrapper.deeplink.removeDeeplinkSample
import br.com.obnelia.pagseguro.samples.wrapper.deeplink.setDeepLinkSample
import br.com.obnelia.pagseguro.samples.wrapper.nfc.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlugPagSamplesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun nfcSamplesRunThroughTheWrapper() {
        listOf(
            ::getNFCInfosSample, ::startNFCCardDirectlySample, ::authNFCCardDirectlyWithTimeoutSample,
            ::authNFCCardDirectlySample, ::writeToNFCCardDirectlySample, ::readNFCCardDirectlySample, ::abortNFCSample,
            ::detectNfcCardDirectlySample, ::detectNfcRemoveDirectlySample, ::apduCommandSample, ::readFromNFCCardSample,
            ::writeToNFCCardSample, ::justAuthNfcDirectlySample, ::beepSample, ::setLedSample, ::incrementNfcValueSample,
            ::decrementNfcValueSample, ::restoreAndTransferNfcValueSample, ::stopNFCCardDirectlySample
        ).forEach { it(context) }
        // Slot 0x1C reads back as one zero byte only if some sample wrote exactly that there. A
        // slot never written gives null data, which fails assertArrayEquals.
        val card = PlugPag(context).readNFCCardDirectly(PlugPagSimpleNFCData(4, 0x1C, byteArrayOf()))
        assertArrayEquals(byteArrayOf(0x00), card.data)
    }

    @Test
    fun deeplinkSamplesSetAndRemoveTheSellLink() {
        setDeepLinkSample(context)
        assertEquals("app://home", DeepLink.SELL.uri)
        removeDeeplinkSample(context)
        assertNull(DeepLink.SELL.uri)
    }
}
