/*
 * Stand-in for the Sunmi printer service (a device), reached by SunmiPrintHelper through reflection:
 * IWoyouService.Stub.asInterface(binder). Only the calls the helper makes; the stand-in printer keeps
 * what was printed in Stub.printed so that a run can read the receipt.
 */
package woyou.aidlservice.jiuiv5

import android.os.Binder
import android.os.IBinder

interface IWoyouService {
    fun printerInit()
    fun setAlignment(alignment: Int)
    fun setFontSize(fontSize: Float)
    fun printText(text: String)
    fun lineWrap(lines: Int)
    fun cutPaper()

    open class Stub : Binder(), IWoyouService {
        val printed = StringBuffer()

        override fun printerInit() {}
        override fun setAlignment(alignment: Int) {}
        override fun setFontSize(fontSize: Float) {}
        override fun printText(text: String) {
            printed.append(text)
        }
        override fun lineWrap(lines: Int) {
            printed.append("\n".repeat(lines))
        }
        override fun cutPaper() {
            printed.append("✂\n")
        }

        companion object {
            /**
             * Only casts, so any other binder gives null; an AIDL-generated asInterface instead
             * wraps a remote binder in a proxy.
             */
            @JvmStatic
            fun asInterface(binder: IBinder?): IWoyouService? = binder as? IWoyouService
        }
    }
}
